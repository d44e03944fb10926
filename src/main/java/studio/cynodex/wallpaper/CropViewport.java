/*
 * Shows an image, animated image or looping muted video inside a frame whose shape is fixed by
 * aspect, and lets the user pan with one finger and pinch to zoom to choose a crop. Touch handling
 * updates the shared zoom, x and y fields. box() combines these with the media and view sizes into
 * a placement rectangle, and redraw() applies that rectangle both to the image view's canvas and
 * to the texture's transform matrix. Images are decoded on a single background thread and
 * installed on the UI thread. Videos play through a MediaPlayer bound to the TextureView's
 * surface. Callers must call pause, resume and close in step with the host lifecycle, and are
 * notified through changed and result.
 */
package studio.cynodex.wallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class CropViewport extends FrameLayout implements Drawable.Callback {
  private final float aspect;
  private final TextureView texture;
  private final View image;
  private final ScaleGestureDetector scale;
  /**
   * zoom is kept between 1 and 4 by setZoom. x and y are crop positions passed to CropMath, with
   * 0.5 on both meaning centred.
   */
  float zoom = 1f;
  float x = .5f;
  float y = .5f;
  /**
   * Media pixel size is never below 1, so the divisions in onDraw never see zero. It stays 1x1
   * until media loads.
   */
  int mediaWidth = 1;
  int mediaHeight = 1;

  private final ExecutorService loader = Executors.newSingleThreadExecutor();
  private Drawable drawable;
  private File video;
  private MediaPlayer player;
  private Surface videoSurface;
  /**
   * prepared becomes true only after the player passes the duration check, and it gates the player
   * start and pause calls.
   */
  private boolean prepared;
  private boolean destroyed;
  /**
   * Starts true so that media loaded before any resume() call begins playing at once.
   */
  private boolean resumed = true;
  private float lastX;
  private float lastY;

  /**
   * changed fires after every pan, zoom or reset. result receives null on success or a user-facing
   * message on failure. Both run on the UI thread.
   */
  Runnable changed = () -> {};
  Consumer<String> result = message -> {};

  public CropViewport(Context context, float aspect) {
    super(context);
    this.aspect = aspect;
    setBackgroundColor(Color.BLACK);
    texture = new TextureView(context);
    texture.setVisibility(GONE);
    addView(texture, new LayoutParams(-1, -1));
    // Draws the drawable at its intrinsic size, scaled into the box. For example, a 2000x1000
    // drawable in a 1000x500 box is drawn at scale 0.5 from the box's top-left corner.
    image = new View(context) {
      protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null) return;
        var box = box();
        int save = canvas.save();
        canvas.translate(box.left, box.top);
        canvas.scale(box.width / mediaWidth, box.height / mediaHeight);
        drawable.setBounds(0, 0, mediaWidth, mediaHeight);
        drawable.draw(canvas);
        canvas.restoreToCount(save);
      }
    };
    addView(image, new LayoutParams(-1, -1));
    scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      public boolean onScale(ScaleGestureDetector detector) {
        setZoom(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
      }
    });
    // Ties the video's lifetime to the texture: the player is created when a surface appears and
    // released when the surface is destroyed.
    texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        prepareVideo(surface);
      }

      public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        redraw();
      }

      public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseVideo();
        return true;
      }

      public void onSurfaceTextureUpdated(SurfaceTexture surface) {
      }
    });
    setContentDescription("壁纸取景区域，可单指拖动、双指缩放");
  }

  protected void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    int height = MeasureSpec.getSize(heightSpec);
    // Shrinks whichever side is too long so the view matches aspect. For example, with aspect 0.5
    // and 1000x1000 available, 1000/1000 > 0.5, so width becomes 500.
    if (width / (float) Math.max(1, height) > aspect) width = Math.max(1, Math.round(height * aspect));
    else height = Math.max(1, Math.round(width / aspect));
    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // Posted so that redraw runs after the current layout pass has applied the new size.
    post(this::redraw);
  }

  CropMath.Box box() {
    return CropMath.fit(mediaWidth, mediaHeight, Math.max(1, getWidth()), Math.max(1, getHeight()), zoom, x, y);
  }

  /**
   * Claims every touch, so children never receive one and every gesture reaches onTouchEvent.
   */
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return true;
  }

  public boolean onTouchEvent(MotionEvent event) {
    // The scale detector sees every event first, and panning is suppressed while it reports a
    // pinch in progress.
    scale.onTouchEvent(event);
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      lastX = event.getX();
      lastY = event.getY();
      // Stops scrolling parents from taking over the drag until up or cancel arrives.
      getParent().requestDisallowInterceptTouchEvent(true);
      return true;
    }
    if (action == MotionEvent.ACTION_POINTER_UP) {
      // When one finger lifts, tracking restarts from a finger that remains, so the next move does
      // not jump. If index 0 lifts, index 1 is used; otherwise index 0.
      int index = event.getActionIndex() == 0 ? 1 : 0;
      lastX = event.getX(index);
      lastY = event.getY(index);
    }
    if (action == MotionEvent.ACTION_MOVE) {
      if (!scale.isInProgress() && event.getPointerCount() == 1) {
        move(event.getX() - lastX, event.getY() - lastY);
      }
      lastX = event.getX();
      lastY = event.getY();
    }
    if (action == MotionEvent.ACTION_UP) {
      performClick();
      getParent().requestDisallowInterceptTouchEvent(false);
    }
    if (action == MotionEvent.ACTION_CANCEL) getParent().requestDisallowInterceptTouchEvent(false);
    return true;
  }

  public boolean performClick() {
    super.performClick();
    return true;
  }

  public void move(float dx, float dy) {
    var box = box();
    // pan is given how far the box overhangs the view on each axis.
    x = CropMath.pan(x, dx, box.width - getWidth());
    y = CropMath.pan(y, dy, box.height - getHeight());
    redraw();
    changed.run();
  }

  public void setZoom(float next, float focusX, float focusY) {
    // Measuring the box before and after the zoom change lets anchor keep the point under the
    // pinch focus in place.
    var before = box();
    zoom = CropMath.clamp(next, 1f, 4f);
    var after = box();
    x = CropMath.anchor(before.left, before.width, after.width, getWidth(), focusX);
    y = CropMath.anchor(before.top, before.height, after.height, getHeight(), focusY);
    redraw();
    changed.run();
  }

  public void reset() {
    zoom = 1f;
    x = .5f;
    y = .5f;
    redraw();
    changed.run();
  }

  public void redraw() {
    image.invalidate();
    if (getWidth() == 0 || getHeight() == 0) return;
    var box = box();
    Matrix matrix = new Matrix();
    // Scaling by box size over view size and then moving to the box origin places video frames
    // where onDraw places an image. For example, a box 2000 wide in a 1000-wide view gives an x
    // scale of 2.
    matrix.setScale(box.width / getWidth(), box.height / getHeight());
    matrix.postTranslate(box.left, box.top);
    texture.setTransform(matrix);
  }

  public static Drawable decode(File file, int maximumPixels) throws IOException {
    // Example: an 8000x6000 source with maximumPixels 12,000,000 gives sqrt(12e6/48e6) = 0.5,
    // while 8192/8000 ≈ 1.02, so ratio is 0.5 and the target is 4000x3000. The software allocator
    // keeps the pixels in ordinary memory.
    return ImageDecoder.decodeDrawable(ImageDecoder.createSource(file), (decoder, info, source) -> {
      double width = info.getSize().getWidth();
      double height = info.getSize().getHeight();
      // 按像素总数上限及最长边 8192 等比缩小，不放大
      double ratio = Math.min(1, Math.min(Math.sqrt(maximumPixels / (width * height)),
          8192 / Math.max(width, height)));
      decoder.setTargetSize(Math.max(1, (int) Math.round(width * ratio)),
          Math.max(1, (int) Math.round(height * ratio)));
      decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    });
  }

  public void load(File file, String type) {
    // For video this only records the file and swaps visibility. The player starts now if a
    // surface already exists; otherwise onSurfaceTextureAvailable starts it. Any type other than
    // "video" is treated as an image.
    if (type.equals("video")) {
      video = file;
      texture.setVisibility(VISIBLE);
      image.setVisibility(GONE);
      if (texture.isAvailable()) prepareVideo(texture.getSurfaceTexture());
      return;
    }
    loader.execute(() -> {
      try {
        Drawable image = decode(file, 12_000_000);
        // Results return to the UI thread through post. The destroyed check drops a decode that
        // finishes after close and stops its animation.
        post(() -> {
          if (destroyed) {
            if (image instanceof AnimatedImageDrawable animated) animated.stop();
            return;
          }
          drawable = image;
          mediaWidth = Math.max(1, image.getIntrinsicWidth());
          mediaHeight = Math.max(1, image.getIntrinsicHeight());
          // Making this view the callback routes animation invalidation and frame scheduling to
          // the three methods at the end of the class.
          image.setCallback(CropViewport.this);
          if (image instanceof AnimatedImageDrawable animated) {
            animated.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            if (resumed) animated.start();
          }
          redraw();
          result.accept(null);
        });
      } catch (Exception | OutOfMemoryError error) {
        post(() -> {
          if (!destroyed) result.accept("素材无法打开，请重新导入");
        });
      }
    });
  }

  public void prepareVideo(SurfaceTexture surfaceTexture) {
    // The guard lets load, resume and the surface listener all call this method freely. It yields
    // at most one player, and none while paused or after close.
    if (video == null || player != null || destroyed || !resumed) return;
    MediaPlayer mediaPlayer = new MediaPlayer();
    player = mediaPlayer;
    videoSurface = new Surface(surfaceTexture);
    try (FileInputStream input = new FileInputStream(video)) {
      mediaPlayer.setDataSource(input.getFD(), 0, video.length());
      mediaPlayer.setSurface(videoSurface);
      mediaPlayer.setVolume(0, 0);
      mediaPlayer.setLooping(true);
      mediaPlayer.setOnErrorListener((source, what, extra) -> {
        // Comparing the source with the current player ignores events from a player that has
        // already been replaced or released.
        if (player != source) return true;
        releaseVideo();
        result.accept("视频无法预览，请更换素材");
        return true;
      });
      mediaPlayer.setOnPreparedListener(prepared -> {
        if (destroyed || player != prepared) return;
        // Rejects durations of zero or less, or more than 600,000 ms (ten minutes).
        if (prepared.getDuration() <= 0 || prepared.getDuration() > WallpaperMedia.MAX_VIDEO_MS) {
          releaseVideo();
          result.accept("视频最长支持 10 分钟");
          return;
        }
        this.prepared = true;
        mediaWidth = Math.max(1, prepared.getVideoWidth());
        mediaHeight = Math.max(1, prepared.getVideoHeight());
        redraw();
        result.accept(null);
        if (resumed) prepared.start();
      });
      mediaPlayer.prepareAsync();
    } catch (Exception error) {
      releaseVideo();
      result.accept("视频无法打开，请重新导入");
    }
  }

  public void resume() {
    resumed = true;
    if (drawable instanceof AnimatedImageDrawable animated) animated.start();
    // A ready player restarts. Otherwise, a video whose preparation was skipped while paused is
    // prepared now.
    if (prepared && player != null) player.start();
    else if (texture.isAvailable()) prepareVideo(texture.getSurfaceTexture());
  }

  public void pause() {
    resumed = false;
    if (drawable instanceof AnimatedImageDrawable animated) animated.stop();
    // Only a prepared player is paused, and any RuntimeException it throws is swallowed so pause
    // never throws.
    if (prepared && player != null) {
      try {
        player.pause();
      } catch (RuntimeException ignored) {
      }
    }
  }

  public void releaseVideo() {
    if (player != null) {
      // Listeners are cleared before release so that no late callback from this player acts on the
      // view.
      player.setOnPreparedListener(null);
      player.setOnErrorListener(null);
      player.release();
      player = null;
    }
    prepared = false;
    if (videoSurface != null) {
      videoSurface.release();
      videoSurface = null;
    }
  }

  public void close() {
    // destroyed is set first so that pending posted results and later prepare calls see it.
    // shutdownNow also drops decodes that have not yet started.
    destroyed = true;
    loader.shutdownNow();
    pause();
    releaseVideo();
    if (drawable != null) drawable.setCallback(null);
  }

  public void invalidateDrawable(Drawable changed) {
    image.invalidate();
  }

  public void scheduleDrawable(Drawable changed, Runnable action, long when) {
    // when is an uptimeMillis timestamp. It is converted to a delay, clamped at zero for times
    // already past.
    postDelayed(action, Math.max(0, when - SystemClock.uptimeMillis()));
  }

  public void unscheduleDrawable(Drawable changed, Runnable action) {
    removeCallbacks(action);
  }
}
