/*
 * Keeps a library of key files under the app's private files directory: a default key copied from
 * the app assets, user keys of 64 random bytes, and keys copied in from the public Download
 * folder. A JSON metadata file maps each key's absolute path to its name, type and timestamps, and
 * also records the active key path. listKeys reconciles that metadata with the files on disk,
 * moves the active key off the default whenever a non-default key exists, and drops entries whose
 * files are gone. Most public operations call ensureLibraryReady first, and every change of active
 * key is mirrored as a "key=" line in the config text file.
 */
package com.jalvabex.odin;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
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

public class RadioKeyLibraryManager {
    private static final String TAG = "RadioKeyLibrary";

    /**
     * These type strings are stored under META_TYPE; listKeys labels only TYPE_DEFAULT entries
     * "INSECURE".
     */
    public static final String TYPE_DEFAULT = "DEFAULT";
    public static final String TYPE_USER = "USER";
    public static final String TYPE_IMPORTED = "IMPORTED";

    private static final String META_FILE_NAME = "key_library_meta.json";
    private static final String META_KEY_ITEMS = "items";
    /**
     * Top-level metadata field holding the absolute path of the active key; an empty or missing
     * value matches no file.
     */
    private static final String META_KEY_ACTIVE = "active_key_path";

    private static final String META_NAME = "name";
    private static final String META_TYPE = "type";
    private static final String META_CREATED = "created_at";
    private static final String META_LAST_USED = "last_used_at";

    /**
     * Each generated key file holds this many SecureRandom bytes.
     */
    private static final int GENERATED_KEY_BYTES = 64;
    /**
     * Used to list import candidates and as the export target; the SD-card prefix below is
     * accepted only by validateImportCandidate.
     */
    private static final String DOWNLOADS_PATH = "/storage/emulated/0/Download/";
    private static final String DOWNLOADS_SD_PATH = "/sdcard/Download/";

    private final Context appContext;
    private final File filesDir;
    private final File keyRootDir;
    private final File userDir;
    private final File importedDir;
    private final File defaultKeyFile;
    private final File metadataFile;
    private final File odinConfigFile;
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Immutable snapshot built by listKeys; active reflects the metadata at that moment, and
     * fingerprint is the first 16 hex digits of the file's SHA-256 or "UNAVAILABLE".
     */
    public static class KeyEntry {
        public final String keyName;
        public final String keyType;
        public final String fingerprint;
        public final long createdAtMs;
        public final long lastUsedAtMs;
        public final boolean active;
        public final String securityLabel;
        public final String absolutePath;

        KeyEntry(String keyName,
                 String keyType,
                 String fingerprint,
                 long createdAtMs,
                 long lastUsedAtMs,
                 boolean active,
                 String securityLabel,
                 String absolutePath) {
            this.keyName = keyName;
            this.keyType = keyType;
            this.fingerprint = fingerprint;
            this.createdAtMs = createdAtMs;
            this.lastUsedAtMs = lastUsedAtMs;
            this.active = active;
            this.securityLabel = securityLabel;
            this.absolutePath = absolutePath;
        }
    }

    /**
     * Only builds File paths; nothing is created on disk until ensureLibraryReady runs. The
     * application context is kept so the manager holds no shorter-lived context.
     */
    public RadioKeyLibraryManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.filesDir = appContext.getFilesDir();
        this.keyRootDir = new File(filesDir, "keys");
        this.userDir = new File(keyRootDir, "user");
        this.importedDir = new File(keyRootDir, "imported");
        this.defaultKeyFile = new File(keyRootDir, "gs.key");
        this.metadataFile = new File(keyRootDir, META_FILE_NAME);
        this.odinConfigFile = new File(filesDir, "odin_config.txt");
    }

    /**
     * Idempotent setup: a second call finds the directories, the default file and its entry
     * already present, and only rewrites the same metadata.
     */
    public synchronized void ensureLibraryReady() {
        ensureDir(keyRootDir);
        ensureDir(userDir);
        ensureDir(importedDir);
        // Only the root gets owner-only permissions; the user and imported subdirectories keep
        // whatever mode mkdirs gave them.
        secureDirectory(keyRootDir);

        ensureDefaultKeyFile();

        JSONObject root = readMetadata();
        JSONObject items = root.optJSONObject(META_KEY_ITEMS);
        if (items == null) {
            items = new JSONObject();
            putSafely(root, META_KEY_ITEMS, items);
        }

        String defaultPath = defaultKeyFile.getAbsolutePath();
        if (!items.has(defaultPath)) {
            JSONObject entry = new JSONObject();
            putSafely(entry, META_NAME, "Default Key");
            putSafely(entry, META_TYPE, TYPE_DEFAULT);
            // The entry is added even when the asset copy failed; listKeys later prunes it,
            // because collectKeyFiles includes the default only when it is a regular file.
            long defaultCreatedAt = defaultKeyFile.exists() ? defaultKeyFile.lastModified() : System.currentTimeMillis();
            putSafely(entry, META_CREATED, defaultCreatedAt);
            putSafely(entry, META_LAST_USED, 0L);
            putSafely(items, defaultPath, entry);
        }

        // An existing active path is kept even if its file has vanished; listKeys corrects that
        // case.
        if (!root.has(META_KEY_ACTIVE)) {
            putSafely(root, META_KEY_ACTIVE, defaultPath);
        }
        writeMetadata(root);
    }

    /**
     * Each call hashes every key file and rewrites the metadata, so it costs file I/O proportional
     * to the library size. Files lacking metadata get an entry named after their file name.
     */
    public synchronized List<KeyEntry> listKeys() {
        ensureLibraryReady();
        JSONObject root = readMetadata();
        JSONObject items = getItems(root);
        List<File> files = collectKeyFiles();
        List<KeyEntry> out = new ArrayList<>();
        List<KeyEntry> secureOnly = new ArrayList<>();

        String activePath = root.optString(META_KEY_ACTIVE, "");
        boolean activePathExists = false;

        for (File file : files) {
            String type = detectType(file);
            String absPath = file.getAbsolutePath();
            JSONObject item = items.optJSONObject(absPath);
            if (item == null) {
                item = new JSONObject();
                putSafely(item, META_NAME, defaultNameFor(type, file));
                putSafely(item, META_TYPE, type);
                putSafely(item, META_CREATED, file.lastModified());
                putSafely(item, META_LAST_USED, 0L);
                putSafely(items, absPath, item);
            }

            // A stored type overrides detectType, so a file in the user directory whose entry says
            // DEFAULT is labelled INSECURE and is not counted as secure.
            String finalType = item.optString(META_TYPE, type);
            String securityLabel = TYPE_DEFAULT.equals(finalType) ? "INSECURE" : "SECURE";
            boolean active = absPath.equals(activePath);
            if (active) activePathExists = true;

            KeyEntry entry = new KeyEntry(
                    item.optString(META_NAME, defaultNameFor(finalType, file)),
                    finalType,
                    fingerprintFor(file),
                    item.optLong(META_CREATED, file.lastModified()),
                    item.optLong(META_LAST_USED, 0L),
                    active,
                    securityLabel,
                    absPath
            );
            out.add(entry);
            if (!TYPE_DEFAULT.equals(finalType)) {
                secureOnly.add(entry);
            }
        }

        // Prefer a secure key as active whenever one exists; otherwise fall back to the default key.
        String normalizedActive = activePath;
        // Example: the active path is gs.key and "secure_key_100_5.key" exists in user, so the
        // active key becomes that file. Because files are sorted by name across both directories,
        // the first secure key by name wins, not the newest.
        if (!secureOnly.isEmpty()) {
            if (!activePathExists || isDefaultPath(activePath)) {
                normalizedActive = secureOnly.get(0).absolutePath;
            }
        } else if (!activePathExists && defaultKeyFile.exists()) {
            normalizedActive = defaultKeyFile.getAbsolutePath();
        }
        if (!normalizedActive.equals(activePath)) {
            // false leaves last_used_at untouched, so this automatic switch does not count as a
            // use.
            setActivePath(root, normalizedActive, false);
            boolean written = writeMetadata(root);
            // The config file is updated even if the metadata write just failed.
            writeKeyPathToOdinConfig(normalizedActive);
            // The recursive call re-reads metadata so the returned entries carry the new active
            // flag. It stops after one extra pass: the chosen path is an existing file, and either
            // it is secure or no secure key exists, so the second pass computes the same path.
            // When the metadata could not be written, a second pass would read the old path again,
            // so these entries are returned as they are.
            if (written) return listKeys();
        }

        // items is the object inside root, so this write persists both the entries added above and
        // the removals.
        pruneOrphanedMetadata(items, files);
        writeMetadata(root);
        return out;
    }

    /**
     * Falls back to the first entry by file name when none is flagged active; returns null only
     * when there are no key files at all.
     */
    public synchronized KeyEntry getActiveKey() {
        List<KeyEntry> keys = listKeys();
        for (KeyEntry key : keys) {
            if (key.active) return key;
        }
        return keys.isEmpty() ? null : keys.get(0);
    }

    /**
     * Also true when no key file exists; the stored type decides, so a file whose metadata says
     * DEFAULT counts as default.
     */
    public synchronized boolean hasOnlyDefaultKey() {
        List<KeyEntry> keys = listKeys();
        if (keys.isEmpty()) return true;
        for (KeyEntry key : keys) {
            if (!TYPE_DEFAULT.equals(key.keyType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The file name mixes the current time with a random int, and validateManagedPath checks the
     * resolved path stays under the key root before anything is written.
     */
    public synchronized KeyEntry generateNewKey(String keyName) throws IOException {
        ensureLibraryReady();
        // A null or blank name becomes "Secure Key".
        String name = safeName(keyName, "Secure Key");
        String fileName = buildFileName();
        File output = new File(userDir, fileName);
        validateManagedPath(output);

        byte[] bytes = new byte[GENERATED_KEY_BYTES];
        secureRandom.nextBytes(bytes);
        try (FileOutputStream fos = new FileOutputStream(output)) {
            fos.write(bytes);
            fos.flush();
        }
        secureFile(output);

        // Metadata is read only after the key file exists, so the new entry is added to the
        // current stored state.
        JSONObject root = readMetadata();
        JSONObject items = getItems(root);
        JSONObject item = new JSONObject();
        long now = System.currentTimeMillis();
        putSafely(item, META_NAME, name);
        putSafely(item, META_TYPE, TYPE_USER);
        putSafely(item, META_CREATED, now);
        putSafely(item, META_LAST_USED, 0L);
        putSafely(items, output.getAbsolutePath(), item);
        writeMetadata(root);
        // listKeys may now move the active key from the default to the first secure key by file
        // name, which need not be this one. Returns null if the new path is not among the listed
        // entries.
        return findByPath(listKeys(), output.getAbsolutePath());
    }

    /**
     * The source must canonically resolve under a Download prefix; it is copied under a fresh name
     * in the imported directory and left where it was.
     */
    public synchronized KeyEntry importKey(String keyName, File source) throws IOException {
        ensureLibraryReady();
        validateImportCandidate(source);
        String name = safeName(keyName, "Imported Key");

        String fileName = buildFileName();
        File destination = new File(importedDir, fileName);
        validateManagedPath(destination);

        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            long total = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
            // An empty source is rejected with an IOException, and its empty copy is removed below.
            if (total <= 0) {
                throw new IOException("Imported key file is empty");
            }
            out.flush();
        } catch (IOException e) {
            // An empty copy, or one that failed partway, is removed, so no such key is listed.
            destination.delete();
            throw e;
        }
        // Permissions are tightened only after the copy has completed without error.
        secureFile(destination);

        JSONObject root = readMetadata();
        JSONObject items = getItems(root);
        JSONObject item = new JSONObject();
        long now = System.currentTimeMillis();
        putSafely(item, META_NAME, name);
        putSafely(item, META_TYPE, TYPE_IMPORTED);
        putSafely(item, META_CREATED, now);
        putSafely(item, META_LAST_USED, 0L);
        putSafely(items, destination.getAbsolutePath(), item);
        writeMetadata(root);
        // As with generated keys, the listKeys call here can also change the active key.
        return findByPath(listKeys(), destination.getAbsolutePath());
    }

    /**
     * No ensureLibraryReady call; the path must resolve under the key root and exist, and the
     * default key can be exported too. Each export gets a millisecond timestamp name in the public
     * Download folder.
     */
    public synchronized File exportKey(String absolutePath) throws IOException {
        File source = new File(absolutePath);
        validateManagedPath(source);
        if (!source.isFile()) {
            throw new IOException("Key file missing");
        }

        File dest = new File(DOWNLOADS_PATH, "odin_key_export_" + System.currentTimeMillis() + ".key");
        File destDir = dest.getParentFile();
        if (destDir != null && !destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("Unable to create destination directory");
        }

        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest, false)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
        return dest;
    }

    /**
     * Only the primary Download path is scanned; the suffix test is case-insensitive, so
     * "Backup.KEY" is included. A missing or unreadable directory makes listFiles return null,
     * giving an empty list.
     */
    public synchronized List<File> listImportCandidates() {
        File dir = new File(DOWNLOADS_PATH);
        File[] files = dir.listFiles();
        List<File> out = new ArrayList<>();
        if (files == null) return out;
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".key")) {
                out.add(file);
            }
        }
        return out;
    }

    /**
     * Only the stored display name changes; the file keeps its path. The path string must match a
     * metadata key exactly, so a file not yet seen by listKeys has no entry and throws.
     */
    public synchronized void renameKey(String absolutePath, String newName) throws IOException {
        ensureLibraryReady();
        validateManagedPath(new File(absolutePath));
        if (isDefaultPath(absolutePath)) {
            throw new IOException("Default key cannot be renamed");
        }
        String cleanName = safeName(newName, "Secure Key");
        JSONObject root = readMetadata();
        JSONObject items = getItems(root);
        JSONObject item = items.optJSONObject(absolutePath);
        if (item == null) {
            throw new IOException("Key metadata not found");
        }
        putSafely(item, META_NAME, cleanName);
        writeMetadata(root);
    }

    /**
     * A file that is already gone is tolerated; the metadata entry is removed either way.
     */
    public synchronized void deleteKey(String absolutePath) throws IOException {
        ensureLibraryReady();
        validateManagedPath(new File(absolutePath));
        if (isDefaultPath(absolutePath)) {
            throw new IOException("Default key cannot be deleted");
        }
        File target = new File(absolutePath);
        if (target.exists() && !target.delete()) {
            throw new IOException("Unable to delete key file");
        }

        JSONObject root = readMetadata();
        JSONObject items = getItems(root);
        items.remove(absolutePath);

        String activePath = root.optString(META_KEY_ACTIVE, "");
        // Fallback trace: remaining files gs.key and secure_key_A.key sort with gs.key first,
        // which sets fallback to the default, then secure_key_A.key is non-default and ends the
        // loop, so it becomes active. With only gs.key left, the default is chosen.
        if (absolutePath.equals(activePath)) {
            String fallback = defaultKeyFile.getAbsolutePath();
            List<File> keyFiles = collectKeyFiles();
            for (File candidate : keyFiles) {
                String path = candidate.getAbsolutePath();
                if (path.equals(absolutePath)) continue;
                String type = detectType(candidate);
                if (!TYPE_DEFAULT.equals(type)) {
                    fallback = path;
                    break;
                }
                fallback = path;
            }
            // The automatic fallback does not update last_used_at, and the config file is written
            // before the metadata.
            setActivePath(root, fallback, false);
            writeKeyPathToOdinConfig(fallback);
        }
        writeMetadata(root);
    }

    /**
     * Records the key as used now. Choosing the default lasts only while no secure key exists,
     * because the next listKeys moves the active key back to a secure one.
     */
    public synchronized void setActiveKey(String absolutePath) throws IOException {
        ensureLibraryReady();
        File selected = new File(absolutePath);
        validateManagedPath(selected);
        if (!selected.isFile()) {
            throw new IOException("Key file missing");
        }
        JSONObject root = readMetadata();
        setActivePath(root, absolutePath, true);
        writeMetadata(root);
        writeKeyPathToOdinConfig(absolutePath);
    }

    /**
     * Picks the key path to hand to boot: the active key if non-default, else the first
     * non-default key by file name (made active), else the default. The chosen key's last_used_at
     * is updated in each of those branches.
     */
    public synchronized String resolveBootKeyPath() {
        List<KeyEntry> keys = listKeys();
        // An empty list means no key file exists, so the default path is returned without checking
        // that the file is present.
        if (keys.isEmpty()) {
            return defaultKeyFile.getAbsolutePath();
        }

        KeyEntry active = null;
        for (KeyEntry entry : keys) {
            if (entry.active) {
                active = entry;
                break;
            }
        }

        if (active != null && !TYPE_DEFAULT.equals(active.keyType)) {
            markLastUsed(active.absolutePath);
            return active.absolutePath;
        }

        for (KeyEntry entry : keys) {
            if (!TYPE_DEFAULT.equals(entry.keyType)) {
                try {
                    // setActiveKey also rewrites the config file; if it fails, the failure is only
                    // logged and this path is still returned.
                    setActiveKey(entry.absolutePath);
                } catch (IOException e) {
                    Log.w(TAG, "Failed to force secure active key: " + e.getMessage());
                }
                markLastUsed(entry.absolutePath);
                return entry.absolutePath;
            }
        }

        String defaultPath = defaultKeyFile.getAbsolutePath();
        try {
            // Reached when every listed key has DEFAULT type; if the default file is missing,
            // setActiveKey throws "Key file missing", which is logged, and the path is still
            // returned.
            setActiveKey(defaultPath);
        } catch (IOException e) {
            Log.w(TAG, "Failed to set default active key: " + e.getMessage());
        }
        markLastUsed(defaultPath);
        return defaultPath;
    }

    /**
     * Every line whose trimmed text starts with "key=" is replaced, dropping its indentation; e.g.
     * "mode=a" and "  key=/old" become "mode=a" and "key=/new". With no such line, one is
     * appended. Reading and writing use the platform default charset.
     */
    public synchronized void writeKeyPathToOdinConfig(String keyPath) {
        List<String> keptLines = new ArrayList<>();
        boolean replaced = false;

        if (odinConfigFile.exists()) {
            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(new FileInputStream(odinConfigFile)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("key=")) {
                        keptLines.add("key=" + keyPath);
                        replaced = true;
                    } else {
                        keptLines.add(line);
                    }
                }
            } catch (IOException e) {
                // The file is left as it is rather than rewritten with only the lines read.
                Log.w(TAG, "Failed to read odin_config.txt for key update: " + e.getMessage());
                return;
            }
        }

        if (!replaced) {
            // The header is added only when the file was missing or had no lines.
            if (keptLines.isEmpty()) {
                keptLines.add("# Odin Radio Configuration");
            }
            keptLines.add("key=" + keyPath);
        }

        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(odinConfigFile, false)))) {
            for (int i = 0; i < keptLines.size(); i++) {
                writer.write(keptLines.get(i));
                // Lines are separated but the file gets no trailing newline.
                if (i < keptLines.size() - 1) {
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to write odin_config.txt key path: " + e.getMessage());
        }
    }

    /**
     * Zero or negative times, such as the 0 stored for never-used keys, print "Never". The
     * device's default time zone applies, and a new formatter per call avoids sharing
     * SimpleDateFormat, which is not thread-safe.
     */
    public static String formatDate(long timeMs) {
        if (timeMs <= 0) return "Never";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(timeMs));
    }

    private void ensureDefaultKeyFile() {
        // An existing regular file is never overwritten, so the asset is copied at most once while
        // the file remains.
        if (defaultKeyFile.isFile()) return;
        try (InputStream in = appContext.getAssets().open("gs.key");
             OutputStream out = new FileOutputStream(defaultKeyFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            secureFile(defaultKeyFile);
        } catch (IOException e) {
            Log.w(TAG, "Unable to ensure default key file: " + e.getMessage());
        }
    }

    /**
     * Only changes the JSON in memory; the caller must write it. When markUsedNow is set, a path
     * without an entry gets a USER entry named "Secure Key".
     */
    private void setActivePath(JSONObject root, String path, boolean markUsedNow) {
        putSafely(root, META_KEY_ACTIVE, path);
        if (markUsedNow) {
            JSONObject items = getItems(root);
            JSONObject item = items.optJSONObject(path);
            if (item == null) {
                item = new JSONObject();
                putSafely(item, META_NAME, "Secure Key");
                putSafely(item, META_TYPE, TYPE_USER);
                putSafely(item, META_CREATED, System.currentTimeMillis());
                putSafely(items, path, item);
            }
            putSafely(item, META_LAST_USED, System.currentTimeMillis());
        }
    }

    /**
     * A separate read-modify-write of the metadata; paths without an entry are ignored silently.
     */
    private void markLastUsed(String absolutePath) {
        JSONObject root = readMetadata();
        JSONObject items = getItems(root);
        JSONObject item = items.optJSONObject(absolutePath);
        if (item == null) return;
        putSafely(item, META_LAST_USED, System.currentTimeMillis());
        writeMetadata(root);
    }

    /**
     * Both a missing file and an unreadable or unparsable one yield an empty root; after a reset,
     * the next write drops earlier names and the active path, and listKeys rebuilds entries from
     * file names.
     */
    private JSONObject readMetadata() {
        if (!metadataFile.isFile()) {
            JSONObject root = new JSONObject();
            putSafely(root, META_KEY_ITEMS, new JSONObject());
            return root;
        }

        StringBuilder content = new StringBuilder();
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(new FileInputStream(metadataFile)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing does not need.
                content.append(line);
            }
            JSONObject root = new JSONObject(content.toString());
            // An "items" value that is not an object, such as an array, is replaced by an empty
            // object.
            if (!root.has(META_KEY_ITEMS) || !(root.opt(META_KEY_ITEMS) instanceof JSONObject)) {
                putSafely(root, META_KEY_ITEMS, new JSONObject());
            }
            return root;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Failed to read key metadata, resetting: " + e.getMessage());
            JSONObject root = new JSONObject();
            putSafely(root, META_KEY_ITEMS, new JSONObject());
            return root;
        }
    }

    /**
     * The file is truncated before writing. A failed write is logged and returns false.
     */
    private boolean writeMetadata(JSONObject root) {
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(metadataFile, false)))) {
            writer.write(root.toString());
            writer.flush();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Failed to write key metadata: " + e.getMessage());
            return false;
        }
    }

    /**
     * Always returns an object attached to root, so changes to it reach the file on the next
     * writeMetadata(root).
     */
    private JSONObject getItems(JSONObject root) {
        JSONObject items = root.optJSONObject(META_KEY_ITEMS);
        if (items == null) {
            items = new JSONObject();
            putSafely(root, META_KEY_ITEMS, items);
        }
        return items;
    }

    /**
     * Only regular files directly inside user and imported are taken; subdirectories are not
     * searched. The final sort orders all files by name regardless of directory, so "gs.key"
     * precedes "secure_key_….key".
     */
    private List<File> collectKeyFiles() {
        List<File> files = new ArrayList<>();
        if (defaultKeyFile.isFile()) {
            files.add(defaultKeyFile);
        }
        addFiles(files, userDir);
        addFiles(files, importedDir);
        files.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        return files;
    }

    private void addFiles(List<File> out, File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File file : files) {
            if (file.isFile()) {
                out.add(file);
            }
        }
    }

    /**
     * Stale keys are collected first and removed afterwards, so items is not modified while its
     * key iterator is in use.
     */
    private void pruneOrphanedMetadata(JSONObject items, List<File> files) {
        List<String> validPaths = new ArrayList<>();
        for (File file : files) {
            validPaths.add(file.getAbsolutePath());
        }
        List<String> stale = new ArrayList<>();
        Iterator<String> iterator = items.keys();
        while (iterator.hasNext()) {
            String path = iterator.next();
            if (!validPaths.contains(path)) {
                stale.add(path);
            }
        }
        for (String path : stale) {
            items.remove(path);
        }
    }

    /**
     * The default file is recognised by exact path; anything else whose path starts with the
     * imported directory is IMPORTED, and all remaining files are USER.
     */
    private String detectType(File file) {
        if (defaultKeyFile.getAbsolutePath().equals(file.getAbsolutePath())) {
            return TYPE_DEFAULT;
        }
        String path = file.getAbsolutePath();
        if (path.startsWith(importedDir.getAbsolutePath())) {
            return TYPE_IMPORTED;
        }
        return TYPE_USER;
    }

    /**
     * Strips the last extension, e.g. "secure_key_1_2.key" gives "secure_key_1_2"; a name whose
     * only dot is at index 0, such as ".key", is kept whole.
     */
    private String defaultNameFor(String type, File file) {
        if (TYPE_DEFAULT.equals(type)) return "Default Key";
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private String buildFileName() {
        // Math.abs leaves Integer.MIN_VALUE negative, so in that one case the number carries a
        // minus sign.
        int r = Math.abs(secureRandom.nextInt());
        return "secure_key_" + System.currentTimeMillis() + "_" + r + ".key";
    }

    /**
     * Surrounding whitespace is trimmed; null, empty or blank input returns the fallback.
     */
    private String safeName(String requested, String fallback) {
        String name = requested == null ? "" : requested.trim();
        return name.isEmpty() ? fallback : name;
    }

    private KeyEntry findByPath(List<KeyEntry> keys, String absolutePath) {
        for (KeyEntry key : keys) {
            if (key.absolutePath.equals(absolutePath)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Hashes the whole file, including an empty one; any read failure or missing algorithm yields
     * "UNAVAILABLE" instead of an exception.
     */
    private String fingerprintFor(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            byte[] hash = digest.digest();
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                // Formatting a Byte with %02X adds 256 to negatives, so -1 prints "FF" and every
                // byte gives exactly two digits.
                hex.append(String.format(Locale.US, "%02X", hash[i]));
            }
            String text = hex.toString();
            // 32 hash bytes give 64 hex digits; only the first 16, covering 8 bytes, are kept.
            return text.substring(0, Math.min(16, text.length()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "UNAVAILABLE";
        }
    }

    private boolean isDefaultPath(String path) {
        return defaultKeyFile.getAbsolutePath().equals(path);
    }

    private void ensureDir(File dir) {
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            Log.w(TAG, "Unable to create directory: " + dir.getAbsolutePath());
        }
    }

    /**
     * Permissions are first cleared for everyone and then granted back to the owner only, leaving
     * owner-only read, write and traverse. The boolean results are not checked.
     */
    private void secureDirectory(File dir) {
        dir.setReadable(false, false);
        dir.setWritable(false, false);
        dir.setExecutable(false, false);
        dir.setReadable(true, true);
        dir.setWritable(true, true);
        dir.setExecutable(true, true);
    }

    /**
     * Files end up owner read and write only, with no execute bit; paths outside the key root are
     * left unchanged.
     */
    private void secureFile(File file) {
        try {
            validateManagedPath(file);
        } catch (IOException e) {
            Log.w(TAG, "Skipping permissions update for unmanaged key path");
            return;
        }
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setExecutable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so "keys/user/../../odin_config.txt" is
     * rejected. Appending the separator also rejects the root itself and a sibling such as
     * "keys2".
     */
    private void validateManagedPath(File file) throws IOException {
        String root = keyRootDir.getCanonicalPath() + File.separator;
        String candidate = file.getCanonicalPath();
        if (!candidate.startsWith(root)) {
            throw new IOException("Path outside managed key directory");
        }
    }

    /**
     * Checks run in order: null, then location by canonical path against the two fixed Download
     * prefixes, then that the source is a regular file.
     */
    private void validateImportCandidate(File source) throws IOException {
        if (source == null) {
            throw new IOException("Import source missing");
        }
        String canonical = source.getCanonicalPath();
        boolean inDownload = canonical.startsWith(DOWNLOADS_PATH) || canonical.startsWith(DOWNLOADS_SD_PATH);
        if (!inDownload) {
            throw new IOException("Path must be inside Download directory");
        }
        if (!source.isFile()) {
            throw new IOException("Import source file missing");
        }
    }

    /**
     * A JSONException from put leaves obj unchanged and is not reported to the caller.
     */
    private void putSafely(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
