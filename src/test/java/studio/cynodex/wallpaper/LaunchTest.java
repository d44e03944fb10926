/*
 * Job 1, and the app's start here: resolves the MAIN/LAUNCHER activity from the manifest as the
 * home screen's launcher does, starts it, lets the main looper settle, prints the texts that the
 * screen shows and saves the screen as target/launch.png.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launcherOpensHomeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity declared in the manifest.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The activity is built from the resolved class name and given the launch intent, so it
        // starts as it would from the launcher.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        Screens.idle();

        View screen = activity.getWindow().getDecorView();
        List<String> texts = Screens.texts(screen);
        // Each text is printed with a TEXT prefix so it can be found in the build output.
        texts.forEach(text -> System.out.println("TEXT " + text));
        // containsAll ignores order. The empty-state card's two lines are a single text joined by
        // a newline.
        assertTrue(texts.containsAll(List.of("让喜欢的画面，留在眼前。", "最近壁纸", "全部历史  ›",
                "添加一张喜欢的图片\n轻触选择图片或视频", "图片 / GIF", "视频")));

        // The bitmap takes the decor view's laid-out size. createBitmap throws if the width or
        // height is zero.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The relative path resolves against the working directory, so target must already exist
        // there.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("SCREEN " + png.getAbsolutePath());
    }
}
