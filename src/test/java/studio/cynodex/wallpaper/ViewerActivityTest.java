/*
 * Job 7: ViewerActivity shows the media full screen with the screen kept on, shows the countdown
 * on a tap, and leaves when the time is up.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics lets the test write a real PNG and lets the activity decode it into a drawable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActivityTest {
    /**
     * Launches the viewer on a 10x10 green PNG with a one-minute limit, then waits until an
     * ImageView is shown, because the image is loaded in the background.
     */
    private ActivityController<ViewerActivity> viewer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File image = new File(app.getCacheDir(), "shown.png");
        Files.write(image.toPath(), Screens.png(10, 10, 0xff00ff00));
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(app, ViewerActivity.class).putExtra("image", Uri.fromFile(image).toString())
                        .putExtra("media_kind", "image").putExtra("minutes", 1L)).setup();
        View root = viewer.get().getWindow().getDecorView();
        // Polls the main looper for up to 10 seconds before the test fails.
        Screens.await(() -> Screens.find(root, v -> v instanceof ImageView) != null);
        return viewer;
    }

    @Test
    public void showsImageAndCountdownThenLeavesAtTheDeadline() throws Exception {
        ActivityController<ViewerActivity> viewer = viewer();
        ViewerActivity activity = viewer.get();
        assertNotNull(((ImageView) Screens.find(activity.getWindow().getDecorView(),
                v -> v instanceof ImageView)).getDrawable());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Taps the first shown view that has a click listener, which is expected to reveal the
        // countdown.
        Screens.find(activity.getWindow().getDecorView(), v -> v.hasOnClickListeners()).performClick();
        // With a one-minute limit, the countdown starts at "剩余 01:00" next to the exit label.
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).containsAll(
                List.of("剩余 01:00", "退出 ×")));

        // Moving the looper clock forward by exactly the one-minute limit is enough to make the
        // activity finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutMediaShowsTheSystemWallpaper() {
        // No extras are given, so there is no media, and the window shows the system wallpaper
        // instead.
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
    }

    @Test
    public void returningAfterTheDeadlineGoesBackToMainActivity() throws Exception {
        ActivityController<ViewerActivity> viewer = viewer();
        // The viewer is stopped before its deadline, and the looper clock then passes it by a
        // minute while the viewer is away.
        viewer.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // On return after the deadline, the activity starts MainActivity and finishes itself
        // instead of showing the media again.
        viewer.restart().resume();
        Intent home = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(viewer.get().isFinishing());

        // Building MainActivity from that exact intent shows that the intent carries what makes
        // MainActivity toast that the display time has ended.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        assertEquals("展示时间已结束", ShadowToast.getTextOfLatestToast());
    }
}
