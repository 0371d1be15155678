/*
 * Contract for a map backend bound to a MapViewPlaceholder. It takes home, drone and GCS positions
 * with headings, places or clears a temporary target marker, and recenters the view. It reports
 * GCS marker taps, map taps and long presses through callbacks that carry both geographic and
 * screen coordinates.
 */
package com.jalvabex.odin;

public interface MapController {
    void attach(MapViewPlaceholder mapView);
    void setHomePosition(double lat, double lon);
    void updateDronePosition(double lat, double lon, double headingDeg);
    void updateGcsPosition(double lat, double lon, double headingDeg);
    void setOnGcsMarkerTappedListener(Runnable listener);
    void setOnMapTapListener(OnMapTapListener listener);
    void setOnMapLongPressListener(OnMapLongPressListener listener);
    void setTemporaryTargetMarker(double latitude, double longitude);
    void clearTemporaryTargetMarker();
    void centerOnDrone();
    void centerOnGcs();
    void showNoPositionPlaceholder();
    void triggerLongPressAt(float x, float y);

    interface OnMapTapListener {
        void onMapTap(double lat, double lon, float screenX, float screenY);
    }

    interface OnMapLongPressListener {
        void onMapLongPress(double lat, double lon, float screenX, float screenY);
    }
}
