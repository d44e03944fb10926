/*
 * Runnable that calls a static MediaEngine method with the captured engine as its only argument.
 * It carries no other state.
 */
package studio.cynodex.wallpaper;

public final class StillWallpaperService$MediaEngine$$ExternalSyntheticLambda4 implements Runnable {
    public final StillWallpaperService.MediaEngine f$0;

    public StillWallpaperService$MediaEngine$$ExternalSyntheticLambda4(StillWallpaperService.MediaEngine mediaEngine) {
        this.f$0 = mediaEngine;
    }

    @Override // java.lang.Runnable
    public final void run() {
        StillWallpaperService.MediaEngine.$r8$lambda$CYta95ZjzcJ618DALLqGarMldfw(this.f$0);
    }
}
