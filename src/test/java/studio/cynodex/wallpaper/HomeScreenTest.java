/*
 * Jobs 4, 5 and 6 from MainActivity: the recent grid, the history sheet and the timed full-screen
 * start.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGradientDrawable;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These are the same prefs MainActivity reads: "image" holds a file URI and "media_kind" holds
     * its kind.
     */
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    /** Archives three entries used at 1000, 3000 and 2000 and makes the first current. */
    private List<WallpaperArchive.Entry> archived() throws Exception {
        List<WallpaperArchive.Entry> entries = new ArrayList<>();
        // The times are in seconds and setLastModified takes ms, hence the × 1000. Newest first,
        // the order is entry 1 (3000), then 2 (2000), then 0 (1000).
        long[] used = {1000, 3000, 2000};
        for (int i = 0; i < 3; i++) {
            entries.add(Screens.archive(app, new byte[] {(byte) i}, "image", 0));
            entries.get(i).file.setLastModified(used[i] * 1000);
        }
        // commit writes synchronously, so the activity sees the current entry when it is created.
        settings.edit().putString("image", Uri.fromFile(entries.get(0).file).toString())
                .putString("media_kind", "image").commit();
        return entries;
    }

    private static Activity home() {
        // setup runs create, start and resume. idle then drains the work the grid posted.
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idle();
        return home;
    }

    private static List<View> cards(Activity home) {
        List<View> cards = new ArrayList<>();
        // Cards are the clickable FrameLayouts, collected in traversal order. Returning false
        // keeps find walking, so every view is visited.
        Screens.find(home.getWindow().getDecorView(), v -> {
            if (v instanceof FrameLayout && v.hasOnClickListeners()) cards.add(v);
            return false;
        });
        return cards;
    }

    @Test
    public void gridShowsNewestFirstAndTappedCardBecomesCurrent() throws Exception {
        List<WallpaperArchive.Entry> entries = archived();
        Activity home = home();
        List<View> cards = cards(home);
        int[] order = {1, 2, 0};
        for (int i = 0; i < 3; i++) {
            // Each card's first child is tagged with its file path followed by "@". Only that
            // prefix is checked.
            String tag = (String) ((FrameLayout) cards.get(i)).getChildAt(0).getTag();
            assertTrue(tag, tag.startsWith(entries.get(order[i]).file.getPath() + "@"));
            ShadowGradientDrawable outline = shadowOf((GradientDrawable) cards.get(i).getBackground());
            // Only the current entry, index 0, has the 0xff344c40 stroke. Every other card has
            // stroke 0.
            assertEquals(order[i] == 0 ? 0xff344c40 : 0, outline.getStrokeColor());
        }

        // Tapping the newest card, entry 1, makes it current and opens the sheet.
        cards.get(0).performClick();
        Screens.idle();
        assertEquals(Uri.fromFile(entries.get(1).file).toString(), settings.getString("image", ""));
        assertTrue(Screens.texts(Screens.dialog()).contains("当前壁纸"));
        // The cards are collected again, so the check reads the grid as it is after the tap.
        assertEquals(0xff344c40, shadowOf((GradientDrawable) cards(home).get(0).getBackground()).getStrokeColor());
    }

    @Test
    public void historyRowMakesItsEntryCurrent() throws Exception {
        List<WallpaperArchive.Entry> entries = archived();
        Activity home = home();
        // The link text, including its two spaces and the chevron, must match exactly.
        Screens.tap(home.getWindow().getDecorView(), "全部历史  ›");
        ListView list = (ListView) Screens.find(Screens.dialog(), v -> v instanceof ListView);
        assertTrue(Screens.texts(list).contains("图片 · 正在使用 ✓"));
        // Row 2 maps to entry 0 here, the oldest under newest-first order.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Screens.idle();
        assertEquals(Uri.fromFile(entries.get(0).file).toString(), settings.getString("image", ""));
        assertTrue(!Screens.dialog().isShown());
    }

    /**
     * Opens the sheet from the first card and picks a duration choice. It returns the next started
     * activity, or null if none was started.
     */
    private Intent fullscreen(Activity home, String choice) {
        cards(home).get(0).performClick();
        Screens.idle();
        Screens.tap(Screens.dialog(), "全屏展示");
        Screens.tap(Screens.dialog(), choice);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void fullScreenStartsViewerForTheChosenMinutes() throws Exception {
        archived();
        Activity home = home();
        for (String preset : new String[] {"5 分钟", "30 分钟"}) {
            Intent viewer = fullscreen(home, preset);
            assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // The expected minutes are the number before the space in the preset label.
            assertEquals(Long.parseLong(preset.split(" ")[0]), viewer.getLongExtra("minutes", 0));
            assertEquals(settings.getString("image", ""), viewer.getStringExtra("image"));
            assertEquals("image", viewer.getStringExtra("media_kind"));
        }
        // The custom choice starts nothing yet; it opens a dialog for the minutes.
        assertEquals(null, fullscreen(home, "自定义…"));
        EditText minutes = (EditText) Screens.find(Screens.dialog(), v -> v instanceof EditText);
        // 0 is outside 1 to 1440, so saving shows the range error instead of starting the viewer.
        minutes.setText("0");
        Screens.tap(Screens.dialog(), "保存");
        assertEquals("请输入 1–1440 的整数", minutes.getError().toString());
        minutes.setText("45");
        Screens.tap(Screens.dialog(), "保存");
        // 45 is in range, so saving starts the viewer with it.
        assertEquals(45, shadowOf(home).getNextStartedActivity().getLongExtra("minutes", 0));
    }
}
