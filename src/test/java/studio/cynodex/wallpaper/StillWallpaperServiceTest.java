/*
 * Job 11: an engine of StillWallpaperService or VideoWallpaperService in the system preview loads
 * the DesktopWallpaperStore choice of its kind, and records when there is none.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each test sets up a real service under Robolectric and lets WallpaperHost drive one engine in
 * preview mode.
 */
@RunWith(RobolectricTestRunner.class)
public class StillWallpaperServiceTest {
    /**
     * Holds "phase | detail" pairs in the order the service writes phases.
     */
    private final List<String> phases = new ArrayList<>();
    /**
     * Reacts only to writes of "phase" and reads "detail" at that moment. The field keeps the
     * listener reachable, because SharedPreferences holds its listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener recorder = (p, key) -> {
        if ("phase".equals(key)) phases.add(p.getString("phase", "") + " | " + p.getString("detail", ""));
    };

    private void preview(WallpaperService service, String kind) throws Exception {
        // Registered before anything is staged or started, so phases written while the engine
        // starts are all caught.
        service.getSharedPreferences(StillWallpaperService.EVENTS, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(recorder);
        if (kind != null) {
            // One byte of content is what makes "bytes=1" appear in the expected phases.
            WallpaperArchive.Entry entry = Screens.archive(service, new byte[] {1}, kind, 4_000);
            // Stages the entry under the flattened component name of the very service under test,
            // so its engine finds a choice of its kind.
            new DesktopWallpaperStore(service.getFilesDir()).stage(entry.file, kind,
                    new ComponentName(service, service.getClass()).flattenToString(), "");
        }
        // Starts the engine as a preview with a 1080x1920 surface, which is the size the video
        // phase reports.
        WallpaperHost.start(service, true, 1080, 1920);
    }

    @Test
    public void imageEngineLoadsStagedImage() throws Exception {
        preview(Robolectric.setupService(StillWallpaperService.class), "image");
        assertTrue(phases.toString(), phases.contains("已读取预览素材 | kind=image, bytes=1, preview=true"));
    }

    @Test
    public void videoEngineLoadsStagedVideo() throws Exception {
        // Every data source reports 4000 ms and no preparation delay, so the shadow MediaPlayer
        // accepts the one-byte file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4_000, 0));
        preview(Robolectric.setupService(VideoWallpaperService.class), "video");
        assertTrue(phases.toString(), phases.contains("已读取预览素材 | kind=video, bytes=1, preview=true"));
        // Preparing the player is the last phase written once the surface is visible.
        assertEquals("视频播放器准备中 | surface=1080x1920", phases.get(phases.size() - 1));
    }

    @Test
    public void engineWithoutChoiceRecordsIt() throws Exception {
        preview(Robolectric.setupService(VideoWallpaperService.class), null);
        // With nothing staged, the engine's final phase records that no preview media was found.
        assertEquals("未读取到预览素材 | preview=true, current=false, video=true", phases.get(phases.size() - 1));
    }
}
