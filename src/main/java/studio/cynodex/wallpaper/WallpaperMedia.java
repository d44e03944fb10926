/*
 * Immutable description of a wallpaper's kind and, for video only, its length; it is validated on
 * construction and rendered as a short display label.
 */
package studio.cynodex.wallpaper;

import java.util.Locale;

public final class WallpaperMedia {
    static final String IMAGE = "image", ANIMATION = "animation", VIDEO = "video";
    static final long MAX_VIDEO_MS = 10 * 60 * 1000L;
    final String kind;
    final long durationMs;
    public WallpaperMedia(String kind, long durationMs) {
        if (!IMAGE.equals(kind) && !ANIMATION.equals(kind) && !VIDEO.equals(kind))
            throw new IllegalArgumentException("Unsupported media kind");
        if (VIDEO.equals(kind) && (durationMs <= 0 || durationMs > MAX_VIDEO_MS))
            throw new IllegalArgumentException("Video must be 1..600000 ms");
        // Non-video kinds always store zero, whatever duration was passed.
        this.kind = kind; this.durationMs = VIDEO.equals(kind) ? durationMs : 0;
    }
    public boolean isVideo() { return VIDEO.equals(kind); }
    /**
     * Example: 125000 ms gives 2 minutes and 5 seconds, shown as 2:05.
     */
    public String label() { return isVideo() ? String.format(Locale.ROOT, "视频 %d:%02d", durationMs/60000, (durationMs/1000)%60)
            : ANIMATION.equals(kind) ? "动图" : "图片"; }
}
