/*
 * View binding for the camera screen layout. inflate creates the layout and hands it to bind,
 * which finds the four required child views and fails fast if any is missing. The resulting object
 * holds the root and direct references to each view, so callers skip repeated lookups.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;
import com.otaliastudios.cameraview.CameraView;

/**
 * Binds R.layout.activity_eccamera: the camera preview, shutter button, flash toggle and video
 * countdown.
 */
public final class ActivityEccameraBinding implements ViewBinding {
  /**
   * Root view typed as RelativeLayout; bind casts to this type, so the layout's root must be one.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton btnCamera;

  @NonNull
  public final CameraView camera;

  @NonNull
  public final ImageView flashView;

  @NonNull
  public final TextView videoCounter;

  private ActivityEccameraBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton btnCamera,
      @NonNull CameraView camera, @NonNull ImageView flashView, @NonNull TextView videoCounter) {
    this.rootView = rootView;
    this.btnCamera = btnCamera;
    this.camera = camera;
    this.flashView = flashView;
    this.videoCounter = videoCounter;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEccameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEccameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds the view itself, because inflating with attach true
    // would return the parent instead of the layout root. When attachToParent is true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.activity_eccamera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEccameraBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump to the error path. id always holds the lookup
    // that failed, so the message names it.
    missingId: {
      id = R.id.btn_camera;
      ImageButton btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.camera;
      CameraView camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.flash_view;
      ImageView flashView = ViewBindings.findChildViewById(rootView, id);
      if (flashView == null) {
        break missingId;
      }

      id = R.id.video_counter;
      TextView videoCounter = ViewBindings.findChildViewById(rootView, id);
      if (videoCounter == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded, which is what backs the @NonNull fields.
      return new ActivityEccameraBinding((RelativeLayout) rootView, btnCamera, camera, flashView,
          videoCounter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If several views are missing, only the first in lookup order is reported; for example,
    // btn_camera is named before camera.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
