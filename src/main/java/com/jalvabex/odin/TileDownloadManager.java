package com.jalvabex.odin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.MapTileIndex;

/**
 * Downloads map tiles for a rectangular area + zoom range and writes them into an
 * osmdroid IFilesystemCache for offline use.
 */
public class TileDownloadManager {
    private static final String TAG = "TileDownloadManager";
    /**
     * Checked against the whole zoom range before any request is made. A larger area is rejected
     * outright, not trimmed.
     */
    public static final int MAX_TILES = 3000;
    /** The setting (a system property) that points Mapnik downloads at another tile server. */
    public static final String MAPNIK_BASE_URL_SETTING = "odin.tiles.mapnik.url";
    static final String DEFAULT_MAPNIK_BASE_URL = "https://tile.openstreetmap.org/";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    /**
     * Slept after every tile, cached ones included, so a full 3000-tile run spends at least 3000 *
     * 50 ms = 150 s just waiting.
     */
    private static final long INTER_TILE_DELAY_MS = 50;  // gentle rate limiting

    /**
     * One worker thread, so runs never overlap. A new run queues behind a previous task until that
     * one exits.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every Callback method is posted here, so callbacks run on the main thread and never on the
     * worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running download's flag. Each run gets its own, so a new run never clears an old one's. */
    private volatile AtomicBoolean cancelled = new AtomicBoolean(false);
    private Future<?> currentTask = null;

    public interface Callback {
        void onProgress(int downloaded, int total, int cachedOk, int failed);
        void onComplete(int cachedOk, int failed);
        void onError(String msg);
        void onTileCountKnown(int total);
    }

    /**
     * Total tiles that would be downloaded across all zoom levels for this area, summed as a long
     * and capped at Integer.MAX_VALUE.
     */
    public static int countTiles(double minLat, double maxLat, double minLon, double maxLon,
                                  int minZoom, int maxZoom) {
        long total = 0;
        for (int z = minZoom; z <= maxZoom; z++) {
            // The top-left corner takes maxLat because tile rows count downward from the north
            // edge.
            int[] tlXY = latLonToTileXY(maxLat, minLon, z);
            int[] brXY = latLonToTileXY(minLat, maxLon, z);
            int w = brXY[0] - tlXY[0] + 1;
            int h = brXY[1] - tlXY[1] + 1;
            // An inverted box gives a non-positive width or height and adds nothing for that zoom.
            if (w > 0 && h > 0) total += (long) w * h;
        }
        return (int) Math.min(total, Integer.MAX_VALUE);
    }

    /**
     * Start downloading tiles for the given area + zoom range using the given tile source
     * and write results into the provided filesystem cache.
     *
     * @param baseTileSource  The online tile source; MAPNIK is used when null.
     * @param cache           The osmdroid IFilesystemCache to write into.
     * @param minLat,maxLat,minLon,maxLon  Bounding box.
     * @param minZoom,maxZoom  Inclusive zoom range.
     * @param cb              Progress/complete/error callback (delivered on main thread).
     */
    public void startDownload(ITileSource baseTileSource, IFilesystemCache cache,
                               double minLat, double maxLat, double minLon, double maxLon,
                               int minZoom, int maxZoom, Callback cb) {
        // Cancel any prior run.
        cancel();
        // cancel() has flagged the previous run; this run starts with a new, unflagged one.
        final AtomicBoolean runCancelled = new AtomicBoolean(false);
        cancelled = runCancelled;

        final ITileSource src = (baseTileSource != null) ? baseTileSource : TileSourceFactory.MAPNIK;

        currentTask = executor.submit(() -> {
            int total = countTiles(minLat, maxLat, minLon, maxLon, minZoom, maxZoom);
            // Counting happens on the worker. Oversize and empty areas end with onError and never
            // reach onTileCountKnown.
            if (total > MAX_TILES) {
                postError(cb, "Too many tiles: " + total + " (max " + MAX_TILES + ")");
                return;
            }
            if (total == 0) {
                postError(cb, "No tiles in the requested area/zoom range");
                return;
            }
            postTileCount(cb, total);

            int downloaded = 0;
            int cachedOk = 0;
            int failed = 0;

            for (int z = minZoom; z <= maxZoom; z++) {
                if (runCancelled.get()) break;
                int[] tlXY = latLonToTileXY(maxLat, minLon, z);
                int[] brXY = latLonToTileXY(minLat, maxLon, z);
                for (int x = tlXY[0]; x <= brXY[0]; x++) {
                    if (runCancelled.get()) break;
                    for (int y = tlXY[1]; y <= brXY[1]; y++) {
                        if (runCancelled.get()) break;
                        // Counts every tile visited, whether cached, fetched or failed, so it ends
                        // equal to total unless cancelled.
                        downloaded++;
                        boolean ok = downloadAndCacheTile(src, cache, z, x, y);
                        if (ok) cachedOk++; else failed++;

                        // Copied into finals because the posted lambda can only capture
                        // effectively final values.
                        final int dd = downloaded, tt = total, c = cachedOk, f = failed;
                        mainHandler.post(() -> cb.onProgress(dd, tt, c, f));

                        // An interrupt from cancel() lands in the catch. The flag is restored and
                        // the inner loop left, and because cancel() sets the flag first, the outer
                        // loops stop too.
                        try { Thread.sleep(INTER_TILE_DELAY_MS); }
                        catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                    }
                }
            }

            // Cancellation is reported through onError, not onComplete.
            if (runCancelled.get()) {
                postError(cb, "Download cancelled");
            } else {
                final int cOk = cachedOk, cFail = failed;
                mainHandler.post(() -> cb.onComplete(cOk, cFail));
            }
        });
    }

    public void cancel() {
        cancelled.set(true);
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    // --- Internal ---

    private boolean downloadAndCacheTile(ITileSource src, IFilesystemCache cache,
                                          int zoom, int x, int y) {
        final long mapTileIndex = MapTileIndex.getTileIndex(zoom, x, y);
        // Skip if already cached.
        if (cache != null && cache.exists(src, mapTileIndex)) {
            // An existing cache entry counts as success without any request.
            return true;
        }

        String urlStr = buildTileUrl(src, mapTileIndex);
        // A source with no buildable URL is counted as failed, not skipped.
        if (urlStr == null || urlStr.isEmpty()) {
            Log.w(TAG, "Empty URL for tile z=" + zoom + " x=" + x + " y=" + y);
            return false;
        }

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "OdinLauncher/1.0 (UAS GCS; osmdroid)");
            conn.setRequestProperty("Accept", "image/png,image/*;q=0.9,*/*;q=0.8");
            conn.connect();

            int code = conn.getResponseCode();
            // Any final status other than 200 counts as a failed tile.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + code + " for " + urlStr);
                return false;
            }

            // Read bytes
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) baos.write(buf, 0, n);
            }
            byte[] bytes = baos.toByteArray();
            // A 200 with no body is not written, so this path never stores a zero-length tile.
            if (bytes.length == 0) {
                Log.w(TAG, "Empty response for " + urlStr);
                return false;
            }

            // Write into cache with a 7-day expiration.
            if (cache != null) {
                // Expiry is 7 days ahead: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
                Long expirationMs = System.currentTimeMillis() + (7L * 24L * 60L * 60L * 1000L);
                ByteArrayInputStream is = new ByteArrayInputStream(bytes);
                boolean saved = cache.saveFile(src, mapTileIndex, is, expirationMs);
                if (!saved) {
                    Log.w(TAG, "Cache write returned false for " + urlStr);
                }
                // osmdroid's SqlTileWriter can return false after storing the tile, so a tile that
                // is in the cache after the write counts as cached.
                return saved || cache.exists(src, mapTileIndex);
            }
            // No cache — just confirm download succeeded.
            return true;

        } catch (IOException e) {
            Log.w(TAG, "Failed to download tile z=" + zoom + " x=" + x + " y=" + y + ": " + e.getMessage());
            return false;
        } finally {
            // Runs on every return path, including the non-200 and empty-body ones.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Build the tile URL for a given source + tile index.
     * Supports OnlineTileSourceBase subclasses via getBaseUrl(); returns null otherwise.
     */
    private String buildTileUrl(ITileSource src, long mapTileIndex) {
        final int z = MapTileIndex.getZoom(mapTileIndex);
        final int x = MapTileIndex.getX(mapTileIndex);
        final int y = MapTileIndex.getY(mapTileIndex);

        // Mapnik uses the OpenStreetMap tile URL, or the base URL that the setting gives
        if (src == TileSourceFactory.MAPNIK || "Mapnik".equalsIgnoreCase(src.name())
                || "MAPNIK".equalsIgnoreCase(src.name())) {
            return System.getProperty(MAPNIK_BASE_URL_SETTING, DEFAULT_MAPNIK_BASE_URL) + z + "/" + x + "/" + y + ".png";
        }

        if (src instanceof OnlineTileSourceBase) {
            OnlineTileSourceBase os = (OnlineTileSourceBase) src;
            String base = os.getBaseUrl();
            if (base != null) {
                // The path is appended directly, so the base URL must end with a separator. The
                // z/x/y order and .png suffix are fixed here.
                return base + z + "/" + x + "/" + y + ".png";
            }
        }
        // Fallback: return null so we skip rather than guess
        return null;
    }

    private static int[] latLonToTileXY(double lat, double lon, int zoom) {
        int[] xy = new int[2];
        // Web Mercator tile column. For example, lon 0 at zoom 1 gives (180 / 360) * 2 = 1.
        int x = (int) Math.floor((lon + 180.0) / 360.0 * (1 << zoom));
        double latRad = Math.toRadians(lat);
        // Tile row counted southward from the top. For example, lat 0 at zoom 1 gives (1 - ln(1) /
        // π) / 2 * 2 = 1.
        int y = (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * (1 << zoom));
        int max = (1 << zoom) - 1;
        // Clamped to 0..2^zoom-1, so points beyond ±180° or the Mercator latitude limit fall on
        // the edge tiles.
        xy[0] = Math.max(0, Math.min(x, max));
        xy[1] = Math.max(0, Math.min(y, max));
        return xy;
    }

    private void postError(Callback cb, String msg) {
        mainHandler.post(() -> cb.onError(msg));
    }

    private void postTileCount(Callback cb, int count) {
        mainHandler.post(() -> cb.onTileCountKnown(count));
    }
}
