/*
 * Binds the sound settings row, a RelativeLayout with two images and a text view, to typed
 * references. bind takes the root itself as mainLayout, then looks up the three children by id in
 * order. The first absent child causes a NullPointerException that names it. When all three are
 * present, the binding is returned with the root passed in twice, as rootView and as mainLayout.
 */
package com.dorrono.ecsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrono.ecsdk.ui.R;

public final class RowSoundSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The same object as rootView, exposed under the layout's own id for the outer view.
   */
  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final ImageView soundListImg;

  @NonNull
  public final ImageView soundListImg2;

  @NonNull
  public final TextView soundListTv;

  private RowSoundSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout mainLayout, @NonNull ImageView soundListImg,
      @NonNull ImageView soundListImg2, @NonNull TextView soundListTv) {
    this.rootView = rootView;
    this.mainLayout = mainLayout;
    this.soundListImg = soundListImg;
    this.soundListImg2 = soundListImg2;
    this.soundListTv = soundListTv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSoundSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSoundSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated against the parent for layout parameters but not attached, so bind sees
    // the row's RelativeLayout and not the container.
    View root = inflater.inflate(R.layout.row_sound_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSoundSettingsBinding bind(@NonNull View rootView) {
    // Taken directly from the root, because findChildViewById searches only descendants and would
    // not match the root itself. The cast runs before any lookup, so a root of the wrong type
    // fails with ClassCastException before any missing-view check.
    RelativeLayout mainLayout = (RelativeLayout) rootView;

    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.sound_list_Img;
      ImageView soundListImg = ViewBindings.findChildViewById(rootView, id);
      if (soundListImg == null) {
        break missingId;
      }

      // Checked only after sound_list_Img has been found, so when both images are absent the
      // message names sound_list_Img.
      id = R.id.sound_list_Img2;
      ImageView soundListImg2 = ViewBindings.findChildViewById(rootView, id);
      if (soundListImg2 == null) {
        break missingId;
      }

      id = R.id.sound_list_tv;
      TextView soundListTv = ViewBindings.findChildViewById(rootView, id);
      if (soundListTv == null) {
        break missingId;
      }

      // mainLayout appears twice because the root also serves as the named outer layout.
      return new RowSoundSettingsBinding(mainLayout, mainLayout, soundListImg,
          soundListImg2, soundListTv);
    }
    // Reached only after a break; the full resource name of the failed id goes into the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
