/*
 * Lets a MediaEngine act as a MediaPlayer info listener by forwarding the player and the what and
 * extra codes to one engine method. The returned boolean reports whether the info event was
 * handled.
 */
package studio.cynodex.wallpaper;

import android.media.MediaPlayer;

public final class StillWallpaperService$MediaEngine$$ExternalSyntheticLambda1 implements MediaPlayer.OnInfoListener {
    public final StillWallpaperService.MediaEngine f$0;

    public StillWallpaperService$MediaEngine$$ExternalSyntheticLambda1(StillWallpaperService.MediaEngine mediaEngine) {
        this.f$0 = mediaEngine;
    }

    @Override // android.media.MediaPlayer.OnInfoListener
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return this.f$0._lambda$prepareVideo$6$studio_cynodex_wallpaper_StillWallpaperService$MediaEngine(mediaPlayer, what, extra);
    }
}
