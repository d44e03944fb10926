/*
 * Lets a MediaEngine act as a MediaPlayer error listener by forwarding the player and the what and
 * extra codes to one engine method. Its boolean answer tells MediaPlayer whether the error was
 * handled.
 */
package studio.cynodex.wallpaper;

import android.media.MediaPlayer;

public final class StillWallpaperService$MediaEngine$$ExternalSyntheticLambda0 implements MediaPlayer.OnErrorListener {
    /**
     * The engine that receives every callback, fixed when the listener is created.
     */
    public final StillWallpaperService.MediaEngine f$0;

    public StillWallpaperService$MediaEngine$$ExternalSyntheticLambda0(StillWallpaperService.MediaEngine mediaEngine) {
        this.f$0 = mediaEngine;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return this.f$0._lambda$prepareVideo$5$studio_cynodex_wallpaper_StillWallpaperService$MediaEngine(mediaPlayer, what, extra);
    }
}
