/*
 * Shows a live osmdroid map behind the MapController interface. attach configures osmdroid storage
 * under the app's files folder and puts a MapView at the bottom of the placeholder. It also adds
 * four hidden circle markers for GCS, drone, home and target, and routes taps and long presses
 * through a GestureDetector to the registered listeners. Position setters store coordinates in
 * fields, then move and reveal their marker, and centring reads those fields. applyTileSource
 * switches between Mapnik online tiles and a folder tile package, and falls back to online. Most
 * methods return early while osmMapView is null, so attach must come first: updates made before it
 * store coordinates but place no marker.
 */
package com.jalvabex.odin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class OsmdroidMapController implements MapController {

    private static final String TAG = "OsmMapCtrl";
    private static final double DEFAULT_LAT = 51.5074;
    private static final double DEFAULT_LON = -0.1278;
    private static final double DEFAULT_ZOOM = 14.0;
    /**
     * Diameter in dp of every circle marker bitmap; makeCircleBitmap scales it by screen density,
     * so at density 2.0 each marker is 36 px across.
     */
    private static final int MAX_MARKER_DP = 18;

    /**
     * Type strings for applyTileSource; null is stored as SOURCE_ONLINE, and any value other than
     * SOURCE_OFFLINE gets online tiles.
     */
    public static final String SOURCE_ONLINE = "online";
    public static final String SOURCE_OFFLINE = "offline";

    private MapViewPlaceholder host;
    private MapView osmMapView;
    private Marker gcsMarker;
    private Marker droneMarker;
    private Marker homeMarker;
    private Marker targetMarker;
    private Polyline missionRoutePolyline;
    /**
     * Markers placed by the last renderMissionWaypoints call, kept so the next call can remove
     * them from the overlay list before adding new ones.
     */
    private final List<Marker> missionWaypointMarkers = new ArrayList<>();

    /**
     * Boxed so that null can mean no fix yet; centerOnDrone and centerOnGcs do nothing while their
     * pair is null.
     */
    private Double droneLat = null, droneLon = null, droneAlt = null;
    private Double gcsLat = null, gcsLon = null, gcsAlt = null;
    private Double homeLat = null, homeLon = null;

    private Runnable onGcsMarkerTappedListener;
    private OnMapLongPressListener onMapLongPressListener;
    private OnMapTapListener onMapTapListener;
    private GestureDetector mapGestureDetector;
    private OfflineMapManager offlineMapManager;
    private MissionWaypointTapListener missionWaypointTapListener;

    /**
     * Last requested type, kept even when an offline request fell back to online tiles, so it can
     * read offline while Mapnik is shown.
     */
    private String currentSourceType = SOURCE_ONLINE;

    public OsmdroidMapController(OfflineMapManager offlineMapManager) {
        this.offlineMapManager = offlineMapManager;
    }

    @Override
    public void attach(MapViewPlaceholder mapViewPlaceholder) {
        this.host = mapViewPlaceholder;
        // The application context is used for the osmdroid settings, the MapView and the marker
        // bitmaps, so none of them hold the placeholder's own context.
        Context appContext = mapViewPlaceholder.getContext().getApplicationContext();

        // The stored preferences are loaded first, so the settings below override them.
        Configuration.getInstance().load(appContext,
                appContext.getSharedPreferences("osmdroid", Context.MODE_PRIVATE));
        // Configure osmdroid storage to use app-private cache directory only
        File osmdroidBase = new File(appContext.getFilesDir(), "map_cache");
        Configuration.getInstance().setOsmdroidBasePath(osmdroidBase);
        Configuration.getInstance().setOsmdroidTileCache(new File(osmdroidBase, "tiles"));
        // osmdroid sends this value as the User-Agent header when it downloads tiles.
        Configuration.getInstance().setUserAgentValue(
                appContext.getPackageName() + "/OdinLauncher osmdroid");

        osmMapView = new MapView(appContext);
        osmMapView.setBuiltInZoomControls(false);
        osmMapView.setMultiTouchControls(true);
        osmMapView.getController().setZoom(DEFAULT_ZOOM);
        osmMapView.getController().setCenter(new GeoPoint(DEFAULT_LAT, DEFAULT_LON));

        FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Index 0 puts the map under any children the placeholder already holds, so they stay
        // drawn on top of it.
        mapViewPlaceholder.addView(osmMapView, 0, mapLayoutParams);
        mapViewPlaceholder.prepareForRealMap();

        // createMarker needs osmMapView, so the markers are made only after the MapView exists;
        // each starts hidden and appears on its first position update.
        gcsMarker = createMarker(appContext, makeCircleBitmap(appContext, 0xFF3A9AE0, MAX_MARKER_DP), "GCS");
        droneMarker = createMarker(appContext, makeCircleBitmap(appContext, 0xFFFF6B35, MAX_MARKER_DP), "Drone");
        homeMarker = createMarker(appContext, makeCircleBitmap(appContext, 0xFFFFD93D, MAX_MARKER_DP), "Home");
        targetMarker = createMarker(appContext, makeCircleBitmap(appContext, 0xFFE53935, MAX_MARKER_DP), "Target");

        // osmdroid draws overlays in list order, so the drone and target markers paint over the
        // GCS and home markers where they overlap.
        osmMapView.getOverlays().add(homeMarker);
        osmMapView.getOverlays().add(gcsMarker);
        osmMapView.getOverlays().add(droneMarker);
        osmMapView.getOverlays().add(targetMarker);

        // Reports the tap as handled even when no listener is set, so it is not passed to overlays
        // beneath the marker.
        gcsMarker.setOnMarkerClickListener((marker, mapView) -> {
            if (onGcsMarkerTappedListener != null) {
                onGcsMarkerTappedListener.run();
            }
            return true;
        });

        mapGestureDetector = new GestureDetector(appContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (e == null) {
                    return;
                }
                // Uses the same public method that outside callers use, so a synthetic long press
                // takes the same projection path as a real one.
                triggerLongPressAt(e.getX(), e.getY());
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // GestureDetector calls this only after the double-tap timeout has passed, so the
                // first tap of a double-tap zoom is not reported as a map tap.
                if (e == null || osmMapView == null || onMapTapListener == null) {
                    return false;
                }
                // Screen pixels are truncated to int for the projection, while the listener still
                // gets the exact float coordinates.
                IGeoPoint tapPoint = osmMapView.getProjection().fromPixels(
                        (int) e.getX(), (int) e.getY());
                if (tapPoint == null) {
                    return false;
                }
                onMapTapListener.onMapTap(tapPoint.getLatitude(), tapPoint.getLongitude(),
                        e.getX(), e.getY());
                return false;
            }
        });

        // Every event goes through the detector, and returning false leaves the MapView to handle
        // it too, so panning and pinch zoom keep working alongside tap and long-press detection.
        osmMapView.setOnTouchListener((v, event) -> {
            if (mapGestureDetector != null && event != null) {
                mapGestureDetector.onTouchEvent(event);
            }
            return false;
        });

        // Start with the online tile source
        applyTileSource(SOURCE_ONLINE, null);
    }

    // -------------------------------------------------------------------------
    // MapController interface
    // -------------------------------------------------------------------------

    @Override
    public void updateDronePosition(double lat, double lon, double altMetres) {
        // Stored before the null check so centerOnDrone can use them later; the marker itself
        // moves only once the map is attached.
        droneLat = lat; droneLon = lon; droneAlt = altMetres;
        if (osmMapView == null) return;
        GeoPoint point = new GeoPoint(lat, lon);
        droneMarker.setPosition(point);
        droneMarker.setVisible(true);
        osmMapView.invalidate();
    }

    @Override
    public void updateGcsPosition(double lat, double lon, double altMetres) {
        // Same order as the drone update: stored first, marker moved only when attached.
        gcsLat = lat; gcsLon = lon; gcsAlt = altMetres;
        if (osmMapView == null) return;
        GeoPoint point = new GeoPoint(lat, lon);
        gcsMarker.setPosition(point);
        gcsMarker.setVisible(true);
        osmMapView.invalidate();
    }

    @Override
    public void setOnGcsMarkerTappedListener(Runnable listener) {
        onGcsMarkerTappedListener = listener;
    }

    @Override
    public void setOnMapLongPressListener(OnMapLongPressListener listener) {
        onMapLongPressListener = listener;
    }

    @Override
    public void setOnMapTapListener(OnMapTapListener listener) {
        onMapTapListener = listener;
    }

    @Override
    public void centerOnDrone() {
        // Pans with animation to the last drone fix without changing the zoom; with no fix yet it
        // does nothing.
        if (osmMapView == null || droneLat == null || droneLon == null) return;
        osmMapView.getController().animateTo(new GeoPoint(droneLat, droneLon));
    }

    @Override
    public void centerOnGcs() {
        if (osmMapView == null || gcsLat == null || gcsLon == null) return;
        osmMapView.getController().animateTo(new GeoPoint(gcsLat, gcsLon));
    }

    @Override
    public void setHomePosition(double lat, double lon) {
        homeLat = lat; homeLon = lon;
        if (osmMapView == null) return;
        homeMarker.setPosition(new GeoPoint(lat, lon));
        homeMarker.setVisible(true);
        osmMapView.invalidate();
    }

    /**
     * Converts a screen point to latitude and longitude through the current projection and passes
     * both forms to the long-press listener. It stops if there is no listener or attached map, or
     * if the projection returns no point.
     */
    @Override
    public void triggerLongPressAt(float x, float y) {
        if (osmMapView == null || onMapLongPressListener == null) {
            return;
        }
        IGeoPoint point = osmMapView.getProjection().fromPixels((int) x, (int) y);
        if (point == null) {
            return;
        }
        onMapLongPressListener.onMapLongPress(point.getLatitude(), point.getLongitude(), x, y);
    }

    @Override
    public void setTemporaryTargetMarker(double lat, double lon) {
        // Unlike the position updates, target coordinates are not stored, so a call made before
        // attach is lost.
        if (osmMapView == null || targetMarker == null) return;
        targetMarker.setPosition(new GeoPoint(lat, lon));
        targetMarker.setVisible(true);
        osmMapView.invalidate();
    }

    @Override
    public void clearTemporaryTargetMarker() {
        if (osmMapView == null || targetMarker == null) return;
        // Only hides the marker; its last position stays, and setTemporaryTargetMarker moves and
        // shows it again.
        targetMarker.setVisible(false);
        osmMapView.invalidate();
    }

    @Override
    public void showNoPositionPlaceholder() {
        // osmdroid always shows something; no-op placeholder behaviour
    }

    public void setOnMissionWaypointTappedListener(MissionWaypointTapListener listener) {
        missionWaypointTapListener = listener;
    }

    /**
     * Rebuilds every waypoint marker and the route line on each call, removing the previous ones
     * first so repeated calls never stack overlays; null or empty items just clear them. The item
     * whose sequence equals selectedSeq gets the highlight colour. For sequences 0, 1, 2 and
     * selectedSeq 1, only WP1 stands out, and a value that matches no item highlights nothing.
     */
    public void renderMissionWaypoints(List<MissionItem> items, int selectedSeq) {
        if (osmMapView == null) return;

        for (Marker marker : missionWaypointMarkers) {
            osmMapView.getOverlays().remove(marker);
        }
        missionWaypointMarkers.clear();

        if (missionRoutePolyline != null) {
            osmMapView.getOverlays().remove(missionRoutePolyline);
            missionRoutePolyline = null;
        }

        if (items == null || items.isEmpty()) {
            osmMapView.invalidate();
            return;
        }

        Context context = osmMapView.getContext().getApplicationContext();
        List<GeoPoint> routePoints = new ArrayList<>();

        // The route joins points in list order, not sequence order, so a list out of sequence
        // order draws the line in that order.
        for (MissionItem item : items) {
            GeoPoint point = new GeoPoint(item.lat, item.lon);
            routePoints.add(point);
            int color = item.sequence == selectedSeq ? 0xFFE67E22 : 0xFF1F6FEB;
            Bitmap bmp = makeCircleBitmap(context, color, MAX_MARKER_DP);
            Marker marker = createMarker(context, bmp, "WP" + item.sequence);
            marker.setPosition(point);
            marker.setVisible(true);
            // Copied into a final local so each marker's click lambda reports its own sequence.
            final int seq = item.sequence;
            marker.setOnMarkerClickListener((clickedMarker, mapView) -> {
                if (missionWaypointTapListener != null) {
                    missionWaypointTapListener.onMissionWaypointTapped(seq);
                }
                return true;
            });
            missionWaypointMarkers.add(marker);
            osmMapView.getOverlays().add(marker);
        }

        // Added after the markers, so the line is drawn over them.
        missionRoutePolyline = new Polyline(osmMapView);
        missionRoutePolyline.setPoints(routePoints);
        missionRoutePolyline.setColor(0xCC1F6FEB);
        missionRoutePolyline.setWidth(5f);
        missionRoutePolyline.setTitle("Mission Route");
        // The route takes no taps, so a tap on a waypoint reaches its marker beneath the line.
        missionRoutePolyline.setOnClickListener((polyline, mapView, eventPos) -> false);
        osmMapView.getOverlays().add(missionRoutePolyline);

        osmMapView.invalidate();
    }

    /**
     * Apply the requested source type to the map.
     * SOURCE_OFFLINE with a package falls back to online tiles if the offline
     * provider cannot be attached. Anything else uses MAPNIK.
     */
    public void applyTileSource(String sourceType, OfflineMapManager.OfflineMapPackage activePkg) {
        if (osmMapView == null) return;
        // null becomes SOURCE_ONLINE; an offline type with a null package also ends in the online
        // branch.
        currentSourceType = sourceType != null ? sourceType : SOURCE_ONLINE;

        if (SOURCE_OFFLINE.equals(currentSourceType) && activePkg != null) {
            boolean ok = tryAttachOfflineProvider(activePkg);
            if (!ok) {
                Log.w(TAG, "Could not attach offline provider for " + activePkg.name
                        + " — falling back to online tiles");
                setOnlineTileSource();
            }
        } else {
            setOnlineTileSource();
        }

        osmMapView.invalidate();
    }

    /**
     * When the current provider is already a MapTileProviderBasic, only its tile source is swapped
     * and its cache writer is kept; after a folder package provider was attached, a new basic
     * provider replaces it.
     */
    private void setOnlineTileSource() {
        if (osmMapView.getTileProvider() instanceof MapTileProviderBasic) {
            osmMapView.setTileSource(mapnikTileSource());
        } else {
            Context ctx = osmMapView.getContext().getApplicationContext();
            org.osmdroid.tileprovider.MapTileProviderBasic provider =
                    new org.osmdroid.tileprovider.MapTileProviderBasic(ctx);
            provider.setTileSource(mapnikTileSource());
            osmMapView.setTileProvider(provider);
        }
    }

    /** Mapnik, from the base URL that area downloads use too (setting odin.tiles.mapnik.url). */
    private static ITileSource mapnikTileSource() {
        // Read from a JVM system property on each call, so a change there applies on the next
        // switch to online tiles; the source covers zoom 0 to 19 with 256-pixel PNG tiles.
        String baseUrl = System.getProperty(TileDownloadManager.MAPNIK_BASE_URL_SETTING, TileDownloadManager.DEFAULT_MAPNIK_BASE_URL);
        return new XYTileSource(TileSourceFactory.MAPNIK.name(), 0, 19, 256, ".png", new String[]{baseUrl});
    }

    /**
     * Only FOLDER_TILE_CACHE packages can attach. A missing path, the MBTILES or ZIP_TILE_PACKAGE
     * types, any other or null type, and any exception while building all return false, and
     * applyTileSource then switches to online tiles.
     */
    private boolean tryAttachOfflineProvider(OfflineMapManager.OfflineMapPackage pkg) {
        File pkgFile = new File(pkg.path);
        if (!pkgFile.exists()) {
            Log.w(TAG, "Offline package missing: " + pkg.path);
            return false;
        }
        String type = pkg.type;
        if ("MBTILES".equals(type)
                || "ZIP_TILE_PACKAGE".equals(type)) {
            Log.w(TAG, "Offline archive rendering is temporarily disabled for this build: " + pkg.name);
            return false;
        } else if ("FOLDER_TILE_CACHE".equals(type)) {
            try {
                ITileSource tileSource = buildOfflineTileSource(pkg);
                // A provider array that holds just the folder module reads tiles from disk alone,
                // with no download and no cache writer, so getTileCache returns null while it is
                // attached.
                osmMapView.setTileProvider(new MapTileProviderArray(tileSource, null,
                        new MapTileModuleProviderBase[]{new FolderTileModule(pkgFile, tileSource)}));
                Log.i(TAG, "Folder tile source attached: " + pkg.name);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "Failed to attach folder tile source: " + e.getMessage());
                return false;
            }
        } else {
            Log.w(TAG, "Unsupported offline package type: " + type);
            return false;
        }
    }

    /**
     * The URL list is empty because FolderTileModule reads files directly; the zoom range comes
     * from the package, and tiles are taken to be 256-pixel PNGs.
     */
    private ITileSource buildOfflineTileSource(OfflineMapManager.OfflineMapPackage pkg) {
        return new XYTileSource(
                pkg.name,
                pkg.minZoom,
                pkg.maxZoom,
                256,
                ".png",
                new String[]{}
        );
    }

    // -------------------------------------------------------------------------
    // Lifecycle helpers
    // -------------------------------------------------------------------------

    public void onResume() {
        if (osmMapView != null) osmMapView.onResume();
    }

    public void onPause() {
        if (osmMapView != null) osmMapView.onPause();
    }

    /**
     * Only a MapTileProviderBasic exposes a tile writer, so this is null before attach and while a
     * folder package is shown.
     */
    public IFilesystemCache getTileCache() {
        if (osmMapView == null) return null;
        MapTileProviderBase provider = osmMapView.getTileProvider();
        if (provider instanceof org.osmdroid.tileprovider.MapTileProviderBasic) {
            return ((org.osmdroid.tileprovider.MapTileProviderBasic) provider).getTileWriter();
        }
        return null;
    }

    /** Empties the map's tile cache and returns how many tiles it held. */
    public long clearTileCache() {
        IFilesystemCache cache = getTileCache();
        // Returns 0 without touching anything when the writer is not a SqlTileWriter, such as
        // before attach or in folder mode.
        if (!(cache instanceof SqlTileWriter)) return 0;
        // Counted before the purge, since the purge empties the store being counted.
        long tiles = ((SqlTileWriter) cache).getRowCount(null);
        ((SqlTileWriter) cache).purgeCache();
        // Also drops tiles held in memory, so purged tiles are not redrawn from there.
        osmMapView.getTileProvider().clearTileCache();
        osmMapView.invalidate();
        return tiles;
    }

    public ITileSource getTileSource() {
        // Before attach this is the stock MAPNIK source, not the one built from the configured
        // base URL.
        if (osmMapView == null) return TileSourceFactory.MAPNIK;
        return osmMapView.getTileProvider().getTileSource();
    }

    public org.osmdroid.util.BoundingBox getVisibleBoundingBox() {
        if (osmMapView == null) return null;
        return osmMapView.getBoundingBox();
    }

    public void zoomToBoundingBox(org.osmdroid.util.BoundingBox bounds) {
        if (osmMapView == null || bounds == null) return;
        osmMapView.zoomToBoundingBox(bounds, true);
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private Marker createMarker(Context context, Bitmap bitmap, String title) {
        // Requires osmMapView to exist. The centre anchor puts the middle of the circle on the
        // coordinate, and the marker stays hidden until a position is set.
        Marker marker = new Marker(osmMapView);
        marker.setTitle(title);
        marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
        marker.setAnchor(0.5f, 0.5f);
        marker.setVisible(false);
        return marker;
    }

    private Bitmap makeCircleBitmap(Context context, int color, int sizeDp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Truncated to whole pixels: 18 dp at density 2.625 is 47.25, giving a 47-pixel square
        // bitmap.
        int sizePx = (int) (sizeDp * density);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        canvas.drawCircle(cx, cy, sizePx / 2f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f * density);
        // A stroke is centred on its path, so a radius one density unit short with a width of two
        // keeps the white ring's outer edge on the fill's edge, inside the bitmap.
        canvas.drawCircle(cx, cy, (sizePx / 2f) - density, paint);
        return bitmap;
    }

    /** Reads a folder package's own tiles, laid out as z/x/y.png under the package folder. */
    private static class FolderTileModule extends MapTileModuleProviderBase {
        private final File root;
        private ITileSource tileSource;

        FolderTileModule(File root, ITileSource tileSource) {
            // osmdroid's module base takes the loader thread count and the pending-request queue
            // size: 2 threads and up to 40 queued tiles.
            super(2, 40);
            this.root = root;
            this.tileSource = tileSource;
        }

        @Override
        protected String getName() {
            return "Folder tile package";
        }

        @Override
        protected String getThreadGroupName() {
            return "folder";
        }

        @Override
        public TileLoader getTileLoader() {
            return new TileLoader() {
                @Override
                public Drawable loadTile(long index) {
                    // The tile index splits into zoom, x and y: zoom 12, x 2047, y 1362 reads
                    // root/12/2047/1362.png, and a missing file returns null.
                    File tile = new File(root, MapTileIndex.getZoom(index) + "/" + MapTileIndex.getX(index)
                            + "/" + MapTileIndex.getY(index) + ".png");
                    if (!tile.isFile()) return null;
                    try (FileInputStream in = new FileInputStream(tile)) {
                        // Decoding goes through the tile source; low memory and read errors are
                        // logged and give null instead of escaping the loader.
                        return tileSource.getDrawable(in);
                    } catch (BitmapTileSourceBase.LowMemoryException e) {
                        Log.w(TAG, "Out of memory for folder tile " + tile);
                        return null;
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to read folder tile " + tile + ": " + e.getMessage());
                        return null;
                    }
                }
            };
        }

        @Override
        public boolean getUsesDataConnection() {
            // Reports that tiles come from local storage, not the network.
            return false;
        }

        @Override
        public int getMinimumZoomLevel() {
            // Zoom limits follow the package's minZoom and maxZoom through its tile source.
            return tileSource.getMinimumZoomLevel();
        }

        @Override
        public int getMaximumZoomLevel() {
            return tileSource.getMaximumZoomLevel();
        }

        @Override
        public void setTileSource(ITileSource tileSource) {
            // Replaces the source used for decoding and zoom limits, which is why tileSource is
            // not final.
            this.tileSource = tileSource;
        }
    }

    /**
     * Receives the sequence number of a waypoint marker tapped on the map drawn by
     * renderMissionWaypoints.
     */
    public interface MissionWaypointTapListener {
        void onMissionWaypointTapped(int sequence);
    }
}
