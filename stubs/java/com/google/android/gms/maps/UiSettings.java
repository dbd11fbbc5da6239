// Stand-in for Google Maps' UiSettings: the plain map view has no controls or gestures to switch.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {}

    public void setCompassEnabled(boolean enabled) {}

    public void setZoomControlsEnabled(boolean enabled) {}

    public void setAllGesturesEnabled(boolean enabled) {}

    public void setRotateGesturesEnabled(boolean enabled) {}

    public void setTiltGesturesEnabled(boolean enabled) {}

    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setMapToolbarEnabled(boolean enabled) {}
}
