/*
 * Binds one topic row, a LinearLayout holding a text view and a checkmark image, to typed
 * references. bind looks up the two children in order and throws a NullPointerException naming the
 * first missing id. If both are present, it returns an immutable binding over the given root.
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

public final class FragmentTopicItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final ImageView selectedCheckmark;

  private FragmentTopicItemBinding(@NonNull LinearLayout rootView, @NonNull TextView content,
      @NonNull ImageView selectedCheckmark) {
    this.rootView = rootView;
    this.content = content;
    this.selectedCheckmark = selectedCheckmark;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTopicItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTopicItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent without attaching, then attaches by hand if asked, so that bind
    // always receives the row's own root.
    View root = inflater.inflate(R.layout.fragment_topic_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTopicItemBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    missingId: {
      // This id comes from the library's own R class, not from android.R.id.content, so the layout
      // must declare it under the library's resources.
      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.selected_checkmark;
      // The assignment casts the found view, so the view with this id must be an ImageView or one
      // of its subclasses.
      ImageView selectedCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (selectedCheckmark == null) {
        break missingId;
      }

      // Runs only when both lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new FragmentTopicItemBinding((LinearLayout) rootView, content, selectedCheckmark);
    }
    // Reached only through a break. id then still holds whichever of the two lookups failed, and
    // its full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
