/*
 * Wraps an inflated message-list row so callers reach its thirteen child views and the nested
 * options binding as typed fields instead of repeated lookups. Either inflate method loads the
 * layout and hands the root to bind. bind finds every required child by id and builds the binding
 * in one step, or throws an exception naming the first id it could not find. The row's options
 * area is delegated to ViewListOptionsBinding.bind, so that class checks its three buttons.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

/**
 * Binds R.layout.view_list_alert, one row of the message list, with its options row bound as
 * ViewListOptionsBinding.
 */
public final class ViewListAlertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ImageView rowAuthorIconIv;

  @NonNull
  public final TextView rowDateTv;

  @NonNull
  public final TextView rowDetailTv;

  @NonNull
  public final ImageView rowIconIv;

  @NonNull
  public final ImageView rowIconMultiIv;

  @NonNull
  public final RelativeLayout rowInnerContainer;

  @NonNull
  public final TextView rowLocationTv;

  /**
   * Holds a binding rather than a view: the container's own view is reached through
   * rowOptionsContainer.getRoot(), and its buttons through that binding's fields.
   */
  @NonNull
  public final ViewListOptionsBinding rowOptionsContainer;

  @NonNull
  public final TextView rowSenderTv;

  @NonNull
  public final TextView rowThreadTv;

  @NonNull
  public final TextView rowTitleTv;

  @NonNull
  public final TextView rowTypeTv;

  @NonNull
  public final ImageView threadArrow;

  private ViewListAlertBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkBox,
      @NonNull ImageView rowAuthorIconIv, @NonNull TextView rowDateTv,
      @NonNull TextView rowDetailTv, @NonNull ImageView rowIconIv,
      @NonNull ImageView rowIconMultiIv, @NonNull RelativeLayout rowInnerContainer,
      @NonNull TextView rowLocationTv, @NonNull ViewListOptionsBinding rowOptionsContainer,
      @NonNull TextView rowSenderTv, @NonNull TextView rowThreadTv, @NonNull TextView rowTitleTv,
      @NonNull TextView rowTypeTv, @NonNull ImageView threadArrow) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.rowAuthorIconIv = rowAuthorIconIv;
    this.rowDateTv = rowDateTv;
    this.rowDetailTv = rowDetailTv;
    this.rowIconIv = rowIconIv;
    this.rowIconMultiIv = rowIconMultiIv;
    this.rowInnerContainer = rowInnerContainer;
    this.rowLocationTv = rowLocationTv;
    this.rowOptionsContainer = rowOptionsContainer;
    this.rowSenderTv = rowSenderTv;
    this.rowThreadTv = rowThreadTv;
    this.rowTitleTv = rowTitleTv;
    this.rowTypeTv = rowTypeTv;
    this.threadArrow = threadArrow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewListAlertBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the layout is inflated detached, so LayoutInflater does not turn the root's
    // layout_ attributes into layout params; pass a parent to get them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewListAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so LayoutInflater can build matching layout params, and attaching
    // is done separately below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_list_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewListAlertBinding bind(@NonNull View rootView) {
    // Holds the id being looked up. When a lookup fails, break leaves the labeled block with id
    // still set to that view's id, which the code after the block turns into a readable name.
    int id;
    missingId: {
      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.row_author_icon_iv;
      ImageView rowAuthorIconIv = ViewBindings.findChildViewById(rootView, id);
      if (rowAuthorIconIv == null) {
        break missingId;
      }

      id = R.id.row_date_tv;
      TextView rowDateTv = ViewBindings.findChildViewById(rootView, id);
      if (rowDateTv == null) {
        break missingId;
      }

      id = R.id.row_detail_tv;
      TextView rowDetailTv = ViewBindings.findChildViewById(rootView, id);
      if (rowDetailTv == null) {
        break missingId;
      }

      id = R.id.row_icon_iv;
      ImageView rowIconIv = ViewBindings.findChildViewById(rootView, id);
      if (rowIconIv == null) {
        break missingId;
      }

      id = R.id.row_icon_multi_iv;
      ImageView rowIconMultiIv = ViewBindings.findChildViewById(rootView, id);
      if (rowIconMultiIv == null) {
        break missingId;
      }

      id = R.id.row_inner_container;
      RelativeLayout rowInnerContainer = ViewBindings.findChildViewById(rootView, id);
      if (rowInnerContainer == null) {
        break missingId;
      }

      id = R.id.row_location_tv;
      TextView rowLocationTv = ViewBindings.findChildViewById(rootView, id);
      if (rowLocationTv == null) {
        break missingId;
      }

      id = R.id.row_options_container;
      View rowOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (rowOptionsContainer == null) {
        break missingId;
      }
      // The nested bind checks its own three buttons and throws by itself if one is missing, so a
      // failure there names an options-layout id rather than one of this row's ids; it also
      // requires this container to be a LinearLayout.
      ViewListOptionsBinding binding_rowOptionsContainer = ViewListOptionsBinding.bind(rowOptionsContainer);

      id = R.id.row_sender_tv;
      TextView rowSenderTv = ViewBindings.findChildViewById(rootView, id);
      if (rowSenderTv == null) {
        break missingId;
      }

      id = R.id.row_thread_tv;
      TextView rowThreadTv = ViewBindings.findChildViewById(rootView, id);
      if (rowThreadTv == null) {
        break missingId;
      }

      id = R.id.row_title_tv;
      TextView rowTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (rowTitleTv == null) {
        break missingId;
      }

      id = R.id.row_type_tv;
      TextView rowTypeTv = ViewBindings.findChildViewById(rootView, id);
      if (rowTypeTv == null) {
        break missingId;
      }

      id = R.id.thread_arrow;
      ImageView threadArrow = ViewBindings.findChildViewById(rootView, id);
      if (threadArrow == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout; any other view type fails this cast with
      // ClassCastException rather than the missing-view error.
      return new ViewListAlertBinding((LinearLayout) rootView, checkBox, rowAuthorIconIv, rowDateTv,
          rowDetailTv, rowIconIv, rowIconMultiIv, rowInnerContainer, rowLocationTv,
          binding_rowOptionsContainer, rowSenderTv, rowThreadTv, rowTitleTv, rowTypeTv,
          threadArrow);
    }
    // Example: if row_date_tv is absent, the first two lookups succeed, id holds R.id.row_date_tv,
    // and the message ends with its resource name in the form package:id/row_date_tv.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
