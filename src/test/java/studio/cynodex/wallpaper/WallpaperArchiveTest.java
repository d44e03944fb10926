/*
 * WallpaperArchive's rules: content names, re-imports, refused imports, order by use and broken
 * sidecars.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plain JUnit on the file system, with no Android runtime needed.
 */
public class WallpaperArchiveTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File directory;
    private WallpaperArchive archive;

    @Before
    public void setUp() throws IOException {
        // Each test gets a new archive in a "wallpapers" subdirectory of its own temporary folder.
        directory = new File(folder.getRoot(), "wallpapers");
        archive = new WallpaperArchive(directory);
    }

    private WallpaperArchive.Entry add(String bytes, String name, WallpaperArchive.Inspector inspector)
            throws IOException {
        return archive.add(new ByteArrayInputStream(bytes.getBytes()), name, inspector);
    }

    @Test
    public void filesAreNamedByContentAndReimportKeepsTheFirstName() throws IOException {
        // The file name is "wallpaper-", a hex digest of the content and ".img", so the same bytes
        // always map to the same file.
        WallpaperArchive.Entry first = add("abc", "海边.jpg", f -> new WallpaperMedia("image", 0));
        assertEquals("wallpaper-ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad.img",
                first.file.getName());
        // Re-adding identical bytes returns the same file and keeps the first name, but its media
        // comes from this newer inspection.
        WallpaperArchive.Entry again = add("abc", "另一个名字", f -> new WallpaperMedia("video", 3_000));
        assertEquals(first.file, again.file);
        assertEquals("海边.jpg", again.name);
        assertEquals("video", again.media.kind);
        // A blank name gets the default name 高清壁纸.
        assertEquals("高清壁纸", add("xyz", " ", f -> new WallpaperMedia("image", 0)).name);
        // Two distinct contents give two entries; the re-import did not add a third.
        assertEquals(2, archive.list().size());
    }

    @Test
    public void refusedImportsStoreNothing() throws IOException {
        // An empty stream, an inspector refusal and a null inspection all fail the import, and
        // afterwards the directory holds no files at all, so nothing partial is left behind.
        assertThrows(IOException.class, () -> add("", "empty", f -> new WallpaperMedia("image", 0)));
        assertThrows(MediaInspector.InvalidMedia.class, () -> add("abc", "bad", f -> {
            throw new MediaInspector.InvalidMedia("refused");
        }));
        assertThrows(IOException.class, () -> add("abc", "null", f -> null));
        assertEquals(0, directory.list().length);
    }

    @Test
    public void listOrdersByLastUse() throws IOException {
        WallpaperArchive.Entry a = add("a", "a", f -> new WallpaperMedia("image", 0));
        WallpaperArchive.Entry b = add("b", "b", f -> new WallpaperMedia("image", 0));
        // The modification times stand for last use, and list puts the most recent first.
        a.file.setLastModified(1_000_000);
        b.file.setLastModified(2_000_000);
        assertEquals(b.file, archive.list().get(0).file);
        // Marking a as used puts it ahead of b's older timestamp.
        archive.touch(a);
        List<WallpaperArchive.Entry> entries = archive.list();
        assertEquals(a.file, entries.get(0).file);
        assertEquals(b.file, entries.get(1).file);
    }

    @Test
    public void brokenSidecarsFallBackToDefaults() throws IOException {
        WallpaperArchive.Entry a = add("a", "kept", f -> new WallpaperMedia("video", 9_000));
        // An unreadable durationMs makes the entry's media fall back to kind "image", while its
        // name is still read from the sidecar.
        Files.writeString(new File(a.file.getPath() + ".properties").toPath(), "name=kept\nkind=video\ndurationMs=x\n");
        WallpaperArchive.Entry b = add("b", "b", f -> new WallpaperMedia("animation", 0));
        // With no sidecar at all, both the name and the kind fall back to their defaults.
        new File(b.file.getPath() + ".properties").delete();
        for (WallpaperArchive.Entry entry : archive.list()) {
            assertEquals("image", entry.media.kind);
            assertEquals(entry.file.equals(a.file) ? "kept" : "高清壁纸", entry.name);
        }
    }
}
