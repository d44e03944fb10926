/*
 * Keeps a wallpaper selection with two slots, pending and active, in a properties file next to an
 * archive directory. stage checks a file against the archive and records it as pending under a
 * fresh random token. apply moves the pending entry to active when given that token, and cancel
 * drops it. confirmInitialActivation applies the pending entry only when the reported component
 * matches the staged one and differs from the previous one. Each operation loads the whole file,
 * changes it and saves it again under one static lock, and reads check each stored entry against
 * the archive again.
 */
package studio.cynodex.wallpaper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

final class DesktopWallpaperStore {
    static final class Choice {
        final File file;
        final String kind;
        Choice(File file, String kind) {
            this.file = file;
            this.kind = kind;
        }
        /**
         * Joins path and kind, so a choice for /w/a.png of kind image gives "/w/a.png:image"; two
         * choices differ in signature if either part differs.
         */
        String signature() { return file.getPath() + ":" + kind; }
    }

    /**
     * Static, so it serializes access to the state file across every store instance in the
     * process, not per instance.
     */
    private static final Object LOCK = new Object();
    private final WallpaperArchive archive;
    private final File stateFile;

    DesktopWallpaperStore(File directory) throws IOException {
        archive = new WallpaperArchive(new File(directory, "wallpapers"));
        stateFile = new File(directory, "desktop-wallpaper.properties");
    }

    /**
     * With empty component keys, confirmInitialActivation always rejects this staging, so it needs
     * apply with the returned token to become active.
     */
    String stage(File file, String kind) throws IOException {
        return stage(file, kind, "", "");
    }

    String stage(File file, String kind, String selectedComponent,
            String previousComponent) throws IOException {
        // Checked before taking the lock, so a file outside the archive or an unknown kind fails
        // without touching the state file.
        if (!archive.contains(file) || !validKind(kind))
            throw new IOException("Wallpaper unavailable");
        synchronized (LOCK) {
            Properties properties = load();
            // A new staging overwrites any earlier pending entry, so the older token no longer
            // works with apply or cancel.
            String token = UUID.randomUUID().toString();
            properties.setProperty("pending.path", file.getCanonicalPath());
            properties.setProperty("pending.kind", kind);
            properties.setProperty("pending.token", token);
            properties.setProperty("pending.component", selectedComponent);
            properties.setProperty("pending.previousComponent",
                    previousComponent);
            save(properties);
            return token;
        }
    }

    boolean apply(String token) throws IOException {
        synchronized (LOCK) {
            Properties properties = load();
            // Calling apply again with the token that is already active returns true without
            // writing, as long as the active entry still validates.
            if (token != null && token.equals(
                    properties.getProperty("active.token")) &&
                choice(properties, "active") != null) return true;
            if (token == null || !token.equals(
                    properties.getProperty("pending.token")))
                return false;
            Choice pending = choice(properties, "pending");
            // A pending entry whose file has left the archive or whose kind is invalid is not
            // promoted, and its keys stay in place.
            if (pending == null) return false;
            properties.setProperty("active.path",
                    pending.file.getCanonicalPath());
            properties.setProperty("active.kind", pending.kind);
            properties.setProperty("active.token", token);
            // Clearing the pending keys means read(true) falls back to the active entry.
            clearPending(properties);
            save(properties);
            return true;
        }
    }

    void cancel(String token) throws IOException {
        synchronized (LOCK) {
            Properties properties = load();
            // A null or stale token is ignored silently, and the current pending entry stays as it
            // is.
            if (token != null && token.equals(
                    properties.getProperty("pending.token"))) {
                clearPending(properties);
                save(properties);
            }
        }
    }

    boolean confirmInitialActivation(String component) throws IOException {
        synchronized (LOCK) {
            Properties properties = load();
            // For example, a staging with component A and previous B succeeds for A, but a staging
            // with A and previous A never does.
            if (component == null || component.isEmpty() ||
                    !component.equals(properties.getProperty("pending.component")) ||
                    component.equals(properties.getProperty(
                            "pending.previousComponent"))) return false;
            // Re-entering LOCK inside apply is allowed because Java monitors are reentrant; apply
            // then checks the pending token and entry itself.
            return apply(properties.getProperty("pending.token"));
        }
    }

    Choice read(boolean preview) throws IOException {
        synchronized (LOCK) {
            Properties properties = load();
            Choice choice = preview ?
                    choice(properties, "pending") : null;
            return choice != null ?
                    choice : choice(properties, "active");
        }
    }

    Choice readForEngine(boolean preview, boolean interactive,
            boolean video) throws IOException {
        synchronized (LOCK) {
            Properties properties = load();
            // Entries of the wrong media class are dropped first: a video engine sees only the
            // video kind, and other engines see image and animation.
            Choice active = matching(
                    choice(properties, "active"), video);
            Choice pending = matching(
                    choice(properties, "pending"), video);
            // Only a non-preview interactive engine prefers the active choice.
            if (preview || !interactive) return pending != null ? pending : active;
            return active != null ? active : pending;
        }
    }

    private static Choice matching(Choice choice, boolean video) {
        // A null choice stays null; otherwise the choice is kept only when its being a video
        // agrees with the flag.
        return choice == null || video == "video".equals(choice.kind) ?
                choice : null;
    }

    private Choice choice(Properties properties, String prefix) {
        // Missing keys default to empty, and an empty path yields null rather than a File for the
        // empty name.
        String path = properties.getProperty(prefix + ".path", "");
        String kind = properties.getProperty(prefix + ".kind", "");
        File file = new File(path);
        // Archive membership is checked on every read, so a removed file makes its slot read as
        // empty without the state file changing.
        return !path.isEmpty() && validKind(kind) && archive.contains(file) ?
                new Choice(file, kind) : null;
    }

    private static void clearPending(Properties properties) {
        properties.remove("pending.path");
        properties.remove("pending.kind");
        properties.remove("pending.token");
        properties.remove("pending.component");
        properties.remove("pending.previousComponent");
    }

    private Properties load() throws IOException {
        Properties properties = new Properties();
        // A missing state file reads as empty properties, so both slots start empty.
        if (stateFile.isFile())
            try (FileInputStream input =
                    new FileInputStream(stateFile)) {
                properties.load(input);
            }
        return properties;
    }

    // Writes to a synced temporary file first, then renames it over the state file.
    private void save(Properties properties) throws IOException {
        File temporary = File.createTempFile("desktop-", ".tmp",
                stateFile.getParentFile());
        try {
            try (FileOutputStream output =
                    new FileOutputStream(temporary)) {
                properties.store(output, "Still desktop wallpaper");
                output.getFD().sync();
            }
            if (!temporary.renameTo(stateFile))
                throw new IOException("Cannot save desktop selection");
        } finally {
            // Removes the temporary file when writing or renaming failed; after a successful
            // rename that name no longer exists.
            temporary.delete();
        }
    }

    private static boolean validKind(String kind) {
        return "image".equals(kind) || "animation".equals(kind) ||
                "video".equals(kind);
    }
}
