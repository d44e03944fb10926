/*
 * Runnable that carries the engine, a generation number and a Drawable, and hands the pair to one
 * engine method when run. All three values are fixed when it is built, so they reflect that
 * moment.
 */
package studio.cynodex.wallpaper;

import android.graphics.drawable.Drawable;

public final class StillWallpaperService$MediaEngine$$ExternalSyntheticLambda8 implements Runnable {
    public final StillWallpaperService.MediaEngine f$0;
    public final int f$1;
    public final Drawable f$2;

    public StillWallpaperService$MediaEngine$$ExternalSyntheticLambda8(StillWallpaperService.MediaEngine mediaEngine, int generation, Drawable drawable) {
        this.f$0 = mediaEngine;
        this.f$1 = generation;
        this.f$2 = drawable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$loadImage$2$studio_cynodex_wallpaper_StillWallpaperService$MediaEngine(this.f$1, this.f$2);
    }
}
