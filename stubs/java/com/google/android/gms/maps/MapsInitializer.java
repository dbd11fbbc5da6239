// Stand-in for Google Maps' MapsInitializer: there is no renderer to load, so it only reports back.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LATEST }

    private MapsInitializer() {}

    public static void initialize(Context context, Renderer renderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(renderer);
        }
    }
}
