/*
 * Ties the fragment_ecprofile layout, rooted at a RelativeLayout, to typed references for
 * twenty-five descendant views. Badge, email, first name, group code, last name and phone each
 * come as a LinearLayout container with an EditText label and an EditText value. The rest are the
 * employee container and Switch, the fields and scroll containers, the ScrollView, and TextViews
 * for the footer and privacy entry. Both inflate overloads feed bind, which looks up every view in
 * alphabetical order of its id and builds the binding only when all twenty-five exist.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

public final class FragmentEcprofileBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * First of the three badge references, bound from profile_badge_container. The label and value
   * below are looked up from the root independently, not through this container.
   */
  @NonNull
  public final LinearLayout profileBadgeContainer;

  /**
   * The label is typed as EditText, not TextView, so a view with this id of any other class fails
   * the cast in bind.
   */
  @NonNull
  public final EditText profileBadgeLabel;

  @NonNull
  public final EditText profileBadgeTv;

  @NonNull
  public final LinearLayout profileEmailContainer;

  @NonNull
  public final EditText profileEmailLabel;

  @NonNull
  public final EditText profileEmailTv;

  @NonNull
  public final LinearLayout profileEmployeeContainer;

  /**
   * Typed as the framework android.widget.Switch. The lookup in bind throws ClassCastException if
   * the view under profile_employee_switch is of an unrelated class.
   */
  @NonNull
  public final Switch profileEmployeeSwitch;

  @NonNull
  public final LinearLayout profileFieldsContainer;

  @NonNull
  public final LinearLayout profileFirstNameContainer;

  @NonNull
  public final EditText profileFirstNameLabel;

  @NonNull
  public final EditText profileFirstNameTv;

  @NonNull
  public final TextView profileFooterTv;

  @NonNull
  public final LinearLayout profileGroupCodeContainer;

  @NonNull
  public final EditText profileGroupCodeLabel;

  @NonNull
  public final EditText profileGroupCodeTv;

  @NonNull
  public final LinearLayout profileLastNameContainer;

  @NonNull
  public final EditText profileLastNameLabel;

  @NonNull
  public final EditText profileLastNameTv;

  @NonNull
  public final LinearLayout profilePhoneContainer;

  @NonNull
  public final EditText profilePhoneLabel;

  @NonNull
  public final EditText profilePhoneTv;

  /**
   * Although named as a button, it is bound as a TextView. Any TextView subclass, Button included,
   * passes the cast.
   */
  @NonNull
  public final TextView profilePrivacyBtn;

  @NonNull
  public final LinearLayout profileScrollContainer;

  /**
   * Found below the root rather than being the root, since the root itself must be a
   * RelativeLayout.
   */
  @NonNull
  public final ScrollView profileScrollView;

  /**
   * Parameter order follows the alphabetical lookup order in bind. Neighbouring parameters often
   * share a type, such as several EditTexts in a row, so swapping two arguments would still
   * compile and bind the wrong views.
   */
  private FragmentEcprofileBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout profileBadgeContainer, @NonNull EditText profileBadgeLabel,
      @NonNull EditText profileBadgeTv, @NonNull LinearLayout profileEmailContainer,
      @NonNull EditText profileEmailLabel, @NonNull EditText profileEmailTv,
      @NonNull LinearLayout profileEmployeeContainer, @NonNull Switch profileEmployeeSwitch,
      @NonNull LinearLayout profileFieldsContainer,
      @NonNull LinearLayout profileFirstNameContainer, @NonNull EditText profileFirstNameLabel,
      @NonNull EditText profileFirstNameTv, @NonNull TextView profileFooterTv,
      @NonNull LinearLayout profileGroupCodeContainer, @NonNull EditText profileGroupCodeLabel,
      @NonNull EditText profileGroupCodeTv, @NonNull LinearLayout profileLastNameContainer,
      @NonNull EditText profileLastNameLabel, @NonNull EditText profileLastNameTv,
      @NonNull LinearLayout profilePhoneContainer, @NonNull EditText profilePhoneLabel,
      @NonNull EditText profilePhoneTv, @NonNull TextView profilePrivacyBtn,
      @NonNull LinearLayout profileScrollContainer, @NonNull ScrollView profileScrollView) {
    // Every field is final and set once here, so a binding always refers to the view tree it was
    // built from.
    this.rootView = rootView;
    this.profileBadgeContainer = profileBadgeContainer;
    this.profileBadgeLabel = profileBadgeLabel;
    this.profileBadgeTv = profileBadgeTv;
    this.profileEmailContainer = profileEmailContainer;
    this.profileEmailLabel = profileEmailLabel;
    this.profileEmailTv = profileEmailTv;
    this.profileEmployeeContainer = profileEmployeeContainer;
    this.profileEmployeeSwitch = profileEmployeeSwitch;
    this.profileFieldsContainer = profileFieldsContainer;
    this.profileFirstNameContainer = profileFirstNameContainer;
    this.profileFirstNameLabel = profileFirstNameLabel;
    this.profileFirstNameTv = profileFirstNameTv;
    this.profileFooterTv = profileFooterTv;
    this.profileGroupCodeContainer = profileGroupCodeContainer;
    this.profileGroupCodeLabel = profileGroupCodeLabel;
    this.profileGroupCodeTv = profileGroupCodeTv;
    this.profileLastNameContainer = profileLastNameContainer;
    this.profileLastNameLabel = profileLastNameLabel;
    this.profileLastNameTv = profileLastNameTv;
    this.profilePhoneContainer = profilePhoneContainer;
    this.profilePhoneLabel = profilePhoneLabel;
    this.profilePhoneTv = profilePhoneTv;
    this.profilePrivacyBtn = profilePrivacyBtn;
    this.profileScrollContainer = profileScrollContainer;
    this.profileScrollView = profileScrollView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEcprofileBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation: the root takes no layout params from a parent and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEcprofileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout root itself, which bind needs, while
    // parent still supplies layout params. When attachToParent is true the root is added by hand,
    // so parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_ecprofile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEcprofileBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so the error path after the block can name exactly
    // the view that was missing.
    int id;
    missingId: {
      // Lookups run in a fixed order and stop at the first missing view; the ones after it are
      // never tried.
      id = R.id.profile_badge_container;
      LinearLayout profileBadgeContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileBadgeContainer == null) {
        break missingId;
      }

      id = R.id.profile_badge_label;
      EditText profileBadgeLabel = ViewBindings.findChildViewById(rootView, id);
      if (profileBadgeLabel == null) {
        break missingId;
      }

      id = R.id.profile_badge_tv;
      EditText profileBadgeTv = ViewBindings.findChildViewById(rootView, id);
      if (profileBadgeTv == null) {
        break missingId;
      }

      id = R.id.profile_email_container;
      LinearLayout profileEmailContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileEmailContainer == null) {
        break missingId;
      }

      id = R.id.profile_email_label;
      EditText profileEmailLabel = ViewBindings.findChildViewById(rootView, id);
      if (profileEmailLabel == null) {
        break missingId;
      }

      id = R.id.profile_email_tv;
      EditText profileEmailTv = ViewBindings.findChildViewById(rootView, id);
      if (profileEmailTv == null) {
        break missingId;
      }

      id = R.id.profile_employee_container;
      LinearLayout profileEmployeeContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileEmployeeContainer == null) {
        break missingId;
      }

      id = R.id.profile_employee_switch;
      Switch profileEmployeeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (profileEmployeeSwitch == null) {
        break missingId;
      }

      id = R.id.profile_fields_container;
      LinearLayout profileFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileFieldsContainer == null) {
        break missingId;
      }

      id = R.id.profile_first_name_container;
      LinearLayout profileFirstNameContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileFirstNameContainer == null) {
        break missingId;
      }

      id = R.id.profile_first_name_label;
      EditText profileFirstNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (profileFirstNameLabel == null) {
        break missingId;
      }

      id = R.id.profile_first_name_tv;
      EditText profileFirstNameTv = ViewBindings.findChildViewById(rootView, id);
      if (profileFirstNameTv == null) {
        break missingId;
      }

      // The footer falls between the first-name and group-code triples because lookups follow the
      // spelling of the ids, not the form's grouping.
      id = R.id.profile_footer_tv;
      TextView profileFooterTv = ViewBindings.findChildViewById(rootView, id);
      if (profileFooterTv == null) {
        break missingId;
      }

      id = R.id.profile_group_code_container;
      LinearLayout profileGroupCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileGroupCodeContainer == null) {
        break missingId;
      }

      id = R.id.profile_group_code_label;
      EditText profileGroupCodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (profileGroupCodeLabel == null) {
        break missingId;
      }

      id = R.id.profile_group_code_tv;
      EditText profileGroupCodeTv = ViewBindings.findChildViewById(rootView, id);
      if (profileGroupCodeTv == null) {
        break missingId;
      }

      id = R.id.profile_last_name_container;
      LinearLayout profileLastNameContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileLastNameContainer == null) {
        break missingId;
      }

      id = R.id.profile_last_name_label;
      EditText profileLastNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (profileLastNameLabel == null) {
        break missingId;
      }

      id = R.id.profile_last_name_tv;
      EditText profileLastNameTv = ViewBindings.findChildViewById(rootView, id);
      if (profileLastNameTv == null) {
        break missingId;
      }

      id = R.id.profile_phone_container;
      LinearLayout profilePhoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (profilePhoneContainer == null) {
        break missingId;
      }

      id = R.id.profile_phone_label;
      EditText profilePhoneLabel = ViewBindings.findChildViewById(rootView, id);
      if (profilePhoneLabel == null) {
        break missingId;
      }

      // If profile_phone_tv is the first absent view, twenty-one lookups have already succeeded,
      // the last three are skipped, and the exception message ends in id/profile_phone_tv.
      id = R.id.profile_phone_tv;
      EditText profilePhoneTv = ViewBindings.findChildViewById(rootView, id);
      if (profilePhoneTv == null) {
        break missingId;
      }

      id = R.id.profile_privacy_btn;
      TextView profilePrivacyBtn = ViewBindings.findChildViewById(rootView, id);
      if (profilePrivacyBtn == null) {
        break missingId;
      }

      id = R.id.profile_scroll_container;
      LinearLayout profileScrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileScrollContainer == null) {
        break missingId;
      }

      id = R.id.profile_scroll_view;
      ScrollView profileScrollView = ViewBindings.findChildViewById(rootView, id);
      if (profileScrollView == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a RelativeLayout. Any other root type
      // throws ClassCastException even after every lookup passed.
      return new FragmentEcprofileBinding((RelativeLayout) rootView, profileBadgeContainer,
          profileBadgeLabel, profileBadgeTv, profileEmailContainer, profileEmailLabel,
          profileEmailTv, profileEmployeeContainer, profileEmployeeSwitch, profileFieldsContainer,
          profileFirstNameContainer, profileFirstNameLabel, profileFirstNameTv, profileFooterTv,
          profileGroupCodeContainer, profileGroupCodeLabel, profileGroupCodeTv,
          profileLastNameContainer, profileLastNameLabel, profileLastNameTv, profilePhoneContainer,
          profilePhoneLabel, profilePhoneTv, profilePrivacyBtn, profileScrollContainer,
          profileScrollView);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message is
    // readable. Reaching this line means id is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
