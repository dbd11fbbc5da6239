/*
 * Ties the fragment_ecorganizationpicker_list layout to typed references for its root
 * LinearLayout, a RecyclerView and a SearchView. The inflate overloads inflate that layout and
 * pass it to bind. bind checks both children by id, list first and then search, before the private
 * constructor stores them, so a returned binding never holds a null view.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

public final class FragmentEcorganizationpickerListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView orgPickerList;

  @NonNull
  public final SearchView orgSearchView;

  private FragmentEcorganizationpickerListBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView orgPickerList, @NonNull SearchView orgSearchView) {
    this.rootView = rootView;
    this.orgPickerList = orgPickerList;
    this.orgSearchView = orgSearchView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEcorganizationpickerListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from one and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEcorganizationpickerListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attach is false here, the layout root is returned instead of the parent.
    // attachToParent set to true then adds the root to parent, which must not be null in that
    // case.
    View root = inflater.inflate(R.layout.fragment_ecorganizationpicker_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEcorganizationpickerListBinding bind(@NonNull View rootView) {
    int id;
    // The label block lets a null lookup jump to the error path with id still holding the missing
    // view's id. If only org_searchView is absent, the message names it after org_picker_list was
    // found.
    missingId: {
      id = R.id.org_picker_list;
      RecyclerView orgPickerList = ViewBindings.findChildViewById(rootView, id);
      if (orgPickerList == null) {
        break missingId;
      }

      id = R.id.org_searchView;
      SearchView orgSearchView = ViewBindings.findChildViewById(rootView, id);
      if (orgSearchView == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a LinearLayout, even when both children
      // were found.
      return new FragmentEcorganizationpickerListBinding((LinearLayout) rootView, orgPickerList,
          orgSearchView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
