/*
 * Keeps offline map data in the app's private files directory: imported tile sources (MBTiles
 * files, ZIP files or tile folders) are copied into a packages folder and recorded in a JSON
 * metadata file keyed by absolute path, along with which package is active. A second JSON file
 * records downloaded areas by bounds, zoom range and tile count. Every public instance method is
 * synchronized on the manager, and most start with ensureReady, which creates the folders.
 * listPackages reconciles the metadata with disk and rewrites it, and the import, activate and
 * delete paths check that their targets resolve inside the maps root.
 */
package com.jalvabex.odin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMapManager {
    private static final String TAG = "OfflineMapManager";

    /**
     * Values stored in each item's "type" field and returned by detectType.
     */
    public static final String TYPE_MBTILES = "MBTILES";
    public static final String TYPE_FOLDER = "FOLDER_TILE_CACHE";
    public static final String TYPE_ZIP = "ZIP_TILE_PACKAGE";

    /**
     * Scanned by listImportCandidates; the second folder is tried only when the first yields no
     * candidates.
     */
    private static final String DOWNLOADS_PATH = "/storage/emulated/0/Download/";
    private static final String DOWNLOADS_SD_PATH = "/sdcard/Download/";

    /**
     * The metadata root holds active_path and an items object whose keys are absolute package
     * paths.
     */
    private static final String META_FILE_NAME = "offline_maps_meta.json";
    private static final String META_KEY_ACTIVE_PATH = "active_path";
    private static final String META_KEY_ITEMS = "items";
    /**
     * Stored as the bounds of every import; no code here computes real bounds.
     */
    private static final String PLACEHOLDER_BOUNDS = "Bounds pending";

    /**
     * The area file's root holds an areas object whose keys are a sanitized name joined to a
     * millisecond timestamp.
     */
    private static final String AREA_META_FILE_NAME = "downloaded_areas.json";
    private static final String AREA_META_KEY_AREAS = "areas";
    private static final String AREA_META_KEY_NAME = "name";
    private static final String AREA_META_KEY_MIN_LAT = "min_lat";
    private static final String AREA_META_KEY_MAX_LAT = "max_lat";
    private static final String AREA_META_KEY_MIN_LON = "min_lon";
    private static final String AREA_META_KEY_MAX_LON = "max_lon";
    private static final String AREA_META_KEY_MIN_ZOOM = "min_zoom";
    private static final String AREA_META_KEY_MAX_ZOOM = "max_zoom";
    private static final String AREA_META_KEY_TILE_COUNT = "tile_count";
    private static final String AREA_META_KEY_DOWNLOADED_AT = "downloaded_at";

    private static final String META_TYPE = "type";
    private static final String META_NAME = "name";
    private static final String META_IMPORTED_AT = "imported_at";
    private static final String META_BOUNDS = "bounds";
    private static final String META_MIN_ZOOM = "min_zoom";
    private static final String META_MAX_ZOOM = "max_zoom";
    private static final String META_SIZE = "size";

    /**
     * All five paths come from the app's files directory in the constructor.
     */
    private final File mapsRootDir;
    private final File packageDir;
    private final File cacheDir;
    private final File metadataFile;
    private final File areaMetadataFile;

    /**
     * Only builds File objects; nothing touches the disk until a method runs.
     */
    public OfflineMapManager(Context context) {
        Context appContext = context.getApplicationContext();
        File filesDir = appContext.getFilesDir();
        mapsRootDir = new File(filesDir, "offline_maps");
        packageDir = new File(mapsRootDir, "packages");
        cacheDir = new File(mapsRootDir, "cache");
        metadataFile = new File(mapsRootDir, META_FILE_NAME);
        areaMetadataFile = new File(mapsRootDir, AREA_META_FILE_NAME);
    }

    /**
     * Safe to call repeatedly. A missing or corrupt metadata file already reads back with items
     * present, so the write here happens only when the file parses but lacks items.
     */
    public synchronized void ensureReady() {
        ensureDir(mapsRootDir);
        ensureDir(packageDir);
        ensureDir(cacheDir);

        JSONObject root = readMetadata();
        if (!root.has(META_KEY_ITEMS)) {
            putSafely(root, META_KEY_ITEMS, new JSONObject());
            writeMetadata(root);
        }
    }

    public synchronized void registerDownloadedArea(
            String name,
            double minLat,
            double maxLat,
            double minLon,
            double maxLon,
            int minZoom,
            int maxZoom,
            int tileCount) {
        ensureReady();
        JSONObject root = readAreaMetadata();
        JSONObject areas;
        // If areas exists but is not an object, getJSONObject throws and the old entries are
        // dropped when the file is rewritten.
        try {
            if (root.has(AREA_META_KEY_AREAS)) {
                areas = root.getJSONObject(AREA_META_KEY_AREAS);
            } else {
                areas = new JSONObject();
            }
        } catch (JSONException e) {
            areas = new JSONObject();
        }

        // A null or blank name becomes "area", and characters outside letters, digits, dot,
        // underscore, hyphen and space become underscores.
        String sanitizedName = safeName(name, "area");
        JSONObject item = new JSONObject();
        putSafely(item, AREA_META_KEY_NAME, sanitizedName);
        putSafely(item, AREA_META_KEY_MIN_LAT, minLat);
        putSafely(item, AREA_META_KEY_MAX_LAT, maxLat);
        putSafely(item, AREA_META_KEY_MIN_LON, minLon);
        putSafely(item, AREA_META_KEY_MAX_LON, maxLon);
        putSafely(item, AREA_META_KEY_MIN_ZOOM, minZoom);
        putSafely(item, AREA_META_KEY_MAX_ZOOM, maxZoom);
        putSafely(item, AREA_META_KEY_TILE_COUNT, tileCount);
        putSafely(item, AREA_META_KEY_DOWNLOADED_AT, System.currentTimeMillis());

        // currentTimeMillis is read again here, so the key's timestamp can differ from
        // downloaded_at by a millisecond. Two registrations with the same name in the same
        // millisecond share a key, and the later one replaces the earlier.
        String key = sanitizedName + "_" + System.currentTimeMillis();
        putSafely(areas, key, item);
        putSafely(root, AREA_META_KEY_AREAS, areas);
        writeAreaMetadata(root);
    }

    /**
     * Reads the file without calling ensureReady. Missing fields fall back to the key as the name,
     * 22 for maxZoom and 0 for the rest.
     */
    public synchronized java.util.List<DownloadedAreaRecord> listDownloadedAreas() {
        JSONObject root = readAreaMetadata();
        JSONObject areas;
        try {
            if (root.has(AREA_META_KEY_AREAS)) {
                areas = root.getJSONObject(AREA_META_KEY_AREAS);
            } else {
                areas = new JSONObject();
            }
        } catch (JSONException e) {
            areas = new JSONObject();
        }

        java.util.List<DownloadedAreaRecord> records = new java.util.ArrayList<>();
        java.util.Iterator<String> keys = areas.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = areas.optJSONObject(key);
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (item == null) {
                continue;
            }
            records.add(new DownloadedAreaRecord(
                    item.optString(AREA_META_KEY_NAME, key),
                    item.optDouble(AREA_META_KEY_MIN_LAT, 0.0d),
                    item.optDouble(AREA_META_KEY_MAX_LAT, 0.0d),
                    item.optDouble(AREA_META_KEY_MIN_LON, 0.0d),
                    item.optDouble(AREA_META_KEY_MAX_LON, 0.0d),
                    item.optInt(AREA_META_KEY_MIN_ZOOM, 0),
                    item.optInt(AREA_META_KEY_MAX_ZOOM, 22),
                    item.optInt(AREA_META_KEY_TILE_COUNT, 0),
                    item.optLong(AREA_META_KEY_DOWNLOADED_AT, 0L)
            ));
        }
        // Newest download first; entries lacking downloaded_at read as 0 and sort last.
        records.sort((a, b) -> Long.compare(b.downloadedAtMs, a.downloadedAtMs));
        return records;
    }

    /**
     * A missing file, an empty file or any read or parse error all yield an empty root, so callers
     * never get null. The buffer is sized from the file length and filled by one read call.
     */
    private JSONObject readAreaMetadata() {
        if (!areaMetadataFile.exists()) {
            JSONObject root = new JSONObject();
            putSafely(root, AREA_META_KEY_AREAS, new JSONObject());
            return root;
        }
        try (InputStream in = new FileInputStream(areaMetadataFile)) {
            byte[] bytes = new byte[(int) areaMetadataFile.length()];
            int read = in.read(bytes);
            if (read <= 0) {
                return buildEmptyAreaRoot();
            }
            String raw = new String(bytes, 0, read, StandardCharsets.UTF_8);
            return new JSONObject(raw);
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse downloaded-area metadata: " + e.getMessage());
            return buildEmptyAreaRoot();
        }
    }

    private JSONObject buildEmptyAreaRoot() {
        JSONObject root = new JSONObject();
        putSafely(root, AREA_META_KEY_AREAS, new JSONObject());
        return root;
    }

    /**
     * Replaces the whole file. A write failure is only logged, so the caller returns normally.
     */
    private void writeAreaMetadata(JSONObject root) {
        ensureDir(mapsRootDir);
        try (OutputStream out = new FileOutputStream(areaMetadataFile, false)) {
            byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "Failed to write downloaded-area metadata: " + e.getMessage());
        }
    }

    /**
     * Also persists cleanup: entries whose path no longer exists on disk are removed, and the
     * metadata is rewritten even when nothing changed.
     */
    public synchronized List<OfflineMapPackage> listPackages() {
        ensureReady();
        JSONObject root = readMetadata();
        JSONObject items = getItems(root);
        String activePath = root.optString(META_KEY_ACTIVE_PATH, "");

        List<OfflineMapPackage> result = new ArrayList<>();
        List<String> dangling = new ArrayList<>();

        // The keys are copied into a list first because items.remove is called during the loop
        // below.
        Iterator<String> keys = items.keys();
        while (keys.hasNext()) {
            dangling.add(keys.next());
        }

        for (String path : dangling) {
            File file = new File(path);
            if (!file.exists()) {
                items.remove(path);
                continue;
            }

            JSONObject item = items.optJSONObject(path);
            if (item == null) continue;

            // Defaults fill gaps left by older or hand-edited entries; each default such as
            // detectType or fileSize is computed even when the stored value is present.
            String type = item.optString(META_TYPE, detectType(file));
            String name = item.optString(META_NAME, fallbackName(file));
            long importedAtMs = item.optLong(META_IMPORTED_AT, file.lastModified());
            String bounds = item.optString(META_BOUNDS, PLACEHOLDER_BOUNDS);
            int minZoom = item.optInt(META_MIN_ZOOM, 0);
            int maxZoom = item.optInt(META_MAX_ZOOM, 22);
            long sizeBytes = item.optLong(META_SIZE, fileSize(file));
            // Active is an exact string match against active_path. If the active file vanished,
            // its entry is pruned but active_path is kept, so no package reports active.
            boolean active = path.equals(activePath);

            result.add(new OfflineMapPackage(name, path, type, importedAtMs, bounds, minZoom, maxZoom, sizeBytes, active));
        }

        result.sort((a, b) -> Long.compare(b.importedAtMs, a.importedAtMs));
        writeMetadata(root);
        return result;
    }

    /**
     * Runs a full listPackages, so it also prunes and rewrites the metadata. Returns null when
     * active_path is empty or matches no listed package.
     */
    public synchronized OfflineMapPackage getActivePackage() {
        List<OfflineMapPackage> packages = listPackages();
        for (OfflineMapPackage each : packages) {
            if (each.active) return each;
        }
        return null;
    }

    /**
     * Copies the source into the packages folder under a sanitized, timestamped name, records it
     * by absolute path and returns it from a fresh listing. A copy failure throws before any
     * metadata is written.
     */
    public synchronized OfflineMapPackage importPackage(String requestedName, File source) throws IOException {
        ensureReady();
        validateImportCandidate(source);

        // Example: a blank requested name with source "alps.mbtiles" falls back to "alps".
        String defaultName = safeName(requestedName, fallbackName(source));
        File targetFile;

        if (source.isDirectory()) {
            // The 80-character cap in uniqueName applies after the timestamp, so a very long name
            // can lose it. A file's extension is added below after the cap, so it always stays.
            File targetDir = new File(packageDir, uniqueName(defaultName + "_" + System.currentTimeMillis()));
            copyDirectory(source, targetDir);
            targetFile = targetDir;
        } else {
            // Example: source "Alps.MBTiles" keeps ".MBTiles", giving "alps_<millis>.MBTiles";
            // detectType lowercases, so the type is still MBTILES.
            String extension = extensionOf(source.getName());
            String targetFileName = uniqueName(defaultName + "_" + System.currentTimeMillis()) + extension;
            targetFile = new File(packageDir, targetFileName);
            copyFile(source, targetFile);
        }

        // Checked on the canonical path after copying, so the target must really sit under the
        // maps root.
        validateManagedPath(targetFile);
        String packageType = detectType(targetFile);
        long importedAt = System.currentTimeMillis();
        long sizeBytes = fileSize(targetFile);

        JSONObject root = readMetadata();
        JSONObject items = getItems(root);

        JSONObject item = new JSONObject();
        putSafely(item, META_NAME, defaultName);
        putSafely(item, META_TYPE, packageType);
        putSafely(item, META_IMPORTED_AT, importedAt);
        putSafely(item, META_BOUNDS, PLACEHOLDER_BOUNDS);
        putSafely(item, META_MIN_ZOOM, 0);
        putSafely(item, META_MAX_ZOOM, 22);
        putSafely(item, META_SIZE, sizeBytes);

        putSafely(items, targetFile.getAbsolutePath(), item);

        // Only the first import, or one made while none is active, becomes active; later imports
        // leave the choice alone.
        if (!root.has(META_KEY_ACTIVE_PATH) || root.optString(META_KEY_ACTIVE_PATH, "").isEmpty()) {
            putSafely(root, META_KEY_ACTIVE_PATH, targetFile.getAbsolutePath());
        }

        writeMetadata(root);
        return findByPath(listPackages(), targetFile.getAbsolutePath());
    }

    /**
     * The path is stored exactly as given, and listPackages compares it by string equality with
     * the absolute-path keys. Callers should therefore pass OfflineMapPackage.path, not an
     * equivalent spelling.
     */
    public synchronized void setActivePackage(String path) throws IOException {
        ensureReady();
        File target = new File(path);
        validateManagedPath(target);
        if (!target.exists()) {
            throw new IOException("Offline map package missing");
        }
        JSONObject root = readMetadata();
        putSafely(root, META_KEY_ACTIVE_PATH, path);
        writeMetadata(root);
    }

    /**
     * Validation runs before any deletion. The metadata entry is removed even if the files were
     * already gone. If the deleted package was active, active_path is cleared and no other package
     * is promoted.
     */
    public synchronized void deletePackage(String path) throws IOException {
        ensureReady();
        File target = new File(path);
        validateManagedPath(target);

        if (target.exists()) {
            deleteRecursively(target);
        }

        JSONObject root = readMetadata();
        JSONObject items = getItems(root);
        items.remove(path);

        String activePath = root.optString(META_KEY_ACTIVE_PATH, "");
        if (path.equals(activePath)) {
            putSafely(root, META_KEY_ACTIVE_PATH, "");
        }

        writeMetadata(root);
    }

    /**
     * Returns how many files and directories were removed beneath the cache folder; the folder
     * itself stays. A failed delete throws midway, after earlier entries are already gone.
     */
    public synchronized int clearMapCache() throws IOException {
        ensureReady();
        int[] deleted = new int[]{0};
        File[] children = cacheDir.listFiles();
        if (children == null) return 0;

        for (File child : children) {
            deleted[0] += deleteRecursively(child);
        }
        return deleted[0];
    }

    public synchronized List<File> listImportCandidates() {
        List<File> results = new ArrayList<>();
        results.addAll(listImportCandidatesIn(new File(DOWNLOADS_PATH)));
        if (results.isEmpty()) {
            results.addAll(listImportCandidatesIn(new File(DOWNLOADS_SD_PATH)));
        }
        // The combined list is re-sorted by name, ignoring case.
        results.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return results;
    }

    /**
     * Non-positive times show "Unknown". The date is formatted in the device's default time zone,
     * with US locale digits.
     */
    public static String formatDate(long epochMs) {
        if (epochMs <= 0) return "Unknown";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(epochMs));
    }

    /**
     * Each unit switches at 1024 of the one below. Example: 1536 gives "1.5 KB", 5242880 gives
     * "5.0 MB", and gigabytes get two decimals. Negative values fall into the bytes branch.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }

    /**
     * A missing or unreadable folder gives an empty list. Files qualify by a case-insensitive
     * .mbtiles or .zip ending; every directory is listed without checking its contents.
     */
    private List<File> listImportCandidatesIn(File dir) {
        List<File> files = new ArrayList<>();
        File[] list = dir.listFiles();
        if (list == null) return files;
        Arrays.sort(list, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File file : list) {
            if (!file.exists()) continue;
            if (file.isFile()) {
                String name = file.getName().toLowerCase(Locale.US);
                if (name.endsWith(".mbtiles") || name.endsWith(".zip")) {
                    files.add(file);
                }
            } else if (file.isDirectory()) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Exact string comparison of paths; returns null when nothing matches.
     */
    private static OfflineMapPackage findByPath(List<OfflineMapPackage> packages, String path) {
        for (OfflineMapPackage pkg : packages) {
            if (pkg.path.equals(path)) return pkg;
        }
        return null;
    }

    /**
     * Directories pass without any check of their contents; files must end in .mbtiles or .zip,
     * ignoring case.
     */
    private void validateImportCandidate(File source) throws IOException {
        if (source == null || !source.exists()) {
            throw new IOException("Map source not found");
        }
        if (source.isFile()) {
            String name = source.getName().toLowerCase(Locale.US);
            if (!name.endsWith(".mbtiles") && !name.endsWith(".zip")) {
                throw new IOException("Unsupported map format");
            }
        }
    }

    /**
     * Creates the parent folder, overwrites any existing target and streams the data in 8 KB
     * chunks.
     */
    private void copyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) ensureDir(parent);

        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    /**
     * Recurses depth first. Entries that are neither files nor directories are skipped, and an
     * unlistable source leaves an empty target folder.
     */
    private void copyDirectory(File sourceDir, File targetDir) throws IOException {
        if (!sourceDir.isDirectory()) {
            throw new IOException("Source must be a directory");
        }
        ensureDir(targetDir);
        File[] children = sourceDir.listFiles();
        if (children == null) return;

        for (File child : children) {
            File target = new File(targetDir, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else if (child.isFile()) {
                copyFile(child, target);
            }
        }
    }

    /**
     * Directories and files with unrecognised extensions are both reported as folder tile caches.
     */
    private String detectType(File file) {
        if (file.isDirectory()) return TYPE_FOLDER;
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".mbtiles")) return TYPE_MBTILES;
        if (name.endsWith(".zip")) return TYPE_ZIP;
        return TYPE_FOLDER;
    }

    /**
     * A dot at index 0 is not treated as an extension, so ".tiles" stays whole, while
     * "a.b.mbtiles" becomes "a.b".
     */
    private String fallbackName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) return name.substring(0, dot);
        return name;
    }

    /**
     * Returns the text from the last dot, including the dot; "tiles" gives "".
     */
    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * Sanitizes first, then cuts to 80 characters.
     */
    private String uniqueName(String input) {
        String cleaned = safeName(input, "offline_map");
        if (cleaned.length() > 80) {
            cleaned = cleaned.substring(0, 80);
        }
        return cleaned;
    }

    /**
     * Trims, substitutes the fallback for null or blank input, replaces disallowed characters with
     * underscores and trims again. Example: "My Map/2" becomes "My Map_2", and a result left empty
     * becomes "offline_map".
     */
    private static String safeName(String name, String fallback) {
        String value = name == null ? "" : name.trim();
        if (value.isEmpty()) value = fallback;
        value = value.replaceAll("[^A-Za-z0-9._\\- ]", "_").trim();
        return value.isEmpty() ? "offline_map" : value;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Requiring the root plus a separator rejects
     * the root itself and sibling folders such as "offline_maps2".
     */
    private void validateManagedPath(File file) throws IOException {
        String root = mapsRootDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!target.startsWith(root + File.separator)) {
            throw new IOException("Illegal path outside app map storage");
        }
    }

    /**
     * Sums file lengths recursively; a missing path gives 0, and an unlistable directory counts as
     * 0.
     */
    private static long fileSize(File file) {
        if (!file.exists()) return 0;
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children == null) return total;
        for (File child : children) total += fileSize(child);
        return total;
    }

    /**
     * Validates every entry before removing it and deletes children first so each directory is
     * empty when its own delete runs. Example: a folder holding two files counts as 3.
     */
    private int deleteRecursively(File file) throws IOException {
        validateManagedPath(file);
        int count = 0;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) count += deleteRecursively(child);
            }
        }
        if (file.exists()) {
            if (!file.delete()) {
                throw new IOException("Failed deleting " + file.getAbsolutePath());
            }
            count++;
        }
        return count;
    }

    /**
     * A missing, empty or unparsable file yields a fresh root with an empty items object. After a
     * parse failure, the next write replaces the corrupt file.
     */
    private JSONObject readMetadata() {
        if (!metadataFile.exists()) {
            JSONObject root = new JSONObject();
            putSafely(root, META_KEY_ITEMS, new JSONObject());
            return root;
        }

        try (InputStream in = new FileInputStream(metadataFile)) {
            byte[] bytes = new byte[(int) metadataFile.length()];
            int read = in.read(bytes);
            if (read <= 0) {
                JSONObject root = new JSONObject();
                putSafely(root, META_KEY_ITEMS, new JSONObject());
                return root;
            }
            return new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse offline map metadata, recreating: " + e.getMessage());
            JSONObject root = new JSONObject();
            putSafely(root, META_KEY_ITEMS, new JSONObject());
            return root;
        }
    }

    /**
     * Overwrites the file with the whole root; a failure is only logged, so the caller's changes
     * are lost silently.
     */
    private void writeMetadata(JSONObject root) {
        ensureDir(mapsRootDir);
        try (OutputStream out = new FileOutputStream(metadataFile, false)) {
            byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "Failed to write offline map metadata: " + e.getMessage());
        }
    }

    /**
     * Attaches a new items object to root when it is absent, so entries added through the returned
     * object are saved by the next write.
     */
    private static JSONObject getItems(JSONObject root) {
        JSONObject items = root.optJSONObject(META_KEY_ITEMS);
        if (items == null) {
            items = new JSONObject();
            putSafely(root, META_KEY_ITEMS, items);
        }
        return items;
    }

    private static void ensureDir(File dir) {
        if (dir.exists()) return;
        if (!dir.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + dir.getAbsolutePath());
        }
    }

    /**
     * org.json rejects values such as NaN or infinite doubles. Those keys are silently left unset;
     * for example, a NaN latitude passed to registerDownloadedArea is simply missing from the
     * saved entry.
     */
    private static void putSafely(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Read-only snapshot of one area entry as built by listDownloadedAreas.
     */
    public static final class DownloadedAreaRecord {
        public final String name;
        public final double minLat;
        public final double maxLat;
        public final double minLon;
        public final double maxLon;
        public final int minZoom;
        public final int maxZoom;
        public final int tileCount;
        public final long downloadedAtMs;

        DownloadedAreaRecord(
                String name,
                double minLat,
                double maxLat,
                double minLon,
                double maxLon,
                int minZoom,
                int maxZoom,
                int tileCount,
                long downloadedAtMs) {
            this.name = name;
            this.minLat = minLat;
            this.maxLat = maxLat;
            this.minLon = minLon;
            this.maxLon = maxLon;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.tileCount = tileCount;
            this.downloadedAtMs = downloadedAtMs;
        }

        /**
         * Prints latitude before longitude with five decimals. Example: 47.1,8.2 to 47.3,8.5 gives
         * "47.10000,8.20000 – 47.30000,8.50000".
         */
        public String boundsString() {
            return String.format(Locale.US, "%.5f,%.5f – %.5f,%.5f", minLat, minLon, maxLat, maxLon);
        }
    }

    /**
     * Read-only snapshot built by listPackages; active reflects active_path at the moment of
     * listing.
     */
    public static final class OfflineMapPackage {
        public final String name;
        public final String path;
        public final String type;
        public final long importedAtMs;
        /**
         * Holds the stored bounds string, which is "Bounds pending" unless the metadata says
         * otherwise.
         */
        public final String boundsPlaceholder;
        public final int minZoom;
        public final int maxZoom;
        public final long sizeBytes;
        public final boolean active;

        OfflineMapPackage(
                String name,
                String path,
                String type,
                long importedAtMs,
                String boundsPlaceholder,
                int minZoom,
                int maxZoom,
                long sizeBytes,
                boolean active) {
            this.name = name;
            this.path = path;
            this.type = type;
            this.importedAtMs = importedAtMs;
            this.boundsPlaceholder = boundsPlaceholder;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.sizeBytes = sizeBytes;
            this.active = active;
        }
    }
}
