/*
 * MediaInspector's classification and refusals, on files the test writes and video metadata
 * registered with Robolectric's MediaMetadataRetriever shadow.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs under Robolectric with NATIVE graphics, so that Screens.png can produce real PNG bytes for
 * the image case.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaInspectorTest {
    /**
     * Gives each test its own new files, which JUnit deletes after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Two 1x1 frames, looping. */
    private static final byte[] ANIMATED_GIF = concat("GIF89a",
            new int[] {1, 0, 1, 0, 0x80, 0, 0, 0xff, 0, 0, 0, 0, 0xff},
            new int[] {0x21, 0xff, 11}, "NETSCAPE2.0", new int[] {3, 1, 0, 0, 0},
            new int[] {0x21, 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0},
            new int[] {0x21, 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 1, 0, 0x3b});

    /**
     * Writes String parts as US-ASCII bytes and int-array parts one element per byte
     * (ByteArrayOutputStream.write keeps only the low 8 bits, so 0xff stays one byte); a part of
     * any other type fails with ClassCastException.
     */
    private static byte[] concat(Object... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) out.writeBytes(((String) part).getBytes(StandardCharsets.US_ASCII));
            else for (int b : (int[]) part) out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Each call creates a new, uniquely named file in the temporary folder and writes exactly
     * these bytes to it.
     */
    private File file(byte[] bytes) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Fails unless inspect throws InvalidMedia, and returns its message so tests compare the exact
     * text a refusal would show.
     */
    private static String refusal(File file, boolean video) {
        return assertThrows(MediaInspector.InvalidMedia.class, () -> MediaInspector.inspect(file, video)).getMessage();
    }

    /**
     * The four content bytes are never read as video; the retriever shadow answers by path, so
     * inspect sees only these three strings, given as the retriever returns them.
     */
    private File video(String duration, String width, String height) throws IOException {
        File file = file(new byte[] {0, 0, 0, 24});
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        return file;
    }

    @Test
    public void imagesAreClassifiedByAnimation() throws IOException {
        // A 3x3 opaque black PNG has a single frame, so it is classified as "image" and not
        // "animation".
        assertEquals("image", MediaInspector.inspect(file(Screens.png(3, 3, 0xff000000)), false).kind);
        assertEquals("animation", MediaInspector.inspect(file(ANIMATED_GIF), false).kind);
        // Three bytes of no image format fail to decode, so the image refusal is expected.
        assertEquals("图片无法解码，请选择本机图片或 GIF", refusal(file(new byte[] {9, 9, 9}), false));
    }

    @Test
    public void videosUpToTenMinutesPass() throws IOException {
        WallpaperMedia media = MediaInspector.inspect(video("600000", "1920", "1080"), true);
        assertEquals("video", media.kind);
        // 600000 ms is exactly ten minutes and passes, so the limit is inclusive; one millisecond
        // more, 600001, is refused on the next line.
        assertEquals(600_000, media.durationMs);
        assertEquals("视频最长支持 10 分钟，请剪短后重新选择", refusal(video("600001", "1920", "1080"), true));
        // The length is checked before the size.
        assertEquals("视频最长支持 10 分钟，请剪短后重新选择", refusal(video("700000", "0", "0"), true));
    }

    @Test
    public void videosWithoutLengthOrSizeAreRefused() throws IOException {
        // A zero duration and, on the next line, a zero height each fail the length-or-size check
        // with the same message.
        assertEquals("无法识别视频时长或画面，请换一个视频", refusal(video("0", "1920", "1080"), true));
        assertEquals("无法识别视频时长或画面，请换一个视频", refusal(video("5000", "1920", "0"), true));
    }

    @Test
    public void unreadableVideosAreRefused() throws IOException {
        // Only a duration is registered for this path, with no width or height, and the test
        // expects the unreadable-video message for it, not the length-or-size one.
        File missing = file(new byte[] {1});
        ShadowMediaMetadataRetriever.addMetadata(missing.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        assertEquals("视频无法读取，请选择手机支持播放的本地视频", refusal(missing, true));
        File broken = file(new byte[] {2});
        // Makes the shadow throw IllegalArgumentException when this source is set, and inspect
        // turns that into the same unreadable-video refusal.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()),
                new IllegalArgumentException("codec"));
        assertEquals("视频无法读取，请选择手机支持播放的本地视频", refusal(broken, true));
    }

    @Test
    public void videoThumbnailIsTheFirstFrameAtMost320Wide() throws IOException {
        File file = video("5000", "1920", "1080");
        // For a 1920x1080 video, a 320-wide frame keeps the ratio: 1920 / 320 = 6, and 1080 / 6 =
        // 180. The frame is registered at time 0 with that scaled size, so videoThumbnail must ask
        // for exactly that frame at that size.
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(file.getPath()), 0, 320, 180, frame);
        Bitmap thumbnail = MediaInspector.videoThumbnail(file);
        assertEquals(320, thumbnail.getWidth());
        assertEquals(180, thumbnail.getHeight());
        // A 640x480 video would need a 320x240 frame, and none is registered for that request, so
        // the test expects an IOException.
        assertThrows(IOException.class, () -> MediaInspector.videoThumbnail(video("5000", "640", "480")));
    }
}
