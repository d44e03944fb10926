/*
 * GalleryPolicy's classification of picker apps, and DesktopPreviewSession's settle rules.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GalleryPolicyTest {
    @Test
    public void fileManagersAreRefusedEvenWhenLaunchable() {
        // A file-manager match wins even when the launchable hint is true. The match can come from
        // the package name or from a Chinese label.
        assertFalse(GalleryPolicy.isGallery("com.android.documentsui", "Files", true));
        assertFalse(GalleryPolicy.isGallery("com.vendor.gallery", "文件管理", true));
        assertFalse(GalleryPolicy.isGallery("com.example.app", "File Explorer", false));
    }

    @Test
    public void galleriesAreFoundByKeywordOrLaunchableHint() {
        // A gallery keyword in either the package or the label is enough without the hint.
        assertTrue(GalleryPolicy.isGallery("com.vendor.Gallery3D", "Pictures", false));
        assertTrue(GalleryPolicy.isGallery("com.google.android.apps.photos", "Google", false));
        assertTrue(GalleryPolicy.isGallery("com.vendor.viewer", "相册", false));
        // With no keyword, the launchable hint alone decides.
        assertTrue(GalleryPolicy.isGallery("com.vendor.viewer", "Viewer", true));
        assertFalse(GalleryPolicy.isGallery("com.vendor.viewer", "Viewer", false));
    }

    @Test
    public void previewSettlesOnlyAfterLeavingAndResuming() {
        DesktopPreviewSession session = new DesktopPreviewSession();
        // A fresh session cannot finish even when resumed; it needs a pause first.
        assertFalse(session.canFinish(true));
        session.onPause();
        assertFalse(session.canFinish(false));
        assertTrue(session.canFinish(true));
        // With no result the session reports 0, which is RESULT_CANCELED. -1 is RESULT_OK.
        assertEquals(0, session.resultOrCancelled());
        session.onResult(-1);
        assertEquals(-1, session.resultOrCancelled());
    }
}
