/*
 * Stands in for a real map by turning stored positions into two text lines on the
 * MapViewPlaceholder. Each position update or centring request saves its values and calls render,
 * which hands a centre label and a marker summary to the placeholder. The listener, long-press and
 * target-marker methods do nothing. render returns early until attach supplies the view, and
 * attach then shows everything stored so far.
 */
package com.jalvabex.odin;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlaceholderMapController implements MapController {

    private enum CenterTarget {
        DRONE,
        GCS,
        NONE
    }

    private MapViewPlaceholder mapView;

    /**
     * Requested centre; stays NONE until a centring call, and showNoPositionPlaceholder sets it
     * back.
     */
    private CenterTarget centerTarget = CenterTarget.NONE;

    private Double droneLat = null;
    private Double droneLon = null;
    private Double droneAlt = null;

    private Double gcsLat = null;
    private Double gcsLon = null;
    private Double gcsAlt = null;

    private Double homeLat = null;
    private Double homeLon = null;

    @Override
    public void attach(MapViewPlaceholder mapViewPlaceholder) {
        this.mapView = mapViewPlaceholder;
        render();
    }

    @Override
    public void updateDronePosition(double lat, double lon, double altMeters) {
        // Altitude is stored together with the position, so the summary's altitude is present
        // whenever the drone's coordinates are.
        droneLat = lat;
        droneLon = lon;
        droneAlt = altMeters;
        render();
    }

    @Override
    public void updateGcsPosition(double lat, double lon, double altMeters) {
        gcsLat = lat;
        gcsLon = lon;
        gcsAlt = altMeters;
        render();
    }

    @Override
    public void setOnGcsMarkerTappedListener(Runnable listener) {
        // No-op for placeholder map
    }

    @Override
    public void setOnMapLongPressListener(com.jalvabex.odin.MapController.OnMapLongPressListener listener) {
        // No-op for placeholder map
    }

    @Override
    public void setOnMapTapListener(com.jalvabex.odin.MapController.OnMapTapListener listener) {
        // No-op for placeholder map
    }

    @Override
    public void centerOnDrone() {
        centerTarget = CenterTarget.DRONE;
        render();
    }

    @Override
    public void centerOnGcs() {
        centerTarget = CenterTarget.GCS;
        render();
    }

    @Override
    public void setHomePosition(double lat, double lon) {
        homeLat = lat;
        homeLon = lon;
        render();
    }

    @Override
    public void triggerLongPressAt(float x, float y) {
        // No-op for placeholder map
    }

    @Override
    public void setTemporaryTargetMarker(double lat, double lon) {
        // No-op for placeholder map
    }

    @Override
    public void clearTemporaryTargetMarker() {
        // No-op for placeholder map
    }

    @Override
    public void showNoPositionPlaceholder() {
        centerTarget = CenterTarget.NONE;
        render();
    }

    private void render() {
        if (mapView == null) {
            return;
        }

        mapView.render(buildCenterLabel(), buildMarkerSummary());
    }

    /**
     * An explicit target is used only while its position is known; otherwise the drone wins, then
     * the GCS. So centerOnGcs before any GCS fix still shows the drone, and
     * showNoPositionPlaceholder shows the no-position text only when neither fix exists.
     */
    private String buildCenterLabel() {
        switch (centerTarget) {
            case DRONE:
                if (droneLat != null && droneLon != null) {
                    return "CENTER: DRONE " + MapViewPlaceholder.formatLatLon(droneLat, droneLon);
                }
                break;
            case GCS:
                if (gcsLat != null && gcsLon != null) {
                    return "CENTER: GCS " + MapViewPlaceholder.formatLatLon(gcsLat, gcsLon);
                }
                break;
            default:
                break;
        }

        if (droneLat != null && droneLon != null) {
            return "CENTER: DRONE " + MapViewPlaceholder.formatLatLon(droneLat, droneLon);
        }
        if (gcsLat != null && gcsLon != null) {
            return "CENTER: GCS " + MapViewPlaceholder.formatLatLon(gcsLat, gcsLon);
        }

        return "NO POSITION AVAILABLE";
    }

    /**
     * Always three segments in the order drone, GCS, home, joined by " | ", each shown as "--"
     * until it is set.
     */
    private String buildMarkerSummary() {
        List<String> segments = new ArrayList<>();

        if (droneLat != null && droneLon != null) {
            String line = "DRONE@" + MapViewPlaceholder.formatLatLon(droneLat, droneLon);
            if (droneAlt != null) {
                // Locale.US keeps a dot as the decimal mark in every locale; 12.34 m prints as "
                // ALT 12.3m".
                line += String.format(Locale.US, " ALT %.1fm", droneAlt);
            }
            segments.add(line);
        } else {
            segments.add("DRONE: --");
        }

        if (gcsLat != null && gcsLon != null) {
            String line = "GCS@" + MapViewPlaceholder.formatLatLon(gcsLat, gcsLon);
            if (gcsAlt != null) {
                line += String.format(Locale.US, " ALT %.1fm", gcsAlt);
            }
            segments.add(line);
        } else {
            segments.add("GCS: --");
        }

        if (homeLat != null && homeLon != null) {
            segments.add("HOME@" + MapViewPlaceholder.formatLatLon(homeLat, homeLon));
        } else {
            segments.add("HOME: --");
        }

        return TextUtils.join(" | ", segments);
    }
}
