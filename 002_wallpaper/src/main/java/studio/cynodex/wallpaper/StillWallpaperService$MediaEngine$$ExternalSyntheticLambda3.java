/*
 * Runnable that captures both the engine and one particular MediaPlayer when it is built. When run
 * later, the engine method receives that same player, even if the engine has since moved to
 * another one.
 */
package studio.cynodex.wallpaper;

import android.media.MediaPlayer;

public final class StillWallpaperService$MediaEngine$$ExternalSyntheticLambda3 implements Runnable {
    public final StillWallpaperService.MediaEngine f$0;
    public final MediaPlayer f$1;

    public StillWallpaperService$MediaEngine$$ExternalSyntheticLambda3(StillWallpaperService.MediaEngine mediaEngine, MediaPlayer mediaPlayer) {
        this.f$0 = mediaEngine;
        this.f$1 = mediaPlayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$prepareVideo$8$studio_cynodex_wallpaper_StillWallpaperService$MediaEngine(this.f$1);
    }
}
