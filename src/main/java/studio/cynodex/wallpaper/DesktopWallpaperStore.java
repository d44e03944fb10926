/*
 * Keeps two wallpaper selections, pending and active, in a properties file inside the files
 * directory. A selection is staged as pending with a random token, then promoted to active by
 * apply() or confirmInitialActivation(), or dropped by cancel(). Every change loads the file,
 * edits it and saves it while holding one lock. Every read rejects entries whose kind is unknown
 * or whose file the archive does not contain.
 */
package studio.cynodex.wallpaper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

/** Persists staged and active wallpaper selections. */
final class DesktopWallpaperStore {
    /**
     * signature() joins path and kind, so the same file under another kind counts as a different
     * choice.
     */
    public static final class Choice {
        final File file;
        final String kind;

        Choice(File file, String kind) {
            this.file = file;
            this.kind = kind;
        }

        public String signature() { return file.getPath() + ":" + kind; }
    }

    /**
     * Static, so all store instances in this process serialize their load-modify-save cycles.
     */
    private static final Object LOCK = new Object();
    private final WallpaperArchive archive;
    private final File file;

    public DesktopWallpaperStore(File filesDir) throws IOException {
        archive = new WallpaperArchive(new File(filesDir, "wallpapers"));
        file = new File(filesDir, "desktop-wallpaper.properties");
    }

    /**
     * With empty component strings, confirmInitialActivation() can never promote this selection,
     * since it rejects empty names.
     */
    String stage(File wallpaper, String kind) throws IOException {
        return stage(wallpaper, kind, "", "");
    }

    String stage(File wallpaper, String kind, String component, String previousComponent)
            throws IOException {
        if (!archive.contains(wallpaper) || !validKind(kind))
            throw new IOException("Wallpaper unavailable");
        synchronized (LOCK) {
            Properties p = load();
            // A fresh token for each staging lets apply() and cancel() act only on the caller's
            // selection; staging again replaces the previous pending entry and its token.
            String token = UUID.randomUUID().toString();
            p.setProperty("pending.path", wallpaper.getCanonicalPath());
            p.setProperty("pending.kind", kind);
            p.setProperty("pending.token", token);
            p.setProperty("pending.component", component);
            p.setProperty("pending.previousComponent", previousComponent);
            save(p);
            return token;
        }
    }

    /**
     * With preferPending, a valid pending selection hides the active one; an invalid or missing
     * pending entry falls back to active.
     */
    Choice read(boolean preferPending) throws IOException {
        synchronized (LOCK) {
            Properties p = load();
            Choice pending = preferPending ? choice(p, "pending") : null;
            return pending != null ? pending : choice(p, "active");
        }
    }

    /**
     * Picks the active or pending choice whose kind matches the engine. The current engine outside
     * of preview mode prefers the active choice; otherwise the pending one wins.
     */
    public Choice readForEngine(boolean preview, boolean current,
                         boolean videoEngine) throws IOException {
        synchronized (LOCK) {
            Properties p = load();
            // Each selection is dropped unless its kind fits the engine, video versus anything
            // else. Example: an active image, a pending video and a video engine give a null
            // active, and either branch returns pending.
            Choice active = matching(choice(p, "active"), videoEngine);
            Choice pending = matching(choice(p, "pending"), videoEngine);
            if (!preview && current) return active != null ? active : pending;
            return pending != null ? pending : active;
        }
    }

    private static Choice matching(Choice choice, boolean videoEngine) {
        return choice == null || "video".equals(choice.kind) != videoEngine
                ? null : choice;
    }

    public boolean apply(String token) throws IOException {
        synchronized (LOCK) {
            Properties p = load();
            // A token that is already active returns true without rewriting, so repeating the call
            // with the same token still succeeds.
            if (token != null && token.equals(p.getProperty("active.token"))
                    && choice(p, "active") != null)
                return true;
            // Otherwise the token must match the pending one exactly; a stale or null token
            // changes nothing.
            if (token == null || !token.equals(p.getProperty("pending.token"))) return false;
            Choice pending = choice(p, "pending");
            if (pending == null) return false;
            // The pending entry is copied to active and removed in the same save.
            p.setProperty("active.path", pending.file.getCanonicalPath());
            p.setProperty("active.kind", pending.kind);
            p.setProperty("active.token", token);
            clearPending(p);
            save(p);
            return true;
        }
    }

    /**
     * Promotes the pending selection when the given component is the staged one and differs
     * from the component that was active before staging.
     */
    public boolean confirmInitialActivation(String activeComponent) throws IOException {
        synchronized (LOCK) {
            Properties p = load();
            // Example: with pending.component X and previousComponent Y, only a report of X
            // promotes; reporting Y, another name, or an empty name leaves pending untouched.
            if (activeComponent == null || activeComponent.isEmpty()
                    || !activeComponent.equals(p.getProperty("pending.component"))
                    || activeComponent.equals(p.getProperty("pending.previousComponent")))
                return false;
            // apply() takes the same lock again; Java monitors are reentrant, so this nested call
            // does not block.
            return apply(p.getProperty("pending.token"));
        }
    }

    public void cancel(String token) throws IOException {
        synchronized (LOCK) {
            Properties p = load();
            if (token != null && token.equals(p.getProperty("pending.token"))) {
                clearPending(p);
                save(p);
            }
        }
    }

    private Choice choice(Properties p, String prefix) {
        String path = p.getProperty(prefix + ".path", "");
        String kind = p.getProperty(prefix + ".kind", "");
        File wallpaper = new File(path);
        // Missing keys default to empty strings, which fail these checks and yield null.
        if (path.isEmpty() || !validKind(kind) || !archive.contains(wallpaper)) return null;
        return new Choice(wallpaper, kind);
    }

    private static boolean validKind(String kind) {
        return "image".equals(kind) || "animation".equals(kind) || "video".equals(kind);
    }

    private static void clearPending(Properties p) {
        p.remove("pending.path");
        p.remove("pending.kind");
        p.remove("pending.token");
        p.remove("pending.component");
        p.remove("pending.previousComponent");
    }

    private Properties load() throws IOException {
        Properties p = new Properties();
        // A missing file yields empty properties, so every selection reads as absent.
        if (file.isFile()) try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    private void save(Properties p) throws IOException {
        // The temporary file is created beside the target so the move stays within one directory.
        File temp = File.createTempFile("desktop-", ".tmp", file.getParentFile());
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                p.store(out, "Still desktop wallpaper");
                // Flushed to disk before it replaces the target.
                out.getFD().sync();
            }
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException fallback) {
                // If the move throws, a plain rename is tried before giving up.
                if (!temp.renameTo(file)) throw new IOException("Cannot save desktop selection");
            }
        } finally {
            // After a successful move the temporary file no longer exists; otherwise this removes
            // the leftover.
            temp.delete();
        }
    }
}
