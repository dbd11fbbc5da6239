/*
 * Ties the fragment_ecorganizationpicker layout to typed references for its root LinearLayout and
 * four child views. Both inflate overloads build the view tree from that layout and hand it to
 * bind, which can also take a view inflated elsewhere. bind looks up each child by id and calls
 * the private constructor only once all four are found, so every field of an instance is non-null.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

public final class FragmentEcorganizationpickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckedTextView orgCheckedTv;

  @NonNull
  public final ImageView orgIv;

  @NonNull
  public final ImageView rightChevronIv;

  @NonNull
  public final TextView sectionHeader;

  private FragmentEcorganizationpickerBinding(@NonNull LinearLayout rootView,
      @NonNull CheckedTextView orgCheckedTv, @NonNull ImageView orgIv,
      @NonNull ImageView rightChevronIv, @NonNull TextView sectionHeader) {
    this.rootView = rootView;
    this.orgCheckedTv = orgCheckedTv;
    this.orgIv = orgIv;
    this.rightChevronIv = rightChevronIv;
    this.sectionHeader = sectionHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEcorganizationpickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEcorganizationpickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attach makes the call return the layout root rather than the parent, while
    // the parent still shapes the root's layout params. Attaching is done by hand just after, so
    // attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_ecorganizationpicker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEcorganizationpickerBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still set to that view's id. If org_iv is absent,
    // org_checked_tv has already been found, the last two lookups never run, and the exception
    // message names org_iv.
    missingId: {
      id = R.id.org_checked_tv;
      CheckedTextView orgCheckedTv = ViewBindings.findChildViewById(rootView, id);
      if (orgCheckedTv == null) {
        break missingId;
      }

      id = R.id.org_iv;
      ImageView orgIv = ViewBindings.findChildViewById(rootView, id);
      if (orgIv == null) {
        break missingId;
      }

      id = R.id.right_chevron_iv;
      ImageView rightChevronIv = ViewBindings.findChildViewById(rootView, id);
      if (rightChevronIv == null) {
        break missingId;
      }

      id = R.id.sectionHeader;
      TextView sectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeader == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a LinearLayout, even
      // when all four children were found.
      return new FragmentEcorganizationpickerBinding((LinearLayout) rootView, orgCheckedTv, orgIv,
          rightChevronIv, sectionHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
