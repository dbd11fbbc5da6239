/*
 * Caches typed references to every view in a thread list row, including a nested binding for the
 * row's options area, so list code can fill in title, sender, date, icons, checkbox and unread
 * marker directly. inflate creates the row and delegates to bind, or bind can wrap a row that was
 * already inflated, such as a recycled one. bind performs seventeen id lookups in a fixed order.
 * It hands the options container to ViewListOptionsBinding.bind before continuing, and throws on
 * the first id it cannot find, so the returned object is fully populated. The root LinearLayout is
 * kept separately and exposed through getRoot.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

public final class ViewThreadListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is final and set once in the constructor, so a binding always refers to the
   * views found when bind ran.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final LinearLayout cardViewTitleLl;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ImageView rowAuthorIconIv;

  @NonNull
  public final RelativeLayout rowContainer;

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

  /**
   * This field is a binding object rather than a view, so callers reach the options container view
   * through its getRoot and its children through its own fields.
   */
  @NonNull
  public final ViewListOptionsBinding rowOptionsContainer;

  @NonNull
  public final TextView rowOrgTv;

  @NonNull
  public final ImageView rowSenderIconIv;

  @NonNull
  public final TextView rowSenderTv;

  @NonNull
  public final TextView rowTitleTv;

  @NonNull
  public final ImageView threadArrow;

  @NonNull
  public final ImageView unreadIv;

  /**
   * Private, so only bind creates instances, and each argument has already been checked or built
   * by the time this runs.
   */
  private ViewThreadListItemBinding(@NonNull LinearLayout rootView, @NonNull CardView cardView,
      @NonNull LinearLayout cardViewTitleLl, @NonNull CheckBox checkBox,
      @NonNull ImageView rowAuthorIconIv, @NonNull RelativeLayout rowContainer,
      @NonNull TextView rowDateTv, @NonNull TextView rowDetailTv, @NonNull ImageView rowIconIv,
      @NonNull ImageView rowIconMultiIv, @NonNull RelativeLayout rowInnerContainer,
      @NonNull ViewListOptionsBinding rowOptionsContainer, @NonNull TextView rowOrgTv,
      @NonNull ImageView rowSenderIconIv, @NonNull TextView rowSenderTv,
      @NonNull TextView rowTitleTv, @NonNull ImageView threadArrow, @NonNull ImageView unreadIv) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.cardViewTitleLl = cardViewTitleLl;
    this.checkBox = checkBox;
    this.rowAuthorIconIv = rowAuthorIconIv;
    this.rowContainer = rowContainer;
    this.rowDateTv = rowDateTv;
    this.rowDetailTv = rowDetailTv;
    this.rowIconIv = rowIconIv;
    this.rowIconMultiIv = rowIconMultiIv;
    this.rowInnerContainer = rowInnerContainer;
    this.rowOptionsContainer = rowOptionsContainer;
    this.rowOrgTv = rowOrgTv;
    this.rowSenderIconIv = rowSenderIconIv;
    this.rowSenderTv = rowSenderTv;
    this.rowTitleTv = rowTitleTv;
    this.threadArrow = threadArrow;
    this.unreadIv = unreadIv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewThreadListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewThreadListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false so the inflater uses parent only for layout parameters; the
    // explicit addView below does the attach, so passing attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.view_thread_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewThreadListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its id first, so a break always leaves id naming the missing view. For
    // example, if row_detail_tv is absent, the seven lookups before it succeed and the exception
    // names row_detail_tv, with the later ids not checked.
    missingId: {
      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.cardView_title_ll;
      LinearLayout cardViewTitleLl = ViewBindings.findChildViewById(rootView, id);
      if (cardViewTitleLl == null) {
        break missingId;
      }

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

      id = R.id.row_container;
      RelativeLayout rowContainer = ViewBindings.findChildViewById(rootView, id);
      if (rowContainer == null) {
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

      id = R.id.row_options_container;
      // The options area is looked up as a plain View because its children are wrapped by a
      // separate binding class, not by fields of this one.
      View rowOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (rowOptionsContainer == null) {
        break missingId;
      }
      // This nested bind runs before the remaining lookups, so anything it throws propagates
      // before row_org_tv and the later views are searched.
      ViewListOptionsBinding binding_rowOptionsContainer = ViewListOptionsBinding.bind(rowOptionsContainer);

      id = R.id.row_org_tv;
      TextView rowOrgTv = ViewBindings.findChildViewById(rootView, id);
      if (rowOrgTv == null) {
        break missingId;
      }

      id = R.id.row_sender_icon_iv;
      ImageView rowSenderIconIv = ViewBindings.findChildViewById(rootView, id);
      if (rowSenderIconIv == null) {
        break missingId;
      }

      id = R.id.row_sender_tv;
      TextView rowSenderTv = ViewBindings.findChildViewById(rootView, id);
      if (rowSenderTv == null) {
        break missingId;
      }

      id = R.id.row_title_tv;
      TextView rowTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (rowTitleTv == null) {
        break missingId;
      }

      id = R.id.thread_arrow;
      ImageView threadArrow = ViewBindings.findChildViewById(rootView, id);
      if (threadArrow == null) {
        break missingId;
      }

      id = R.id.unread_iv;
      ImageView unreadIv = ViewBindings.findChildViewById(rootView, id);
      if (unreadIv == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, so a root of another type passes every lookup
      // and then fails with ClassCastException.
      return new ViewThreadListItemBinding((LinearLayout) rootView, cardView, cardViewTitleLl,
          checkBox, rowAuthorIconIv, rowContainer, rowDateTv, rowDetailTv, rowIconIv, rowIconMultiIv,
          rowInnerContainer, binding_rowOptionsContainer, rowOrgTv, rowSenderIconIv, rowSenderTv,
          rowTitleTv, threadArrow, unreadIv);
    }
    // Reached only by a break, and it resolves the stored id to its resource name so the
    // NullPointerException message identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
