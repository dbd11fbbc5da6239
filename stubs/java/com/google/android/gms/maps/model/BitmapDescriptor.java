// Stand-in for Google Maps' BitmapDescriptor: the plain map view draws no marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {}
}
