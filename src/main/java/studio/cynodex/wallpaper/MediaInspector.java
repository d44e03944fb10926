/*
 * Checks a picked file before it is used as wallpaper and classifies it as "image", "animation" or
 * "video". Images are decoded to a 1x1 software bitmap, so the only thing read is whether the file
 * is animated. Videos are read through MediaMetadataRetriever for duration and frame size, and
 * anything over 600000 ms is rejected. Every failure becomes an InvalidMedia carrying a
 * user-facing message. Each retriever is released in a finally block.
 */
package studio.cynodex.wallpaper;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/** 验证媒体类型和时长。 */
public final class MediaInspector {
    MediaInspector() {
    }

    /** 图片与动图按内容类型验证；视频按 10 分钟上限验证。 */
    public static WallpaperMedia inspect(File source, boolean video) throws IOException {
        if (!video) {
            return inspectImage(source);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Missing metadata comes back null, so parsing throws; that is caught below and
            // reported as an unreadable video.
            long milliseconds = Long.parseLong(duration);
            int videoWidth = Integer.parseInt(width);
            int videoHeight = Integer.parseInt(height);
            // 600000 ms is the 10-minute cap: 600001 is rejected and exactly 600000 passes. This
            // runs before the zero check, so an overlong file gets the length message.
            if (milliseconds > WallpaperMedia.MAX_VIDEO_MS) {
                throw new InvalidMedia("视频最长支持 10 分钟，请剪短后重新选择");
            }
            if (milliseconds <= 0 || videoWidth <= 0 || videoHeight <= 0) {
                throw new InvalidMedia("无法识别视频时长或画面，请换一个视频");
            }
            return new WallpaperMedia(WallpaperMedia.VIDEO, milliseconds);
        } catch (InvalidMedia error) {
            throw error;
        } catch (Exception error) {
            throw new InvalidMedia("视频无法读取，请选择手机支持播放的本地视频");
        } finally {
            release(retriever);
        }
    }

    /**
     * Returns the first sync frame, shrunk so its longer side is at most 320 px; any failure is
     * wrapped in a plain IOException.
     */
    public static Bitmap videoThumbnail(File source) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.getPath());
            int width = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // For 1920x1080, scale = 320/1920 ≈ 0.167, giving 320x180; a 200x100 video keeps scale
            // 1 and is never enlarged.
            double scale = Math.min(1d, 320d / Math.max(width, height));
            int thumbnailWidth = Math.max(1, (int) (width * scale));
            int thumbnailHeight = Math.max(1, (int) (height * scale));
            Bitmap frame = retriever.getScaledFrameAtTime(
                    0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    thumbnailWidth, thumbnailHeight);
            if (frame != null) {
                return frame;
            }
            throw new IOException("No video frame");
        } catch (Exception error) {
            throw new IOException("Video thumbnail unavailable", error);
        } finally {
            release(retriever);
        }
    }

    private static WallpaperMedia inspectImage(File source) throws IOException {
        // A one-element array lets the decoder lambda write the flag back, since captured locals
        // must be effectively final.
        boolean[] animated = {false};
        try {
            ImageDecoder.Source decodeSource = ImageDecoder.createSource(source);
            Bitmap bitmap = ImageDecoder.decodeBitmap(
                    decodeSource, (decoder, info, inputSource) -> {
                        // 只验证标记，不在后台创建完整画布。
                        animated[0] = info.isAnimated();
                        // A 1x1 target keeps the decode cost tiny while the header info still
                        // reports animation.
                        decoder.setTargetSize(1, 1);
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    });
            // The bitmap is discarded at once; only the animated flag matters.
            bitmap.recycle();
        } catch (Exception error) {
            throw new InvalidMedia("图片无法解码，请选择本机图片或 GIF");
        }
        return new WallpaperMedia(animated[0] ? WallpaperMedia.ANIMATION : WallpaperMedia.IMAGE, 0);
    }

    /**
     * Swallows release errors so cleanup in a finally block never hides the real result or
     * exception.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Extends IOException so callers can handle it like other I/O errors, while inspect can still
     * catch it apart to keep its message.
     */
    static final class InvalidMedia extends IOException {
        InvalidMedia(String message) {
            super(message);
        }
    }
}
