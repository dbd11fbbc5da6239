// Stand-in for Google Maps' CameraUpdate: the plain map view has no camera to move.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {}
}
