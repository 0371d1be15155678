/*
 * Remembers the map point (latitude, longitude, altitude) that a popup menu was opened for, and
 * hands it with the clicked item to MainActivity.onMapActionChosen.
 */
package com.jalvabex.odin;

import android.view.MenuItem;
import android.widget.PopupMenu;

public final class MapActionMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    public final double lat;
    public final double lon;
    public final double alt;

    public MapActionMenuListener(MainActivity activity, double lat, double lon, double alt) {
        this.activity = activity;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // The activity's result is passed back as Android's handled flag for this click.
        return this.activity.onMapActionChosen(this.lat, this.lon, this.alt, menuItem);
    }
}
