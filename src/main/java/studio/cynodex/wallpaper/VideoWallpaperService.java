/*
 * Runs the shared engine in muted, looping video mode.
 */
package studio.cynodex.wallpaper;

/** 视频动态壁纸入口。 */
public final class VideoWallpaperService extends StillWallpaperService {
    @Override
    protected boolean usesVideo() {
        return true;
    }
}
