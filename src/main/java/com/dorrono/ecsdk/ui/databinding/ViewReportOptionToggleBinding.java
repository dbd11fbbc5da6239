/*
 * Binds the toggle-style report option layout: an icon, a SwitchCompat and a label inside a
 * LinearLayout root. inflate builds the view hierarchy and then calls bind, while bind alone
 * attaches to a view that already exists. Each required child is looked up by id. A missing one
 * ends the search and throws a NullPointerException naming that id, so a successful binding has
 * every field filled.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

public final class ViewReportOptionToggleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView reportOptionIcon;

  @NonNull
  public final SwitchCompat reportOptionToggle;

  /**
   * This field holds the root LinearLayout again, not a nested child, so it and getRoot return the
   * same view.
   */
  @NonNull
  public final LinearLayout reportOptionToggleContainer;

  @NonNull
  public final TextView reportOptionToggleText;

  /**
   * Only bind calls this, once all three child lookups have returned views.
   */
  private ViewReportOptionToggleBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView reportOptionIcon, @NonNull SwitchCompat reportOptionToggle,
      @NonNull LinearLayout reportOptionToggleContainer,
      @NonNull TextView reportOptionToggleText) {
    this.rootView = rootView;
    this.reportOptionIcon = reportOptionIcon;
    this.reportOptionToggle = reportOptionToggle;
    this.reportOptionToggleContainer = reportOptionToggleContainer;
    this.reportOptionToggleText = reportOptionToggleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewReportOptionToggleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewReportOptionToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching so parent can still shape its layout parameters, and
    // it is added to parent only when asked, which requires parent to be non-null in that case.
    View root = inflater.inflate(R.layout.view_report_option_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewReportOptionToggleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search so that, after a break, it identifies the view that was not
    // found. If report_option_toggle is missing, the icon lookup succeeds, the toggle lookup
    // fails, and the text label is never searched.
    missingId: {
      id = R.id.report_option_icon;
      ImageView reportOptionIcon = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionIcon == null) {
        break missingId;
      }

      id = R.id.report_option_toggle;
      SwitchCompat reportOptionToggle = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionToggle == null) {
        break missingId;
      }

      // The root is reused here rather than searched for, which means bind requires a LinearLayout
      // root and throws ClassCastException otherwise.
      LinearLayout reportOptionToggleContainer = (LinearLayout) rootView;

      id = R.id.report_option_toggle_text;
      TextView reportOptionToggleText = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionToggleText == null) {
        break missingId;
      }

      return new ViewReportOptionToggleBinding((LinearLayout) rootView, reportOptionIcon,
          reportOptionToggle, reportOptionToggleContainer, reportOptionToggleText);
    }
    // This runs only after a break, and it converts the failing id to its package:type/name form
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
