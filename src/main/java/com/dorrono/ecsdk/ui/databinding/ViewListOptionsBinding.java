/*
 * Wraps the options strip of a message-list row, exposing its delete, reply and share image
 * buttons as typed fields. bind finds the three children by id under a root that must be a
 * LinearLayout, and throws an exception naming the first missing id. The inflate methods load the
 * layout and pass it to bind, and ViewListAlertBinding.bind calls bind on the row's options
 * container.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

/**
 * Binds R.layout.view_list_options, the reply, share and delete buttons of a list row.
 */
public final class ViewListOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView rowOptionDelete;

  @NonNull
  public final ImageView rowOptionReply;

  @NonNull
  public final ImageView rowOptionShare;

  private ViewListOptionsBinding(@NonNull LinearLayout rootView, @NonNull ImageView rowOptionDelete,
      @NonNull ImageView rowOptionReply, @NonNull ImageView rowOptionShare) {
    this.rootView = rootView;
    this.rowOptionDelete = rowOptionDelete;
    this.rowOptionReply = rowOptionReply;
    this.rowOptionShare = rowOptionShare;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewListOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewListOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and then added by hand, so attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.view_list_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewListOptionsBinding bind(@NonNull View rootView) {
    int id;
    // On the first failed lookup the break exits with id still holding that id and the later
    // lookups are skipped, so only one missing view is reported even when several are absent.
    missingId: {
      id = R.id.row_option_delete;
      ImageView rowOptionDelete = ViewBindings.findChildViewById(rootView, id);
      if (rowOptionDelete == null) {
        break missingId;
      }

      id = R.id.row_option_reply;
      ImageView rowOptionReply = ViewBindings.findChildViewById(rootView, id);
      if (rowOptionReply == null) {
        break missingId;
      }

      id = R.id.row_option_share;
      ImageView rowOptionShare = ViewBindings.findChildViewById(rootView, id);
      if (rowOptionShare == null) {
        break missingId;
      }

      return new ViewListOptionsBinding((LinearLayout) rootView, rowOptionDelete, rowOptionReply,
          rowOptionShare);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
