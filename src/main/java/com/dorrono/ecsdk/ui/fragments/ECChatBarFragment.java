/*
 * Builds and sends a reply to one message through the message-creation methods it inherits,
 * keeping one draft in mMessageEvent that the text field and media picker write into. Arguments
 * from newInstanceFor are read before the base onCreate runs. createMessage starts a draft in the
 * original's thread, and send passes it to sendMessage, starting a new draft only when a send
 * began. An ECAPIEventSendEvent then closes the sending dialog and reports any error, and the bar
 * reports height changes to a host activity that implements OnFragmentInteractionListener.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.events.ECAPIEventSendEvent;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;

import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reply bar under a message: text plus media, sent as a message in the original's thread and
 * organization with replyId set to the original's id. With canReply false the bar is shown
 * disabled.
 */
public class ECChatBarFragment extends ECCreateMessageFragment {

    private static final String ARG_ORIGINAL = "original_message";
    private static final String ARG_CAN_REPLY = "can_reply";

    public interface OnFragmentInteractionListener {
        void onChatBarFragmentInteraction(int height);
    }

    private ECEventBaseData mOriginal;
    private boolean mCanReply;
    private EditText mText;
    private TextView mMediaCount;
    private OnFragmentInteractionListener mListener;

    public static ECChatBarFragment newInstanceFor(ECEventBaseData message, boolean canReply) {
        ECChatBarFragment fragment = new ECChatBarFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORIGINAL, message);
        args.putBoolean(ARG_CAN_REPLY, canReply);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so mOriginal and mCanReply are already set when the base
        // class's onCreate runs.
        mOriginal = requireArguments().getParcelable(ARG_ORIGINAL);
        mCanReply = requireArguments().getBoolean(ARG_CAN_REPLY);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void createMessage() {
        // Without reply rights no draft is created, so mMessageEvent can stay null; the text
        // watcher and the media count both check for that.
        if (!mCanReply) {
            return;
        }
        // If the original message has no thread, a new random UUID string is used as the thread.
        createMessage(mOriginal.thread != null ? mOriginal.thread : UUID.randomUUID().toString(), "message");
        // Set after the base createMessage returns, so these values replace whatever the new draft
        // held for organization and replyId.
        mMessageEvent.organizationId = mOriginal.organizationId;
        mMessageEvent.replyId = mOriginal.id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecchat_bar, container, false);
        mText = view.findViewById(R.id.chat_bar_text);
        mMediaCount = view.findViewById(R.id.chat_bar_media_count);
        View mediaButton = view.findViewById(R.id.chat_bar_media_btn);
        View sendButton = view.findViewById(R.id.chat_bar_send_btn);

        mediaButton.setOnClickListener(v -> showSelectMediaPrompt(true));
        sendButton.setOnClickListener(v -> send());
        mText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is copied straight into the current draft, so the text sent is the
                // field's content.
                if (mMessageEvent != null) {
                    mMessageEvent.message = s.toString();
                }
            }
        });
        if (!mCanReply) {
            mText.setHint(R.string.chat_bar_reply_disabled);
            mText.setEnabled(false);
            mediaButton.setEnabled(false);
            sendButton.setEnabled(false);
        }
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a changed height is reported: a relayout from 120 to 180 pixels tall passes
            // 180, while a relayout at the same height passes nothing.
            if (mListener != null && bottom - top != oldBottom - oldTop) {
                mListener.onChatBarFragmentInteraction(bottom - top);
            }
        });
        updateMediaCount();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface gets no height reports.
        mListener = context instanceof OnFragmentInteractionListener ? (OnFragmentInteractionListener) context : null;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void addMedia(ECMediaData mediaData) {
        super.addMedia(mediaData);
        updateMediaCount();
    }

    private void updateMediaCount() {
        // A missing draft or media list counts as zero, which hides the counter.
        int count = (mMessageEvent == null || mMessageEvent.media == null) ? 0 : mMessageEvent.media.size();
        mMediaCount.setText(String.valueOf(count));
        mMediaCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the reply and starts a fresh one. sendingMessage tells whether sendMessage went ahead
     * (a test device stops it).
     */
    private void send() {
        if (!isMessageComplete()) {
            ECUIUtils.showGenericDialog(getString(R.string.report_error_media_or_message_message), getContext());
            return;
        }
        // Cleared first so the check below sees only what this sendMessage call set.
        sendingMessage = false;
        sendMessage();
        // If sendMessage did not go ahead, the draft and the typed text stay for another attempt.
        if (!sendingMessage) {
            return;
        }
        // The new draft is created before the field is cleared, so the watcher writes the empty
        // text into the new draft rather than the one just sent.
        createMessage();
        mText.setText("");
        updateMediaCount();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECAPIEventSendEvent event) {
        // Send events that arrive while this bar is not sending are ignored.
        if (!sendingMessage) {
            return;
        }
        sendingMessage = false;
        if (sendingDialog != null) {
            sendingDialog.dismiss();
        }
        // Only a failed send is reported; on success the dialog is simply closed.
        if (event != null && event.error != null) {
            ECUIUtils.showGenericDialog(getString(R.string.report_error_generic_message), getContext());
        }
    }
}
