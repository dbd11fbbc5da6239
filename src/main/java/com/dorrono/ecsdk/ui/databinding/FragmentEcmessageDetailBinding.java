/*
 * View binding for the message detail layout, whose root is a ScrollView. inflate creates the tree
 * without attaching it and passes it to bind. bind resolves 23 child views by id and stores them
 * in final fields, so screen code reaches each view without repeated lookups. Every view is
 * required: the binding exists only if all of them were found, and otherwise bind throws naming
 * the first missing id. Nothing here sets text, visibility, adapters or listeners; the binding
 * only holds references.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

/**
 * Binds R.layout.fragment_ecmessage_detail: the map preview, media strip and the detail rows of
 * one message.
 */
public final class FragmentEcmessageDetailBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot typed as ScrollView, the type bind casts the root to.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout detailAccuracyContainer;

  @NonNull
  public final TextView detailAccuracyText;

  @NonNull
  public final TextView detailDateText;

  @NonNull
  public final LinearLayout detailExpiresContainer;

  /**
   * Declared ImageView, so the layout view with this id must be an ImageView or a subclass of it;
   * otherwise bind throws ClassCastException.
   */
  @NonNull
  public final ImageView detailExpiresIcon;

  @NonNull
  public final TextView detailExpiresText;

  /**
   * This binding sets no layout manager or adapter on the RecyclerView; the caller must supply
   * both before it shows any media.
   */
  @NonNull
  public final RecyclerView detailImageContainer;

  @NonNull
  public final TextView detailMessageText;

  @NonNull
  public final LinearLayout detailOrganizationContainer;

  @NonNull
  public final TextView detailOrganizationText;

  @NonNull
  public final LinearLayout detailReportLocationContainer;

  @NonNull
  public final TextView detailReportLocationText;

  @NonNull
  public final LinearLayout detailReportTypeContainer;

  @NonNull
  public final TextView detailReportTypeText;

  @NonNull
  public final LinearLayout detailSenderContainer;

  @NonNull
  public final ImageView detailSenderIcon;

  @NonNull
  public final TextView detailSenderText;

  @NonNull
  public final TextView detailTitleText;

  @NonNull
  public final FrameLayout mapContainer;

  @NonNull
  public final FrameLayout mapOuterContainer;

  @NonNull
  public final LinearLayout messageMessageContainer;

  @NonNull
  public final LinearLayout messageTitleContainer;

  /**
   * Typed as Button; subclasses of Button in the layout also satisfy the cast.
   */
  @NonNull
  public final Button openMapButton;

  /**
   * Twenty-four parameters in field order. The constructor is private, so only bind can create an
   * instance, and only after all lookups succeed.
   */
  private FragmentEcmessageDetailBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout detailAccuracyContainer, @NonNull TextView detailAccuracyText,
      @NonNull TextView detailDateText, @NonNull LinearLayout detailExpiresContainer,
      @NonNull ImageView detailExpiresIcon, @NonNull TextView detailExpiresText,
      @NonNull RecyclerView detailImageContainer, @NonNull TextView detailMessageText,
      @NonNull LinearLayout detailOrganizationContainer, @NonNull TextView detailOrganizationText,
      @NonNull LinearLayout detailReportLocationContainer,
      @NonNull TextView detailReportLocationText, @NonNull LinearLayout detailReportTypeContainer,
      @NonNull TextView detailReportTypeText, @NonNull LinearLayout detailSenderContainer,
      @NonNull ImageView detailSenderIcon, @NonNull TextView detailSenderText,
      @NonNull TextView detailTitleText, @NonNull FrameLayout mapContainer,
      @NonNull FrameLayout mapOuterContainer, @NonNull LinearLayout messageMessageContainer,
      @NonNull LinearLayout messageTitleContainer, @NonNull Button openMapButton) {
    this.rootView = rootView;
    this.detailAccuracyContainer = detailAccuracyContainer;
    this.detailAccuracyText = detailAccuracyText;
    this.detailDateText = detailDateText;
    this.detailExpiresContainer = detailExpiresContainer;
    this.detailExpiresIcon = detailExpiresIcon;
    this.detailExpiresText = detailExpiresText;
    this.detailImageContainer = detailImageContainer;
    this.detailMessageText = detailMessageText;
    this.detailOrganizationContainer = detailOrganizationContainer;
    this.detailOrganizationText = detailOrganizationText;
    this.detailReportLocationContainer = detailReportLocationContainer;
    this.detailReportLocationText = detailReportLocationText;
    this.detailReportTypeContainer = detailReportTypeContainer;
    this.detailReportTypeText = detailReportTypeText;
    this.detailSenderContainer = detailSenderContainer;
    this.detailSenderIcon = detailSenderIcon;
    this.detailSenderText = detailSenderText;
    this.detailTitleText = detailTitleText;
    this.mapContainer = mapContainer;
    this.mapOuterContainer = mapOuterContainer;
    this.messageMessageContainer = messageMessageContainer;
    this.messageTitleContainer = messageTitleContainer;
    this.openMapButton = openMapButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEcmessageDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attaching, so the root has no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEcmessageDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. When attachToParent is true, root is added to parent here, so
    // parent must then be non-null. This keeps root the ScrollView that bind expects, instead of
    // the parent the inflater would return.
    View root = inflater.inflate(R.layout.fragment_ecmessage_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEcmessageDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before looking it up. Any null breaks out of this block to the error
    // path with that id still set.
    missingId: {
      // Lookups follow the alphabetical order of the ids, from detail_accuracy_container to
      // open_map_button. With several views missing, the first in this order is reported; for
      // example, detail_date_text is named before open_map_button.
      id = R.id.detail_accuracy_container;
      LinearLayout detailAccuracyContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailAccuracyContainer == null) {
        break missingId;
      }

      id = R.id.detail_accuracy_text;
      TextView detailAccuracyText = ViewBindings.findChildViewById(rootView, id);
      if (detailAccuracyText == null) {
        break missingId;
      }

      id = R.id.detail_date_text;
      TextView detailDateText = ViewBindings.findChildViewById(rootView, id);
      if (detailDateText == null) {
        break missingId;
      }

      id = R.id.detail_expires_container;
      LinearLayout detailExpiresContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailExpiresContainer == null) {
        break missingId;
      }

      id = R.id.detail_expires_icon;
      ImageView detailExpiresIcon = ViewBindings.findChildViewById(rootView, id);
      if (detailExpiresIcon == null) {
        break missingId;
      }

      id = R.id.detail_expires_text;
      TextView detailExpiresText = ViewBindings.findChildViewById(rootView, id);
      if (detailExpiresText == null) {
        break missingId;
      }

      id = R.id.detail_image_container;
      // A view found with this id but of a class other than RecyclerView fails at this assignment
      // with ClassCastException, not with the missing view message.
      RecyclerView detailImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailImageContainer == null) {
        break missingId;
      }

      id = R.id.detail_message_text;
      TextView detailMessageText = ViewBindings.findChildViewById(rootView, id);
      if (detailMessageText == null) {
        break missingId;
      }

      id = R.id.detail_organization_container;
      LinearLayout detailOrganizationContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailOrganizationContainer == null) {
        break missingId;
      }

      id = R.id.detail_organization_text;
      TextView detailOrganizationText = ViewBindings.findChildViewById(rootView, id);
      if (detailOrganizationText == null) {
        break missingId;
      }

      id = R.id.detail_report_location_container;
      LinearLayout detailReportLocationContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailReportLocationContainer == null) {
        break missingId;
      }

      id = R.id.detail_report_location_text;
      TextView detailReportLocationText = ViewBindings.findChildViewById(rootView, id);
      if (detailReportLocationText == null) {
        break missingId;
      }

      id = R.id.detail_report_type_container;
      LinearLayout detailReportTypeContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailReportTypeContainer == null) {
        break missingId;
      }

      id = R.id.detail_report_type_text;
      TextView detailReportTypeText = ViewBindings.findChildViewById(rootView, id);
      if (detailReportTypeText == null) {
        break missingId;
      }

      id = R.id.detail_sender_container;
      LinearLayout detailSenderContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailSenderContainer == null) {
        break missingId;
      }

      id = R.id.detail_sender_icon;
      ImageView detailSenderIcon = ViewBindings.findChildViewById(rootView, id);
      if (detailSenderIcon == null) {
        break missingId;
      }

      id = R.id.detail_sender_text;
      TextView detailSenderText = ViewBindings.findChildViewById(rootView, id);
      if (detailSenderText == null) {
        break missingId;
      }

      id = R.id.detail_title_text;
      TextView detailTitleText = ViewBindings.findChildViewById(rootView, id);
      if (detailTitleText == null) {
        break missingId;
      }

      // map_container and map_outer_container are two distinct ids and both must exist; removing
      // either from the layout makes bind throw.
      id = R.id.map_container;
      FrameLayout mapContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapContainer == null) {
        break missingId;
      }

      id = R.id.map_outer_container;
      FrameLayout mapOuterContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapOuterContainer == null) {
        break missingId;
      }

      id = R.id.message_message_container;
      LinearLayout messageMessageContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageMessageContainer == null) {
        break missingId;
      }

      id = R.id.message_title_container;
      LinearLayout messageTitleContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageTitleContainer == null) {
        break missingId;
      }

      id = R.id.open_map_button;
      Button openMapButton = ViewBindings.findChildViewById(rootView, id);
      if (openMapButton == null) {
        break missingId;
      }

      // Reached only after all 23 lookups, so every @NonNull field is set; the cast needs a
      // ScrollView root.
      return new FragmentEcmessageDetailBinding((ScrollView) rootView, detailAccuracyContainer,
          detailAccuracyText, detailDateText, detailExpiresContainer, detailExpiresIcon,
          detailExpiresText, detailImageContainer, detailMessageText, detailOrganizationContainer,
          detailOrganizationText, detailReportLocationContainer, detailReportLocationText,
          detailReportTypeContainer, detailReportTypeText, detailSenderContainer, detailSenderIcon,
          detailSenderText, detailTitleText, mapContainer, mapOuterContainer,
          messageMessageContainer, messageTitleContainer, openMapButton);
    }
    // Converts the failing numeric id to its resource name, a name of the form
    // package:id/open_map_button.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout mismatch surfaces as a NullPointerException, so callers that catch it must use that
    // type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
