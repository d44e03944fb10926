/*
 * Lets the user pan and zoom a saved image, GIF or video to fit the screen, then applies it as a
 * static wallpaper or hands it to the system live-wallpaper preview. onCreate reads the media path
 * and kind from the "settings" preferences, builds the UI, restores zoom and position, and starts
 * loading through the viewport; the viewport's result callback unlocks the Apply button. Static
 * targets are rendered on a single worker thread and reported back through a main-thread handler.
 * The live path stages the crop in CropState, launches the system preview, and then in
 * onActivityResult confirms, retries or cancels the staged token. The ready, busy and destroyed
 * flags gate every step across these paths.
 */
package studio.cynodex.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CropActivity extends Activity {
 /**
  * One worker thread, so static renders run one at a time and off the main thread.
  */
 private final ExecutorService worker = Executors.newSingleThreadExecutor();
 /**
  * Worker results are posted here so UI changes happen on the main thread; onDestroy clears its
  * queue.
  */
 private final Handler handler = new Handler(Looper.getMainLooper());
 private CropViewport viewport;
 private TextView status, apply;
 private SeekBar zoomBar;
 private CropState store;
 private File file;
 /**
  * Only "image", "animation" or "video" get past onCreate's check.
  */
 private String kind;
 /**
  * The file name, used as the prefix for the per-file zoom and position kept in "crop_edits".
  */
 private String key;
 /**
  * Returned by store.stage for a live-wallpaper attempt, then later applied or cancelled; kept in
  * saved state so it survives recreation while the system preview is open.
  */
 private String token;
 private boolean leftForSystem;
 /**
  * Whether this app's wallpaper service was already the current live wallpaper before the preview
  * opened; without it, an existing wallpaper could not be told apart from a newly applied one.
  */
 private boolean systemStartedWithCurrent;
 /**
  * ready is set once the viewport reports a load without error; busy is held while an apply is in
  * flight; destroyed stops late callbacks from touching the UI.
  */
 private boolean ready;
 private boolean busy;
 private boolean destroyed;
 /**
  * Holds the open picker or confirm dialog, so a second copy is not opened and onDestroy can
  * dismiss it.
  */
 private Dialog targetDialog;
 /**
  * Full display size in pixels; it sets the viewport's aspect ratio and the output bitmap size.
  */
 private int screenW, screenH;

 public static void open(Activity activity) {
  activity.startActivity(new Intent(activity, CropActivity.class));
 }

 @Override public void onCreate(Bundle state) {
  super.onCreate(state);
  try {
   SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
   String image = settings.getString("image", "");
   kind = settings.getString("media_kind", "image");
   // Every failure in onCreate throws, so the catch below shows its message as a toast and closes
   // the screen.
   if (image.isEmpty()) throw new IOException("请先导入图片、GIF 或视频");
   file = new File(Uri.parse(image).getPath());
   store = new CropState(getFilesDir());
   if (!store.valid(file)) throw new IOException("素材不可用，请重新导入");
   if (!kind.equals("image") && !kind.equals("animation") && !kind.equals("video"))
   throw new IOException("素材类型不支持");
   DisplayMetrics metrics = new DisplayMetrics();
   // getRealMetrics gives the whole display, system bar areas included, which is the area a
   // wallpaper covers.
   getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
   screenW = metrics.widthPixels;
   screenH = metrics.heightPixels;
   getWindow().setStatusBarColor(0xFF141915);
   getWindow().setNavigationBarColor(0xFF141915);
   FrameLayout root = new FrameLayout(this);
   root.setBackgroundColor(0xFF141915);
   // For example, a 1080x2400 screen gives an aspect of 0.45 for the crop frame.
   viewport = new CropViewport(this, screenW / (float) screenH);
   root.addView(viewport, new FrameLayout.LayoutParams(-1, -1));
   LinearLayout top = new LinearLayout(this);
   top.setGravity(Gravity.CENTER_VERTICAL);
   top.addView(button("返回", this::finish), new LinearLayout.LayoutParams(dp(56), dp(40)));
   top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
   top.addView(button("重置", () -> viewport.reset()), new LinearLayout.LayoutParams(dp(56), dp(40)));
   root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
   LinearLayout bottom = new LinearLayout(this);
   bottom.setOrientation(LinearLayout.VERTICAL);
   bottom.setGravity(Gravity.CENTER);
   status = text("正在读取素材…", 11);
   status.setGravity(Gravity.CENTER);
   status.setTextColor(CapsuleUi.TEXT_DIM);
   apply = button("应用", this::apply);
   apply.setTextSize(16);
   apply.setTextColor(Color.WHITE);
   apply.setPadding(dp(34), 0, dp(34), 0);
   GradientDrawable applyBg = new GradientDrawable();
   applyBg.setColor(0xB3101418);
   applyBg.setCornerRadius(dp(25));
   apply.setBackground(applyBg);
   bottom.addView(status, new LinearLayout.LayoutParams(-1, -2));
   bottom.addView(apply, new LinearLayout.LayoutParams(-2, dp(50)));
   // Stays disabled until the viewport's result callback reports a successful load.
   apply.setEnabled(false);
   root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
   // Insets are added to fixed margins so the top and bottom bars clear the status and navigation
   // bars.
   root.setOnApplyWindowInsetsListener((v, insets) -> {
    top.setPadding(dp(12), dp(10) + insets.getSystemWindowInsetTop(), dp(12), 0);
    bottom.setPadding(0, 0, 0, dp(26) + insets.getSystemWindowInsetBottom());
    return insets;
   });
   key = file.getName();
   SharedPreferences remembered = getSharedPreferences("crop_edits", MODE_PRIVATE);
   // Saved instance state wins over the position remembered for this file.
   viewport.zoom = CropMath.clamp(state != null ? state.getFloat("zoom", 1f)
   : remembered.getFloat(key + ".zoom", 1f), 1f, 4f);
   viewport.x = CropMath.clamp(state != null ? state.getFloat("x", .5f)
   : remembered.getFloat(key + ".x", .5f), 0f, 1f);
   viewport.y = CropMath.clamp(state != null ? state.getFloat("y", .5f)
   : remembered.getFloat(key + ".y", .5f), 0f, 1f);
   // Only a recreated activity brings back a pending live-wallpaper token and its flags; a fresh
   // open starts with none.
   if (state != null) {
    token = state.getString("token");
    leftForSystem = state.getBoolean("system", false);
    systemStartedWithCurrent = state.getBoolean("system_started_current", false);
   }
   viewport.changed = () -> {};
   // Runs when loading ends: null means success and clears the status text; any other value is
   // shown as the status.
   viewport.result = error -> {
    if (destroyed) return;
    ready = error == null;
    if (error != null) status.setText(error);
    else {
     status.setText("");
     viewport.changed.run();
    }
    // Apply stays off while busy, so a load that finishes during an apply cannot re-enable it.
    apply.setEnabled(ready && !busy);
   };
   setContentView(root);
   hideStatusBar();
   // Loading starts last, after both callbacks are set, so the result cannot arrive before they
   // exist.
   viewport.load(file, kind);
  } catch (Exception error) {
   Toast.makeText(this, error.getMessage() == null ? "请先选择素材" : error.getMessage(),
   Toast.LENGTH_LONG).show();
   finish();
  }
 }

 public WindowInsets applyEdgeInsets(View view, WindowInsets insets) {
  view.setPadding(dp(16) + insets.getSystemWindowInsetLeft(), dp(8) + insets.getSystemWindowInsetTop(),
  dp(16) + insets.getSystemWindowInsetRight(), dp(12) + insets.getSystemWindowInsetBottom());
  return insets;
 }

 /**
  * Each step moves the view by 6% of its size; on a 1000 px wide viewport that is 60 px.
  */
 public void moveLeft() { viewport.move(-viewport.getWidth() * .06f, 0); }
 public void moveUp() { viewport.move(0, -viewport.getHeight() * .06f); }
 /**
  * Resets the center to the middle; the zero move makes the viewport apply the new values.
  */
 public void center() { viewport.y = .5f; viewport.x = .5f; viewport.move(0, 0); }
 public void moveDown() { viewport.move(0, viewport.getHeight() * .06f); }
 public void moveRight() { viewport.move(viewport.getWidth() * .06f, 0); }

 public void apply() {
  if (!ready || busy) return;
  // Images get only the three static targets; GIFs and videos also get the live-wallpaper option.
  if (kind.equals("image")) showTargetPicker();
  else showVideoTargetPicker();
 }

  private void showTargetPicker() {
  // Tapping Apply again while the picker is showing does nothing.
  if (targetDialog != null && targetDialog.isShowing()) return;
  final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
  LinearLayout panel = new LinearLayout(this);
  panel.setOrientation(LinearLayout.VERTICAL);
  panel.setGravity(Gravity.CENTER);
  panel.setBackgroundColor(0x99000000);
  panel.setClickable(true);
  // The panel fills the screen, so a tap outside the buttons dismisses the dialog.
  panel.setOnClickListener(v -> dialog.dismiss());
  TextView title = text("应用到", 13);
  title.setGravity(Gravity.CENTER);
  title.setTextColor(CapsuleUi.TEXT_DIM);
  LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(-2, -2);
  titleP.bottomMargin = dp(14);
  panel.addView(title, titleP);
  // 1, 2 and 3 are WallpaperManager.FLAG_SYSTEM, FLAG_LOCK and both together, and they go straight
  // to setBitmap.
  int[] modes = {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK};
  String[] labels = {"桌面", "锁屏", "桌面和锁屏"};
  for (int j = 0; j < 3; j++) {
   final int mode = modes[j];
   TextView btn = capsule(labels[j], false, () -> {
    dialog.dismiss();
    applySelection(mode);
   });
   LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(dp(210), dp(50));
   btnP.bottomMargin = dp(10);
   panel.addView(btn, btnP);
  }
  TextView cancel = capsule("取消", () -> dialog.dismiss());
  cancel.setTextColor(CapsuleUi.TEXT_DIM);
  LinearLayout.LayoutParams cancelP = new LinearLayout.LayoutParams(dp(210), dp(44));
  cancelP.topMargin = dp(6);
  panel.addView(cancel, cancelP);
  dialog.setContentView(panel, new ViewGroup.LayoutParams(-1, -1));
  Window window = dialog.getWindow();
  if (window != null) {
   window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
   window.setDimAmount(0);
   window.setLayout(-1, -1);
  }
  targetDialog = dialog;
  dialog.show();
 }

 private void showVideoTargetPicker() {
  if (targetDialog != null && targetDialog.isShowing()) return;
  CapsuleUi ui = new CapsuleUi(this);
  boolean gif = "animation".equals(kind);
  ui.title(gif ? "应用动图壁纸" : "应用视频壁纸");
  ui.message(gif ? "前三个用当前画面（静态），最后一个是动图循环（需系统确认）"
  : "前三个用当前画面（静态），最后一个是视频循环（需系统确认）");
  ui.addPill("桌面 · 静态", false, () -> applySelection(WallpaperManager.FLAG_SYSTEM));
  ui.addPill("锁屏 · 静态", false, () -> applySelection(WallpaperManager.FLAG_LOCK));
  ui.addPill("桌面和锁屏 · 静态", false, () -> applySelection(WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK));
  // Mode 0 is the live path; modes 1 to 3 render the current frame as a still image.
  ui.addPill("动态壁纸 · 系统确认", false, () -> applySelection(0));
  ui.addCancel();
  targetDialog = ui.dialog;
  ui.show();
 }

 private TextView capsule(String label, Runnable onTap) { return capsule(label, false, onTap); }

 private TextView capsule(String label, boolean primary, Runnable onTap) {
  TextView v = text(label, 15);
  v.setTextColor(Color.WHITE);
  v.setGravity(Gravity.CENTER);
  v.setPadding(dp(28), 0, dp(28), 0);
  GradientDrawable bg = new GradientDrawable();
  bg.setColor(primary ? CapsuleUi.ACCENT : 0xCC14191D);
  bg.setCornerRadius(dp(25));
  bg.setStroke(dp(1), primary ? 0x00FFFFFF : 0x33FFFFFF);
  v.setBackground(bg);
  v.setOnClickListener(x -> onTap.run());
  return v;
 }

 /**
  * Turns a list index into a mode through the given array; for example, index 2 of {1, 2, 3} gives
  * mode 3.
  */
 public void onSelectionChosen(int[] modes, DialogInterface dialog, int which) {
  applySelection(modes[which]);
 }

 // Mode 0 hands the staged crop to the system live wallpaper preview; 1-3 set a static bitmap.
 private void applySelection(final int mode) {
  // Guards again because dialog buttons can fire after state has changed.
  if (!ready || busy) return;
  busy = true;
  apply.setEnabled(false);
  // The worker gets copies, so gestures made after this point do not change the render in
  // progress.
  final float zoom = viewport.zoom, x = viewport.x, y = viewport.y;
  // The position is saved before applying, so reopening this file restores it even if the apply
  // fails.
  getSharedPreferences("crop_edits", MODE_PRIVATE).edit().putFloat(key + ".zoom", zoom)
  .putFloat(key + ".x", x).putFloat(key + ".y", y).apply();
  if (mode == 0) {
   try {
    token = store.stage(file, kind, zoom, x, y);
    // Read before the preview opens and compared with the service afterwards in
    // finishSystemResult.
    systemStartedWithCurrent = currentService();
    WallpaperManager manager = WallpaperManager.getInstance(this);
    if (!manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed())
    throw new IOException("此设备暂不允许设置动态壁纸");
    Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
    .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
     new ComponentName(this, CropWallpaperService.class));
    leftForSystem = true;
    try {
     // Request code 72 is the only one onActivityResult handles. If the direct preview is missing
     // or refused, the general live-wallpaper chooser is tried; if that also fails, the staged
     // token is cancelled.
     startActivityForResult(intent, 72);
    } catch (ActivityNotFoundException | SecurityException first) {
     try {
      startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), 72);
      Toast.makeText(this, "请选择「留景 · 位置可调壁纸」并确认应用", Toast.LENGTH_LONG).show();
     } catch (RuntimeException second) {
      leftForSystem = false;
      store.cancel(token);
      throw second;
     }
    }
    // busy is cleared but Apply stays disabled; result handling re-enables it once the outcome is
    // known.
    busy = false;
    status.setText("请在系统预览中确认应用；返回可继续调整");
   } catch (Exception error) {
    leftForSystem = false;
    try { store.cancel(token); } catch (IOException ignored) {}
    fail("设置失败：" + (error.getMessage() == null ? "系统壁纸入口不可用" : error.getMessage()));
   }
   return;
  }
  // Videos are rendered from one extracted frame; images and GIFs are decoded as drawables.
  if ("video".equals(kind)) {
   status.setText("正在截取视频画面…");
   worker.execute(() -> applyVideoFrame(zoom, x, y, mode));
  } else {
   status.setText("正在应用壁纸…");
   worker.execute(() -> {
    Drawable base;
    try {
     // The decode is given the same 12,000,000 limit that caps the output size.
     base = CropViewport.decode(file, 12_000_000);
    } catch (Throwable error) {
     postFail(error);
     return;
    }
    applyDrawable(base, zoom, x, y, mode);
   });
  }
 }

 public void applyVideoFrame(float zoom, float horizontal, float vertical, int mode) {
  final Drawable base;
  try {
   MediaMetadataRetriever retriever = new MediaMetadataRetriever();
   Bitmap frame;
   try {
    retriever.setDataSource(file.getPath());
    // Takes the sync frame closest to time 0, which is the first keyframe.
    frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
   } finally {
    retriever.release();
   }
   // A null frame means no picture could be extracted, and that is reported the same way as an
   // exception.
   if (frame == null) {
    postFail(new IOException("无法读取视频画面，请更换素材"));
    return;
   }
   base = new BitmapDrawable(getResources(), frame);
  } catch (Throwable error) {
   postFail(error);
   return;
  }
  applyDrawable(base, zoom, horizontal, vertical, mode);
 }

 /**
  * Worker errors are handed to fail on the main thread; a null message is replaced with a generic
  * retry hint.
  */
 private void postFail(final Throwable error) {
  handler.post(new Runnable() {
   @Override public void run() {
    fail("设置失败：" + (error.getMessage() == null ? "请重试或更换图片" : error.getMessage()));
   }
  });
 }

 /**
  * Runs on the worker thread. It draws the crop into a screen-shaped bitmap and sets it for the
  * chosen targets.
  */
 private void applyDrawable(final Drawable base, final float zoom, final float horizontal,
 final float vertical, final int mode) {
  Bitmap output = null;
  try {
   WallpaperManager manager = WallpaperManager.getInstance(this);
   if (!manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed())
   throw new IOException("此设备暂不允许设置壁纸");
   // Cap the output at about 12 megapixels.
   float scale = (float) Math.min(1.0, Math.sqrt(12_000_000.0 / ((double) screenW * screenH)));
   int width = Math.max(1, Math.round(screenW * scale));
   int height = Math.max(1, Math.round(screenH * scale));
   output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
   Canvas canvas = new Canvas(output);
   canvas.drawColor(Color.BLACK);
   // CropMath.fit gives the box the whole source should fill in output pixels; the translate and
   // scale below map source pixels into that box.
   CropMath.Box target = CropMath.fit(base.getIntrinsicWidth(), base.getIntrinsicHeight(),
   width, height, zoom, horizontal, vertical);
   canvas.translate(target.left, target.top);
   canvas.scale(target.width / base.getIntrinsicWidth(),
   target.height / base.getIntrinsicHeight());
   base.setBounds(0, 0, base.getIntrinsicWidth(), base.getIntrinsicHeight());
   base.draw(canvas);
   // A result of zero or less is treated as the system rejecting the wallpaper.
   int result = manager.setBitmap(output, new Rect(0, 0, width, height), true, mode);
   if (result <= 0) throw new IOException("系统未接受壁纸，请重试");
   // The label follows the same 1/2/3 mapping as the picker, for the success toast.
   String label = mode == (WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK) ? "桌面和锁屏" : mode == WallpaperManager.FLAG_LOCK ? "锁屏" : "桌面";
   handler.post(new Runnable() {
    @Override public void run() {
     if (destroyed) return;
     Toast.makeText(CropActivity.this, "壁纸已应用到" + label, Toast.LENGTH_LONG)
      .show();
     finish();
    }
   });
  } catch (Exception error) {
   postFail(error);
  } catch (OutOfMemoryError error) {
   postFail(error);
  } finally {
   // The output bitmap is recycled whether the apply succeeded or not.
   if (output != null) output.recycle();
  }
 }

 /**
  * True only when the current live wallpaper is this app's CropWallpaperService; any runtime error
  * counts as false.
  */
 private boolean currentService() {
  try {
   WallpaperInfo info = WallpaperManager.getInstance(this).getWallpaperInfo();
   ComponentName component = new ComponentName(this, CropWallpaperService.class);
   return info != null && component.equals(info.getComponent());
  } catch (RuntimeException error) {
   return false;
  }
 }

 /**
  * Writes a nanoTime value, which changes on every call, so each successful apply produces a new
  * "revision" value.
  */
 private void signal() {
  getSharedPreferences("crop_events", MODE_PRIVATE).edit().putLong("revision", System.nanoTime())
  .apply();
 }

 /**
  * Called when the user returns from the preview. busy is set so Apply stays locked while the
  * outcome is checked.
  */
 @Override protected void onActivityResult(int request, int result, Intent data) {
  super.onActivityResult(request, result, data);
  if (request != 72) return;
  leftForSystem = false;
  busy = true;
  status.setText("正在确认系统应用结果…");
  finishSystemResult(result, 0);
 }

 // The system may report the live wallpaper late, so the check is retried a few times.
 private void finishSystemResult(final int result, final int attempts) {
  if (destroyed) return;
  try {
   // It counts as applied on RESULT_OK, or when the service was not current before and is now. A
   // service that was already current proves nothing.
   boolean applied = result == RESULT_OK || (!systemStartedWithCurrent && currentService());
   // If store.apply returns false, the code falls through to the retry logic, just as when nothing
   // was applied.
   if (applied && store.apply(token)) {
    signal();
    Toast.makeText(this, "动态壁纸已应用，位置已保存", Toast.LENGTH_LONG).show();
    finish();
    return;
   }
  } catch (IOException error) {
   busy = false;
   status.setText("壁纸状态未能保存，请重新确认");
   apply.setEnabled(ready);
   return;
  }
  // Attempts 0 to 2 each schedule one more check after 400 ms, so there are four checks over about
  // 1.2 s.
  if (attempts < 3) {
   handler.postDelayed(new Runnable() {
    @Override public void run() { finishSystemResult(result, attempts + 1); }
   }, 400);
   return;
  }
  // If the service is not current now, or was not current before, nothing was applied, so the
  // token is cancelled. Only the ambiguous case, where it was current before and still is, asks
  // the user.
  if (!systemStartedWithCurrent || !currentService()) {
   try { store.cancel(token); } catch (IOException error) {
    busy = false;
    status.setText("壁纸状态未能保存，请重新确认");
    apply.setEnabled(ready);
    return;
   }
   busy = false;
   status.setText("未更改桌面壁纸，可继续调整");
   apply.setEnabled(ready);
   return;
  }
  status.setText("系统未返回明确结果，请确认是否已应用");
  CapsuleUi ui = new CapsuleUi(this);
  ui.title("确认应用结果");
  ui.message("你是否已在系统预览中确认应用？");
  ui.addPill("已确认应用", true, new Runnable() {
   @Override public void run() {
    try {
     if (!store.apply(token)) throw new IOException("状态未能保存");
     signal();
     Toast.makeText(CropActivity.this, "壁纸位置已保存", Toast.LENGTH_LONG).show();
     finish();
    } catch (IOException error) {
     fail("壁纸状态未能保存，请重新确认");
    }
   }
  });
  ui.addPill("没有应用", false, this::cancelSystemPreview);
  // Backing out of the dialog counts the same as choosing "not applied".
  ui.dialog.setOnCancelListener(dialog -> cancelSystemPreview());
  targetDialog = ui.dialog;
  ui.show();
 }

 private void cancelSystemPreview() {
  // Errors while cancelling are ignored here, so the screen always returns to an editable state.
  try { store.cancel(token); } catch (IOException ignored) {}
  busy = false;
  status.setText("未更改壁纸位置，可继续调整");
  apply.setEnabled(ready);
 }

 /**
  * Every error path ends here: it clears busy and re-enables Apply only if the media loaded.
  */
 private void fail(String message) {
  if (destroyed) return;
  busy = false;
  status.setText(message);
  apply.setEnabled(ready);
  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
 }

 @Override protected void onSaveInstanceState(Bundle state) {
  super.onSaveInstanceState(state);
  if (viewport != null) {
   state.putFloat("zoom", viewport.zoom);
   state.putFloat("x", viewport.x);
   state.putFloat("y", viewport.y);
  }
  // The token and flags are saved even without a viewport, so a pending preview outcome survives
  // recreation.
  state.putString("token", token);
  state.putBoolean("system", leftForSystem);
  state.putBoolean("system_started_current", systemStartedWithCurrent);
 }
 /**
  * The status bar is hidden again on resume because returning from the system preview can bring it
  * back.
  */
 @Override protected void onResume() { super.onResume(); hideStatusBar(); if (viewport != null) viewport.resume(); }
 @Override protected void onPause() { if (viewport != null) viewport.pause(); super.onPause(); }
 /**
  * destroyed is set first so that posted or late callbacks return early; pending retries are
  * dropped from the handler.
  */
 @Override protected void onDestroy() {
  destroyed = true;
  if (targetDialog != null) targetDialog.dismiss();
  if (viewport != null) viewport.close();
  worker.shutdown();
  handler.removeCallbacksAndMessages(null);
  super.onDestroy();
 }
 /**
  * From API 30 it uses WindowInsetsController; if that is not available or throws, it uses the
  * older system UI flags.
  */
 @SuppressWarnings("deprecation")
 private void hideStatusBar() { try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { WindowInsetsController c = getWindow().getDecorView().getWindowInsetsController(); if (c != null) { c.hide(WindowInsets.Type.statusBars()); c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); return; } } getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_FULLSCREEN); } catch (Throwable ignored) { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_FULLSCREEN); } }
 /**
  * Converts dp to pixels at the display density; at density 2.75, dp(16) gives 44.
  */
 private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
 private TextView text(String value, int sp) { TextView v = new TextView(this); v.setText(value); v.setTextSize(sp); v.setTextColor(0xFFE1E7E0); return v; }
 private TextView button(String label, final Runnable action) { TextView v = text(label, 14); v.setGravity(Gravity.CENTER); v.setMinHeight(dp(44)); v.setClickable(true); v.setFocusable(true); v.setOnClickListener(x -> action.run()); return v; }
}
