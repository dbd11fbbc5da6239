/*
 * Binds a list of event records to reusable list rows, using one row layout for every event type.
 * getView takes the record at a position and reuses a recycled row if its holder already shows an
 * event of the same type; otherwise it inflates a new row and wires that row's delete button. It
 * then sets the checkbox from the editing flag and the checked state from the selected-positions
 * set, and lets the holder fill in the labels, the media thumbnail and the row actions. The
 * holder's configureForEvent first applies the fields common to all events, then a step chosen by
 * eventType, and treats unknown types as alerts. The first time an event with a timestamp is
 * bound, it is stamped as viewed, saved through the database loader, and its notification is
 * cleared.
 */
package com.dorrono.ecsdk.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.api.model.event.ECAlertEventData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECEventData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.api.model.event.ECReportEventData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.databinding.ViewListAlertBinding;
import com.dorrono.ecsdk.ui.events.ECReplyMessageEvent;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.utils.ECNotificationUtils;
import com.dorrono.ecsdk.utils.ECUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ECMessageListAdapter extends ArrayAdapter<ECEventBaseData> {
    /**
     * getView casts this to Activity to get a layout inflater, so the adapter must be built with
     * an Activity context or a ClassCastException is thrown.
     */
    Context context;
    /**
     * The same list reference is handed to the ArrayAdapter superclass. getView reads it by
     * position, and both deleteItems and the row delete button remove from it before calling
     * notifyDataSetChanged.
     */
    List<ECEventBaseData> data;

    /**
     * Passed as showActions to configureForEvent on every bind.
     */
    public boolean mIsThread = false;

    /**
     * Keys are list positions, and only selected positions are stored. Deselecting deletes the
     * key, so the presence of a key alone means the position is selected.
     */
    private SparseBooleanArray mSelectedItemsIds;


    /**
     * When true, getView shows and enables the checkbox on each row it binds.
     */
    private boolean isEditing = false;

    public ECMessageListAdapter(Context context, List<ECEventBaseData> data, boolean isThread) {
        super(context, R.layout.view_list_alert, data);
        mSelectedItemsIds = new SparseBooleanArray();
        this.context = context;
        this.data = data;
        this.mIsThread = isThread;
    }

    /**
     * Only records the state. A visible row shows the change when getView next binds it, since
     * nothing here redraws.
     */
    public void selectItem(int position, boolean selected) {
        if (selected)
            mSelectedItemsIds.put(position, true);
        else
            mSelectedItemsIds.delete(position);
    }


    /**
     * Like selectItem, this does not redraw; rows drop their checked look only when they are next
     * bound.
     */
    public void clearSelectedItems(){
        mSelectedItemsIds.clear();
    }

    /**
     * Deletes from the database first, then removes every equal element from the in-memory list.
     * It clears the selection because the stored positions no longer line up once items shift,
     * then redraws. A null list does nothing.
     */
    public void deleteItems(List<ECEventBaseData> deleteList){
        if(deleteList != null){
            ECDBLoader.getInstance(getContext()).deleteMessages(deleteList);

            data.removeAll(deleteList);
            mSelectedItemsIds.clear();
            notifyDataSetChanged();
        }
    }


    /**
     * Redraws the rows. getView applies checkbox visibility and enabled state on every bind.
     */
    public void setEditing(boolean isEditing){
        this.isEditing = isEditing;

        notifyDataSetChanged();

    }

    /**
     * Per-row holder stored as the row view's tag. It caches the binding's views and the event the
     * row currently shows, and implements Checkable so the checked state drives the row background
     * and the checkbox.
     */
    public static class MessageHolder implements Checkable {
        ImageView imgIcon;
        TextView titleLabel;
        TextView detailLabel;
        TextView senderLabel;
        ImageView senderIcon;
        TextView dateLabel;
        TextView typeLabel;
        TextView locationLabel;
        TextView threadLabel;
        ImageView threadIcon;

        ImageView replyOption;
        ImageView shareOption;
        ImageView deleteOption;
        ImageView multiImageIcon;
        RelativeLayout rowInnerContainer;
        CheckBox checkBox;
        /**
         * The event currently bound. openImage, the reply button and the delete button all read it
         * at tap time, so they act on whatever the row shows then, not on the event it was created
         * with.
         */
        ECEventBaseData eventData;

        /**
         * Boxed Boolean, set to false in the constructor so that unboxing in isChecked and toggle
         * does not fail.
         */
        private Boolean isChecked;

        /**
         * event stays as eventData until configureForEvent replaces it. getView reads it to decide
         * whether a row view can be reused.
         */
        public MessageHolder(ViewListAlertBinding binding, ECEventBaseData event) {
            this.eventData = event;
            isChecked = false;

            imgIcon = binding.rowIconIv;
            titleLabel = binding.rowTitleTv;
            detailLabel = binding.rowDetailTv;
            senderLabel = binding.rowSenderTv;
            senderIcon = binding.rowAuthorIconIv;
            dateLabel = binding.rowDateTv;
            typeLabel = binding.rowTypeTv;
            locationLabel = binding.rowLocationTv;
            threadLabel = binding.rowThreadTv;
            threadIcon = binding.threadArrow;
            replyOption = binding.rowOptionsContainer.rowOptionReply;
            shareOption = binding.rowOptionsContainer.rowOptionShare;
            deleteOption = binding.rowOptionsContainer.rowOptionDelete;
            multiImageIcon = binding.rowIconMultiIv;
            rowInnerContainer = binding.rowInnerContainer;
            checkBox = binding.checkBox;

            // Tapping the icon previews the first media item of the event bound at that moment.
            imgIcon.setOnClickListener(view -> openImage());
        }
        /**
         * Each option view is null-checked before use. getView calls this with false after every
         * bind, so delete, reply and share are left disabled and not clickable.
         */
        private void setOptionButtonsClickable(boolean clickable){
            if (deleteOption != null) {
                deleteOption.setEnabled(clickable);
                deleteOption.setClickable(clickable);
            }

            if (replyOption != null) {
                replyOption.setEnabled(clickable);
                replyOption.setClickable(clickable);
            }

            if (shareOption != null) {
                shareOption.setEnabled(clickable);
                shareOption.setClickable(clickable);
            }
        }
        /**
         * Only the first media item is previewed; nothing happens when media is null or empty.
         */
        public void openImage(){

            if (eventData.media != null && !eventData.media.isEmpty()) {
                ECMediaData mediaData = eventData.media.get(0);

                ECUIUtils.previewMedia(imgIcon.getContext(), mediaData);
            }
        }

        /**
         * Formats the event time relative to the current GMT time at one-second resolution, as an
         * abbreviated phrase such as five minutes ago. When the event or its timestamp is null,
         * the label keeps whatever text it had.
         */
        public void updateDate(){

            if (eventData != null && eventData.timestamp != null) {
                dateLabel.setText(DateUtils.getRelativeTimeSpanString(eventData.timestamp.getTime(),
                        ECUtils.getGMTDateTime().getTime(),
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE));
            }
        }

        /**
         * The common step runs first so that the type step can override the sender label and set
         * the title. Each type branch casts eventData to its subclass, so eventType must match the
         * object's runtime class. "alert" and any unrecognised type both go to configureForAlert.
         * A null eventType throws, since a switch on a null String does.
         */
        public void configureForEvent(Context context, ECEventBaseData event, boolean showActions) {
            eventData = event;

            configureForBase(context, showActions);

            switch (eventData.eventType) {
                case "chat":
                    configureForChat(context);
                    break;
                case "message":
                    configureForMessage(context);
                    break;
                case "trigger":
                    configureForTrigger(context);
                    break;
                case "report":
                    configureForReport(context);
                    break;
                case "alert":
                default:
                    configureForAlert(context);
                    break;
            }
        }

        /**
         * Fills the fields shared by every event type and resets row parts that a recycled view
         * may still hold from another event.
         */
        public void configureForBase(Context context, boolean showActions) {

            // Because viewedTimestamp is non-null after this block, later binds of the same event
            // skip the save and the notification clearing.
            if (eventData.viewedTimestamp == null && eventData.timestamp != null) {
                eventData.viewedTimestamp = new Date();

                if(ECDBLoader.getInstance(context) != null){
                    ECDBLoader.getInstance(context).saveMessage(eventData);
                }

                clearNotificationIfExists(context);
            }

            // The detail label is hidden only when there is no message and at most one media item.
            // For example, a null message with three media items still shows the label, with empty
            // text.
            if ((eventData.message == null) && (eventData.media == null || eventData.media.size() <= 1)) {
                detailLabel.setVisibility(View.GONE);
            } else {
                detailLabel.setVisibility(View.VISIBLE);

                String messageText = "";

                if (eventData.message != null)
                    messageText = eventData.message;

                detailLabel.setText(messageText);
            }

            if (eventData.authorName !=

                    null)

            {
                senderLabel.setText(eventData.authorName);
            } else

            {
                senderLabel.setText(context.getString(R.string.author_unknown));
            }

            updateDate();

            // hide options and buttons
            replyOption.setVisibility(View.GONE);
            shareOption.setVisibility(View.GONE);
            threadIcon.setVisibility(View.GONE);
            threadLabel.setVisibility(View.GONE);
// set location name
            if (eventData.locations !=

                    null && !eventData.locations.

                    isEmpty())

            {
                locationLabel.setText(eventData.locations.get(0).name);
            } else

            {
                // Empty text clears a location left over from a recycled row.
                locationLabel.setText("");
            }

            // Resets the default sender icon on each bind; configureForAlert then replaces it with
            // the organization icon.
            senderIcon.setImageDrawable(context.getDrawable(R.drawable.ic_detail_sender));

            configureMedia(context);
        }

        /**
         * The title is shown only when the alert has a non-null title; otherwise it is hidden.
         */
        public void configureForAlert(Context context) {
            ECAlertEventData alert = (ECAlertEventData) eventData;

            if (alert != null && alert.title != null){
                titleLabel.setVisibility(View.VISIBLE);
                titleLabel.setText(alert.title);
            }else
                titleLabel.setVisibility(View.GONE);

            senderIcon.setImageDrawable(context.getDrawable(R.drawable.ic_detail_organization));
        }

        /**
         * An id of 0 is treated as not sent. The title then starts with the not-sent string,
         * followed in debug builds by a space and retryCount, then a trailing space: with
         * retryCount 2 that is the not-sent text, then " 2 ". The incoming-message text is
         * appended when escanner is set, and the title is hidden if the result is empty.
         */
        public void configureForMessage(Context context) {
            String title = "";

            ECMessageEventData message = (ECMessageEventData) eventData;

            if(message != null){
                String pending = null;

                if(message.id == 0){
                    pending = context.getString(R.string.event_not_sent) + (ECSDKConfig.getIsDebug()? " "+eventData.retryCount : "") + " ";
                }
                title = (pending == null ? "" : pending)
                        + (eventData.escanner ?  context.getString(R.string.event_incoming_message) : "") ;

                if(title == null || title.isEmpty()){
                    titleLabel.setVisibility(View.GONE);
                }else{
                    titleLabel.setVisibility(View.VISIBLE);
                    titleLabel.setText(title);
                }
            }
            else{
                titleLabel.setVisibility(View.GONE);
            }

            // Anonymous messages override the author name set in configureForBase.
            if (message.anonymous) {
                senderLabel.setText(context.getString(com.dorrono.ecsdk.R.string.event_author_anonymous));
            }
        }

        /**
         * Chat events get only the common fields; the title label is not touched here.
         */
        public void configureForChat(Context context) {
        }

        public void configureForReport(Context context) {
            ECReportEventData report = (ECReportEventData) eventData;

            if(report != null){
                String pending = null;

                if(report.id == 0){
                    pending = context.getString(R.string.event_not_sent) + (ECSDKConfig.getIsDebug()? " "+eventData.retryCount : "") + " ";
                }

                // The title always ends in one of two report strings, so for a non-null report it
                // is never empty and stays visible.
                String title = (pending == null ? "":pending) + context.getString(eventData.escanner ? R.string.event_incoming_report : R.string.event_my_report_title);
                titleLabel.setVisibility((!title.isEmpty() ? View.VISIBLE : View.GONE));
                titleLabel.setText(title);
            }
            else{
                titleLabel.setVisibility(View.GONE);
            }

            // A report with no author that is not from escanner shows the "myself" string instead
            // of the unknown-author text; the anonymous check below overrides both.
            if(eventData.authorName == null && !eventData.escanner)
                senderLabel.setText(context.getString(com.dorrono.ecsdk.R.string.event_author_myself));

            if (report.anonymous) {
                senderLabel.setText(context.getString(com.dorrono.ecsdk.R.string.event_author_anonymous));
            }
        }

        public void configureForTrigger(Context context) {
            ECTriggerEventData trigger = ((ECTriggerEventData) eventData);

            // A stored typeName is preferred; only when it is null is a name looked up from
            // typeId.
            String title = trigger.typeName;

            if(title == null)
                title = ECUIUtils.getTriggerName(context, trigger.typeId);

            titleLabel.setVisibility((title.isEmpty(  ) ? View.GONE : View.VISIBLE));
            titleLabel.setText(title);

        }

        /**
         * Only the first media item picks the thumbnail, and only the types "video" and "photo"
         * get an image set here.
         */
        public void configureMedia(Context context) {

            // INVISIBLE keeps the indicator's layout space. Resetting it, the icon's tint and any
            // pending image load first clears state from a recycled row. It is shown only for 2 or
            // more media items.
            this.multiImageIcon.setVisibility(View.INVISIBLE);
            ImageViewCompat.setImageTintList(imgIcon, null);
            Picasso.get().cancelRequest(imgIcon);
            if (eventData.media != null && !eventData.media.isEmpty()) {
                imgIcon.setVisibility(View.VISIBLE);
                this.multiImageIcon.setVisibility(eventData.media.size() > 1 ? View.VISIBLE : View.INVISIBLE);

                ECMediaData media = eventData.media.get(0);

                boolean customSet = false;
                switch (media.type){
                    // A video tries a thumbnail from the local path first. Failing that, it tries
                    // a thumbnail from the remote url, ignoring any exception, and falls back to
                    // the video icon tinted with the icon colour when no bitmap results. With
                    // neither source the icon is hidden.
                    case "video":
                        if(media.localUrl != null){
                            Bitmap image = ThumbnailUtils.createVideoThumbnail(media.localUrl, MediaStore.Video.Thumbnails.MINI_KIND);
                            imgIcon.setImageBitmap(image);
                            customSet = true;
                        }
                        if(media.url != null && !customSet ){
                            Bitmap image = null;
                            try {
                                image = ThumbnailUtils.createVideoThumbnail(media.url, MediaStore.Video.Thumbnails.MINI_KIND);
                                imgIcon.setImageBitmap(image);

                            }
                            catch(Exception e){
                            }
                            if(image == null){
                                imgIcon.setImageResource(R.drawable.ic_has_video);
                                ImageViewCompat.setImageTintList(imgIcon, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ec_c_icon)));
                            }
                        }
                        else if(!customSet){
                            imgIcon.setVisibility(View.GONE);
                        }
                        break;
                    case "photo":
                        // The local file is used only if it exists on disk; otherwise the remote
                        // url is loaded. Both are resized to a square of the column-width
                        // dimension, scaled centerInside, with a placeholder shown while loading.
                        if(media.localUrl != null){
                            File imgFile = new  File(media.localUrl);
                            if(imgFile.exists()){
                                Picasso.get().load(imgFile).placeholder(R.drawable.image_placeholder).resize(context.getResources().getDimensionPixelSize(R.dimen.message_list_report_column_width), context.getResources().getDimensionPixelSize(R.dimen.message_list_report_column_width)).centerInside().into(imgIcon);
                                customSet = true;
                            }

                        }
                        if(media.url != null && !customSet){
                            Picasso.get().load(media.url).placeholder(R.drawable.image_placeholder).resize(context.getResources().getDimensionPixelSize(R.dimen.message_list_report_column_width), context.getResources().getDimensionPixelSize(R.dimen.message_list_report_column_width)).centerInside().into(imgIcon);

                        }
                        else if(!customSet){
                            imgIcon.setVisibility(View.GONE);
                        }
                        break;

                }
            } else {
                imgIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Called on every bind, so the reply and share views are tagged again with this holder and
         * get fresh listeners. Both are left disabled and not clickable.
         */
        public void configureRowActions() {

            replyOption.setTag(this);
            replyOption.setEnabled(false);
            replyOption.setClickable(false);
            replyOption.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MessageHolder row = (MessageHolder) v.getTag();

                    if (row != null && row.eventData != null) {
                        // The reply event carries the row's current event cast to ECEventData, so
                        // every event reaching this point must be an ECEventData or the cast
                        // throws.
                        EventBus.getDefault().post(new ECReplyMessageEvent((ECEventData) row.eventData));
                    }
                }
            });


            shareOption.setTag(this);
            shareOption.setEnabled(false);
            shareOption.setClickable(false);
            shareOption.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MessageHolder row = (MessageHolder) v.getTag();

                    if (row != null) {
                    }
                }
            });
        }

        public void clearNotificationIfExists(Context context) {
            if (eventData != null) {
                // The notification is looked up by the event's id.
                ECNotificationUtils.clearNotification(context, eventData.id);
            }
        }

        /**
         * Paints the row with the default colour of either the selection or the normal background
         * colour resource, and makes the checkbox mirror the state. Returns early when the
         * container is null.
         */
        public void setCheckedView(){
            if(rowInnerContainer == null)
                return;

            if(isChecked()) {
                rowInnerContainer.setBackgroundColor(ContextCompat.getColorStateList(rowInnerContainer.getContext(), R.color.ec_c_alert_list_selection_background).getDefaultColor());
            }else{
                rowInnerContainer.setBackgroundColor(ContextCompat.getColorStateList(rowInnerContainer.getContext(), R.color.ec_c_alert_list_background).getDefaultColor());
            }

            checkBox.setChecked(isChecked());
        }

        @Override
        public void setChecked(boolean checked) {
            isChecked = checked;
            setCheckedView();

        }

        @Override
        public boolean isChecked() {
            return isChecked;
        }

        @Override
        public void toggle() {
            // Only flips the flag; unlike setChecked, it does not repaint the row or the checkbox.
            isChecked = !isChecked;

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder holder = null;

        ECEventBaseData alert = data.get(position);

        if (convertView != null) {
            // Every row made below carries its MessageHolder as the view tag.
            holder = (MessageHolder) convertView.getTag();
        }

        // If there is no recycled view, the holder has no event, or the eventType check fails, a
        // new row is inflated and tagged with a new holder.
        if (convertView == null || holder.eventData == null || holder.eventData.eventType != alert.eventType) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            // Every listed type and the default case share the same alert row layout.
            switch (alert.eventType) {
                case "message":
                case "report":
                case "chat":
                case "trigger":
                case "alert":
                default:
                    ViewListAlertBinding itemBinding = ViewListAlertBinding.inflate(inflater, parent, false);
                    convertView = itemBinding.getRoot();
                    holder = new MessageHolder(itemBinding, alert);
                    convertView.setTag(holder);
                    // The checkbox is not clickable, so its state changes only through setChecked
                    // from the selection set.
                    holder.checkBox.setClickable(false);

                    // Tagging the delete view with the holder lets one listener act on whichever
                    // event the row shows when tapped.
                    holder.deleteOption.setTag(holder);
                    holder.deleteOption.setEnabled(false);
                    holder.deleteOption.setClickable(false);

                    // delete the row's event when the delete option is tapped
                    holder.deleteOption.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            MessageHolder row = (MessageHolder) v.getTag();
                            if (row != null && row.eventData != null) {
                               List<ECEventBaseData> list = new ArrayList<>();

                               list.add(row.eventData);

                                // Deletes only this row's event, from the database first and then
                                // the first equal element of the list, and redraws.
                                ECDBLoader.getInstance(getContext()).deleteMessages(list);
                                data.remove(row.eventData);
                                notifyDataSetChanged();

                            }
                        }
                    });
                    break;
            }
        }

        holder.checkBox.setVisibility(isEditing? View.VISIBLE: View.GONE);
        holder.checkBox.setEnabled(isEditing);

        // Every bind marks the row checked or unchecked, as its position is selected or not.
        holder.setChecked(mSelectedItemsIds.indexOfKey(position) >= 0);
        // The event is bound after setChecked, so the row's background and checkbox already match
        // the selection when the labels are filled.
        holder.configureForEvent(context, alert, mIsThread);
        holder.configureRowActions();

        holder.setOptionButtonsClickable(false);

        return convertView;
    }
}
