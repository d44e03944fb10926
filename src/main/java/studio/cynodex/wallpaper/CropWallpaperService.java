/*
 * Live wallpaper engine that draws a chosen still image, animated image or video into the
 * display-sized window of the wallpaper surface. Whenever the engine is visible and the surface is
 * ready, update() reads the current choice from CropState. Images are decoded on a single loader
 * thread and handed to the main thread, while videos go to a renderer on a dedicated video thread.
 * A generation counter, bumped by releaseContent(), tags every asynchronous job so results that
 * arrive after a visibility, surface or choice change are dropped. Failures are written to shared
 * preferences and shown as a toast only in preview.
 */
package studio.cynodex.wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CropWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new CropEngine();
    }

    public final class CropEngine extends Engine implements Drawable.Callback {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ExecutorService loader = Executors.newSingleThreadExecutor();
        private final HandlerThread videoThread = new HandlerThread("LiuJing-video");
        private CropState store;
        private CropVideoRenderer video; private Handler videoHandler;
        /**
         * signature identifies the loaded choice so repeated update() calls skip reloading;
         * generation is volatile because the video thread compares against it.
         */
        private Drawable drawable; private CropState.Choice choice; private String signature = ""; private volatile int generation; private boolean loading;
        /**
         * cropW/cropH and originX/originY describe the display-sized window inside the surface;
         * pixelX/pixelY hold the latest launcher offsets once haveOffsets is set.
         */
        private volatile boolean visible; private volatile boolean surfaceReady; private volatile boolean destroyed; private int cropW = 1, cropH = 1, originX, originY, pixelX, pixelY; private boolean haveOffsets;
        /**
         * initialActivation stays true until the system reports this service as the current
         * wallpaper; retries caps how many delayed rechecks are posted.
         */
        private boolean initialActivation = true; private int retries;
        /**
         * Kept as fields so the same Runnable instances can later be removed from the main
         * handler.
         */
        private final Runnable frame = CropEngine.this::draw;
        private final Runnable retry = CropEngine.this::retryUpdate;
        private CropEngine() { }
        /**
         * Starts the video thread before anything can post to videoHandler. If CropState cannot be
         * created, store stays null and update() returns early. The preference listener lets a new
         * revision trigger a reload.
         */
        @Override public void onCreate(SurfaceHolder holder) { super.onCreate(holder); setTouchEventsEnabled(false); setOffsetNotificationsEnabled(true); videoThread.start(); videoHandler = new Handler(videoThread.getLooper()); try { store = new CropState(getFilesDir()); } catch (IOException ignored) { error("壁纸状态暂不可用"); } getSharedPreferences("crop_events", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(changed); }
        private final SharedPreferences.OnSharedPreferenceChangeListener changed = (p, k) -> onPreferenceChanged(p, k);
        /**
         * Hiding releases all content, so becoming visible again always reloads through update().
         */
        @Override public void onVisibilityChanged(boolean visible) { this.visible = visible; if (visible) update(); else releaseContent(); }
        @Override public void onSurfaceCreated(SurfaceHolder holder) { super.onSurfaceCreated(holder); surfaceReady = holder.getSurface().isValid() && holder.getSurfaceFrame().width() > 0 && holder.getSurfaceFrame().height() > 0; update(); }
        /**
         * A size change recomputes the crop window and drops the old content, because the drawable
         * and the video renderer were set up for the previous size.
         */
        @Override public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) { super.onSurfaceChanged(holder, format, width, height); surfaceReady = holder.getSurface().isValid() && width > 0 && height > 0; geometry(); releaseContent(); update(); }
        /**
         * The crop window is the display's real size capped by the surface, never below 1x1.
         * Without offsets it is centered; with offsets, the negated pixel offset is clamped into
         * the surface. Example: a surface 2160 wide on a display 1080 wide gives cropW 1080 and
         * originX 540 when centered, while an xPixelOffset of -300 gives originX 300.
         */
        private void geometry() { Rect s=getSurfaceHolder().getSurfaceFrame(); DisplayMetrics dm=new DisplayMetrics(); ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm); cropW=Math.max(1,Math.min(dm.widthPixels,s.width())); cropH=Math.max(1,Math.min(dm.heightPixels,s.height())); originX=Math.round(CropMath.clamp(haveOffsets?-pixelX:(s.width()-cropW)/2f,0,Math.max(0,s.width()-cropW))); originY=Math.round(CropMath.clamp(haveOffsets?-pixelY:(s.height()-cropH)/2f,0,Math.max(0,s.height()-cropH))); }
        @Override public void onOffsetsChanged(float xOffset,float yOffset,float xOffsetStep,float yOffsetStep,int xPixelOffset,int yPixelOffset) {
            pixelX=xPixelOffset; pixelY=yPixelOffset; haveOffsets=true;
            geometry(); draw();
            // Copied to locals so the video-thread lambda uses this call's viewport even if later
            // offsets change the fields.
            int cw=cropW, ch=cropH, ox=originX, oy=originY;
            Handler h=videoHandler; if(h!=null) h.post(() -> { if(video!=null) video.setViewport(cw,ch,ox,oy); });
        }
        /**
         * If nothing has been decoded yet, a redraw request starts loading instead.
         */
        @Override public void onSurfaceRedrawNeeded(SurfaceHolder holder) { if (drawable != null) draw(); else update(); }
        /**
         * Marks the surface unusable before releasing, so any queued draw or load result is
         * ignored.
         */
        @Override public void onSurfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; releaseContent(); super.onSurfaceDestroyed(holder); }
        private void update() {
            if (destroyed || !visible || !surfaceReady || store == null) return;
            try {
                boolean postTransition = false;
                // Outside preview, the first activation promotes a pending choice to active only
                // once the system reports this service as the current wallpaper. Otherwise, or if
                // the query throws, a recheck is scheduled; because retries starts at 0, at most
                // six are scheduled.
                if (!isPreview() && initialActivation) try {
                    WallpaperManager m = WallpaperManager.getInstance(CropWallpaperService.this);
                    WallpaperInfo wi = m.getWallpaperInfo();
                    if (wi != null && new ComponentName(CropWallpaperService.this, CropWallpaperService.class).equals(wi.getComponent())) {
                        CropState.Choice p = store.pending(); if (p != null) store.apply(p.token); initialActivation = false;
                    } else {
                        postTransition = retries++ < 6;
                    }
                } catch (RuntimeException ignored) { postTransition = retries++ < 6; }
                // While activation is still unconfirmed, the pending choice is shown; otherwise
                // the stored choice is read in preview or normal mode.
                CropState.Choice pending = initialActivation && !isPreview() ? store.pending() : null;
                CropState.Choice next = pending == null ? store.read(isPreview()) : pending;
                if (next == null) { error("请返回留景选择壁纸"); return; }
                geometry();
                // Skips reloading when the same choice is already loading, already loaded, or
                // playing as video. A video never sets drawable, so its kind alone marks it as
                // running.
                if (signature.equals(next.signature()) && (loading || drawable != null || next.kind.equals("video"))) {
                    if (postTransition) main.postDelayed(retry, 350);
                    return;
                }
                // releaseContent() bumps generation and cancels any queued retry, so the token is
                // captured and the retry re-posted only after it runs.
                releaseContent(); choice = next; signature = next.signature(); int token = generation; if (postTransition) main.postDelayed(retry, 350);
                // Surface size and viewport are copied now because the video thread runs the start
                // later.
                if (next.kind.equals("video")) { int sw=getSurfaceHolder().getSurfaceFrame().width(),sh=getSurfaceHolder().getSurfaceFrame().height(),cw=cropW,ch=cropH,ox=originX,oy=originY; videoHandler.post(()->startVideo(token,sw,sh,cw,ch,ox,oy,next)); return; }
                loading = true;
                loader.execute(() -> {
                    try {
                        Drawable d = CropViewport.decode(next.file, 12_000_000);
                        main.post(() -> {
                            // A result from an older generation, or for a surface no longer shown,
                            // is discarded; an animation is stopped so it does not keep running.
                            if (destroyed || token != generation || !surfaceReady || !visible) { if (d instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) d).stop(); return; }
                            // Registering the engine as callback routes animation frames to
                            // invalidateDrawable and scheduleDrawable.
                            loading = false; drawable = d; drawable.setCallback(this);
                            if (d instanceof AnimatedImageDrawable) { ((AnimatedImageDrawable) d).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE); ((AnimatedImageDrawable) d).start(); }
                            draw();
                        });
                    } catch (Exception | OutOfMemoryError ignored) { main.post(() -> { if (token == generation) { loading=false; error("图片或 GIF 无法打开，请重新选择"); } }); }
                });
            } catch (IOException ignored) { error("壁纸状态暂不可用，请重新应用"); }
            catch (RuntimeException ignored) { error("壁纸状态暂不可用，请重新应用"); }
        }
        /**
         * Runs on the video thread. The token and visibility are checked again because content may
         * have been released after the post. Renderer errors reach the main thread through
         * onVideoError.
         */
        public void startVideo(int token, int sw, int sh, int cw, int ch, int ox, int oy, CropState.Choice next) {
            if (destroyed || token != generation || !surfaceReady || !visible) return;
            try { video = new CropVideoRenderer(getSurfaceHolder().getSurface(), sw, sh, cw, ch, ox, oy, next, videoHandler, msg -> onVideoError(token, msg)); }
            catch (Exception ignored) { main.post(() -> reportVideoFailure(token)); }
        }
        /**
         * Errors from a superseded generation are ignored; a null message falls back to a generic
         * one.
         */
        public void reportVideoError(int token,String message) { if(token==generation) error(message==null?"视频播放失败":message); }
        public void onVideoError(int token,String message) { main.post(() -> reportVideoError(token,message)); }
        public void reportVideoFailure(int token) { if(token==generation) error("视频壁纸未能显示，请重新应用"); }
        public void draw() {
            if (destroyed || !visible || !surfaceReady || drawable == null || choice == null) return;
            SurfaceHolder holder = getSurfaceHolder(); Canvas c = null;
            // Prefers a hardware canvas and falls back to a software one; if neither can be
            // locked, the frame is skipped.
            try { c = holder.lockHardwareCanvas(); } catch (RuntimeException ignored) { try { c = holder.lockCanvas(); } catch (RuntimeException error) { return; } }
            try {
                // Clears to black so areas outside the image box do not keep an earlier frame.
                if (c == null) return; c.drawColor(Color.BLACK);
                int iw = Math.max(1, drawable.getIntrinsicWidth()), ih = Math.max(1, drawable.getIntrinsicHeight());
                CropMath.Box b = CropMath.onSurface(iw, ih, c.getWidth(), c.getHeight(), cropW, cropH, originX, originY, choice.zoom, choice.x, choice.y);
                // The drawable is bounded at its intrinsic size, and the canvas is scaled to map
                // that size onto the box from CropMath.onSurface. Restoring to the saved count
                // undoes the transform before posting.
                int save = c.save(); c.translate(b.left, b.top); c.scale(b.width / iw, b.height / ih); drawable.setBounds(0,0,iw,ih); drawable.draw(c); c.restoreToCount(save);
                holder.unlockCanvasAndPost(c);
            } catch (RuntimeException ignored) { }
        }
        /**
         * Central teardown. Bumping generation invalidates every decode or video start in flight,
         * and clearing signature forces the next update() to reload. The renderer is closed on its
         * own thread.
         */
        private void releaseContent() { generation++; signature=""; loading=false; main.removeCallbacks(frame); main.removeCallbacks(retry); if(drawable instanceof AnimatedImageDrawable) ((AnimatedImageDrawable)drawable).stop(); if(drawable!=null) drawable.setCallback(null); drawable=null; Handler h=videoHandler; if(h!=null) h.post(this::releaseVideo); }
        public void releaseVideo() { if(video!=null){video.close();video=null;} }
        public void retryUpdate() { if (!destroyed && visible && surfaceReady) update(); }
        public void onPreferenceChanged(SharedPreferences p,String k) { if ("revision".equals(k)) update(); }
        private void error(String text) { getSharedPreferences("desktop_wallpaper_events", MODE_PRIVATE).edit().putString("phase","位置可调壁纸").putString("detail",text).apply(); if (isPreview() && !destroyed) Toast.makeText(CropWallpaperService.this, text, Toast.LENGTH_LONG).show(); }
        /**
         * Merges animation invalidations into a single queued draw on the main thread.
         */
        @Override public void invalidateDrawable(Drawable d){ if(d==drawable){ main.removeCallbacks(frame); main.post(frame);} }
        /**
         * Frame callbacks are posted with the drawable as token; a stale drawable or a hidden or
         * destroyed engine gets none.
         */
        @Override public void scheduleDrawable(Drawable d,Runnable what,long at){ if(d==drawable&&visible&&!destroyed) main.postAtTime(what,d,at); }
        @Override public void unscheduleDrawable(Drawable d,Runnable what){ main.removeCallbacks(what); }
        /**
         * releaseContent() posts releaseVideo before quitSafely is posted, so the renderer is
         * closed before the video thread stops.
         */
        @Override public void onDestroy() { destroyed=true; visible=false; getSharedPreferences("crop_events", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(changed); releaseContent(); main.removeCallbacksAndMessages(null); loader.shutdownNow(); videoHandler.post(videoThread::quitSafely); super.onDestroy(); }
    }
}
