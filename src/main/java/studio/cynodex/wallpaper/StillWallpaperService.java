/*
 * Live wallpaper engine that shows the choice returned by DesktopWallpaperStore. In image mode it
 * decodes the file on a background thread, then draws it centre-cropped on the surface canvas; in
 * video mode it plays the file muted and looping with MediaPlayer straight onto the surface.
 * updateContent is the single entry point, run when visibility or the surface changes or when a
 * "revision" key is written to the events preferences. A choice signature skips reloading
 * identical content. A generation counter, bumped on every teardown or new load, lets decode
 * results and player callbacks that come back later recognise they are stale. Diagnostic phases
 * and toasts appear only in preview or when this service is not the current wallpaper.
 */
package studio.cynodex.wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 图片、GIF 和视频共用的动态壁纸服务。 */
public class StillWallpaperService extends WallpaperService {
    /**
     * Name of the preferences file shared by the revision listener and the diagnostic records.
     */
    static final String EVENTS = "desktop_wallpaper_events";

    @Override
    public Engine onCreateEngine() {
        return new MediaEngine();
    }

    /**
     * Fixed per service class, so one engine renders only one media kind; choices of the other
     * kind are treated as absent.
     */
    protected boolean usesVideo() {
        return false;
    }

    /**
     * Also acts as Drawable.Callback, so animated drawables invalidate and schedule their frames
     * through this engine's main-thread handler.
     */
    public final class MediaEngine extends Engine implements Drawable.Callback {
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A single thread, so image decodes run one at a time in request order.
         */
        private final ExecutorService loader = Executors.newSingleThreadExecutor();

        private DesktopWallpaperStore store;
        private SharedPreferences events;
        private DesktopWallpaperStore.Choice selected;
        private MediaPlayer player;
        private Drawable drawable;
        private AnimatedImageDrawable animation;

        private boolean visible;
        private boolean surfaceReady;
        private boolean videoPrepared;
        private boolean destroyed;
        private boolean diagnostic;

        /**
         * Each load captures the current value; a result whose captured value no longer matches
         * belongs to content that was since replaced or torn down.
         */
        private int generation;
        /**
         * Playback position saved by releaseVideo and sought to in onVideoPrepared; a new choice
         * resets it to 0.
         */
        private int videoPosition;
        /**
         * Signature of the loaded choice; empty means nothing is loaded.
         */
        private String signature = "";

        /**
         * Kept in a field so the same instance can be unregistered in onDestroy; SharedPreferences
         * holds listeners only weakly, so this reference also keeps it alive.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener changed = this::onRevisionChanged;

        private MediaEngine() {
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // 不接收触摸和偏移通知。
            setTouchEventsEnabled(false);
            setOffsetNotificationsEnabled(false);
            // If the store cannot be created it stays null, and updateContent then returns early,
            // leaving only the placeholder drawing.
            try {
                store = new DesktopWallpaperStore(getFilesDir());
            } catch (IOException ignored) {
            }
            events = getSharedPreferences(EVENTS, MODE_PRIVATE);
            events.registerOnSharedPreferenceChangeListener(changed);
            diagnostic = isPreview();
            record("预览引擎已创建", "preview=" + isPreview() + ", video=" + usesVideo());
        }

        /** 修订号变化时刷新内容。 */
        public void onRevisionChanged(SharedPreferences preferences, String key) {
            // Reacts only to "revision"; the "phase" and "detail" keys written by record do not
            // re-trigger a load.
            if ("revision".equals(key) && visible && surfaceReady && !destroyed) {
                updateContent();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // When hidden, all media is released. An image's signature is cleared, so becoming
            // visible again reloads it; a video keeps its choice, so the same video is prepared
            // again and resumes from the position releaseVideo saved.
            if (!visible) {
                generation++;
                handler.removeCallbacksAndMessages(null);
                releaseVideo();
                releaseImage();
                if (usesVideo()) return;
                signature = "";
                selected = null;
                return;
            }
            updateContent();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // A new surface is not usable until onSurfaceChanged reports a valid, non-empty size.
            surfaceReady = false;
            record("等待画面 Surface", "created, valid=" + holder.getSurface().isValid());
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceReady = holder.getSurface().isValid() && width > 0 && height > 0;
            record("画面 Surface 已更新", width + "x" + height + ", valid=" + surfaceReady);
            updateContent();
            // Image mode also queues a redraw, so the placeholder or the current drawable is
            // repainted at the new size.
            if (!usesVideo()) {
                queueDraw();
            }
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            if (!usesVideo()) {
                drawImage();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Same teardown as on hiding, done before super so nothing is still drawing to or
            // playing on the dying surface.
            surfaceReady = false;
            generation++;
            handler.removeCallbacksAndMessages(null);
            releaseVideo();
            releaseImage();
            signature = "";
            selected = null;
            super.onSurfaceDestroyed(holder);
        }

        private void updateContent() {
            if (!visible || !surfaceReady || destroyed || store == null) {
                return;
            }
            // Defaults to true, so if the WallpaperManager query fails the engine behaves as the
            // current wallpaper and shows no diagnostics.
            boolean active = true;
            try {
                WallpaperInfo info = WallpaperManager.getInstance(StillWallpaperService.this)
                        .getWallpaperInfo();
                ComponentName own = new ComponentName(StillWallpaperService.this,
                        StillWallpaperService.this.getClass());
                // Compares against getClass() so the video subclass matches its own component
                // rather than this base service.
                active = info != null && own.equals(info.getComponent());
                if (!isPreview() && active) {
                    store.confirmInitialActivation(own.flattenToString());
                }
            } catch (IOException | RuntimeException ignored) {
            }
            // 未被设为当前壁纸时也显示诊断。
            diagnostic = isPreview() || !active;

            DesktopWallpaperStore.Choice choice;
            try {
                choice = store.readForEngine(isPreview(), active, usesVideo());
            } catch (IOException error) {
                showError("壁纸文件暂不可用，请重新选择");
                return;
            }
            // A kind mismatch counts as no material; for example, the image engine handed a
            // "video" choice shows the placeholder.
            if (choice == null || usesVideo() != "video".equals(choice.kind)) {
                record("未读取到预览素材", "preview=" + isPreview()
                        + ", current=" + active + ", video=" + usesVideo());
                // 只在已加载过素材时清空。
                if (!signature.isEmpty()) {
                    generation++;
                    releaseVideo();
                    releaseImage();
                    signature = "";
                    selected = null;
                }
                if (!usesVideo()) {
                    queueDraw();
                }
                return;
            }

            String candidate = choice.signature();
            // Same content: a video without a player is prepared again unless loading already
            // failed, while a decoded image is simply redrawn. loadFailed blocks retries until the
            // choice changes.
            if (candidate.equals(signature)) {
                if (usesVideo() && player == null && !loadFailed) {
                    prepareVideo();
                } else if (drawable != null) {
                    queueDraw();
                }
                return;
            }

            // New content: stale work is invalidated and old media released before the new choice
            // and signature are recorded.
            generation++;
            handler.removeCallbacksAndMessages(null);
            releaseVideo();
            releaseImage();
            selected = choice;
            signature = candidate;
            videoPosition = 0;
            loadFailed = false;
            record("已读取预览素材", "kind=" + choice.kind + ", bytes="
                    + choice.file.length() + ", preview=" + isPreview());
            if (usesVideo()) {
                prepareVideo();
            } else {
                // Passes the generation as it is now, so the background result can be checked on
                // return.
                loadImage(choice, generation);
            }
        }

        private void loadImage(DesktopWallpaperStore.Choice choice, int requestGeneration) {
            // The surface size is read on the calling thread before the task is queued; the decode
            // targets this size.
            Rect frame = getSurfaceHolder().getSurfaceFrame();
            int width = Math.max(1, frame.width());
            int height = Math.max(1, frame.height());
            // 在目标尺寸读取阶段完成缩放，避免原图完整驻留内存。
            loader.execute(() -> {
                try {
                    Drawable decoded = ImageDecoder.decodeDrawable(
                            ImageDecoder.createSource(choice.file),
                            (decoder, info, source) -> {
                                double sourceWidth = info.getSize().getWidth();
                                double sourceHeight = info.getSize().getHeight();
                                // fit is the cover scale, capped at 1 so images are never
                                // enlarged, and memory caps the output at about 6 million pixels.
                                // For a 1080x2400 surface and a 4000x3000 source: fit = min(1,
                                // max(0.27, 0.8)) = 0.8 and memory = sqrt(6e6/12e6) ≈ 0.707, so
                                // the target is 2829x2122.
                                double fit = Math.min(1, Math.max(width / sourceWidth,
                                        height / sourceHeight));
                                double memory = Math.sqrt(
                                        6E06 / (sourceWidth * sourceHeight));
                                double scale = Math.min(fit, memory);
                                decoder.setTargetSize(
                                        Math.max(1, (int) Math.ceil(sourceWidth * scale)),
                                        Math.max(1, (int) Math.ceil(sourceHeight * scale)));
                                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                            });
                    // Results go back to the main-thread handler, where all engine state is
                    // touched.
                    handler.post(() -> showDecodedDrawable(requestGeneration, decoded));
                } catch (Exception | OutOfMemoryError error) {
                    handler.post(() -> onImageLoadFailed(requestGeneration));
                }
            });
        }

        public void showDecodedDrawable(int requestGeneration, Drawable decoded) {
            // Results that arrive after a teardown or a newer load are dropped; an animated one is
            // stopped first.
            if (destroyed || !visible || !surfaceReady || requestGeneration != generation) {
                if (decoded instanceof AnimatedImageDrawable) {
                    // 过期的动图结果直接停止。
                    ((AnimatedImageDrawable) decoded).stop();
                }
                return;
            }
            drawable = decoded;
            // Registers this engine so invalidate and schedule calls from the drawable are routed
            // into queueDraw and the handler.
            decoded.setCallback(this);
            if (decoded instanceof AnimatedImageDrawable) {
                animation = (AnimatedImageDrawable) decoded;
                animation.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                animation.start();
            }
            queueDraw();
        }

        public void onImageLoadFailed(int requestGeneration) {
            // Only a failure for the current load is reported; older failures are ignored.
            if (requestGeneration == generation && !destroyed) {
                loadFailed = true;
                showError("图片或动图无法打开，请重新选择");
            }
        }

        @Override
        public void invalidateDrawable(Drawable invalidated) {
            // Invalidations from drawables that were already replaced are ignored.
            if (invalidated == drawable) {
                queueDraw();
            }
        }

        @Override
        public void scheduleDrawable(Drawable scheduled, Runnable action, long time) {
            if (visible && !destroyed && scheduled == drawable) {
                // 动图的帧时间由 Drawable 指定。
                handler.postAtTime(action, scheduled, time);
            }
        }

        @Override
        public void unscheduleDrawable(Drawable cancelled, Runnable action) {
            handler.removeCallbacks(action);
        }

        /**
         * A single runnable instance is needed so queueDraw can remove a pending copy before
         * posting another.
         */
        private final Runnable drawFrame = new Runnable() {
            @Override
            public void run() {
                drawImage();
            }
        };

        private void queueDraw() {
            if (!destroyed && visible && surfaceReady && !usesVideo()) {
                // 合并多次触发，只保留一次待绘制。
                handler.removeCallbacks(drawFrame);
                // Several triggers in a row collapse into one draw on the next loop pass.
                handler.post(drawFrame);
            }
        }

        public void drawImage() {
            if (destroyed || !visible || !surfaceReady || usesVideo()) {
                return;
            }
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas;
            try {
                // Tries a hardware canvas first and falls back to a software canvas; if both
                // throw, or none is returned, the frame is skipped.
                canvas = holder.lockHardwareCanvas();
            } catch (RuntimeException ignored) {
                try {
                    canvas = holder.lockCanvas();
                } catch (RuntimeException error) {
                    return;
                }
            }
            if (canvas == null) {
                return;
            }
            try {
                canvas.drawColor(Color.BLACK);
                if (drawable != null) {
                    // Uses the larger of the two ratios so the drawable covers the canvas, then
                    // centres it so the overflow is cropped evenly. For a 1080x2400 canvas and a
                    // 2829x2122 drawable, scale ≈ 1.131, giving 3200x2400 at left = -1060, top =
                    // 0.
                    float scale = Math.max(
                            canvas.getWidth() / (float) Math.max(1, drawable.getIntrinsicWidth()),
                            canvas.getHeight() / (float) Math.max(1, drawable.getIntrinsicHeight()));
                    int scaledWidth = Math.round(drawable.getIntrinsicWidth() * scale);
                    int scaledHeight = Math.round(drawable.getIntrinsicHeight() * scale);
                    int left = (canvas.getWidth() - scaledWidth) / 2;
                    int top = (canvas.getHeight() - scaledHeight) / 2;
                    drawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
                    drawable.draw(canvas);
                } else {
                    // With no drawable yet, a centred prompt is drawn on the black background;
                    // text size is 16 scaled pixels.
                    Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                    text.setColor(Color.WHITE);
                    text.setTextAlign(Paint.Align.CENTER);
                    text.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
                    canvas.drawText("请在留景中选择并应用壁纸",
                            canvas.getWidth() / 2f, canvas.getHeight() / 2f, text);
                }
                holder.unlockCanvasAndPost(canvas);
            } catch (RuntimeException ignored) {
            }
        }

        private void prepareVideo() {
            // Needs a selected video, no current player and a valid, non-empty surface; otherwise
            // nothing happens and a later update may try again.
            if (!visible || !surfaceReady || destroyed || selected == null || player != null
                    || !usesVideo() || !getSurfaceHolder().getSurface().isValid()
                    || getSurfaceHolder().getSurfaceFrame().width() <= 0
                    || getSurfaceHolder().getSurfaceFrame().height() <= 0) {
                return;
            }
            try {
                player = new MediaPlayer();
                // Reset so the timeout can tell whether this player ever showed a frame.
                videoRendered = false;
                player.setOnErrorListener(this::onVideoError);
                // The descriptor is passed with offset 0 and the file's full length; the stream is
                // closed once setDataSource has returned.
                try (FileInputStream stream = new FileInputStream(selected.file)) {
                    player.setDataSource(stream.getFD(), 0, selected.file.length());
                }
                player.setSurface(getSurfaceHolder().getSurface());
                player.setVolume(0, 0);
                player.setLooping(true);
                player.setOnInfoListener(this::onVideoInfo);
                player.setOnPreparedListener(this::onVideoPrepared);
                record("视频播放器准备中", "surface=" + getSurfaceHolder().getSurfaceFrame().width()
                        + "x" + getSurfaceHolder().getSurfaceFrame().height());
                // Preparation is asynchronous; playback starts only in onVideoPrepared, and only
                // if this player is still current.
                player.prepareAsync();
                // Captures this player so the timeout reports only if it is still the current one.
                MediaPlayer target = player;
                handler.postDelayed(() -> onVideoPrepareTimeout(target), 10_000);
            } catch (Exception error) {
                record("视频读取或 Surface 绑定失败", error.getClass().getSimpleName()
                        + ": " + error.getMessage());
                loadFailed = true;
                releaseVideo();
                showError("桌面视频未能显示，可返回留景查看预览诊断");
            }
        }

        /**
         * Errors from a player that has already been replaced are ignored. Returning true marks
         * the error as handled, so MediaPlayer does not go on to its completion callback.
         */
        public boolean onVideoError(MediaPlayer source, int what, int extra) {
            if (source == player) {
                record("视频播放器报错", "what=" + what + ", extra=" + extra
                        + ", surface=" + getSurfaceHolder().getSurface().isValid());
                loadFailed = true;
                releaseVideo();
                showError("桌面视频未能显示，可返回留景查看预览诊断");
            }
            return true;
        }

        public boolean onVideoInfo(MediaPlayer source, int what, int extra) {
            if (source == player && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                videoRendered = true;
                record("视频首帧已显示", source.getVideoWidth() + "x"
                        + source.getVideoHeight());
            }
            return false;
        }

        public void onVideoPrepared(MediaPlayer source) {
            // Ignores a player that was released or replaced, or a surface lost while preparing.
            if (source != player || destroyed || !visible || !surfaceReady) {
                return;
            }
            try {
                int duration = source.getDuration();
                // Applies the same 600000 ms limit as MediaInspector, and rejects an unknown or
                // zero duration.
                if (duration <= 0 || duration > WallpaperMedia.MAX_VIDEO_MS) {
                    loadFailed = true;
                    releaseVideo();
                    showError("桌面视频最长支持 10 分钟");
                    return;
                }
                // Set before starting so releaseVideo can save the playback position from this
                // point on.
                videoPrepared = true;
                record("视频已准备，等待首帧", "duration=" + duration
                        + ", " + source.getVideoWidth() + "x" + source.getVideoHeight());
                try {
                    // 尽可能裁切填满，失败时回到系统支持的适配模式。
                    source.setVideoScalingMode(
                            MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                } catch (RuntimeException ignored) {
                    source.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                }
                if (videoPosition > 0) {
                    // Clamped to the last millisecond; a saved 9000 ms in an 8000 ms video seeks
                    // to 7999.
                    source.seekTo(Math.min(videoPosition, duration - 1));
                }
                source.start();
            } catch (RuntimeException error) {
                record("视频启动失败", error.getClass().getSimpleName()
                        + ": " + error.getMessage());
                loadFailed = true;
                releaseVideo();
                showError("视频播放失败，请重新选择");
            }
        }

        public void onVideoPrepareTimeout(MediaPlayer source) {
            // Only writes a diagnostic record; the player keeps running and may still show its
            // first frame later.
            if (player == source && visible && !videoRendered && !destroyed) {
                record("等待视频首帧超时", "prepared=" + videoPrepared
                        + ", surface=" + getSurfaceHolder().getSurface().isValid());
            }
        }

        private boolean videoRendered;

        /**
         * Nulls the field and clears the listeners before release, so late callbacks fail their
         * identity check or never fire.
         */
        private void releaseVideo() {
            MediaPlayer released = player;
            if (released == null) {
                return;
            }
            // Only a prepared player is asked for its position; a player still preparing leaves
            // videoPosition unchanged.
            if (videoPrepared) {
                try {
                    videoPosition = released.getCurrentPosition();
                } catch (IllegalStateException ignored) {
                }
            }
            player = null;
            videoPrepared = false;
            released.setOnPreparedListener(null);
            released.setOnErrorListener(null);
            released.setOnInfoListener(null);
            released.release();
        }

        /**
         * Stops the animation and detaches the callback, so the old drawable can no longer post
         * frames or redraws.
         */
        private void releaseImage() {
            if (animation != null) {
                animation.stop();
            }
            if (drawable != null) {
                drawable.setCallback(null);
            }
            animation = null;
            drawable = null;
        }

        /**
         * Set by any image or video failure and cleared only when a new choice is loaded.
         */
        private boolean loadFailed;

        private void showError(String message) {
            if (destroyed) {
                return;
            }
            // Toasts appear only in preview or diagnostic mode, so a working home-screen wallpaper
            // never pops up errors.
            if (isPreview() || diagnostic) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        private void record(String phase, String detail) {
            // Writes the latest phase and detail, overwriting the previous ones. It uses apply(),
            // so the disk write is asynchronous.
            if (destroyed || events == null || (!diagnostic && !isPreview())) {
                return;
            }
            events.edit()
                    .putString("phase", phase)
                    .putString("detail", detail)
                    .apply();
        }

        @Override
        public void onDestroy() {
            // destroyed is set first so every later callback or posted result returns early.
            // shutdownNow also interrupts a running decode.
            destroyed = true;
            generation++;
            visible = false;
            if (events != null) {
                events.unregisterOnSharedPreferenceChangeListener(changed);
            }
            handler.removeCallbacksAndMessages(null);
            loader.shutdownNow();
            releaseVideo();
            releaseImage();
            super.onDestroy();
        }
    }
}
