/*
 * Job 10: CropWallpaperService's engine shows the applied CropState choice; a video plays through
 * CropVideoRenderer, muted and looping.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's runner supplies the service, the ShadowMediaPlayer and the main looper that the
 * engine's playback runs on.
 */
@RunWith(RobolectricTestRunner.class)
public class CropWallpaperServiceTest {
    @Test
    public void appliedVideoPlaysMutedAndLooping() throws Exception {
        CropWallpaperService service = Robolectric.setupService(CropWallpaperService.class);
        // The video goes under files/wallpapers, and CropState is given the files directory
        // itself. Three arbitrary bytes are enough because the media info provider below gives the
        // shadow player its length.
        File wallpapers = new File(service.getFilesDir(), "wallpapers");
        assertTrue(wallpapers.mkdirs());
        File video = new File(wallpapers, "wallpaper-video.img");
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        CropState state = new CropState(service.getFilesDir());
        // stage returns the token that apply must receive. apply has to succeed, because the
        // engine shows the applied choice.
        assertTrue(state.apply(state.stage(video, "video", 2f, .25f, .75f)));
        // Every data source gets an 8000 ms duration and a preparation delay of 0, so prepare
        // finishes without simulated waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8_000, 0));
        // Copy-on-write lists let the create listener add players while the test thread polls
        // them.
        List<MediaPlayer> media = new CopyOnWriteArrayList<>();
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            media.add(player);
            players.add(shadow);
        });

        WallpaperService.Engine engine = WallpaperHost.start(service, false, 2160, 1920);
        // Playback starts asynchronously, so the test polls every 10 ms, for at most 10 seconds,
        // until the first player reaches STARTED.
        long deadline = System.currentTimeMillis() + 10_000;
        while ((players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.STARTED)
                && System.currentTimeMillis() < deadline) Thread.sleep(10);

        // Exactly one player must exist, so the engine created no second one.
        assertEquals(1, players.size());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(media.get(0).isLooping());
        // A delta of 0 means each channel volume must be exactly zero, not just quiet.
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertEquals(0f, player.getRightVolume(), 0f);
        engine.onDestroy();
    }
}
