/*
 * Binds the view shown when the message list is empty, a LinearLayout holding an image, a title
 * and a message text, to typed references. Either inflate overload passes the new root to bind.
 * bind looks up the three children in a fixed order, throwing a NullPointerException that names
 * the first missing id, and otherwise returns an immutable binding.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

public final class ViewEcmessageListEmptyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView noMessageTitle;

  @NonNull
  public final TextView noMessagesMessage;

  private ViewEcmessageListEmptyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageView, @NonNull TextView noMessageTitle,
      @NonNull TextView noMessagesMessage) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.noMessageTitle = noMessageTitle;
    this.noMessagesMessage = noMessagesMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEcmessageListEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewEcmessageListEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching afterwards rather than through the inflater keeps root as the empty-state view
    // itself; a true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.view_ecmessage_list_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewEcmessageListEmptyBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    missingId: {
      // Searched among the root's descendants only. A view with this id that is not an ImageView
      // makes the assignment throw ClassCastException rather than the missing-view error.
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // Looked up only after imageView is found, so when several views are missing, the error
      // always names the earliest one in this order.
      id = R.id.no_message_title;
      TextView noMessageTitle = ViewBindings.findChildViewById(rootView, id);
      if (noMessageTitle == null) {
        break missingId;
      }

      id = R.id.no_messages_message;
      TextView noMessagesMessage = ViewBindings.findChildViewById(rootView, id);
      if (noMessagesMessage == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; the root is cast to LinearLayout here and
      // fails with ClassCastException if it is another type.
      return new ViewEcmessageListEmptyBinding((LinearLayout) rootView, imageView, noMessageTitle,
          noMessagesMessage);
    }
    // Runs only after a break, converting the failed id into its full resource name so the
    // exception says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
