/*
 * Test helper: reads and taps what a screen or the latest dialog shows, lets the main looper
 * settle, and puts media into the app's archive as an import would.
 */
package studio.cynodex.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

final class Screens {
    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the app's background work makes done true. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            Thread.sleep(10);
        }
    }

    /** A PNG of vertical stripes, one per colour, each stripeW pixels wide (NATIVE graphics). */
    static byte[] png(int stripeW, int height, int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(stripeW * colors.length, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < colors.length; i++) {
            for (int x = i * stripeW; x < (i + 1) * stripeW; x++) {
                for (int y = 0; y < height; y++) bitmap.setPixel(x, y, colors[i]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The texts of the shown text views under view, in tree order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        find(view, v -> {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
            return false;
        });
        return texts;
    }

    /** The first shown view under view that matches, or null. */
    static View find(View view, Predicate<View> test) {
        if (!view.isShown()) return null;
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The first shown text view under view that shows this text, or null. */
    static View text(View view, String text) {
        return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Taps the view that shows this text under view, then lets the looper settle. */
    static void tap(View view, String text) {
        View target = text(view, text);
        if (target == null) throw new AssertionError("No " + text + " in " + texts(view));
        target.performClick();
        idle();
    }

    /**
     * Archives the media, makes it the current wallpaper, starts MainActivity and taps the card of
     * the current wallpaper, which opens 「当前壁纸」.
     */
    static ActivityController<MainActivity> currentWallpaperSheet(Context context, byte[] media, String kind,
            long durationMs) throws Exception {
        WallpaperArchive.Entry entry = archive(context, media, kind, durationMs);
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("image", Uri.fromFile(entry.file).toString()).putString("media_kind", kind).commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        find(home.get().getWindow().getDecorView(), v -> v instanceof FrameLayout && v.hasOnClickListeners())
                .performClick();
        idle();
        return home;
    }

    /** Stores bytes in the app's archive with the given kind, as an import does after its checks. */
    static WallpaperArchive.Entry archive(Context context, byte[] bytes, String kind, long durationMs)
            throws Exception {
        return new WallpaperArchive(new File(context.getFilesDir(), "wallpapers")).add(
                new ByteArrayInputStream(bytes), "测试壁纸", file -> new WallpaperMedia(kind, durationMs));
    }
}
