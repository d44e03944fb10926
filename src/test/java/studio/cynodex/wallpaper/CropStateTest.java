/*
 * CropState's rules: tokens tie apply and cancel to one staging, only archive files of a known
 * kind are taken, and stored values read back clamped.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CropStateTest {
    /**
     * Each test gets a fresh root, so no properties file or media carries over.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File data;
    private File media;
    private CropState state;

    /**
     * Creates the directory if needed and writes size zero bytes; size 0 gives an empty file.
     */
    static File file(File directory, String name, int size) throws IOException {
        directory.mkdirs();
        File file = new File(directory, name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Before
    public void setUp() throws IOException {
        data = folder.getRoot();
        // A four-byte file named wallpaper-a.img under wallpapers; the rejections below show that
        // the directory, the name prefix and a non-empty size each matter.
        media = file(new File(data, "wallpapers"), "wallpaper-a.img", 4);
        state = new CropState(data);
    }

    @Test
    public void applyPromotesTheStagedTokenAndCancelDropsIt() throws IOException {
        String first = state.stage(media, "video", 2, .3f, .7f);
        // Here the signature is the token returned by stage, unlike DesktopWallpaperStore, where
        // it joins path and kind.
        assertEquals(first, state.pending().signature());
        assertTrue(state.apply(first));
        assertNull(state.pending());
        CropState.Choice active = state.read(false);
        assertEquals("video", active.kind);
        assertEquals(2f, active.zoom, 0f);
        assertEquals(.3f, active.x, 0f);
        // Applying the active token again still succeeds.
        assertTrue(state.apply(first));

        // Staging while a choice is active: read(true) sees the pending image, and read(false)
        // still sees the active video.
        String second = state.stage(media, "image", 1, .5f, .5f);
        assertEquals("image", state.read(true).kind);
        assertEquals("video", state.read(false).kind);
        // After cancel, read(true) falls back to the active video.
        state.cancel(second);
        assertNull(state.pending());
        assertEquals("video", state.read(true).kind);
    }

    @Test
    public void staleTokensChangeNothing() throws IOException {
        String old = state.stage(media, "image", 1, .5f, .5f);
        // Staging again replaces the pending entry, so the old token can neither apply nor cancel
        // it.
        String current = state.stage(media, "animation", 1, .5f, .5f);
        assertFalse(state.apply(old));
        state.cancel(old);
        assertEquals(current, state.pending().signature());
        assertTrue(state.apply(current));
    }

    @Test
    public void onlyArchiveFilesOfAKnownKindAreTaken() throws IOException {
        // Rejected cases in turn: a file outside wallpapers, a name without the wallpaper- prefix,
        // an empty file, the unknown kind gif, and a path whose .. leaves the directory.
        assertThrows(IOException.class, () -> state.stage(file(data, "wallpaper-b.img", 4), "image", 1, 0, 0));
        assertThrows(IOException.class, () -> state.stage(file(new File(data, "wallpapers"), "photo.img", 4), "image", 1, 0, 0));
        assertThrows(IOException.class, () -> state.stage(file(new File(data, "wallpapers"), "wallpaper-c.img", 0), "image", 1, 0, 0));
        assertThrows(IOException.class, () -> state.stage(media, "gif", 1, 0, 0));
        assertThrows(IOException.class, () -> state.stage(new File(data, "wallpapers/../wallpaper-b.img"), "image", 1, 0, 0));
        // None of the refused stagings left a pending or active entry behind.
        assertNull(state.read(true));
    }

    @Test
    public void storedValuesReadBackClampedAndBrokenEntriesAsAbsent() throws IOException {
        // Written by hand in Properties syntax, with backslashes doubled in active.path for
        // Properties escaping; pending has no token and an unparsable zoom, and read(true) still
        // returns the active entry.
        File properties = new File(data, "crop-wallpaper.properties");
        Files.writeString(properties.toPath(), "active.path=" + media.getCanonicalPath().replace("\\", "\\\\")
                + "\nactive.kind=image\nactive.zoom=9\nactive.x=-2\nactive.y=NaN\nactive.token=t\n"
                + "pending.path=" + media.getCanonicalPath() + "\npending.kind=image\npending.zoom=abc\n");
        CropState.Choice active = state.read(true);
        assertEquals("t", active.signature());
        // Stored zoom 9 reads back as 4, x -2 as 0, and y NaN as 0.
        assertEquals(4f, active.zoom, 0f);
        assertEquals(0f, active.x, 0f);
        assertEquals(0f, active.y, 0f);
        assertNull(state.pending());
        // Once the media file is gone, the active entry reads as absent as well.
        media.delete();
        assertNull(state.read(false));
    }
}
