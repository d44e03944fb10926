/*
 * Persists a wallpaper crop in a properties file under two prefixes, pending and active. Each
 * holds a path, kind, zoom, x, y and a random token. stage writes pending and returns its token,
 * apply promotes pending to active only for a matching token, and cancel drops a matching pending
 * entry while leaving active alone. Every read-modify-write runs under one lock and saves through
 * an atomic file replace. An entry whose file fails valid, or whose kind is unknown, reads back as
 * absent.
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

/** 裁剪状态。暂存（pending）与生效（active）分开保存，取消或失败时生效值不变。 */
final class CropState {
    /**
     * The lock is static, so separate instances over the same directory still take turns. It does
     * not coordinate other processes.
     */
    private static final Object LOCK = new Object();
    private final File state;
    private final File root;

    public CropState(File dataDirectory) throws IOException {
        // A canonical root lets valid compare resolved paths, so links and ".." segments cannot
        // place a file outside it.
        root = new File(dataDirectory, "wallpapers").getCanonicalFile();
        state = new File(dataDirectory, "crop-wallpaper.properties");
    }

    public boolean valid(File candidate) {
        try {
            candidate = candidate.getCanonicalFile();
            // A valid file must sit directly in root, be named wallpaper-*.img, and be a regular
            // non-empty file. Any IOException counts as invalid.
            return root.equals(candidate.getParentFile())
                && candidate.getName().startsWith("wallpaper-")
                && candidate.getName().endsWith(".img")
                && candidate.isFile() && candidate.length() > 0;
        } catch (IOException ignored) { return false; }
    }

    public static final class Choice {
        final File file; final String kind; final String token; final float zoom, x, y;
        Choice(File file, String kind, float zoom, float x, float y, String token) {
            this.file = file; this.kind = kind; this.token = token;
            // Values are clamped on construction, so staged and reloaded choices always hold zoom
            // 1–4 and x, y in 0..1.
            this.zoom = CropMath.clamp(zoom, 1f, 4f);
            this.x = CropMath.clamp(x, 0f, 1f);
            this.y = CropMath.clamp(y, 0f, 1f);
        }

        /** 返回该选择的令牌。 */
        public String signature() {
            return token;
        }
    }

    /** 仅写入暂存项，返回新生成的令牌。 */
    public String stage(File wallpaper, String kind, float zoom, float x, float y) throws IOException {
        // Validation runs before taking the lock. Only image, animation and video are accepted as
        // kinds.
        if (!valid(wallpaper) || (!kind.equals("image") && !kind.equals("animation")
            && !kind.equals("video"))) throw new IOException("素材不可用，请重新导入");
        synchronized (LOCK) {
            Properties p = load();
            // A fresh token ties a later apply or cancel to this exact staging. Staging again
            // overwrites pending, so the older token stops matching.
            String token = UUID.randomUUID().toString();
            put(p, "pending", new Choice(wallpaper.getCanonicalFile(), kind, zoom, x, y, token));
            save(p);
            return token;
        }
    }

    public Choice read(boolean pendingFirst) throws IOException {
        synchronized (LOCK) {
            Properties p = load();
            Choice c = get(p, pendingFirst ? "pending" : "active");
            // Falls back to the other slot, so read(true) gives pending or else active. It returns
            // null when neither slot is valid.
            return c != null ? c : get(p, pendingFirst ? "active" : "pending");
        }
    }
    public Choice pending() throws IOException { synchronized (LOCK) { return get(load(), "pending"); } }

    public boolean apply(String token) throws IOException {
        synchronized (LOCK) {
            Properties p = load();
            Choice pending = get(p, "pending"), active = get(p, "active");
            // If active already carries this token, apply returns true without changes, so
            // repeating it is harmless.
            if (active != null && active.token.equals(token)) return true;
            if (pending == null || !pending.token.equals(token)) return false;
            // Pending is copied to active and then cleared, and both changes land in a single
            // save.
            put(p, "active", pending); clear(p, "pending"); save(p); return true;
        }
    }

    public void cancel(String token) throws IOException {
        synchronized (LOCK) {
            Properties p = load(); Choice c = get(p, "pending");
            // A token that does not match does nothing, so a stale cancel cannot remove a newer
            // staging.
            if (c != null && c.token.equals(token)) { clear(p, "pending"); save(p); }
        }
    }

    private Choice get(Properties p, String prefix) {
        try {
            // A missing path fails valid, and a malformed number throws NumberFormatException
            // caught below. Both cases yield null.
            File file = new File(p.getProperty(prefix + ".path", ""));
            String kind = p.getProperty(prefix + ".kind", "");
            if (!valid(file) || (!kind.equals("image") && !kind.equals("animation")
                && !kind.equals("video"))) return null;
            return new Choice(file, kind,
                Float.parseFloat(p.getProperty(prefix + ".zoom", "1")),
                Float.parseFloat(p.getProperty(prefix + ".x", ".5")),
                Float.parseFloat(p.getProperty(prefix + ".y", ".5")),
                p.getProperty(prefix + ".token", ""));
        } catch (RuntimeException ignored) { return null; }
    }

    private static void put(Properties p, String prefix, Choice c) throws IOException {
        p.setProperty(prefix + ".path", c.file.getCanonicalPath());
        p.setProperty(prefix + ".kind", c.kind);

        p.setProperty(prefix + ".zoom", Float.toString(c.zoom));
        p.setProperty(prefix + ".x", Float.toString(c.x));
        p.setProperty(prefix + ".y", Float.toString(c.y));
        p.setProperty(prefix + ".token", c.token);
    }

    private static void clear(Properties p, String prefix) {
        for (String k : new String[]{"path","kind","zoom","x","y","token"}) p.remove(prefix + "." + k);
    }

    private Properties load() throws IOException {
        Properties p = new Properties();
        // A missing state file yields empty Properties, so the first stage starts from nothing.
        if (state.isFile()) try (FileInputStream in = new FileInputStream(state)) { p.load(in); }
        return p;
    }

    private void save(Properties p) throws IOException {
        // 先写临时文件并落盘，再原子替换，避免状态文件只写一半。
        File temp = File.createTempFile("crop-", ".tmp", state.getParentFile());
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                p.store(out, "LiuJing crop");
                // Syncing flushes the bytes to disk before the move, so the replaced file is never
                // half written.
                out.getFD().sync();
            }
            Files.move(temp.toPath(), state.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } finally { temp.delete(); }
    }
}
