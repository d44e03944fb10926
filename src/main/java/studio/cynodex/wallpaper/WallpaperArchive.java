/*
 * Stores imported wallpapers in one directory, each named from the SHA-256 of its bytes, with a
 * sidecar properties file holding its display name, media kind and duration. An import streams the
 * input to a temp file while hashing it, asks an Inspector to classify that file, then, under the
 * instance lock, writes the metadata to a second temp file and renames both into place. Listing
 * rebuilds entries through the same builder and orders them by modification time. Both add and
 * touch bump that time, so recently used wallpapers come first.
 */
package studio.cynodex.wallpaper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

final class WallpaperArchive {
    /**
     * Classifies the fully written temp copy; a thrown IOException or a null result aborts the add
     * before anything is stored.
     */
    public interface Inspector { WallpaperMedia inspect(File image) throws IOException; }

    /**
     * Snapshot of one stored file; updatedAt is the modification time when the entry was built and
     * does not follow later touches.
     */
    public static final class Entry {
        final File file; final String name; final long updatedAt; final WallpaperMedia media;
        Entry(File f, String n, long t, WallpaperMedia m) { file=f; name=n; updatedAt=t; media=m; }
        /**
         * Derives the path by suffixing the stored file's path; nothing here creates or checks
         * that file.
         */
        public File thumbnail() { return new File(file.getPath()+".thumb.jpg"); }
    }

    private final File directory;
    public WallpaperArchive(File directory) throws IOException {
        // Canonicalized once so that contains can compare canonical parents with equals.
        this.directory = directory.getCanonicalFile();
        if (!this.directory.isDirectory() && !this.directory.mkdirs()) throw new IOException("Cannot create archive");
    }

    public boolean contains(File file) {
        try {
            File canonical = file.getCanonicalFile();
            return directory.equals(canonical.getParentFile()) && canonical.getName().startsWith("wallpaper-") &&
                    canonical.getName().endsWith(".img") && canonical.isFile();
        } catch (IOException e) { return false; }
    }

    Entry add(InputStream in, String suggestedName) throws IOException {
        // Without an inspector, every import is recorded as a still image with zero duration.
        return add(in, suggestedName, image -> new WallpaperMedia(WallpaperMedia.IMAGE, 0));
    }

    public Entry add(InputStream in, String suggestedName, Inspector inspector) throws IOException {
        // Created inside the archive directory, so the later move to the target stays on one file
        // system.
        File temp = File.createTempFile("import-", ".tmp", directory);
        try {
            MessageDigest digest;
            try { digest = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException e) { throw new IOException(e); }
            long size = 0;
            try (FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buf = new byte[64*1024];
                int n;
                // One pass both copies and hashes, so the stored name matches exactly the bytes
                // written.
                while ((n = in.read(buf)) != -1) { out.write(buf, 0, n); digest.update(buf, 0, n); size += n; }
            }
            if (size == 0) throw new IOException("Empty image");
            WallpaperMedia media = inspector.inspect(temp);
            if (media == null) throw new IOException("Missing media information");
            // Files are named after the SHA-256 of their content, so a re-import reuses the stored file
            StringBuilder id = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving a 64-character id; b & 0xff keeps
            // bytes above 0x7f from formatting as negative.
            for (byte b : digest.digest()) id.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            File target = new File(directory, "wallpaper-" + id + ".img");
            // The existence check, metadata merge and both renames run under one lock, so two adds
            // on this instance cannot interleave.
            synchronized (this) {
                boolean existed = target.exists();
                File properties = new File(target.getPath()+".properties");
                Properties p = new Properties();
                if (properties.isFile()) try (FileInputStream i = new FileInputStream(properties)) { p.load(i); }
                // An existing name survives a re-import, while kind and duration are always
                // overwritten by the latest inspection; a null or blank suggestion takes the
                // default name.
                if (!p.containsKey("name")) p.setProperty("name", suggestedName == null || suggestedName.trim().isEmpty()
                        ? "高清壁纸" : suggestedName);
                p.setProperty("kind", media.kind); p.setProperty("durationMs", Long.toString(media.durationMs));
                File pendingProperties = File.createTempFile("metadata-", ".tmp", directory);
                try {
                    try (FileOutputStream out = new FileOutputStream(pendingProperties)) { p.store(out, "Still wallpaper"); }
                    // When the content is already stored, the fresh copy is not moved, and the
                    // outer finally deletes it.
                    if (!existed) try {
                        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException move) {
                        // Falls back to a plain rename when the NIO move fails.
                        if (!temp.renameTo(target)) throw new IOException("Cannot save media");
                    }
                    try {
                        Files.move(pendingProperties.toPath(), properties.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException move) {
                        if (!pendingProperties.renameTo(properties)) {
                            // Only a file created by this call is removed, so an earlier import's
                            // content survives a metadata failure.
                            if (!existed) target.delete(); throw new IOException("Cannot save metadata");
                        }
                    }
                    // Also runs on a re-import, which moves the entry to the front of list.
                    target.setLastModified(System.currentTimeMillis());
                } finally { pendingProperties.delete(); }
            }
            return entry(target);
        } finally { temp.delete(); }
    }

    public synchronized List<Entry> list() {
        List<Entry> entries = new ArrayList<>();
        // Sidecars end in .properties or .thumb.jpg, so the .img suffix keeps them out; a null
        // result from an unreadable directory yields an empty list.
        File[] files = directory.listFiles((dir, name) -> name.startsWith("wallpaper-") && name.endsWith(".img"));
        if (files != null) for (File f : files) if (f.isFile()) entries.add(entry(f));
        // Newest modification time first.
        entries.sort(Comparator.comparingLong((Entry e) -> e.updatedAt).reversed());
        return entries;
    }

    /**
     * Paths outside the archive are ignored, so their timestamps are never changed.
     */
    public void touch(Entry entry) { if (contains(entry.file)) entry.file.setLastModified(System.currentTimeMillis()); }
    private Entry entry(File file) {
        String name = "高清壁纸";
        WallpaperMedia media = new WallpaperMedia(WallpaperMedia.IMAGE, 0);
        // A missing or unreadable sidecar keeps the default name and still-image media.
        try (FileInputStream i = new FileInputStream(file.getPath()+".properties")) {
            Properties p = new Properties(); p.load(i);
            name = p.getProperty("name", "高清壁纸");
            // An invalid kind or duration, including an unparsable number, falls back to image
            // media but keeps the loaded name.
            try { media = new WallpaperMedia(p.getProperty("kind", WallpaperMedia.IMAGE),
                    Long.parseLong(p.getProperty("durationMs", "0"))); }
            catch (IllegalArgumentException ignored) { }
        } catch (IOException ignored) { }
        return new Entry(file, name, file.lastModified(), media);
    }
}
