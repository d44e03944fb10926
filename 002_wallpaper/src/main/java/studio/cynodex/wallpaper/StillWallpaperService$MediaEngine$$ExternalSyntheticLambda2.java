/*
 * Lets a MediaEngine receive MediaPlayer's prepared callback by passing the prepared player on to
 * one engine method. MediaPlayer calls it once preparation finishes, and nothing is returned.
 */
package studio.cynodex.wallpaper;

import android.media.MediaPlayer;

public final class StillWallpaperService$MediaEngine$$ExternalSyntheticLambda2 implements MediaPlayer.OnPreparedListener {
    public final StillWallpaperService.MediaEngine f$0;

    public StillWallpaperService$MediaEngine$$ExternalSyntheticLambda2(StillWallpaperService.MediaEngine mediaEngine) {
        this.f$0 = mediaEngine;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        this.f$0._lambda$prepareVideo$7$studio_cynodex_wallpaper_StillWallpaperService$MediaEngine(mediaPlayer);
    }
}
