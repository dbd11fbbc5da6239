/*
 * Binds the layout shown for an organization that is not yet activated to typed references for its
 * five required children. The inflate overloads create the root and hand it to bind, which looks
 * the children up by id in a fixed order. The first absent id stops the lookups and is reported in
 * a NullPointerException. When all five are found, bind returns an immutable instance whose root
 * must be a LinearLayout.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentOrganizationNotActivatedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addOrgItemNameTv;

  @NonNull
  public final MaterialButton deletePrivateOrgBtn;

  @NonNull
  public final LinearLayout privateOrgOptions;

  /**
   * Typed as a TextView, so the view with this id in the layout must be a TextView or a subclass,
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView privateOrgRefreshBtn;

  @NonNull
  public final TextView privateOrgResendActivationBtn;

  private FragmentOrganizationNotActivatedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView addOrgItemNameTv, @NonNull MaterialButton deletePrivateOrgBtn,
      @NonNull LinearLayout privateOrgOptions, @NonNull TextView privateOrgRefreshBtn,
      @NonNull TextView privateOrgResendActivationBtn) {
    this.rootView = rootView;
    this.addOrgItemNameTv = addOrgItemNameTv;
    this.deletePrivateOrgBtn = deletePrivateOrgBtn;
    this.privateOrgOptions = privateOrgOptions;
    this.privateOrgRefreshBtn = privateOrgRefreshBtn;
    this.privateOrgResendActivationBtn = privateOrgResendActivationBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOrganizationNotActivatedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOrganizationNotActivatedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and attaching afterwards keeps root as the inflated view, which bind
    // needs; a true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_organization_not_activated, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrganizationNotActivatedBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    missingId: {
      // The organization layout uses the same id. Each lookup searches only this root's
      // descendants, so the two layouts never pick up each other's views.
      id = R.id.add_org_item_name_tv;
      TextView addOrgItemNameTv = ViewBindings.findChildViewById(rootView, id);
      if (addOrgItemNameTv == null) {
        break missingId;
      }

      id = R.id.delete_private_org_btn;
      MaterialButton deletePrivateOrgBtn = ViewBindings.findChildViewById(rootView, id);
      if (deletePrivateOrgBtn == null) {
        break missingId;
      }

      id = R.id.private_org_options;
      LinearLayout privateOrgOptions = ViewBindings.findChildViewById(rootView, id);
      if (privateOrgOptions == null) {
        break missingId;
      }

      id = R.id.private_org_refresh_btn;
      TextView privateOrgRefreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (privateOrgRefreshBtn == null) {
        break missingId;
      }

      id = R.id.private_org_resend_activation_btn;
      TextView privateOrgResendActivationBtn = ViewBindings.findChildViewById(rootView, id);
      if (privateOrgResendActivationBtn == null) {
        break missingId;
      }

      // This return is reached only after all five lookups succeed; a root that is not a
      // LinearLayout fails here with ClassCastException.
      return new FragmentOrganizationNotActivatedBinding((LinearLayout) rootView, addOrgItemNameTv,
          deletePrivateOrgBtn, privateOrgOptions, privateOrgRefreshBtn,
          privateOrgResendActivationBtn);
    }
    // Reached only after a break. If private_org_options is the first view missing, the message
    // carries that id's full resource name rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
