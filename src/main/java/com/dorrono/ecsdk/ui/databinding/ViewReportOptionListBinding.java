/*
 * Holds direct references to the views of the report option list row, so callers can set text,
 * icons and error state without searching the tree again. Callers either inflate the layout
 * through inflate, which then calls bind, or pass an already inflated view to bind. bind finds
 * each required child by id in a fixed order and stops at the first missing one, so a built
 * instance has every field set. The root LinearLayout also serves as the list container field.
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

public final class ViewReportOptionListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView reportOptionIcon;

  @NonNull
  public final LinearLayout reportOptionInnerContainer;

  /**
   * This is the same object as rootView, because bind assigns the cast root here instead of
   * looking up a child, so changes made through either field affect the same view.
   */
  @NonNull
  public final LinearLayout reportOptionListContainer;

  @NonNull
  public final TextView reportOptionListText;

  @NonNull
  public final TextView reportOptionListTextError;

  @NonNull
  public final ImageView reportOptionSelectIcon;

  /**
   * Private, so bind is the only place that builds an instance, and each argument has already
   * passed its null check there.
   */
  private ViewReportOptionListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView reportOptionIcon, @NonNull LinearLayout reportOptionInnerContainer,
      @NonNull LinearLayout reportOptionListContainer, @NonNull TextView reportOptionListText,
      @NonNull TextView reportOptionListTextError, @NonNull ImageView reportOptionSelectIcon) {
    this.rootView = rootView;
    this.reportOptionIcon = reportOptionIcon;
    this.reportOptionInnerContainer = reportOptionInnerContainer;
    this.reportOptionListContainer = reportOptionListContainer;
    this.reportOptionListText = reportOptionListText;
    this.reportOptionListTextError = reportOptionListTextError;
    this.reportOptionSelectIcon = reportOptionSelectIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewReportOptionListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewReportOptionListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets parent supply layout parameters without attaching the view, and the
    // attach is done just below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_report_option_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewReportOptionListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching, so when a break leaves the block, id names
    // the first missing view. For example, if report_option_list_text is absent, the icon and
    // inner container are found, id stays report_option_list_text, and the error names that
    // resource.
    missingId: {
      id = R.id.report_option_icon;
      ImageView reportOptionIcon = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionIcon == null) {
        break missingId;
      }

      id = R.id.report_option_inner_container;
      LinearLayout reportOptionInnerContainer = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionInnerContainer == null) {
        break missingId;
      }

      // There is no lookup for this field because the root itself is used, so rootView must be a
      // LinearLayout or this cast throws ClassCastException.
      LinearLayout reportOptionListContainer = (LinearLayout) rootView;

      id = R.id.report_option_list_text;
      TextView reportOptionListText = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionListText == null) {
        break missingId;
      }

      id = R.id.report_option_list_text_error;
      TextView reportOptionListTextError = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionListTextError == null) {
        break missingId;
      }

      id = R.id.report_option_select_icon;
      ImageView reportOptionSelectIcon = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionSelectIcon == null) {
        break missingId;
      }

      return new ViewReportOptionListBinding((LinearLayout) rootView, reportOptionIcon,
          reportOptionInnerContainer, reportOptionListContainer, reportOptionListText,
          reportOptionListTextError, reportOptionSelectIcon);
    }
    // This is reached only through a break, and getResourceName turns the numeric id into a
    // readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
