/*
 * Keeps typed references to the ten required child views of the organization layout so callers
 * reach them without repeated id lookups. Either inflate overload builds the layout and passes its
 * root to bind. bind finds each child by id in a fixed order and throws a NullPointerException
 * naming the first one that is absent. Every field is final and set only by the private
 * constructor, which bind alone calls, so an instance always holds all ten views.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentOrganizationBinding implements ViewBinding {
  /**
   * The layout's outermost view, returned by getRoot; bind casts the passed view to LinearLayout
   * only after all lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout addOrgExtraFieldsLl;

  @NonNull
  public final TextView addOrgItemFooterTv;

  @NonNull
  public final TextView addOrgItemHeaderTv;

  @NonNull
  public final TextView addOrgItemNameTv;

  @NonNull
  public final MaterialButton deleteOrgBtn;

  @NonNull
  public final ImageView rightChevronIv;

  @NonNull
  public final ImageButton selectedOrgIB;

  @NonNull
  public final LinearLayout subscribedAlertTopicsBtn;

  @NonNull
  public final TextView subscribedTopics;

  @NonNull
  public final TextView subscribedTopicsTitle;

  /**
   * Private, so that only bind creates instances, after it has confirmed that every argument was
   * found.
   */
  private FragmentOrganizationBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout addOrgExtraFieldsLl, @NonNull TextView addOrgItemFooterTv,
      @NonNull TextView addOrgItemHeaderTv, @NonNull TextView addOrgItemNameTv,
      @NonNull MaterialButton deleteOrgBtn, @NonNull ImageView rightChevronIv,
      @NonNull ImageButton selectedOrgIB, @NonNull LinearLayout subscribedAlertTopicsBtn,
      @NonNull TextView subscribedTopics, @NonNull TextView subscribedTopicsTitle) {
    this.rootView = rootView;
    this.addOrgExtraFieldsLl = addOrgExtraFieldsLl;
    this.addOrgItemFooterTv = addOrgItemFooterTv;
    this.addOrgItemHeaderTv = addOrgItemHeaderTv;
    this.addOrgItemNameTv = addOrgItemNameTv;
    this.deleteOrgBtn = deleteOrgBtn;
    this.rightChevronIv = rightChevronIv;
    this.selectedOrgIB = selectedOrgIB;
    this.subscribedAlertTopicsBtn = subscribedAlertTopicsBtn;
    this.subscribedTopics = subscribedTopics;
    this.subscribedTopicsTitle = subscribedTopicsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is
   * attached nowhere.
   */
  @NonNull
  public static FragmentOrganizationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOrganizationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent with false still lets the inflater build layout parameters for the root.
    // Attaching by hand below keeps root as the inflated view, because inflating with true would
    // return the parent instead and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_organization, parent, false);
    // A true attachToParent needs a non-null parent, or addView is called on null and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrganizationBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    // Any failed lookup breaks out of this block with id still set to the missing view's id. The
    // return inside runs only when all ten views are found, so the lines after the block run only
    // on failure.
    missingId: {
      id = R.id.add_org_extra_fields_ll;
      // findChildViewById searches the root's descendants, not the root itself. Its generic result
      // is cast by this assignment, so a view with this id but a different type throws
      // ClassCastException instead of the missing-view error.
      LinearLayout addOrgExtraFieldsLl = ViewBindings.findChildViewById(rootView, id);
      if (addOrgExtraFieldsLl == null) {
        break missingId;
      }

      id = R.id.add_org_item_footer_tv;
      TextView addOrgItemFooterTv = ViewBindings.findChildViewById(rootView, id);
      if (addOrgItemFooterTv == null) {
        break missingId;
      }

      id = R.id.add_org_item_header_tv;
      TextView addOrgItemHeaderTv = ViewBindings.findChildViewById(rootView, id);
      if (addOrgItemHeaderTv == null) {
        break missingId;
      }

      id = R.id.add_org_item_name_tv;
      TextView addOrgItemNameTv = ViewBindings.findChildViewById(rootView, id);
      if (addOrgItemNameTv == null) {
        break missingId;
      }

      id = R.id.delete_org_btn;
      MaterialButton deleteOrgBtn = ViewBindings.findChildViewById(rootView, id);
      if (deleteOrgBtn == null) {
        break missingId;
      }

      id = R.id.right_chevron_iv;
      ImageView rightChevronIv = ViewBindings.findChildViewById(rootView, id);
      if (rightChevronIv == null) {
        break missingId;
      }

      id = R.id.selected_org_IB;
      ImageButton selectedOrgIB = ViewBindings.findChildViewById(rootView, id);
      if (selectedOrgIB == null) {
        break missingId;
      }

      id = R.id.subscribed_alert_topics_btn;
      LinearLayout subscribedAlertTopicsBtn = ViewBindings.findChildViewById(rootView, id);
      if (subscribedAlertTopicsBtn == null) {
        break missingId;
      }

      id = R.id.subscribed_topics;
      TextView subscribedTopics = ViewBindings.findChildViewById(rootView, id);
      if (subscribedTopics == null) {
        break missingId;
      }

      id = R.id.subscribed_topics_title;
      TextView subscribedTopicsTitle = ViewBindings.findChildViewById(rootView, id);
      if (subscribedTopicsTitle == null) {
        break missingId;
      }

      return new FragmentOrganizationBinding((LinearLayout) rootView, addOrgExtraFieldsLl,
          addOrgItemFooterTv, addOrgItemHeaderTv, addOrgItemNameTv, deleteOrgBtn, rightChevronIv,
          selectedOrgIB, subscribedAlertTopicsBtn, subscribedTopics, subscribedTopicsTitle);
    }
    // Converts the numeric id into its full resource name for the message. If both delete_org_btn
    // and right_chevron_iv are absent, only delete_org_btn is named, because it is looked up
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
