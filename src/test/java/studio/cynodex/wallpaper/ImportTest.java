/*
 * Jobs 2 and 3: a chip opens a gallery app that GalleryPolicy accepts, and the picked file is
 * imported through MediaInspector into the archive, becoming the current wallpaper with a card.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics gives real PNG encoding and decoding, which the picked image, its thumbnail and
 * the broken file all depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    /**
     * This is the directory the app imports into, and where the video pipe helper looks for the
     * import- copy.
     */
    private final File archive = new File(app.getFilesDir(), "wallpapers");

    /**
     * Installs a system app with a PICK activity for the given MIME type. Its package name is like
     * those GalleryPolicy accepts, so the chip can open it.
     */
    private static void installGallery(String type) throws Exception {
        ActivityInfo pick = new ActivityInfo();
        pick.packageName = "com.android.gallery3d";
        pick.name = "com.android.gallery3d.Pick";
        pick.exported = true;
        pick.applicationInfo = new ApplicationInfo();
        pick.applicationInfo.packageName = pick.packageName;
        pick.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = pick.packageName;
        gallery.applicationInfo = pick.applicationInfo;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(gallery);
        packages.addOrUpdateActivity(pick);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        // Implicit activity resolution only matches filters that carry the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        packages.addIntentFilterForActivity(new ComponentName(pick.packageName, pick.name), filter);
    }

    /** Taps the chip, then returns the picked file to MainActivity as the gallery app would. */
    private Activity pick(String chip, File picked) throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idle();
        Screens.tap(home.getWindow().getDecorView(), chip);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.android.gallery3d", request.intent.getComponent().getPackageName());
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        return home;
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void pickedImageBecomesCurrentWithThumbnailAndCard() throws Exception {
        installGallery("image/*");
        // A 20 by 30 PNG filled with one colour.
        Activity home = pick("图片 / GIF", file("photo.png", Screens.png(20, 30, 0xffff0000)));
        // The import finishes asynchronously, so the test waits until the "image" setting is
        // filled in.
        Screens.await(() -> !settings.getString("image", "").isEmpty());

        List<WallpaperArchive.Entry> entries = new WallpaperArchive(archive).list();
        assertEquals(1, entries.size());
        assertEquals(Uri.fromFile(entries.get(0).file).toString(), settings.getString("image", ""));
        assertEquals("image", settings.getString("media_kind", ""));
        assertTrue(entries.get(0).thumbnail().isFile());
        assertNotNull(Screens.find(home.getWindow().getDecorView(),
                v -> v instanceof FrameLayout && v.hasOnClickListeners()));
    }

    @Test
    public void undecodableImageIsRefusedWithItsMessage() throws Exception {
        installGallery("image/*");
        // Three bytes are not a decodable image.
        pick("图片 / GIF", file("broken.png", new byte[] {1, 2, 3}));
        Screens.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("图片无法解码，请选择本机图片或 GIF", ShadowToast.getTextOfLatestToast());
        // A refused import changes no setting and leaves the archive empty.
        assertEquals("", settings.getString("image", ""));
        assertTrue(new WallpaperArchive(archive).list().isEmpty());
    }

    @Test
    public void noGalleryShowsTheUnavailableSheet() throws Exception {
        // No gallery is installed in this test, so the chip has nothing to open.
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idle();
        Screens.tap(home.getWindow().getDecorView(), "视频");
        assertTrue(Screens.texts(Screens.dialog()).contains("相册选择入口不可用"));
    }

    /**
     * The picked video is fed through a pipe, so its metadata can be registered for the temporary
     * copy that MediaInspector reads before the copy is complete.
     */
    private Activity pickVideo(String durationMs) throws Exception {
        installGallery("video/*");
        File picked = new File(app.getCacheDir(), "clip.mp4");
        // mkfifo must exist on the host. Exit status 0 means the named pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", picked.getPath()).start().waitFor());
        // Opening the pipe blocks until the app starts reading. The thread writes four bytes, then
        // waits for an import- copy in the archive and registers metadata under that copy's path.
        // Only when the stream closes does the reader reach end of file, so the metadata exists
        // before the copy is complete.
        Thread gallery = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(picked)) {
                out.write(new byte[] {0, 0, 0, 24});
                File[] copies;
                while ((copies = archive.listFiles((dir, name) -> name.startsWith("import-"))) == null
                        || copies.length == 0) Thread.sleep(5);
                ShadowMediaMetadataRetriever.addMetadata(copies[0].getPath(),
                        MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
                ShadowMediaMetadataRetriever.addMetadata(copies[0].getPath(),
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
                ShadowMediaMetadataRetriever.addMetadata(copies[0].getPath(),
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if the pipe is never opened.
        gallery.setDaemon(true);
        gallery.start();
        Activity home = pick("视频", picked);
        // The join is bounded at 10 s.
        gallery.join(10_000);
        return home;
    }

    @Test
    public void videoUpToTenMinutesIsListedWithItsLength() throws Exception {
        // 125000 ms is listed as 2:05, with the in-use marker on the history row.
        Activity home = pickVideo("125000");
        Screens.await(() -> !settings.getString("image", "").isEmpty());
        assertEquals("video", settings.getString("media_kind", ""));
        Screens.tap(home.getWindow().getDecorView(), "全部历史  ›");
        assertTrue(Screens.texts(Screens.dialog()).toString(),
                Screens.texts(Screens.dialog()).contains("视频 2:05 · 正在使用 ✓"));
    }

    @Test
    public void longerVideoIsRefused() throws Exception {
        // 600001 ms is one ms over the 600000 limit that WallpaperMedia enforces.
        pickVideo("600001");
        Screens.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("视频最长支持 10 分钟，请剪短后重新选择", ShadowToast.getTextOfLatestToast());
        // The refused video leaves nothing in the archive.
        assertTrue(new WallpaperArchive(archive).list().isEmpty());
    }
}
