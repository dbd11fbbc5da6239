/*
 * View binding for the message map screen layout. inflate creates the view tree, and bind resolves
 * the accuracy label and the tab layout by id, throwing if either is absent. Callers get the
 * LinearLayout root and the two views as final fields.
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
import com.google.android.material.tabs.TabLayout;

/**
 * Binds R.layout.activity_ecmessage_detail_maps: the GPS accuracy label and the map type tabs
 * (normal, satellite, hybrid).
 */
public final class ActivityEcmessageDetailMapsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mapAccuracyTv;

  @NonNull
  public final TabLayout mapTabLayout;

  /**
   * Private, so instances come only from bind, which has already checked every view.
   */
  private ActivityEcmessageDetailMapsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mapAccuracyTv, @NonNull TabLayout mapTabLayout) {
    this.rootView = rootView;
    this.mapAccuracyTv = mapAccuracyTv;
    this.mapTabLayout = mapTabLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEcmessageDetailMapsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEcmessageDetailMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflating, since inflating with attach true would return the
    // parent rather than this layout's root. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_ecmessage_detail_maps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEcmessageDetailMapsBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup so that, after a break, it names the missing view.
    // map_accuracy_tv is checked before map_tab_layout.
    missingId: {
      id = R.id.map_accuracy_tv;
      TextView mapAccuracyTv = ViewBindings.findChildViewById(rootView, id);
      if (mapAccuracyTv == null) {
        break missingId;
      }

      id = R.id.map_tab_layout;
      TabLayout mapTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (mapTabLayout == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type fails here with
      // ClassCastException.
      return new ActivityEcmessageDetailMapsBinding((LinearLayout) rootView, mapAccuracyTv,
          mapTabLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
