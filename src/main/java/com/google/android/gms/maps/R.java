package com.google.android.gms.maps;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int ambientEnabled = 0x7f040041;
        public static int backgroundColor = 0x7f040059;
        public static int cameraBearing = 0x7f0400b2;
        public static int cameraMaxZoomPreference = 0x7f0400c6;
        public static int cameraMinZoomPreference = 0x7f0400c7;
        public static int cameraTargetLat = 0x7f0400dc;
        public static int cameraTargetLng = 0x7f0400dd;
        public static int cameraTilt = 0x7f0400de;
        public static int cameraZoom = 0x7f0400ee;
        public static int latLngBoundsNorthEastLatitude = 0x7f04031a;
        public static int latLngBoundsNorthEastLongitude = 0x7f04031b;
        public static int latLngBoundsSouthWestLatitude = 0x7f04031c;
        public static int latLngBoundsSouthWestLongitude = 0x7f04031d;
        public static int liteMode = 0x7f040380;
        public static int mapId = 0x7f040385;
        public static int mapType = 0x7f040386;
        public static int uiCompass = 0x7f040599;
        public static int uiMapToolbar = 0x7f04059a;
        public static int uiRotateGestures = 0x7f04059b;
        public static int uiScrollGestures = 0x7f04059c;
        public static int uiScrollGesturesDuringRotateOrZoom = 0x7f04059d;
        public static int uiTiltGestures = 0x7f04059e;
        public static int uiZoomControls = 0x7f04059f;
        public static int uiZoomGestures = 0x7f0405a0;
        public static int useViewLifecycle = 0x7f0405a7;
        public static int zOrderOnTop = 0x7f0405c7;
    }

    public static final class id {
        private id() {}

        public static int hybrid = 0x7f090147;
        public static int none = 0x7f090202;
        public static int normal = 0x7f090203;
        public static int satellite = 0x7f09029c;
        public static int terrain = 0x7f090317;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] MapAttrs = {
                0x7f040041, 0x7f040059, 0x7f0400b2, 0x7f0400c6,
                0x7f0400c7, 0x7f0400dc, 0x7f0400dd, 0x7f0400de,
                0x7f0400ee, 0x7f04031a, 0x7f04031b, 0x7f04031c,
                0x7f04031d, 0x7f040380, 0x7f040385, 0x7f040386,
                0x7f040599, 0x7f04059a, 0x7f04059b, 0x7f04059c,
                0x7f04059d, 0x7f04059e, 0x7f04059f, 0x7f0405a0,
                0x7f0405a7, 0x7f0405c7
        };

        // Offsets of each attribute within MapAttrs
        public static int MapAttrs_ambientEnabled = 0;
        public static int MapAttrs_backgroundColor = 1;
        public static int MapAttrs_cameraBearing = 2;
        public static int MapAttrs_cameraMaxZoomPreference = 3;
        public static int MapAttrs_cameraMinZoomPreference = 4;
        public static int MapAttrs_cameraTargetLat = 5;
        public static int MapAttrs_cameraTargetLng = 6;
        public static int MapAttrs_cameraTilt = 7;
        public static int MapAttrs_cameraZoom = 8;
        public static int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static int MapAttrs_liteMode = 13;
        public static int MapAttrs_mapId = 14;
        public static int MapAttrs_mapType = 15;
        public static int MapAttrs_uiCompass = 16;
        public static int MapAttrs_uiMapToolbar = 17;
        public static int MapAttrs_uiRotateGestures = 18;
        public static int MapAttrs_uiScrollGestures = 19;
        public static int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
        public static int MapAttrs_uiTiltGestures = 21;
        public static int MapAttrs_uiZoomControls = 22;
        public static int MapAttrs_uiZoomGestures = 23;
        public static int MapAttrs_useViewLifecycle = 24;
        public static int MapAttrs_zOrderOnTop = 25;
    }
}
