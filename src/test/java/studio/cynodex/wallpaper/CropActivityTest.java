/*
 * Jobs 8 and 9: CropActivity, opened from 「当前壁纸」, crops the current media by a drag and sets
 * it as a still through WallpaperManager, or stages it for CropWallpaperService's preview.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Native graphics mode gives decoded bitmaps real pixels, so getPixel can check colours; the
 * Config swaps in KeptWallpapers as the WallpaperManager shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CropActivityTest.KeptWallpapers.class)
public class CropActivityTest {
    /** Keeps a copy of each wallpaper set, since CropActivity recycles its bitmap afterwards. */
    @Implements(WallpaperManager.class)
    public static class KeptWallpapers extends ShadowWallpaperManager {
        /**
         * Keyed by the which flag, so the system and lock sets are kept apart; it is static and
         * never cleared here, so a later set for the same flag replaces the earlier entry.
         */
        static final Map<Integer, Bitmap> KEPT = new HashMap<>();

        @Implementation
        @Override
        protected int setBitmap(Bitmap image, Rect hint, boolean allowBackup, int which) {
            // An immutable ARGB_8888 copy is stored before the image is passed on, so pixel reads
            // compare against full 0xAARRGGBB values.
            KEPT.put(which, image.copy(Bitmap.Config.ARGB_8888, false));
            // Still delegates to the stock shadow so its own record of the set is kept as usual.
            return super.setBitmap(image, hint, allowBackup, which);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /** Makes the media current in MainActivity and opens CropActivity from 「当前壁纸」. */
    private ActivityController<CropActivity> crop(byte[] media, String kind) throws Exception {
        Activity home = Screens.currentWallpaperSheet(app, media, kind, 0).get();
        Screens.tap(Screens.dialog(), "调整位置并设置壁纸");
        // Built with the intent the home screen started, so CropActivity receives the extras it
        // was launched with; setup() runs it through create, start and resume.
        ActivityController<CropActivity> crop = Robolectric.buildActivity(CropActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        View apply = text(crop, "应用");
        // Returns only once 应用 is enabled, so callers click it after it becomes usable.
        Screens.await(apply::isEnabled);
        return crop;
    }

    private static View text(ActivityController<CropActivity> crop, String text) {
        return Screens.text(crop.get().getWindow().getDecorView(), text);
    }

    /**
     * One down, move and up at y 100, 10 ms apart. Example: dx -2000 moves the finger from x 200
     * to -1800, far past any overflow, so the pan ends at its limit.
     */
    private static void drag(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200 + dx, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200 + dx, 100, 0));
    }

    /**
     * Clicks 应用, chooses the target in the dialog that opens, and returns the kept bitmap for the
     * given flag.
     */
    private static Bitmap applyTo(ActivityController<CropActivity> crop, String target, int which)
            throws Exception {
        text(crop, "应用").performClick();
        Screens.idle();
        Screens.tap(Screens.dialog(), target);
        // Waits for both the bitmap and the activity finishing, so the result is read only once
        // CropActivity has finished.
        Screens.await(() -> KeptWallpapers.KEPT.containsKey(which) && crop.get().isFinishing());
        return KeptWallpapers.KEPT.get(which);
    }

    @Test
    public void draggedCropIsSetAsStillAndRemembered() throws Exception {
        // Red, green and blue thirds: the centred crop shows green, dragged fully left it shows blue.
        byte[] stripes = Screens.png(100, 100, 0xffff0000, 0xff00ff00, 0xff0000ff);
        ActivityController<CropActivity> crop = crop(stripes, "image");
        // CropMathTest shows pan(.5, -2000, 1200) gives 1, so a large left drag moves the crop to
        // the right end of the image, the blue third.
        drag(Screens.find(crop.get().getWindow().getDecorView(), v -> v instanceof CropViewport), -2000);
        Bitmap home = applyTo(crop, "桌面", WallpaperManager.FLAG_SYSTEM);
        // The still is expected to match the maximum window bounds exactly, in both width and
        // height.
        Rect screen = crop.get().getWindowManager().getMaximumWindowMetrics().getBounds();
        assertEquals(screen.width(), home.getWidth());
        assertEquals(screen.height(), home.getHeight());
        assertEquals(0xff0000ff, home.getPixel(home.getWidth() / 2, home.getHeight() / 2));
        assertEquals("壁纸已应用到桌面", ShadowToast.getTextOfLatestToast());

        // Opened again for the same file, the crop is where it was left.
        Bitmap lock = applyTo(crop(stripes, "image"), "锁屏", WallpaperManager.FLAG_LOCK);
        // No drag this time, so blue at the centre can only come from the saved position of the
        // first crop.
        assertEquals(0xff0000ff, lock.getPixel(lock.getWidth() / 2, lock.getHeight() / 2));
    }

    /** A 1x1 GIF. */
    private static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xff, 0, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};

    /**
     * Chooses the live option and checks that the started intent asks the system to change the
     * live wallpaper to CropWallpaperService; the returned intent lets a test deliver the preview
     * result.
     */
    private ShadowActivity.IntentForResult stageLive(ActivityController<CropActivity> crop) {
        text(crop, "应用").performClick();
        Screens.idle();
        Screens.tap(Screens.dialog(), "动态壁纸 · 系统确认");
        ShadowActivity.IntentForResult preview = shadowOf(crop.get()).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.intent.getAction());
        assertEquals(new ComponentName(app, CropWallpaperService.class),
                preview.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        return preview;
    }

    @Test
    public void confirmedLivePreviewMakesTheCropActive() throws Exception {
        ActivityController<CropActivity> crop = crop(GIF, "animation");
        ShadowActivity.IntentForResult preview = stageLive(crop);
        // A separate CropState over the same files directory reads what CropActivity staged, since
        // the state is kept in files.
        CropState state = new CropState(app.getFilesDir());
        assertEquals("animation", state.pending().kind);
        // Delivering RESULT_OK for the preview request is what promotes the pending choice to
        // active.
        shadowOf(crop.get()).receiveResult(preview.intent, Activity.RESULT_OK, null);
        assertNull(state.pending());
        assertEquals("animation", state.read(false).kind);
        assertEquals("动态壁纸已应用，位置已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledLivePreviewLeavesNoPendingChoice() throws Exception {
        ActivityController<CropActivity> crop = crop(GIF, "animation");
        ShadowActivity.IntentForResult preview = stageLive(crop);
        shadowOf(crop.get()).receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
        // Advances the main looper by two seconds so posted and delayed work runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // read(true) returning null means neither a pending nor an active choice exists: the
        // cancel dropped the staging, and nothing had been applied before.
        assertNull(new CropState(app.getFilesDir()).read(true));
        assertTrue(Screens.texts(crop.get().getWindow().getDecorView()).contains("未更改桌面壁纸，可继续调整"));
    }
}
