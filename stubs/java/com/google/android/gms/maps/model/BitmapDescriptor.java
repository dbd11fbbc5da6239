// Stand-in for Google Maps' BitmapDescriptor: the marker hue or drawable it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float mHue;
    final int mResourceId;

    BitmapDescriptor(float hue, int resourceId) {
        mHue = hue;
        mResourceId = resourceId;
    }
}
