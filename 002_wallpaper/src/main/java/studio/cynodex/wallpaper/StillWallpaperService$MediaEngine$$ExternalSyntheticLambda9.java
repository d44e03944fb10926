/*
 * Runnable that carries the engine and a generation number captured at creation, and passes that
 * number to one engine method when it runs.
 */
package studio.cynodex.wallpaper;

public final class StillWallpaperService$MediaEngine$$ExternalSyntheticLambda9 implements Runnable {
    public final StillWallpaperService.MediaEngine f$0;
    public final int f$1;

    public StillWallpaperService$MediaEngine$$ExternalSyntheticLambda9(StillWallpaperService.MediaEngine mediaEngine, int generation) {
        this.f$0 = mediaEngine;
        this.f$1 = generation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$loadImage$3$studio_cynodex_wallpaper_StillWallpaperService$MediaEngine(this.f$1);
    }
}
