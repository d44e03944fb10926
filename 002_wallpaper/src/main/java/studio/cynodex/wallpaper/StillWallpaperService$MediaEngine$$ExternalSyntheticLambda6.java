/*
 * Runnable that snapshots the engine, a DesktopWallpaperStore choice, a generation number and a
 * width and height when it is created. When run, it passes them unchanged to one engine method.
 * Later changes on the engine therefore do not alter what this run receives.
 */
package studio.cynodex.wallpaper;

public final class StillWallpaperService$MediaEngine$$ExternalSyntheticLambda6 implements Runnable {
    public final StillWallpaperService.MediaEngine f$0;
    public final DesktopWallpaperStore.Choice f$1;
    public final int f$2;
    public final int f$3;
    public final int f$4;

    public StillWallpaperService$MediaEngine$$ExternalSyntheticLambda6(StillWallpaperService.MediaEngine mediaEngine, DesktopWallpaperStore.Choice choice, int generation, int width, int height) {
        this.f$0 = mediaEngine;
        this.f$1 = choice;
        this.f$2 = generation;
        this.f$3 = width;
        this.f$4 = height;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$loadImage$4$studio_cynodex_wallpaper_StillWallpaperService$MediaEngine(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
