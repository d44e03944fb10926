/*
 * Jobs 12 and 13: the 「当前壁纸」 sheet stages the current wallpaper in DesktopWallpaperStore,
 * opens the system preview for the matching service and settles its result on return; the
 * diagnostics dialog shows what the engines recorded.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DesktopPreviewTest {
    /**
     * Every helper uses this one application context, and its files directory is where
     * DesktopWallpaperStore is read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> homeWith(String kind) throws Exception {
        // Only a video gets a length, 5000 ms, because WallpaperMedia refuses a video of length 0
        // and keeps 0 for other kinds.
        return Screens.currentWallpaperSheet(app, new byte[] {7, 7}, kind, "video".equals(kind) ? 5_000 : 0);
    }

    /**
     * Taps the sheet button and checks that the started activity uses the live-wallpaper change
     * action. It then pauses and stops home as if the system preview covered it.
     */
    private static ShadowActivity.IntentForResult openPreview(ActivityController<MainActivity> home) {
        Screens.tap(Screens.dialog(), "设为桌面动态壁纸");
        ShadowActivity.IntentForResult preview = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.intent.getAction());
        // The pause matters: DesktopPreviewSession.canFinish stays false until onPause has been
        // seen.
        home.pause().stop();
        return preview;
    }

    /**
     * Delivers the preview result while home is stopped. Restart and resume then bring home back,
     * and that is where the result is settled. idle runs the work posted to the main looper.
     */
    private void settle(ActivityController<MainActivity> home, ShadowActivity.IntentForResult preview, int result) {
        shadowOf(home.get()).receiveResult(preview.intent, result, null);
        home.restart().resume();
        Screens.idle();
    }

    @Test
    public void confirmedPreviewBecomesTheActiveChoice() throws Exception {
        ActivityController<MainActivity> home = homeWith("video");
        ShadowActivity.IntentForResult preview = openPreview(home);
        ComponentName video = new ComponentName(app, VideoWallpaperService.class);
        assertEquals(video, preview.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        DesktopWallpaperStore store = new DesktopWallpaperStore(app.getFilesDir());
        // Before confirmation the choice is only staged: read(true) sees it and read(false)
        // returns null.
        assertEquals("video", store.read(true).kind);
        assertNull(store.read(false));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // Makes the video service the system's current component before the result arrives, as a
        // confirmed preview would leave it.
        WallpaperManager.getInstance(app).setWallpaperComponent(video);
        settle(home, preview, Activity.RESULT_OK);

        // RESULT_OK together with the active video component promotes the staging to the applied
        // choice.
        assertEquals("video", store.read(false).kind);
        assertEquals("桌面壁纸已应用，返回桌面即可查看", ShadowToast.getTextOfLatestToast());
        // The token is cleared: a later return settles nothing more.
        home.pause().resume();
        // A count of one proves that the extra pause and resume showed no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void cancelledPreviewLeavesNoPendingChoice() throws Exception {
        ActivityController<MainActivity> home = homeWith("image");
        ShadowActivity.IntentForResult preview = openPreview(home);
        // An image is previewed through StillWallpaperService rather than the video service.
        assertEquals(new ComponentName(app, StillWallpaperService.class),
                preview.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        settle(home, preview, Activity.RESULT_CANCELED);
        // A cancelled result removes the staging, so read(true) has nothing left.
        assertNull(new DesktopWallpaperStore(app.getFilesDir()).read(true));
    }

    @Test
    public void diagnosticsShowTheRecordedPhase() throws Exception {
        // A still engine is started with the flag true before home opens, so the diagnostics
        // dialog has a recorded phase. The expected text reports preview=true.
        WallpaperHost.start(Robolectric.setupService(StillWallpaperService.class), true, 1080, 1920);
        ActivityController<MainActivity> home = homeWith("image");
        Screens.tap(Screens.dialog(), "桌面预览诊断");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The whole message is the assertion text, so a failure shows what the engines recorded.
        assertTrue(message, message.contains("\n阶段：未读取到预览素材\n信息：preview=true, current=false, video=false\n"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        ClipboardManager clipboard = (ClipboardManager) home.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The positive button copies the dialog text, and the clipboard must hold exactly that
        // text.
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        home.destroy();
    }
}
