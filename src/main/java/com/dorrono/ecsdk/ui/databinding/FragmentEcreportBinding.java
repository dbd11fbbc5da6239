/*
 * Ties the fragment_ecreport layout, whose root is a ScrollView, to typed references for eight
 * descendant views. These are a camera ImageView, a details EditText, an image RecyclerView, two
 * LinearLayout containers, a send Button and the TextViews textView and textView1. The inflate
 * overloads inflate that layout and pass it to bind. bind looks the eight views up one by one and
 * builds the binding only after all are found; otherwise it throws, naming the first absent id.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public final class FragmentEcreportBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Bound as an ImageView although named as a button, so only an ImageView or a subclass passes
   * the lookup's cast.
   */
  @NonNull
  public final ImageView reportCameraBtn;

  @NonNull
  public final EditText reportDetails;

  @NonNull
  public final RecyclerView reportImageRv;

  @NonNull
  public final LinearLayout reportOptionsContainer;

  @NonNull
  public final Button reportSend;

  @NonNull
  public final LinearLayout reportTextContainer;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView1;

  private FragmentEcreportBinding(@NonNull ScrollView rootView,
      @NonNull ImageView reportCameraBtn, @NonNull EditText reportDetails,
      @NonNull RecyclerView reportImageRv, @NonNull LinearLayout reportOptionsContainer,
      @NonNull Button reportSend, @NonNull LinearLayout reportTextContainer,
      @NonNull TextView textView, @NonNull TextView textView1) {
    this.rootView = rootView;
    this.reportCameraBtn = reportCameraBtn;
    this.reportDetails = reportDetails;
    this.reportImageRv = reportImageRv;
    this.reportOptionsContainer = reportOptionsContainer;
    this.reportSend = reportSend;
    this.reportTextContainer = reportTextContainer;
    this.textView = textView;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEcreportBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached, parentless inflation; the caller decides where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEcreportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false the call returns the ScrollView root instead of the parent, while
    // the parent still shapes its layout params. The root is added by hand below, so
    // attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_ecreport, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEcreportBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order decides which id is reported. If both textView and textView1 are missing, only
    // textView is named, because the block exits on the first null.
    missingId: {
      id = R.id.report_camera_btn;
      ImageView reportCameraBtn = ViewBindings.findChildViewById(rootView, id);
      if (reportCameraBtn == null) {
        break missingId;
      }

      id = R.id.report_details;
      EditText reportDetails = ViewBindings.findChildViewById(rootView, id);
      if (reportDetails == null) {
        break missingId;
      }

      id = R.id.report_image_rv;
      RecyclerView reportImageRv = ViewBindings.findChildViewById(rootView, id);
      if (reportImageRv == null) {
        break missingId;
      }

      id = R.id.report_options_container;
      LinearLayout reportOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionsContainer == null) {
        break missingId;
      }

      id = R.id.report_send;
      Button reportSend = ViewBindings.findChildViewById(rootView, id);
      if (reportSend == null) {
        break missingId;
      }

      id = R.id.report_text_container;
      LinearLayout reportTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (reportTextContainer == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      // Casting the root to ScrollView means bind rejects any other root type with
      // ClassCastException, even after all eight lookups succeeded.
      return new FragmentEcreportBinding((ScrollView) rootView, reportCameraBtn, reportDetails,
          reportImageRv, reportOptionsContainer, reportSend, reportTextContainer, textView,
          textView1);
    }
    // id still names the failed lookup here, so getResourceName turns it into a readable
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
