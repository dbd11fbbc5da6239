/*
 * View binding for the settings screen layout. It resolves the bottom navigation and the two page
 * containers once, so callers can toggle them directly. inflate always goes through bind, which
 * either returns a binding with every view present or throws naming the first missing id. The root
 * is a LinearLayout, which bind casts to.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Binds R.layout.activity_ecsettings: the organization and my info pages and the bottom navigation
 * that switches them.
 */
public final class ActivityEcsettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as BottomNavigationView. If the layout declares another view class with this id, the
   * generic lookup in bind fails with ClassCastException.
   */
  @NonNull
  public final BottomNavigationView settingsBottomNavigation;

  @NonNull
  public final LinearLayout settingsMyInfoContainer;

  @NonNull
  public final LinearLayout settingsOrgManagementContainer;

  /**
   * Only bind calls this, after each of the three lookups has returned a view.
   */
  private ActivityEcsettingsBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView settingsBottomNavigation,
      @NonNull LinearLayout settingsMyInfoContainer,
      @NonNull LinearLayout settingsOrgManagementContainer) {
    this.rootView = rootView;
    this.settingsBottomNavigation = settingsBottomNavigation;
    this.settingsMyInfoContainer = settingsMyInfoContainer;
    this.settingsOrgManagementContainer = settingsOrgManagementContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEcsettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for an inflate with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEcsettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_ecsettings, parent, false);
    // Attached here rather than by the inflater, so root stays the layout's own root view. A null
    // parent with attachToParent true throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEcsettingsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this fixed order, and the first null jumps past the return with id still set
    // to the missing view. For example, id is settings_my_info_container when only that view is
    // absent.
    missingId: {
      id = R.id.settings_bottom_navigation;
      BottomNavigationView settingsBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (settingsBottomNavigation == null) {
        break missingId;
      }

      id = R.id.settings_my_info_container;
      LinearLayout settingsMyInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsMyInfoContainer == null) {
        break missingId;
      }

      id = R.id.settings_org_management_container;
      LinearLayout settingsOrgManagementContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsOrgManagementContainer == null) {
        break missingId;
      }

      return new ActivityEcsettingsBinding((LinearLayout) rootView, settingsBottomNavigation,
          settingsMyInfoContainer, settingsOrgManagementContainer);
    }
    // getResourceName turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
