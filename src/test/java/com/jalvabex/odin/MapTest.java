/*
 * Exercises the osmdroid map: the drone marker following telemetry, the long-press fly-to, set
 * home from the ground station's location, tapped mission waypoints, offline map packages and area
 * downloads into the tile cache. The tests reach OsmdroidMapController through the activity's
 * private osmMap field by reflection, and read its markers and views the same way. Commands are
 * caught on a socket bound to the TX port and decoded with Udp.commandLong. Dialogs and popup
 * menus are driven through Robolectric shadows. The file test writes into emulated shared storage
 * and removes what it wrote in a finally block.
 */
package com.jalvabex.odin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestBase {

    private OsmdroidMapController map() {
        return ReflectionHelpers.getField(host.activity, "osmMap");
    }

    private Marker marker(String name) {
        // Reads a private Marker field of the map controller by its field name.
        return ReflectionHelpers.getField(map(), name);
    }

    /**
     * Brings a vehicle online at the given position with altitude 20000, and waits until the drone
     * marker is visible and within 1e-6 degrees of the requested latitude.
     */
    private void vehicleAt(double lat, double lon) throws Exception {
        CommsTelemetryTest.addEndpoint(host, "127.0.0.2", "24553", "25603");
        host.run(300);
        Udp.send(Udp.heartbeat(4, true), "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
        Udp.send(Udp.globalPositionInt(lat, lon, 20000), "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
        assertTrue(host.runUntil(() -> marker("droneMarker").getAlpha() > 0 && marker("droneMarker").getPosition() != null
                && Math.abs(marker("droneMarker").getPosition().getLatitude() - lat) < 1e-6, 3000));
    }

    @Test
    public void telemetryMovesTheDroneMarkerAndFlyToSendsReposition() throws Exception {
        host = OdinHost.start();
        vehicleAt(47.3977, 8.5456);
        assertEquals(8.5456, marker("droneMarker").getPosition().getLongitude(), 1e-6);

        // A long press opens a popup menu; its items are chosen by index, 1 for fly-to and 3 for
        // clearing the target.
        map().triggerLongPressAt(100, 100);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        Menu menu = popup.getMenu();
        // The TX socket is bound before the menu item is clicked, so the command sent on click is
        // caught.
        try (DatagramSocket tx = Udp.bind("127.0.0.1", CommsLinkManager.MAVLINK_TX_PORT)) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(1));
            float[] cmd = Udp.commandLong(Udp.receive(tx, 2000));
            assertEquals(192f, cmd[7], 0f);
            // The fly-to target takes the vehicle's altitude: the 20000 sent in vehicleAt arrives
            // here as 20.
            assertEquals(20f, cmd[6], 0.01f);
            assertTrue(marker("targetMarker").getAlpha() > 0);
            assertEquals(host.activity.getString(R.string.map_action_fly_to_sent), ShadowToast.getTextOfLatestToast());
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(3));
            // Clearing the target hides its marker again.
            assertFalse(marker("targetMarker").getAlpha() > 0);
        }
    }

    @Test
    public void setHomeNeedsTheGcsLocationThenSendsDoSetHome() throws Exception {
        // Fine location is granted before start, so the location-dependent parts can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host = OdinHost.start();
        host.activity.findViewById(R.id.btn_fly_set_home_gcs).performClick();
        // Without a location fix the button only shows the no-location status and sends nothing.
        assertEquals(host.activity.getString(R.string.fly_set_home_status_no_location), text(R.id.tv_fly_set_home_status));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setAltitude(35);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(here);
        // The simulated fix is delivered through the main looper, so it is idled before the marker
        // is checked.
        host.idle();
        assertTrue(marker("gcsMarker").getAlpha() > 0);
        try (DatagramSocket tx = Udp.bind("127.0.0.1", CommsLinkManager.MAVLINK_TX_PORT)) {
            host.activity.findViewById(R.id.btn_fly_set_home_gcs).performClick();
            float[] cmd = Udp.commandLong(Udp.receive(tx, 2000));
            assertEquals(179f, cmd[7], 0f);
            // Latitude and longitude arrive as floats, so they are compared to within 1e-4.
            assertEquals(51.5f, cmd[4], 1e-4f);
            assertEquals(-0.12f, cmd[5], 1e-4f);
        }
        assertEquals(host.activity.getString(R.string.fly_set_home_status_sent), text(R.id.tv_fly_set_home_status));
        assertTrue(marker("homeMarker").getAlpha() > 0);
        assertEquals(51.5, marker("homeMarker").getPosition().getLatitude(), 1e-9);
    }

    @Test
    public void waypointModeAddsTappedWaypointsAndClearEmptiesThem() {
        host = OdinHost.start();
        MapController.OnMapTapListener tap = ReflectionHelpers.getField(map(), "onMapTapListener");
        // A tap before waypoint mode is turned on adds nothing, and the mission stays empty.
        tap.onMapTap(47.1, 8.1, 10, 10);
        assertEquals(host.activity.getString(R.string.mission_status_empty), text(R.id.tv_mission_status));
        host.activity.findViewById(R.id.btn_mission_add_waypoint).performClick();
        tap.onMapTap(47.1, 8.1, 10, 10);
        tap.onMapTap(47.2, 8.2, 20, 20);
        assertEquals("2 waypoints", text(R.id.tv_mission_status));
        List<Marker> markers = ReflectionHelpers.getField(map(), "missionWaypointMarkers");
        assertEquals(2, markers.size());
        // Waypoints are titled by their position, so the second tap becomes WP2.
        assertEquals("WP2", markers.get(1).getTitle());

        // a tap on a waypoint's centre selects it: the route line across it takes no taps
        host.activity.findViewById(R.id.btn_menu_mission).performClick();
        // Showing the mission page and idling lets the map view take its size before it is centred
        // and drawn.
        host.idle();
        MapView mapView = ReflectionHelpers.getField(map(), "osmMapView");
        mapView.getController().setCenter(markers.get(0).getPosition());
        // One draw settles the projection used next to turn the waypoint into screen pixels.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        Point at = mapView.getProjection().toPixels(markers.get(0).getPosition(), null);
        long now = SystemClock.uptimeMillis();
        mapView.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0), mapView);
        // Sequence numbers start at 1, so the first waypoint is seq 1.
        assertEquals(1, (int) ReflectionHelpers.getField(host.activity, "selectedWaypointSeq"));
        host.activity.findViewById(R.id.btn_mission_clear).performClick();
        // The list read earlier is now empty, so clearing empties that same list object rather
        // than replacing it.
        assertEquals(0, markers.size());
        assertEquals(host.activity.getString(R.string.mission_status_empty), text(R.id.tv_mission_status));
    }

    @Test
    public void folderPackageIsImportedSelectedAndDeleted() throws Exception {
        File folder = new File("/storage/emulated/0/Download/odin-test-tiles");
        // Five characters repeated 14 times make a 70-character base name before the .mbtiles
        // extension.
        File archive = new File(folder.getParentFile(), "area-".repeat(14) + ".mbtiles");
        new File(folder, "14/8000").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "14/8000/5000.png"))) {
            out.write(StubTileServer.png(14, 8000, 5000));
        }
        try {
            host = OdinHost.start();
            host.activity.findViewById(R.id.btn_data_import_offline_map).performClick();
            // pickItem matches list entries by prefix, since the picker may show more than the
            // bare name.
            pickItem("odin-test-tiles");
            assertTrue(text(R.id.tv_data_map_status), text(R.id.tv_data_map_status).startsWith("Imported odin-test-tiles"));
            // the first package becomes active, and the map shows it at once
            assertEquals("odin-test-tiles", map().getTileSource().name());

            host.activity.findViewById(R.id.btn_data_select_offline_map).performClick();
            pickItem("odin-test-tiles");
            assertEquals("Offline map active: odin-test-tiles", text(R.id.tv_data_map_status));
            // the map draws the package's own z/x/y.png
            MapTileProviderBase provider = ((MapView) ReflectionHelpers.getField(map(), "osmMapView")).getTileProvider();
            long tile = MapTileIndex.getTileIndex(14, 8000, 5000);
            // Tile loading is asynchronous, so the host runs until the provider returns tile
            // 14/8000/5000, the tile written above.
            assertTrue(host.runUntil(() -> provider.getMapTile(tile) != null, 3000));

            host.activity.findViewById(R.id.btn_data_delete_offline_map).performClick();
            pickItem("odin-test-tiles");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
            assertTrue(text(R.id.tv_data_map_status), new OfflineMapManager(host.activity).listPackages().isEmpty());
            // With no packages left, the map goes back to the MAPNIK online source.
            assertEquals(TileSourceFactory.MAPNIK.name(), map().getTileSource().name());

            // a long file name keeps its extension, so the package keeps its type
            try (FileOutputStream out = new FileOutputStream(archive)) {
                out.write(new byte[16]);
            }
            host.activity.findViewById(R.id.btn_data_import_offline_map).performClick();
            // The picker may shorten the long name, so the match uses only its first part.
            pickItem("area-area");
            OfflineMapManager.OfflineMapPackage pkg = new OfflineMapManager(host.activity).listPackages().get(0);
            assertEquals(OfflineMapManager.TYPE_MBTILES, pkg.type);
            assertTrue(pkg.path, pkg.path.endsWith(".mbtiles"));
        } finally {
            // Files go first and then the directories from the deepest up, because File.delete
            // removes only empty directories.
            archive.delete();
            new File(folder, "14/8000/5000.png").delete();
            new File(folder, "14/8000").delete();
            new File(folder, "14").delete();
            folder.delete();
        }
    }

    @Test
    public void areaDownloadFillsTheCacheAndBadZoomIsRefused() throws Exception {
        host = OdinHost.start();
        // Fields are filled by position in the dialog's form; the range 12 to 25 is refused at
        // once with a toast.
        fillDownloadDialog("Field", "47.3977", "8.5456", "0.2", "12", "25");
        assertEquals(host.activity.getString(R.string.map_download_area_invalid_input), ShadowToast.getTextOfLatestToast());

        // an area too large to count in an int is still refused
        fillDownloadDialog("Wide", "0", "0", "1000", "20", "20");
        assertTrue(text(R.id.tv_data_map_status), host.runUntil(
                () -> text(R.id.tv_data_map_status).startsWith("Area download failed: Too many tiles"), 3000));

        fillDownloadDialog("Field", "47.3977", "8.5456", "0.2", "12", "13");
        assertTrue(text(R.id.tv_data_map_status), host.runUntil(
                () -> text(R.id.tv_data_map_status).startsWith("Area downloaded"), 10000));
        // tilesServed counts requests the stub tile server answered; an area spanning zoom 12 to
        // 13 needs at least two.
        int served = host.tiles.tilesServed.get();
        assertTrue(served >= 2);
        // every fetched tile is in the cache and counted as cached
        assertTrue(text(R.id.tv_data_map_status), text(R.id.tv_data_map_status).startsWith("Area downloaded: " + served + " tiles cached, 0 failed"));
        IFilesystemCache cache = map().getTileCache();
        // Column 2145 at zoom 12 follows from the longitude: (8.5456 + 180) / 360 × 4096 ≈ 2145.2.
        assertTrue(cache.exists(map().getTileSource(), MapTileIndex.getTileIndex(12, 2145, 1434)));
        List<OfflineMapManager.DownloadedAreaRecord> areas = new OfflineMapManager(host.activity).listDownloadedAreas();
        assertEquals("Field", areas.get(0).name);
        assertEquals(12, areas.get(0).minZoom);
        // The stored area record keeps the dialog's name and minimum zoom, and its tile count
        // equals the number of tiles served.
        assertEquals(served, areas.get(0).tileCount);

        host.activity.findViewById(R.id.btn_data_clear_map_cache).performClick();
        assertFalse(cache.exists(map().getTileSource(), MapTileIndex.getTileIndex(12, 2145, 1434)));

        // a new download stops the one running, which then registers nothing
        fillDownloadDialog("Region", "48.5", "9.5", "3", "12", "14");
        // The larger Region download is waited on only until it reports progress, so it is still
        // running when the next one starts.
        assertTrue(host.runUntil(() -> text(R.id.tv_data_map_status).startsWith("Downloaded "), 5000));
        fillDownloadDialog("Field again", "47.3977", "8.5456", "0.2", "12", "13");
        assertTrue(text(R.id.tv_data_map_status), host.runUntil(
                () -> text(R.id.tv_data_map_status).startsWith("Area downloaded"), 10000));
        // The extra 500 ms gives the stopped download time to finish, so a late registration of
        // Region would show up in the list.
        host.run(500);
        areas = new OfflineMapManager(host.activity).listDownloadedAreas();
        assertEquals(2, areas.size());
        assertFalse(areas.get(0).name.equals("Region") || areas.get(1).name.equals("Region"));
    }

    private void fillDownloadDialog(String... values) {
        host.activity.findViewById(R.id.btn_data_download_area).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        // Each value goes into the form child at the same index, so the argument order must match
        // the dialog's field order.
        for (int i = 0; i < values.length; i++) ((EditText) form.getChildAt(i)).setText(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private void pickItem(String name) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < picker.getListView().getCount(); i++) {
            if (picker.getListView().getItemAtPosition(i).toString().startsWith(name)) {
                // Clicks the first entry whose text starts with the name, then idles so the result
                // of the click is applied before returning.
                shadowOf(picker).clickOnItem(i);
                host.idle();
                return;
            }
        }
        // Fails the test when no entry matches, rather than going on with nothing chosen.
        throw new AssertionError("no item " + name);
    }
}
