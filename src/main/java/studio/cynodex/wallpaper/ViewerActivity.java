/*
 * Shows a chosen still image, animated image or looping muted video full screen, or shows the
 * system wallpaper through a translucent window when no media is given, and keeps the screen on
 * until a timed session ends. onCreate sets up the window and starts decoding or attaches a video
 * surface. Whichever path finishes calls contentReady, which creates the session and, if the
 * activity is resumed, calls resumeDisplay to start playback and schedule expiry. The lifecycle
 * callbacks and the main-thread Handler runnables share the flags started, resumed, ready, expired
 * and destroyed, and each runnable checks them first so that late posts do nothing. endIfExpired
 * is the single exit path: it stops media, clears window flags and leaves the activity.
 */
package studio.cynodex.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fields are changed only on the main thread. The loader task hands its result back through
 * handler.post.
 */
public class ViewerActivity extends Activity {
    /**
     * Keys for the saved-state Bundle. The session deadline lets recreation restore the same
     * session, and the video position lets playback continue where it was.
     */
    private static final String STATE_DEADLINE = "deadline";
    private static final String STATE_VIDEO_POSITION = "video_position";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single background thread decodes images. Its result is applied only after checking
     * destroyed and isFinishing.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private FrameLayout root; private LinearLayout controls; private TextView remaining;
    private long minutes; private DisplaySession session;
    private Drawable imageDrawable; private AnimatedImageDrawable animation;
    private SurfaceView videoView; private MediaPlayer videoPlayer; private Uri videoUri;
    /**
     * started and resumed follow onStart/onStop and onResume/onPause. ready becomes true once
     * content is shown. expired is set once and never cleared, so every later endIfExpired call
     * returns true at once.
     */
    private int videoPosition; private boolean videoPrepared; private boolean resumed; private boolean expired; private boolean ready; private boolean destroyed; private boolean started;
    private final Runnable hideControls = this::hideControlPanel;
    /**
     * Runs when the session's remaining time should be used up. If endIfExpired finds it is not
     * yet time, the runnable reposts itself for the new remaining time. A non-positive value, such
     * as the -1 that means no limit, schedules nothing.
     */
    private final Runnable expireDisplay = new Runnable() { @Override public void run() { if (!resumed || !ready || destroyed || expired || session == null) return; long left = session.remaining(SystemClock.elapsedRealtime()); if (!endIfExpired(false) && left > 0) handler.postDelayed(this, left); } };
    /**
     * Refreshes the countdown while the panel is visible. Seconds are rounded up, so 61,001 ms
     * gives 62 s, shown as 01:02. Reposting after min(1 s, left) makes the last update land on the
     * deadline. -1 shows the no-limit text and does not repost.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { if (!resumed || !ready || destroyed || expired || controls.getVisibility() != View.VISIBLE) return; long now = SystemClock.elapsedRealtime(); if (endIfExpired(false)) return; long left = session.remaining(now); if (left == DisplaySession.UNLIMITED) remaining.setText("一直常亮"); else { long seconds = (left + 999) / 1000L; remaining.setText(String.format(Locale.getDefault(), "剩余 %02d:%02d", seconds / 60, seconds % 60)); } if (left > 0) handler.postDelayed(this, Math.min(1000L, left)); } };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // -1 means no limit. Any other value outside 1..1440 falls back to 15, so 0 or 2000 both
        // become 15.
        minutes = getIntent().getLongExtra("minutes", 15);
        if (minutes != DisplaySession.UNLIMITED && (minutes < 1 || minutes > 1440)) minutes = 15;
        // Without a saved deadline, the session is created later in contentReady.
        if (state != null && state.containsKey(STATE_DEADLINE)) session = DisplaySession.restore(state.getLong(STATE_DEADLINE));
        String image = getIntent().getStringExtra("image");
        boolean video = "video".equals(getIntent().getStringExtra("media_kind"));
        // Video counts as animated. A plain image that decodes as animated is caught later in
        // loadImage.
        boolean animated = video || "animation".equals(getIntent().getStringExtra("media_kind"));
        if (state != null) videoPosition = state.getInt(STATE_VIDEO_POSITION, 0);
        boolean emptyLaunch = image == null || image.isEmpty();
        // With no image, the window must be transparent and translucent so the wallpaper shows
        // through. Media is drawn on an opaque black window.
        getWindow().setBackgroundDrawable(new ColorDrawable(emptyLaunch ? Color.TRANSPARENT : Color.BLACK));
        getWindow().setFormat(emptyLaunch ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        float userBrightness = getIntent().getFloatExtra("brightness", -1f);
        // -1 keeps the system brightness. Other values are clamped to 0.05..1, so 0 becomes 0.05
        // and 1.5 becomes 1.
        attributes.screenBrightness = userBrightness == -1f ? -1f : Math.max(.05f, Math.min(1f, userBrightness));
        // Still content asks for a low rate to save power. Animated content gets 0, which leaves
        // the rate to the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { attributes.preferredRefreshRate = animated ? 0f : 30f; attributes.setWallpaperTouchEventsEnabled(false); }
        else {
            Display display = getWindowManager().getDefaultDisplay(); Display.Mode current = display.getMode(); float rate = current.getRefreshRate();
            // Below API 34, the lowest rate among modes with the current resolution is chosen:
            // modes of 120, 90 and 60 Hz at the same size give 60.
            for (Display.Mode mode : display.getSupportedModes()) if (mode.getPhysicalWidth() == current.getPhysicalWidth() && mode.getPhysicalHeight() == current.getPhysicalHeight()) rate = Math.min(rate, mode.getRefreshRate());
            attributes.preferredRefreshRate = animated ? 0f : rate;
        }
        attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attributes);
        // Power-saving balancing is used only for still content. Touch boosts are turned off so
        // that tapping to show the panel does not raise the rate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { getWindow().setFrameRatePowerSavingsBalanced(!animated); getWindow().setFrameRateBoostOnTouchEnabled(false); }
        root = new FrameLayout(this); root.setBackgroundColor(Color.TRANSPARENT); root.setContentDescription("壁纸展示。轻触显示退出按钮。");
        // Controls are built before any loading starts, because tick and revealControls read
        // controls and remaining without null checks.
        root.setOnClickListener(v -> revealControls()); setContentView(root); createControls(); hideSystemBars();
        // A restored session may already be past its deadline. In that case the activity leaves
        // before loading any media.
        if (endIfExpired(true)) return;
        if (emptyLaunch) {
            // No media given: show the system wallpaper behind the translucent window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            contentReady();
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER); root.setBackgroundColor(Color.BLACK);
        if (video) loadVideo(Uri.parse(image)); else loadImage(Uri.parse(image));
    }

    /**
     * Builds the hidden bottom panel: a countdown label that stretches with weight 1, and a close
     * button at least 48dp tall that finishes the activity.
     */
    private void createControls() {
        controls = new LinearLayout(this); controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(dp(20), dp(12), dp(10), dp(12));
        GradientDrawable surface = new GradientDrawable(); surface.setColor(0xD9272C29); surface.setCornerRadius(dp(22)); controls.setBackground(surface);
        remaining = new TextView(this); remaining.setTextColor(Color.WHITE); remaining.setTextSize(14); controls.addView(remaining, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = new TextView(this); close.setText("退出 ×"); close.setTextSize(15); close.setTextColor(Color.WHITE); close.setGravity(Gravity.CENTER); close.setPadding(dp(10), 0, dp(10), 0); close.setMinimumHeight(dp(48)); close.setOnClickListener(v -> finish());
        controls.addView(close, new LinearLayout.LayoutParams(-2, -2));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); lp.setMargins(dp(24), 0, dp(24), dp(40)); root.addView(controls, lp); controls.setVisibility(View.GONE);
        // Keeps the panel above the bars and the cutout even while they are hidden. The bottom
        // margin is at least 28dp: a 48px bar at density 2 gives max(56, 48+32) = 80px.
        root.setOnApplyWindowInsetsListener((view, insets) -> { FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controls.getLayoutParams(); int bottom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).bottom : insets.getStableInsetBottom(); params.bottomMargin = Math.max(dp(28), bottom + dp(16)); controls.setLayoutParams(params); return insets; });
    }

    private void loadImage(Uri uri) {
        // Real metrics include the areas under the system bars, which matches the full-screen
        // window.
        DisplayMetrics metrics = new DisplayMetrics(); getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        final int width = metrics.widthPixels, height = metrics.heightPixels;
        // file URIs are read directly. Other URIs go through the content resolver.
        loader.execute(() -> { try { Drawable decoded = ImageDecoder.decodeDrawable("file".equals(uri.getScheme()) ? ImageDecoder.createSource(new File(uri.getPath())) : ImageDecoder.createSource(getContentResolver(), uri), (decoder, info, source) -> {
            // Scale down to just cover the screen, capped at about 12 megapixels.
            double sourceWidth = info.getSize().getWidth(), sourceHeight = info.getSize().getHeight();
            // The cover factor is capped at 1, so small images are never upscaled, and is then
            // limited so the decoded image stays near 12 million pixels. A 4000x3000 image on a
            // 1080x2400 screen gives min(1, max(0.27, 0.8)) = 0.8, and the pixel cap gives 1, so
            // the image decodes at 3200x2400.
            double scale = Math.min(Math.min(1, Math.max(width / sourceWidth, height / sourceHeight)), Math.sqrt(12_000_000.0 / (sourceWidth * sourceHeight)));
            // Rounding up, with a floor of 1, keeps both sides positive even for tiny scales.
            decoder.setTargetSize(Math.max(1, (int) Math.ceil(sourceWidth * scale)), Math.max(1, (int) Math.ceil(sourceHeight * scale)));
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
            // If the activity is gone when the result arrives, an animated result is stopped and
            // dropped.
            handler.post(() -> { if (destroyed || isFinishing()) { if (decoded instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) decoded).stop(); return; }
                // Animated images loop forever and switch the window to a system-chosen rate,
                // replacing the still-image rate set in onCreate. Playback itself starts only in
                // startMediaPlayback.
                imageDrawable = decoded; if (decoded instanceof AnimatedImageDrawable) { animation = (AnimatedImageDrawable) decoded; animation.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE); WindowManager.LayoutParams attributes = getWindow().getAttributes(); attributes.preferredRefreshRate = 0; getWindow().setAttributes(attributes); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) getWindow().setFrameRatePowerSavingsBalanced(false); }
                // Index 0 places the image beneath the control panel.
                ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setImageDrawable(decoded); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); root.addView(image, 0, new FrameLayout.LayoutParams(-1, -1)); contentReady(); });
        } catch (Exception | OutOfMemoryError error) { handler.post(() -> { if (!destroyed && !isFinishing()) { Toast.makeText(this, "图片无法打开，请重新选择本机图片", Toast.LENGTH_LONG).show(); finish(); } }); } });
    }

    /**
     * Only attaches the surface. A player is created when the surface exists and is released when
     * the surface goes away, so each new surface gets a new player.
     */
    private void loadVideo(Uri uri) {
        videoUri = uri; videoView = new SurfaceView(this); videoView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        videoView.setOnClickListener(v -> revealControls()); root.addView(videoView, 0, new FrameLayout.LayoutParams(-1, -1));
        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { prepareVideo(); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) { releaseVideo(); }
        });
    }

    public void prepareVideo() {
        // Both surfaceCreated and onStart reach this method. The one that runs when both
        // conditions hold does the work, and the videoPlayer check stops a second player from
        // being made.
        if (!started || destroyed || expired || isFinishing() || videoPlayer != null || videoView == null || !videoView.getHolder().getSurface().isValid()) return;
        try {
            MediaPlayer player = new MediaPlayer(); videoPlayer = player;
            // Errors from a player that has already been replaced or released are ignored, so a
            // stale player cannot close the activity.
            player.setOnErrorListener((mp, what, extra) -> { if (videoPlayer == mp) playbackFailed(); return true; });
            player.setDataSource(this, videoUri); player.setDisplay(videoView.getHolder()); player.setVolume(0f, 0f); player.setLooping(true);
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            // Clips with a non-positive duration or one over 600,000 ms are rejected. A saved
            // position is kept below the duration: 61,000 saved on a 60,000 ms clip seeks to
            // 59,999.
            player.setOnPreparedListener(mp -> { if (destroyed || expired || isFinishing() || mp != videoPlayer) return; int duration = mp.getDuration(); if (duration <= 0 || duration > WallpaperMedia.MAX_VIDEO_MS) { playbackFailed(); return; } videoPrepared = true; if (videoPosition > 0) mp.seekTo(Math.min(videoPosition, duration - 1)); contentReady(); });
            player.prepareAsync();
        } catch (Exception error) { playbackFailed(); }
    }

    private void playbackFailed() {
        // Releasing first means no further callbacks come from the broken player.
        releaseVideo();
        if (!destroyed && !isFinishing()) { Toast.makeText(this, "视频无法播放，请选择手机支持的视频编码（建议 MP4 / H.264）", Toast.LENGTH_LONG).show(); finish(); }
    }

    private void startMediaPlayback() {
        // Media that was prepared in the background stays paused until the activity is resumed.
        if (!resumed || expired || destroyed || isFinishing()) return;
        if (animation != null) animation.start();
        if (videoPrepared && videoPlayer != null) try { videoPlayer.start(); } catch (IllegalStateException error) { playbackFailed(); }
    }

    private void pauseMediaPlayback() {
        if (animation != null) animation.stop();
        // The position is saved before pausing so that a new player or saved state can continue
        // from it.
        if (videoPrepared && videoPlayer != null) try { videoPosition = videoPlayer.getCurrentPosition(); if (videoPlayer.isPlaying()) videoPlayer.pause(); } catch (IllegalStateException ignored) {}
    }

    public void releaseVideo() {
        if (videoPlayer == null) return;
        if (videoPrepared) try { videoPosition = videoPlayer.getCurrentPosition(); } catch (IllegalStateException ignored) {}
        // Listeners are detached before release so that a pending prepared or error callback from
        // the old player does nothing. videoPosition is kept for the next prepare.
        MediaPlayer old = videoPlayer; videoPlayer = null; videoPrepared = false; old.setOnPreparedListener(null); old.setOnErrorListener(null); old.release();
    }

    /**
     * The session clock starts only when content is shown, unless a restored session exists. If
     * the activity is not resumed yet, onResume calls resumeDisplay.
     */
    private void contentReady() { ready = true; if (session == null) session = new DisplaySession(SystemClock.elapsedRealtime(), minutes); if (resumed) resumeDisplay(); }
    private void resumeDisplay() {
        if (endIfExpired(true)) return;
        startMediaPlayback();
        // Starting media can finish the activity through playbackFailed. In that case the screen
        // is not kept on and no timer is armed.
        if (isFinishing()) return;
        // Callbacks are removed before reposting so that repeated resumes never stack copies.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); handler.removeCallbacks(expireDisplay); long left = session.remaining(SystemClock.elapsedRealtime());
        if (left > 0) handler.postDelayed(expireDisplay, left);
        handler.removeCallbacks(tick); if (controls.getVisibility() == View.VISIBLE) tick.run();
    }
    /**
     * The panel hides again after 4 seconds. Before content is ready, the label shows loading text
     * instead of a countdown.
     */
    private void revealControls() { controls.setVisibility(View.VISIBLE); handler.removeCallbacks(tick); if (ready && resumed && !expired) tick.run(); else if (!ready) remaining.setText("正在加载壁纸…"); handler.removeCallbacks(hideControls); if (!expired) handler.postDelayed(hideControls, 4000); }
    /**
     * Once expired, the panel is left as it is. The tick stops either way.
     */
    public void hideControlPanel() { if (controls != null && !expired) controls.setVisibility(View.GONE); handler.removeCallbacks(tick); }
    public boolean endIfExpired(boolean returnHome) {
        if (expired) return true; if (session == null) return false;
        // The session decides the action from the current time. returnHome is passed as
        // true from the creation and resume paths.
        DisplaySession.ExpiryAction action = session.expiryAction(SystemClock.elapsedRealtime(), returnHome);
        if (action == DisplaySession.ExpiryAction.NONE) return false; expired = true; pauseMediaPlayback(); releaseVideo(); handler.removeCallbacks(tick); handler.removeCallbacks(hideControls); handler.removeCallbacks(expireDisplay);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front with
        // display_expired set. The other action closes the whole task.
        if (action == DisplaySession.ExpiryAction.RETURN_HOME) { Intent home = new Intent(this, MainActivity.class); home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); home.putExtra(MainActivity.EXTRA_DISPLAY_EXPIRED, true); startActivity(home); finish(); } else finishAffinity();
        return true;
    }
    /**
     * Bars are hidden and a swipe shows them briefly. This is re-applied on focus and on resume
     * because the system can show them again.
     */
    private void hideSystemBars() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { getWindow().setDecorFitsSystemWindows(false); WindowInsetsController controller = getWindow().getInsetsController(); if (controller != null) { controller.hide(WindowInsets.Type.systemBars()); controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); } } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) hideSystemBars(); }
    /**
     * started is set before prepareVideo so its guard passes. If the surface is not valid yet,
     * surfaceCreated prepares the player later.
     */
    @Override protected void onStart() { super.onStart(); started = true; if (videoView != null) prepareVideo(); }
    @Override protected void onResume() { super.onResume(); resumed = true; hideSystemBars(); if (!endIfExpired(true) && ready) resumeDisplay(); }
    /**
     * Stops timers and playback and drops keep-screen-on so a paused viewer does not hold the
     * screen. Hiding the panel avoids showing a stale countdown on return.
     */
    @Override protected void onPause() { resumed = false; handler.removeCallbacks(tick); handler.removeCallbacks(hideControls); handler.removeCallbacks(expireDisplay); pauseMediaPlayback(); if (controls != null) controls.setVisibility(View.GONE); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); super.onPause(); }
    @Override protected void onStop() { started = false; releaseVideo(); super.onStop(); }
    /**
     * The session deadline is saved, so a restore rebuilds the same session instead of starting a
     * new one.
     */
    @Override protected void onSaveInstanceState(Bundle state) { if (session != null) state.putLong(STATE_DEADLINE, session.deadline()); if (videoPrepared && videoPlayer != null) try { videoPosition = videoPlayer.getCurrentPosition(); } catch (IllegalStateException ignored) {} state.putInt(STATE_VIDEO_POSITION, videoPosition); super.onSaveInstanceState(state); }
    /**
     * The destroyed flag and the cleared handler make any pending result a no-op. Clearing the
     * drawable callback detaches the image from the view hierarchy.
     */
    @Override protected void onDestroy() { destroyed = true; handler.removeCallbacksAndMessages(null); loader.shutdownNow(); pauseMediaPlayback(); releaseVideo(); if (imageDrawable != null) imageDrawable.setCallback(null); animation = null; imageDrawable = null; super.onDestroy(); }
    /**
     * Converts dp to pixels: 24 at density 2.75 gives 66.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
