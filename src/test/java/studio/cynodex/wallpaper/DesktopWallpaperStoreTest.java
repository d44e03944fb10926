/*
 * DesktopWallpaperStore's rules: which choice an engine reads, when the first activation
 * promotes the staging, and tokens for apply and cancel.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DesktopWallpaperStoreTest {
    /**
     * TemporaryFolder gives each test a fresh root, so stagings never carry over from one test to
     * another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File image;
    private File video;
    private DesktopWallpaperStore store;

    @Before
    public void setUp() throws IOException {
        // Both files sit in wallpapers under the root. A file placed directly at the root is
        // refused, as the IOException at the end of the token test shows.
        image = CropStateTest.file(new File(folder.getRoot(), "wallpapers"), "wallpaper-i.img", 2);
        video = CropStateTest.file(new File(folder.getRoot(), "wallpapers"), "wallpaper-v.img", 2);
        store = new DesktopWallpaperStore(folder.getRoot());
    }

    @Test
    public void enginesReadTheChoiceOfTheirKind() throws IOException {
        store.apply(store.stage(image, "image"));
        // The arguments behave as (preview, current, video). No video has been chosen, so a video
        // preview that is not current gets null.
        assertNull(store.readForEngine(true, false, true));
        // A new staging replaces the earlier one, and its token is not needed here.
        store.stage(image, "animation");
        // A running engine keeps the applied choice; a preview, or an engine that is not the
        // current wallpaper, shows the staged one.
        assertEquals("image", store.readForEngine(false, true, false).kind);
        assertEquals("animation", store.readForEngine(true, true, false).kind);
        assertEquals("animation", store.readForEngine(false, false, false).kind);
        // A staging of the other kind is passed over, in favour of the applied one.
        store.stage(video, "video");
        // A non-video preview passes over the staged video and falls back to the applied image.
        assertEquals("image", store.readForEngine(true, false, false).kind);
        // A running, current video engine gets the staged video, because the applied choice is an
        // image.
        assertEquals(video, store.readForEngine(false, true, true).file);
    }

    @Test
    public void firstActivationPromotesOnlyANewlyChosenStagedComponent() throws IOException {
        // Both component arguments are equal here, so activating that component promotes nothing.
        store.stage(image, "image", "app/.Still", "app/.Still");
        assertFalse(store.confirmInitialActivation("app/.Still"));
        store.stage(image, "image", "app/.Still", "other/.Live");
        // A mismatched name, or an empty one, confirms nothing and leaves read(false) null.
        assertFalse(store.confirmInitialActivation("app/.Video"));
        assertFalse(store.confirmInitialActivation(""));
        assertNull(store.read(false));
        assertTrue(store.confirmInitialActivation("app/.Still"));
        // Only the matching component promotes the staged image to the applied choice.
        assertEquals(image, store.read(false).file);
        store.stage(image, "image");
        // A staging made without component names is not promoted by an empty activation name.
        assertFalse(store.confirmInitialActivation(""));
    }

    @Test
    public void tokensTieApplyAndCancelToOneStaging() throws IOException {
        String old = store.stage(image, "image");
        // The second staging supersedes the first, so the first token becomes stale.
        String current = store.stage(video, "video");
        // Stale and null tokens are both refused.
        assertFalse(store.apply(old));
        assertFalse(store.apply(null));
        // Cancelling with the stale token leaves the current staging in place.
        store.cancel(old);
        assertEquals(video, store.read(true).file);
        assertTrue(store.apply(current));
        // Applying the same token again still returns true.
        assertTrue(store.apply(current));
        // A cancel after apply does not undo the applied choice.
        store.cancel(current);
        assertEquals(video, store.read(false).file);
        assertThrows(IOException.class, () -> store.stage(new File(folder.getRoot(), "x.img"), "image"));
        // Only the kinds image, animation and video are accepted, so gif throws.
        assertThrows(IOException.class, () -> store.stage(image, "gif"));
    }
}
