// Stand-in for Google Maps' GoogleMap: keeps the markers added; snapshots the plain map view.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera, map type, location layer, info window and padding calls do nothing here, unlike Google
 * Maps, which applies each one to the drawn map. Markers are only kept in a list and are never
 * drawn.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();

    GoogleMap(View view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {}

    public void animateCamera(CameraUpdate update) {}

    public void setMapType(int type) {}

    public void setMyLocationEnabled(boolean enabled) {}

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {}

    public void setPadding(int left, int top, int right, int bottom) {}

    /** Calls back on the main thread with a bitmap of the map view, or 256x256 before it is laid out. */
    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int width = mView.getWidth() > 0 ? mView.getWidth() : 256;
            int height = mView.getHeight() > 0 ? mView.getHeight() : 256;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mView.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }
}
