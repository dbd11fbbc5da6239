/*
 * Gives typed access to the views of the free-text report option layout: an icon, an editable text
 * field and an error label under a LinearLayout root. inflate creates the layout and hands it to
 * bind, and bind can also be called on a view inflated elsewhere. bind checks the required
 * children in turn and throws on the first one it cannot find, so a returned binding never holds a
 * null view.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

public final class ViewReportOptionTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView reportOptionIcon;

  @NonNull
  public final EditText reportOptionText;

  /**
   * This field points at the root view itself and not at a separate child, since bind reuses the
   * cast root for it.
   */
  @NonNull
  public final LinearLayout reportOptionTextContainer;

  @NonNull
  public final TextView reportOptionTextError;

  /**
   * The constructor is reachable only from bind, after every lookup has succeeded.
   */
  private ViewReportOptionTextBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView reportOptionIcon, @NonNull EditText reportOptionText,
      @NonNull LinearLayout reportOptionTextContainer, @NonNull TextView reportOptionTextError) {
    this.rootView = rootView;
    this.reportOptionIcon = reportOptionIcon;
    this.reportOptionText = reportOptionText;
    this.reportOptionTextContainer = reportOptionTextContainer;
    this.reportOptionTextError = reportOptionTextError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewReportOptionTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewReportOptionTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself, so a parent given only for layout parameters
    // stays unchanged unless attachToParent is true, and in that case parent must not be null.
    View root = inflater.inflate(R.layout.view_report_option_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewReportOptionTextBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run as icon, text field, then error label, and a null result breaks out with id
    // still set to the one that failed. If only report_option_text_error is missing, the first two
    // succeed and the exception names report_option_text_error.
    missingId: {
      id = R.id.report_option_icon;
      ImageView reportOptionIcon = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionIcon == null) {
        break missingId;
      }

      id = R.id.report_option_text;
      EditText reportOptionText = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionText == null) {
        break missingId;
      }

      // The container is taken from the root by casting, so a root that is not a LinearLayout
      // fails here with ClassCastException rather than with the missing-view error.
      LinearLayout reportOptionTextContainer = (LinearLayout) rootView;

      id = R.id.report_option_text_error;
      TextView reportOptionTextError = ViewBindings.findChildViewById(rootView, id);
      if (reportOptionTextError == null) {
        break missingId;
      }

      return new ViewReportOptionTextBinding((LinearLayout) rootView, reportOptionIcon,
          reportOptionText, reportOptionTextContainer, reportOptionTextError);
    }
    // Only a failed lookup gets here, and the id is turned into its resource name so the message
    // shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
