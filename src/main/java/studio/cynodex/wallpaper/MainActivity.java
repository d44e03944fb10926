/*
 * Runs the home screen of a wallpaper app: the user picks an image, GIF or video through a gallery
 * app, the media is copied into a WallpaperArchive, and the current choice is kept as a file URI
 * under "image" in the "settings" preferences. The archive appears as a two-column card grid and
 * as a history sheet, and picking an entry makes it current and offers fullscreen viewing or
 * CropActivity. Views are never updated directly after a selection change: every path writes
 * "image" or "history_revision", and the preference listener re-renders the grid. Thumbnails are
 * decoded on a two-thread pool into a shared LruCache and delivered through runOnUiThread after
 * checking the view tag and isDestroyed. A pending desktop preview is tracked by a token, two
 * component names and a DesktopPreviewSession, which survive recreation and are settled on resume
 * or activity result.
 */
package studio.cynodex.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    /**
     * ARGB palette; PAPER is also used for the status bar, navigation bar and root background so
     * the page reads as one surface.
     */
    private static final int INK = 0xff26372e;
    private static final int MUTED = 0xff787e76;
    private static final int PAPER = 0xfff7f6f2;
    /**
     * Request codes that onActivityResult uses to tell results apart; PICK_VIDEO also becomes the
     * video flag passed to importGalleryMedia.
     */
    private static final int PICK_IMAGE = 41;
    private static final int PICK_VIDEO = 42;
    private static final int SET_DESKTOP = 43;
    /**
     * Created once per process when the class loads. Imports write it to "image_import_process",
     * and onCreate compares it so that a recreated activity in the same process does not start a
     * second import of the same media, while a new process does retry it.
     */
    private static final String PROCESS_TOKEN = UUID.randomUUID().toString();
    /**
     * Package-visible key; when an incoming intent carries it as true, showExpiryNotice shows a
     * toast once.
     */
    static final String EXTRA_DISPLAY_EXPIRED = "display_expired";

    private SharedPreferences prefs;
    private WallpaperArchive archive;
    private ScrollView homeScroll;
    private LinearLayout recentGrid;
    /**
     * Card size and gap in pixels; they stay 0 until renderRecentWallpapers has measured the
     * layout, and historyCardH <= 0 is what triggers that deferred measurement.
     */
    private int historyCardW, historyCardH, historyGap;
    private LinearLayout addBar;
    private Dialog historyDialog;
    /**
     * Bounded at 24 MiB of bitmap memory because sizeOf returns allocation bytes, not one per
     * entry. Grid cards use keys of the form path@WxH and history rows use the bare path, so the
     * two sizes of the same file never collide.
     */
    private final LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override public int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getAllocationByteCount();
        }
    };
    /**
     * Decodes card and history thumbnails off the main thread; shut down in onDestroy, after which
     * both loaders stop submitting work.
     */
    private final ExecutorService thumbnails = Executors.newFixedThreadPool(2);

    /**
     * Public entry point for the desktop wallpaper flow; all positioning and applying happens in
     * CropActivity.open.
     */
    public void setDesktopWallpaper() {
        CropActivity.open(this);
    }
    /**
     * Progress sheet shown only for user-started imports; dismissed from the import callbacks and
     * from onDestroy.
     */
    private Dialog importDialog;
    private TextView sourceValue;
    /**
     * Non-null while a desktop preview is pending; it is the key handed to
     * DesktopWallpaperStore.apply or cancel, and is cleared together with the two component fields
     * below.
     */
    private String desktopToken;
    /**
     * Flattened component the pending preview is expected to make active, compared with
     * currentDesktopComponent() when the preview returns.
     */
    private String desktopComponent;
    /**
     * Component that was active before the preview started, used to tell a real change apart from
     * an unchanged wallpaper when the result is not RESULT_OK.
     */
    private String previousDesktopComponent;
    /**
     * True only between onResume and onPause; DesktopPreviewSession.canFinish uses it to decide
     * whether a returned preview can be settled yet.
     */
    private boolean foreground;

    /**
     * Holds leftApp, hasResult and result for the pending preview; these are copied to and from
     * the instance state bundle so recreation does not lose them.
     */
    private final DesktopPreviewSession desktopSession = new DesktopPreviewSession();

    /**
     * Registered in onCreate before the views exist, so the recentGrid null check ignores changes
     * made during startup; only "image" and "history_revision" rebuild the grid, since other keys
     * do not change what it shows.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsChanged =
            (sharedPreferences, key) -> {
                if (recentGrid == null || isDestroyed()) return;
                refresh();
                if ("image".equals(key) || "history_revision".equals(key)) {
                    renderRecentWallpapers();
                }
            };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every selection, duration and import marker below lives in this one preferences file,
        // which is also what the listener watches.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Reset any stored brightness override to the system default.
        if (prefs.getFloat("brightness", -1f) != -1f) {
            prefs.edit().putFloat("brightness", -1f).apply();
        }
        // A stored duration below 1 minute is replaced by the default of 5, the same default every
        // getLong("minutes", 5) call uses.
        if (prefs.getLong("minutes", 5) < 1) prefs.edit().putLong("minutes", 5).apply();

        // Restores the pending desktop preview saved in onSaveInstanceState, so a preview started
        // before the activity was recreated can still be applied or cancelled in onResume.
        if (savedInstanceState != null) {
            desktopToken = savedInstanceState.getString("desktop_token");
            desktopComponent = savedInstanceState.getString("desktop_component");
            previousDesktopComponent = savedInstanceState.getString("previous_desktop_component");
            desktopSession.leftApp = savedInstanceState.getBoolean("desktop_left_app", false);
            desktopSession.hasResult = savedInstanceState.getBoolean("desktop_has_result", false);
            desktopSession.result = savedInstanceState.getInt("desktop_result", RESULT_CANCELED);
        }
        prefs.registerOnSharedPreferenceChangeListener(settingsChanged);
        // On failure archive stays null; each later use checks for that: imports show a toast, the
        // history link opens the gallery, and the grid shows its empty card.
        try {
            archive = new WallpaperArchive(new File(getFilesDir(), "wallpapers"));
        } catch (IOException e) {
            Toast.makeText(this, "壁纸历史暂不可用，请检查剩余空间", Toast.LENGTH_LONG).show();
        }

        getWindow().setStatusBarColor(PAPER);
        getWindow().setNavigationBarColor(PAPER);

        // Centered content with a fixed, always-visible bottom bar.
        ScrollView scroll = new ScrollView(this);
        // Kept so the grid can read the scroll height when sizing cards and so a finished import
        // can scroll back to the top.
        homeScroll = scroll;
        // Stretches the page to at least the viewport height even when there are few cards.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(PAPER);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding reserves room so scrolled content can clear the bar.
        page.setPadding(dp(24), dp(14), dp(24), dp(96));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the page scrolls vertically but always
        // fills the width.
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        // Keep the content clear of the side system insets while the
        // background fills the full width.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), 0,
                    insets.getSystemWindowInsetRight(), 0);
            // Consuming the insets here stops them from being applied again to the page inside the
            // scroll view.
            return insets.consumeSystemWindowInsets();
        });

        TextView slogan = text("让喜欢的画面，留在眼前。", 24, INK);
        slogan.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        slogan.setLineSpacing(dp(6), 1f);
        LinearLayout.LayoutParams sloganP =
                new LinearLayout.LayoutParams(-1, -2);
        sloganP.topMargin = 0;
        slogan.setGravity(Gravity.CENTER);
        page.addView(slogan, sloganP);

        LinearLayout recentHead = new LinearLayout(this);
        recentHead.setGravity(Gravity.CENTER_VERTICAL);
        TextView recentNote = text("最近壁纸", 14, INK);
        // Zero width with weight 1 lets the label take all spare width and pushes the history link
        // to the right edge.
        recentHead.addView(recentNote, new LinearLayout.LayoutParams(
                0, -2, 1));
        TextView recentLink = text("全部历史  ›", 12, MUTED);
        recentLink.setGravity(Gravity.CENTER);
        // The minimum height enlarges the touch target beyond the small text.
        recentLink.setMinimumHeight(dp(34));
        recentLink.setPadding(dp(10), 0, 0, 0);
        recentLink.setOnClickListener(v -> showWallpaperHistory());
        recentHead.addView(recentLink);
        LinearLayout.LayoutParams recentHeadP =
                new LinearLayout.LayoutParams(-1, -2);
        recentHeadP.topMargin = dp(12);
        page.addView(recentHead, recentHeadP);

        // Rebuilt by renderRecentWallpapers; its being non-null also tells the preference listener
        // and onActivityResult that the UI has been built.
        recentGrid = new LinearLayout(this);
        recentGrid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams recentGridP =
                new LinearLayout.LayoutParams(-1, -2);
        recentGridP.topMargin = dp(8);
        page.addView(recentGrid, recentGridP);

        // Added to the root FrameLayout after the scroll view so it floats over the content at the
        // bottom instead of scrolling with it.
        addBar = new LinearLayout(this);
        addBar.setGravity(Gravity.CENTER);
        addBar.setPadding(dp(18), 0, dp(18), dp(24));
        // The first chip opens the image picker and the second the video picker; both lead to
        // importGalleryMedia through onActivityResult.
        TextView photo = addChip("图片 / GIF", this::openGallery);
        TextView video = addChip("视频", () -> openGallery(true));
        LinearLayout.LayoutParams photoP =
                new LinearLayout.LayoutParams(0, dp(52), 1f);
        photoP.rightMargin = dp(10);
        addBar.addView(photo, photoP);
        addBar.addView(video, new LinearLayout.LayoutParams(0, dp(52), 1f));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(PAPER);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        root.addView(addBar, new FrameLayout.LayoutParams(-1, -2,
                Gravity.BOTTOM));
        // Grows the bar's bottom padding by the navigation bar inset so the chips stay above it;
        // returning the insets unconsumed lets them continue on to the scroll view's own listener.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (addBar != null) {
                addBar.setPadding(dp(18), 0, dp(18),
                        dp(20) + insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(root);

        // Order matters: renderRecentWallpapers only schedules a measurement at this point, and
        // showExpiryNotice handles a launch intent that carries the expiry flag.
        hideStatusBar();
        refresh();
        renderRecentWallpapers();
        showExpiryNotice(getIntent());
        // Resumes an import that did not finish: when the current image is not an archive file and
        // was not marked by this process, the media is imported again with reprocess true, which
        // shows no dialog and no error toast; on success the old non-archived URI is then
        // released.
        String current = prefs.getString("image", "");
        if (archive != null && !current.isEmpty() && !isArchived(current)
                && !PROCESS_TOKEN.equals(prefs.getString("image_import_process", ""))) {
            importGalleryMedia(Uri.parse(current), current, true, false);
        }
    }

    /**
     * Writing through the listener triggers refresh; no view is touched here.
     */
    public void saveMinutes(long m) {
        prefs.edit().putLong("minutes", m).apply();
    }

    public void saveBrightness(float b) {
        prefs.edit().putFloat("brightness", b).apply();
    }

    /**
     * Uses the saved duration, falling back to 5 minutes as elsewhere.
     */
    public void startSavedFullscreen(View view) {
        startFullscreen(prefs.getLong("minutes", 5));
    }

    /**
     * A saved value other than 5 or 30 counts as custom; for example, a saved 12 labels and
     * highlights the third pill with 12 minutes, while 5 or 30 highlights that preset. Presets are
     * persisted before the viewer starts.
     */
    private void pickFullscreenDuration() {
        long saved = prefs.getLong("minutes", 5);
        boolean custom = saved != 5 && saved != 30;
        CapsuleUi sheet = new CapsuleUi(this);
        applyBackdrop(sheet);
        sheet.title("全屏展示多久");
        sheet.addPill("5 分钟", saved == 5, () -> {
            prefs.edit().putLong("minutes", 5).apply();
            startFullscreen(5);
        });
        sheet.addPill("30 分钟", saved == 30, () -> {
            prefs.edit().putLong("minutes", 30).apply();
            startFullscreen(30);
        });
        sheet.addPill(custom ? "自定义 · " + saved + " 分钟" : "自定义…",
                custom, this::customTime);
        sheet.addCancel();
        sheet.show();
    }

    /**
     * A corner radius of 26dp is half of the 52dp height the bar gives each chip, so the ends are
     * fully round.
     */
    private TextView addChip(String text, Runnable action) {
        // The whole pill is the touch target.
        TextView chip = text(text, 15, INK);
        chip.setGravity(Gravity.CENTER);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xd9ffffff);
        pill.setCornerRadius(dp(26));
        pill.setStroke(dp(1), 0x1a000000);
        chip.setBackground(pill);
        chip.setOnClickListener(v -> action.run());
        return chip;
    }

    /**
     * With no current image there is nothing to act on, so the gallery opens instead. After a card
     * tap this sees the new value at once because SharedPreferences.apply updates the in-memory
     * map before writing to disk.
     */
    private void showWallpaperActions() {
        if (prefs.getString("image", "").isEmpty()) { openGallery(); return; }
        CapsuleUi sheet = new CapsuleUi(this);
        applyBackdrop(sheet);
        sheet.title("当前壁纸");
        sheet.addPill("全屏展示", false, this::pickFullscreenDuration);
        sheet.addPill("调整位置并设置壁纸", false,
                this::setDesktopWallpaper);
        sheet.addPill("设为桌面动态壁纸", false, this::startDesktopPreview);
        sheet.addPill("桌面预览诊断", false, this::showDesktopDiagnostics);
        sheet.addCancel();
        sheet.show();
    }

    /**
     * Decodes the current media on a plain thread and sets it as the sheet's backdrop afterwards;
     * with no image, or when decoding fails, the sheet keeps its default look.
     */
    private void applyBackdrop(CapsuleUi sheet) {
        String source = prefs.getString("image", "");
        if (source.isEmpty()) return;
        String kind = prefs.getString("media_kind", "image");
        new Thread(() -> {
            Drawable drawable = previewDrawable(source, kind);
            if (drawable == null) return;
            runOnUiThread(() -> {
                if (!isDestroyed()) sheet.setBackdrop(drawable);
            });
        }).start();
    }

    /**
     * Only a file URI that points to an existing file gives a preview; any other URI, or any
     * Throwable from decoding, yields null and the caller shows no backdrop.
     */
    private Drawable previewDrawable(String source, String kind) {
        try {
            File file = new File(Uri.parse(source).getPath());
            if (!file.isFile()) return null;
            // For video, the sync frame nearest the start stands in for the media; images go
            // through CropViewport.decode with the limit 3_000_000.
            if ("video".equals(kind)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Bitmap frame;
                try {
                    retriever.setDataSource(file.getPath());
                    frame = retriever.getFrameAtTime(0,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } finally {
                    retriever.release();
                }
                return frame == null ? null : new BitmapDrawable(getResources(), frame);
            }
            return CropViewport.decode(file, 3_000_000);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Brightness is always passed as -1f, whatever saveBrightness stored.
     */
    private void startFullscreen(long minutes) {
        Intent viewer = new Intent(this, ViewerActivity.class)
                .putExtra("image", prefs.getString("image", ""))
                .putExtra("media_kind", prefs.getString("media_kind", "image"))
                .putExtra("minutes", minutes)
                .putExtra("brightness", -1f);
        startActivity(viewer);
    }

    public void onDiagnosticsClick(View view) { showDesktopDiagnostics(); }

    /**
     * setIntent makes later getIntent calls, including the one in onCreate after recreation,
     * return this intent.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showExpiryNotice(intent);
    }

    private void showExpiryNotice(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_DISPLAY_EXPIRED, false)) return;
        // Removing the extra means a recreated activity reading the same intent does not show the
        // toast again.
        intent.removeExtra(EXTRA_DISPLAY_EXPIRED);
        Toast.makeText(this, "展示时间已结束", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the flattened component of the active live wallpaper, or "" when a static wallpaper
     * is set (no WallpaperInfo) or the lookup throws; the comparisons in desktopPreviewReturned
     * depend on this "" convention.
     */
    private String currentDesktopComponent() {
        try {
            WallpaperInfo info = WallpaperManager.getInstance(this)
                    .getWallpaperInfo();
            return info == null ? "" : info.getComponent().flattenToString();
        } catch (RuntimeException ignored) { return ""; }
    }

    /**
     * Stores a fresh nanoTime under "revision" in a separate preferences file; the value only has
     * to differ from the previous one so readers of that key see a change.
     */
    private void signalDesktopChange() {
        getSharedPreferences("desktop_wallpaper_events", MODE_PRIVATE)
                .edit().putLong("revision", System.nanoTime()).apply();
    }

    /**
     * Builds a text report from the keys in the desktop events file; activity_result defaults to
     * 999 until onActivityResult has stored a real code. The copy button puts exactly this text on
     * the clipboard.
     */
    private void showDesktopDiagnostics() {
        SharedPreferences p = getSharedPreferences("desktop_wallpaper_events", MODE_PRIVATE);
        String message = "版本：1.9.1"
                + "\n设备：" + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid：" + Build.VERSION.RELEASE
                + "\n阶段：" + p.getString("phase", "尚未启动桌面预览")
                + "\n信息：" + p.getString("detail", "无")
                + "\n预览返回码：" + p.getInt("activity_result", 999);
        new AlertDialog.Builder(this).setTitle("桌面预览诊断")
                .setMessage(message)
                .setPositiveButton("复制诊断", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("留景预览诊断", message));
                    Toast.makeText(this, "诊断已复制，可粘贴反馈", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("关闭", null).show();
    }

    /**
     * Stages the current wallpaper for StillWallpaperService (image, animation) or
     * VideoWallpaperService (video) and opens the system preview of that service; the result is
     * settled by finishDesktopPreviewIfReturned. Like CropActivity, it falls back to the live
     * wallpaper chooser, and cancels the staging when neither can be opened.
     */
    private void startDesktopPreview() {
        String kind = prefs.getString("media_kind", "image");
        boolean video = "video".equals(kind);
        ComponentName service = new ComponentName(this,
                video ? VideoWallpaperService.class : StillWallpaperService.class);
        String previous = currentDesktopComponent();
        try {
            desktopToken = new DesktopWallpaperStore(getFilesDir()).stage(
                    new File(Uri.parse(prefs.getString("image", "")).getPath()), kind,
                    service.flattenToString(), previous);
        } catch (IOException e) {
            Toast.makeText(this, "壁纸文件暂不可用，请重新选择", Toast.LENGTH_LONG).show();
            return;
        }
        desktopComponent = service.flattenToString();
        previousDesktopComponent = previous;
        desktopSession.leftApp = desktopSession.hasResult = false;
        desktopSession.result = RESULT_CANCELED;
        signalDesktopChange();
        try {
            startActivityForResult(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, service), SET_DESKTOP);
        } catch (ActivityNotFoundException | SecurityException first) {
            try {
                startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER),
                        SET_DESKTOP);
                Toast.makeText(this, "请选择「" + (video ? "留景 · 视频壁纸" : "留景 · 图片动态壁纸")
                        + "」并确认应用", Toast.LENGTH_LONG).show();
            } catch (RuntimeException second) {
                try { cancelDesktopPreview(); } catch (IOException ignored) {}
                Toast.makeText(this, "系统动态壁纸入口不可用", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called from onResume and posted from onActivityResult, so the preview is settled whichever
     * of the two arrives last; DesktopPreviewSession decides when that is and supplies
     * RESULT_CANCELED when no result came.
     */
    public void finishDesktopPreviewIfReturned() {
        if (desktopToken == null || !desktopSession.canFinish(foreground)) return;
        desktopPreviewReturned(desktopSession.resultOrCancelled());
    }

    /**
     * Discards the pending preview in the store, clears all three fields together and signals the
     * change; the caller handles IOException.
     */
    private void cancelDesktopPreview() throws IOException {
        new DesktopWallpaperStore(getFilesDir()).cancel(desktopToken);
        desktopToken = desktopComponent = previousDesktopComponent = null; signalDesktopChange();
    }

    /**
     * The preview counts as applied only when the expected component is now active and either the
     * picker reported RESULT_OK or the active component differs from before. Example: before "",
     * expected X, now X with RESULT_CANCELED gives applied; before X, now X with RESULT_CANCELED
     * does not.
     */
    private void desktopPreviewReturned(int result) {
        if (desktopToken == null) return;
        String current = currentDesktopComponent();
        boolean applied = current.equals(desktopComponent)
                && (result == RESULT_OK || !current.equals(previousDesktopComponent));
        if (applied) {
            try {
                if (new DesktopWallpaperStore(getFilesDir()).apply(desktopToken)) {
                    desktopToken = desktopComponent = previousDesktopComponent = null;
                    signalDesktopChange();
                    Toast.makeText(this, "桌面壁纸已应用，返回桌面即可查看", Toast.LENGTH_LONG).show();
                }
            } catch (IOException e) {
                Toast.makeText(this, "壁纸选择未能保存，请重新应用", Toast.LENGTH_LONG).show();
                // Returning here keeps the token and component fields, so the pending preview is
                // not cancelled after a failed save.
                return;
            }
        }
        // Reached after a successful apply, with the fields already cleared, and whenever the
        // preview was not applied or apply returned false; an IOException from cancelling is
        // ignored.
        try { cancelDesktopPreview(); } catch (IOException ignored) {}
    }

    private void refresh() {
        prefs.getString("image", "").isEmpty();
        prefs.getString("media_kind", "image");
    }

    /**
     * Builds a row with the label taking the spare width and the given action view at the end.
     */
    private LinearLayout sectionHeading(String label, TextView action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(14), 0, dp(10));
        row.addView(text(label, 14, INK), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(action);
        return row;
    }

    /**
     * Creates a two-line, inactive-styled chip whose whole area runs the action.
     */
    private TextView chip(String label, Runnable action) {
        TextView chip = text(label, 13, INK);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(4), 0, dp(4), 0);
        chip.setMaxLines(2);
        styleChip(chip, false);
        chip.setOnClickListener(v -> action.run());
        return chip;
    }

    /**
     * Rebuilds the background on every call: a dark fill with white text when active, a light fill
     * with INK text otherwise; selected state follows active, and a null chip is ignored.
     */
    private void styleChip(TextView chip, boolean active) {
        if (chip == null) return;
        GradientDrawable background = new GradientDrawable();
        background.setColor(active ? CapsuleUi.ACCENT : 0xffeeeee7);
        background.setCornerRadius(dp(12));
        chip.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x30344c40), background, null));
        chip.setTextColor(active ? Color.WHITE : INK);
        chip.setSelected(active);
    }

    /**
     * Removes the selection and writes a fresh import token, so an import still running sees a
     * different token and will not overwrite this choice; the history revision bump makes the
     * listener redraw the grid, and the old value is released unless it is archived.
     */
    public void usePhoneWallpaper() {
        String old = prefs.getString("image", "");
        prefs.edit()
                .remove("image").remove("media_kind").remove("image_import_process")
                .putString("image_import_token", UUID.randomUUID().toString())
                .putLong("history_revision", System.nanoTime())
                .apply();
        release(old);
    }

    /**
     * A missing archive file only shows a toast and leaves the selection unchanged. Otherwise the
     * entry becomes current with its media kind, and the new import token stops an import in
     * flight from replacing it, as in usePhoneWallpaper.
     */
    private void useArchivedWallpaper(WallpaperArchive.Entry entry) {
        if (!entry.file.isFile()) { Toast.makeText(this, "这张壁纸已不可用，请重新新增", Toast.LENGTH_SHORT).show(); return; }
        String old = prefs.getString("image", "");
        archive.touch(entry);
        prefs.edit().putString("image", Uri.fromFile(entry.file).toString())
                .putString("media_kind", entry.media.kind)
                .remove("image_import_process")
                .putString("image_import_token", UUID.randomUUID().toString())
                .putLong("history_revision", System.nanoTime())
                .apply();
        release(old);
    }

    /**
     * Runs in two passes: the first call, made before layout, posts a measurement that sets the
     * card sizes and then calls back in; later calls rebuild the grid right away. Because cardH is
     * at least 110dp, the measurement happens only once.
     */
    private void renderRecentWallpapers() {
        if (recentGrid == null) return;
        if (historyCardH <= 0) {
            // Size the two rows to roughly half the home page (gap included),
            // with every card equal.
            recentGrid.post(() -> {
                // Before the bar has been laid out its height reads 0, so 76dp stands in for it.
                int barH = addBar == null ? 0 : addBar.getHeight();
                if (barH <= 0) barH = dp(76);
                // Keep the grid's end clear of the floating add bar.
                View page = (View) recentGrid.getParent();
                if (page != null) {
                    page.setPadding(dp(24), dp(14), dp(24),
                            dp(12) + barH);
                }
                int scrollH = homeScroll == null ? 0 : homeScroll.getHeight();
                // Example at density 3: scroll 2400, grid top 300, bar 228 gives available
                // 2400-300-48-228 = 1824, gap 72, card height (1824-72)/2 = 876; width 1080 gives
                // card width (1080-216)/2 = 432.
                int available = scrollH - recentGrid.getTop()
                        - dp(16) - barH;
                // A zero or negative result means layout is not ready or the space is too small,
                // so half the display height is used instead.
                if (available <= 0) available = Math.round(
                        getResources().getDisplayMetrics().heightPixels * 0.5f);
                historyGap = dp(24);
                historyCardH = Math.max(dp(110),
                        (available - historyGap) / 2);
                // Two cards and three gaps share the screen width.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                historyCardW = Math.max(dp(80), (metrics.widthPixels
                        - 3 * historyGap) / 2);
                renderRecentWallpapers();
            });
            return;
        }
        // Clearing first makes repeated calls from the preference listener rebuild rather than
        // append.
        recentGrid.removeAllViews();
        List<WallpaperArchive.Entry> entries = archive == null
                ? Collections.emptyList() : archive.list();
        int cardW = historyCardW, cardH = historyCardH;
        // With no entries, or no archive, one placeholder card of full card size opens the
        // gallery.
        if (entries.isEmpty()) {
            TextView empty = text("添加一张喜欢的图片\n轻触选择图片或视频",
                    13, MUTED);
            empty.setGravity(Gravity.CENTER);
            empty.setLineSpacing(dp(6), 1f);
            empty.setBackground(ripple(0xffeeeee7, dp(16)));
            empty.setOnClickListener(v -> onEmptyCardClick(v));
            LinearLayout.LayoutParams emptyP =
                    new LinearLayout.LayoutParams(cardW, cardH);
            emptyP.gravity = Gravity.CENTER;
            recentGrid.addView(empty, emptyP);
            return;
        }
        String current = prefs.getString("image", "");
        // Rounds up: 5 entries give 3 rows, and the last row holds one card plus a blank spacer.
        int rows = (entries.size() + 1) / 2;
        // Rows are added in the same order as archive.list() returns entries.
        List<LinearLayout> rowViews = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER);
            for (int col = 0; col < 2; col++) {
                int index = row * 2 + col;
                LinearLayout.LayoutParams itemP =
                        new LinearLayout.LayoutParams(cardW, cardH);
                if (col == 1) itemP.leftMargin = historyGap;
                if (index >= entries.size()) {
                    // The blank view takes the second column's size, so a lone last card stays in
                    // the left column, aligned with the cards above.
                    line.addView(new View(this), itemP);
                    continue;
                }
                WallpaperArchive.Entry entry = entries.get(index);
                // A card is marked as selected when its file URI string matches the saved "image"
                // value exactly.
                boolean selected = Uri.fromFile(entry.file).toString().equals(current);
                line.addView(buildRecentCard(entry, selected, cardW, cardH),
                        itemP);
            }
            rowViews.add(line);
        }
        for (int i = 0; i < rowViews.size(); i++) {
            LinearLayout.LayoutParams rowP =
                    new LinearLayout.LayoutParams(-1, -2);
            // The gap goes between rows only, never after the last one.
            rowP.bottomMargin = i == rowViews.size() - 1
                    ? 0 : historyGap;
            recentGrid.addView(rowViews.get(i), rowP);
        }
    }

    /**
     * The rounded background together with setClipToOutline clips the image to the card corners.
     * Bitmaps are requested at 1.25 times the card size, for example 432x876 gives 540x1095. A tap
     * first makes the entry current, then opens the action sheet.
     */
    private View buildRecentCard(WallpaperArchive.Entry entry,
            boolean selected, int cardW, int cardH) {
        FrameLayout card = new FrameLayout(this);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffe5e9e0);
        background.setCornerRadius(dp(16));
        if (selected) background.setStroke(dp(2), CapsuleUi.ACCENT);
        card.setBackground(background);
        card.setClipToOutline(true);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(image, new FrameLayout.LayoutParams(-1, -1));
        loadCardImage(entry, image,
                Math.max(1, Math.round(cardW * 1.25f)),
                Math.max(1, Math.round(cardH * 1.25f)));
        card.setOnClickListener(v -> {
            onCardSelected(entry, v);
            showWallpaperActions();
        });
        return card;
    }

    /**
     * Public hook for the empty placeholder card; it only opens the image picker.
     */
    public void onEmptyCardClick(View view) { openGallery(); }

    /**
     * Public hook for grid cards; delegates to useArchivedWallpaper.
     */
    public void onCardSelected(WallpaperArchive.Entry entry, View view) { useArchivedWallpaper(entry); }

    /**
     * The cache key includes the target size, so a card at a different size decodes again instead
     * of reusing a bitmap of the wrong size. The tag is set before the lookup so that a finished
     * decode only lands if this ImageView still wants the same key.
     */
    private void loadCardImage(WallpaperArchive.Entry entry,
            ImageView image, int targetW, int targetH) {
        final String cacheKey = entry.file.getPath() + "@"
                + targetW + "x" + targetH;
        image.setTag(cacheKey);
        Bitmap cached = thumbnailCache.get(cacheKey);
        if (cached != null) { image.setImageBitmap(cached); return; }
        // After onDestroy the pool is shut down and would reject new tasks, so loading stops here.
        if (isDestroyed() || thumbnails.isShutdown()) return;
        thumbnails.execute(() -> {
            Bitmap bitmap = decodeCardBitmap(entry, targetW, targetH);
            if (bitmap == null) return;
            thumbnailCache.put(cacheKey, bitmap);
            runOnUiThread(() -> { if (!isDestroyed()
                    && cacheKey.equals(image.getTag())) image.setImageBitmap(bitmap); });
        });
    }

    /**
     * Scales by the larger ratio so the bitmap covers both target sides for CENTER_CROP, and never
     * enlarges. Example: an image of 4000x3000 with target 540x1095 gives max(0.135, 0.365) =
     * 0.365, which decodes to 1460x1095; a 1920x1080 video frame gives 1.014, so the frame is
     * returned as is. Any failure returns null and the card keeps its background colour.
     */
    private Bitmap decodeCardBitmap(WallpaperArchive.Entry entry,
            int targetW, int targetH) {
        try {
            if (entry.media.isVideo()) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Bitmap frame;
                try {
                    retriever.setDataSource(entry.file.getPath());
                    frame = retriever.getFrameAtTime(0,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } finally {
                    retriever.release();
                }
                if (frame == null) return null;
                float scale = Math.max(
                        (float) targetW / frame.getWidth(),
                        (float) targetH / frame.getHeight());
                if (scale >= 1f) return frame;
                Bitmap scaled = Bitmap.createScaledBitmap(frame,
                        Math.max(1, Math.round(frame.getWidth() * scale)),
                        Math.max(1, Math.round(frame.getHeight() * scale)),
                        true);
                // The full-size frame is no longer needed once the scaled copy exists.
                frame.recycle();
                return scaled;
            }
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(entry.file),
                    (decoder, info, source) -> {
                        float scale = Math.max(
                                (float) targetW / info.getSize().getWidth(),
                                (float) targetH / info.getSize().getHeight());
                        if (scale > 1f) scale = 1f;
                        decoder.setTargetSize(
                                Math.max(1, Math.round(info.getSize().getWidth() * scale)),
                                Math.max(1, Math.round(info.getSize().getHeight() * scale)));
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    });
        } catch (Throwable e) { return null; }
    }

    /**
     * Serves the history rows with a cache key of the file path alone. The worker checks the cache
     * again because another task may have filled it since the lookup, and then decodes the small
     * JPEG from ensureThumbnail, creating it if needed. Failures are ignored and the placeholder
     * colour stays.
     */
    public void loadThumbnail(WallpaperArchive.Entry entry, ImageView image) {
        final String key = entry.file.getPath();
        image.setTag(key);
        Bitmap cached = thumbnailCache.get(key);
        if (cached != null) { image.setImageBitmap(cached); return; }
        if (isDestroyed() || thumbnails.isShutdown()) return;
        thumbnails.execute(() -> {
            try {
                Bitmap bitmap = thumbnailCache.get(key);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(ensureThumbnail(entry).getPath());
                    if (bitmap == null) return;
                    thumbnailCache.put(key, bitmap);
                }
                Bitmap loaded = bitmap;
                runOnUiThread(() -> { if (!isDestroyed() && key.equals(image.getTag()))
                        image.setImageBitmap(loaded); });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Without an archive there is no history, so the gallery opens. The list height is the smaller
     * of half the display and 104dp per entry: at density 3, three entries give 936 pixels against
     * a 1200 limit on a 2400-pixel display.
     */
    private void showWallpaperHistory() {
        if (archive == null) { openGallery(); return; }
        List<WallpaperArchive.Entry> entries = archive.list();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(8), dp(22), dp(8));

        TextView add = text("＋ 新增壁纸 · 打开相册", 16, Color.WHITE);
        add.setGravity(Gravity.CENTER);
        add.setBackground(ripple(CapsuleUi.ACCENT, dp(12)));
        content.addView(add, new LinearLayout.LayoutParams(-1, dp(52)));
        add.setOnClickListener(v -> onAddWallpaperClick(v));

        TextView historyNote = text(entries.isEmpty() ? "还没有历史壁纸" : "历史壁纸 · " + entries.size() + " 张", 13, CapsuleUi.TEXT_DIM);
        historyNote.setPadding(0, dp(18), 0, dp(10));
        content.addView(historyNote);

        if (!entries.isEmpty()) {
            ListView list = new ListView(this);
            list.setDivider(null);
            list.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return entries.size(); }
                @Override public Object getItem(int position) { return entries.get(position); }
                @Override public long getItemId(int position) { return position; }
                @Override public View getView(int position, View convert, ViewGroup parent) {
                    WallpaperArchive.Entry entry = entries.get(position);
                    // Recycled rows keep their built children; the lookups below rely on the
                    // thumbnail being child 0 and the text column child 1, holding name then meta.
                    LinearLayout row = convert == null ? new LinearLayout(MainActivity.this) : (LinearLayout) convert;
                    if (convert == null) {
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setPadding(dp(8), dp(8), dp(8), dp(8));
                        ImageView thumbnail = new ImageView(MainActivity.this); thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumbnail.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        row.addView(thumbnail, new LinearLayout.LayoutParams(dp(66), dp(88)));
                        LinearLayout texts = new LinearLayout(MainActivity.this);
                        texts.setOrientation(LinearLayout.VERTICAL);
                        texts.setPadding(dp(14), 0, 0, 0);
                        TextView name = text("", 15, Color.WHITE);
                        name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
                        TextView meta = text("", 12, CapsuleUi.TEXT_DIM);
                        meta.setPadding(0, dp(8), 0, 0);
                        texts.addView(name); texts.addView(meta);
                        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
                        row.setBackground(ripple(0, dp(10)));
                    }
                    ImageView thumbnail = (ImageView) row.getChildAt(0);
                    LinearLayout texts = (LinearLayout) row.getChildAt(1);
                    TextView name = (TextView) texts.getChildAt(0);
                    TextView meta = (TextView) texts.getChildAt(1);
                    name.setText(entry.name);
                    meta.setText(entry.media.label() + (Uri.fromFile(entry.file).toString().equals(prefs.getString("image", "")) ? " · 正在使用 ✓" : " · 点击使用  ›"));
                    // Resetting to the placeholder first stops a recycled row from showing the
                    // previous entry's image while the new one loads.
                    thumbnail.setImageDrawable(new ColorDrawable(0xffe5e9e0));
                    loadThumbnail(entry, thumbnail);
                    return row;
                }
            });
            list.setOnItemClickListener((parent, view, index, id) -> onHistoryItemClick(entries, parent, view, index, id));
            content.addView(list, new LinearLayout.LayoutParams(-1,
                    Math.min(getResources().getDisplayMetrics().heightPixels / 2,
                            entries.size() * dp(104))));
        }
        // historyDialog is kept so the add button, item clicks and onDestroy can dismiss this
        // sheet.
        CapsuleUi history = new CapsuleUi(this);
        history.title("高清壁纸");
        history.column.addView(content,
                new LinearLayout.LayoutParams(-1, -2));
        history.addCancel();
        historyDialog = history.dialog;
        history.show();
    }

    /**
     * Only reachable from the history sheet, so historyDialog is already set when this runs.
     */
    public void onAddWallpaperClick(View view) { historyDialog.dismiss(); openGallery(); }

    /**
     * Makes the clicked archive entry current, then closes the history sheet.
     */
    public void onHistoryItemClick(List<WallpaperArchive.Entry> entries, AdapterView view,
            View itemView, int index, long id) {
        useArchivedWallpaper(entries.get(index));
        historyDialog.dismiss();
    }

    /**
     * Locks on the interned file path so two threads working on the same entry, such as an import
     * and the thumbnail pool, do not both write it, while other entries run in parallel; the
     * second isFile check inside the lock skips work already done. The longest side is capped at
     * 320: 4000x3000 becomes 320x240.
     */
    private File ensureThumbnail(WallpaperArchive.Entry entry) throws IOException {
        File thumb = entry.thumbnail();
        if (thumb.isFile()) return thumb;
        synchronized (entry.file.getPath().intern()) {
            if (thumb.isFile()) return thumb;
            Bitmap bitmap = entry.media.isVideo()
                    ? MediaInspector.videoThumbnail(entry.file)
                    : ImageDecoder.decodeBitmap(ImageDecoder.createSource(entry.file), (decoder, info, source) -> {
                        int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                        double scale = Math.min(1, 320d / Math.max(width, height));
                        decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    });
            // Writing to a temporary file in the same directory and renaming it means readers
            // never decode a partly written JPEG.
            File temporary = File.createTempFile("thumbnail-", ".tmp", thumb.getParentFile());
            try {
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) throw new IOException("Thumbnail failed");
                }
                if (!temporary.renameTo(thumb)) throw new IOException("Thumbnail unavailable");
            } finally { bitmap.recycle(); temporary.delete(); }
            return thumb;
        }
    }

    public void openGallery() { openGallery(false); }

    /**
     * Packages answering the app-gallery launcher category are passed to GalleryPolicy.isGallery
     * as a hint. Keys join package, activity and action, so the two ACTION_PICK templates share
     * one key: the later intent replaces the earlier one, while LinkedHashMap keeps the first
     * insertion position. The same holds for the two GET_CONTENT templates.
     */
    private void openGallery(boolean video) {
        String type = video ? "video/*" : "image/*";
        PackageManager packageManager = getPackageManager();
        Set<String> defaultGalleries = new HashSet<>();
        for (ResolveInfo launcher : packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY), 0)) {
            if (launcher.activityInfo != null) defaultGalleries.add(launcher.activityInfo.packageName);
        }
        // Candidate pick intents, tried in this order.
        Intent[] templates = {
            new Intent(Intent.ACTION_PICK).setType(type),
            new Intent(Intent.ACTION_PICK).setDataAndType(video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, type),
            new Intent(Intent.ACTION_GET_CONTENT).setType(type)
                    .addCategory(Intent.CATEGORY_OPENABLE),
            new Intent(Intent.ACTION_GET_CONTENT).setType(type),
        };
        Map<String, Intent> candidates = new LinkedHashMap<>();
        Map<String, Boolean> systemGalleries = new LinkedHashMap<>();
        for (Intent template : templates) {
            for (ResolveInfo resolved : packageManager.queryIntentActivities(template,
                    PackageManager.MATCH_DEFAULT_ONLY)) {
                if (resolved.activityInfo != null && resolved.activityInfo.exported
                        && resolved.activityInfo.enabled) {
                    String packageName = resolved.activityInfo.packageName;
                    String label = packageManager.getApplicationLabel(
                            resolved.activityInfo.applicationInfo).toString();
                    if (!GalleryPolicy.isGallery(packageName, label,
                            defaultGalleries.contains(packageName))) continue;
                    String key = packageName + "/" + resolved.activityInfo.name
                            + "/" + template.getAction();
                    Intent candidate = new Intent(template).setComponent(
                            new ComponentName(packageName, resolved.activityInfo.name));
                    // Asks the picker to grant read access to the returned URI, and the next line
                    // requests a single item.
                    candidate.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    candidate.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    candidates.put(key, candidate);
                    systemGalleries.put(key, (resolved.activityInfo.applicationInfo.flags
                            & (ApplicationInfo.FLAG_SYSTEM
                            | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
                }
            }
        }
        // System galleries are tried before installed ones.
        for (boolean wantSystem : new boolean[] { true, false }) {
            for (Map.Entry<String, Intent> candidate : candidates.entrySet()) {
                if (systemGalleries.get(candidate.getKey()) != wantSystem) continue;
                try {
                    startActivityForResult(candidate.getValue(),
                            video ? PICK_VIDEO : PICK_IMAGE);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {}
            }
        }
        CapsuleUi picker = new CapsuleUi(this);
        picker.title("相册选择入口不可用");
        picker.message("没有找到支持选择" + (video ? "视频" : "图片")
                + "的相册入口。请启用手机相册；如果已启用，请提供手机品牌和系统版本，以便适配。");
        picker.addPill("知道了", true, () -> {});
        picker.show();
    }

    /**
     * Accepts only integers from 1 to 1440; blank text, non-digits, values too large for a long, 0
     * or 2000 all end in NumberFormatException and set an error on the field. For example, 45 is
     * saved, the sheet closes and the viewer starts for 45 minutes.
     */
    public void customTime() {
        CapsuleUi sheet = new CapsuleUi(this);
        applyBackdrop(sheet);
        sheet.title("自定义常亮时间");
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("1–1440 分钟"); input.setSingleLine(true);
        input.setGravity(Gravity.CENTER);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0x66ffffff);
        GradientDrawable fieldBg = new GradientDrawable();
        fieldBg.setColor(0x33ffffff); fieldBg.setCornerRadius(dp(16));
        input.setBackground(fieldBg); input.setPadding(dp(16), dp(10), dp(16), dp(10));
        LinearLayout.LayoutParams fieldP = new LinearLayout.LayoutParams(dp(220), -2);
        fieldP.bottomMargin = dp(14); sheet.column.addView(input, fieldP);
        TextView save = sheet.pill("保存", true);
        LinearLayout.LayoutParams saveP = new LinearLayout.LayoutParams(dp(214), dp(50));
        saveP.bottomMargin = dp(10); save.setOnClickListener(v -> {
            try {
                long minutes = Long.parseLong(input.getText().toString().trim());
                if (minutes < 1 || minutes > 1440) throw new NumberFormatException();
                prefs.edit().putLong("minutes", minutes).apply();
                refresh(); sheet.dismiss(); startFullscreen(minutes);
            } catch (NumberFormatException ignored) {
                input.setError("请输入 1–1440 的整数");
            }
        });
        sheet.column.addView(save, saveP); sheet.addCancel(); sheet.show();
    }

    /**
     * Replacing the positive button's click listener keeps the dialog open on invalid input,
     * because an AlertDialog button set through the builder dismisses it; getButton only returns
     * the button once the dialog has been shown.
     */
    public void bindCustomTimeInput(AlertDialog dialog, EditText input, DialogInterface ignored) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v ->
                saveCustomTime(input, dialog, v));
    }

    /**
     * Applies the same 1 to 1440 check as customTime; the dialog is dismissed only after a valid
     * value is saved.
     */
    public void saveCustomTime(EditText input, AlertDialog dialog, View ignored) {
        try {
            long minutes = Long.parseLong(input.getText().toString().trim());
            if (minutes < 1 || minutes > 1440) throw new NumberFormatException();
            prefs.edit().putLong("minutes", minutes).apply();
            refresh(); dialog.dismiss(); startFullscreen(minutes);
        } catch (NumberFormatException e) {
            input.setError("请输入 1–1440 的整数");
        }
    }

    /**
     * For SET_DESKTOP the result goes to the session and to the diagnostics file, and the finish
     * check is posted to a later main-thread message instead of running inside this callback.
     * Picks import only on RESULT_OK with a data URI, and pass along the current image so it can
     * be released afterwards.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == SET_DESKTOP) {
            desktopSession.onResult(result);
            getSharedPreferences("desktop_wallpaper_events", MODE_PRIVATE)
                    .edit().putInt("activity_result", result).apply();
            if (recentGrid != null) recentGrid.post(this::finishDesktopPreviewIfReturned);
            return;
        }
        if ((request == PICK_IMAGE || request == PICK_VIDEO)
                && result == RESULT_OK && data != null && data.getData() != null) {
            importGalleryMedia(data.getData(), prefs.getString("image", ""),
                    false, request == PICK_VIDEO);
        }
    }

    /**
     * The fresh token written first lets the success path commit only if no later import or
     * selection has replaced it; otherwise the new archive entry is kept and only the history
     * revision is bumped. With reprocess the progress dialog, the display-name lookup and the
     * error toast are all skipped.
     */
    private void importGalleryMedia(Uri source, String previous, boolean reprocess, boolean video) {
        if (archive == null) {
            Toast.makeText(this, "暂时无法保存壁纸，请检查剩余空间", Toast.LENGTH_LONG).show();
            return;
        }
        final String token = UUID.randomUUID().toString();
        prefs.edit().putString("image_import_token", token)
                .putString("image_import_process", PROCESS_TOKEN).apply();
        if (!reprocess) {
            CapsuleUi progress = new CapsuleUi(this);
            progress.setCancelable(false);
            progress.title(video ? "正在导入并检查视频…" : "正在保存图片 / 动图…");
            importDialog = progress.dialog;
            progress.show();
        }
        new Thread(() -> {
            String name = "高清壁纸";
            if (!reprocess) {
                try (Cursor cursor = getContentResolver().query(source,
                        new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                } catch (Exception ignored) {}
            }
            try {
                // File URIs are read directly; every other scheme goes through the
                // ContentResolver, which may return null.
                InputStream input = "file".equals(source.getScheme())
                        ? new FileInputStream(new File(source.getPath()))
                        : getContentResolver().openInputStream(source);
                if (input == null) throw new IOException("Image unavailable");
                try (InputStream stream = input) {
                    // MediaInspector checks the copied file against the requested video flag; its
                    // InvalidMedia message is what the failure toast shows.
                    WallpaperArchive.Entry entry = archive.add(stream, name,
                            file -> MediaInspector.inspect(file, video));
                    // Creating the thumbnail now is best effort; loadThumbnail creates it later if
                    // this fails.
                    try { ensureThumbnail(entry); } catch (Exception ignored) {}
                    runOnUiThread(() -> {
                        if (!isDestroyed() && importDialog != null) importDialog.dismiss();
                        if (!token.equals(prefs.getString("image_import_token", ""))) {
                            prefs.edit().putLong("history_revision", System.nanoTime()).apply();
                            return;
                        }
                        prefs.edit().putString("image", Uri.fromFile(entry.file).toString())
                                .putString("media_kind", entry.media.kind)
                                .remove("image_import_process")
                                .putLong("history_revision", System.nanoTime())
                                .apply();
                        // The previous value is released only when it differs from the new archive
                        // file; release itself skips archived files.
                        if (!previous.equals(Uri.fromFile(entry.file).toString())) release(previous);
                        if (!isDestroyed() && !isFinishing()) {
                            refresh();
                            if (homeScroll != null) homeScroll.smoothScrollTo(0, 0);
                        }
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // The marker is cleared only if this is still the latest import, so a newer
                    // import keeps its own marker.
                    if (token.equals(prefs.getString("image_import_token", ""))) {
                        prefs.edit().remove("image_import_process").apply();
                    }
                    if (!isDestroyed() && importDialog != null) importDialog.dismiss();
                    // The application context lets the toast show even if the activity has already
                    // been destroyed.
                    if (!reprocess) Toast.makeText(getApplicationContext(),
                            e instanceof MediaInspector.InvalidMedia
                                    ? e.getMessage() : "壁纸无法导入，请重新选择或检查剩余空间",
                            Toast.LENGTH_LONG).show();
                });
            }
        }, "gallery-image-import").start();
    }

    /**
     * Only a file URI whose path the archive reports as contained counts; content URIs are never
     * archived.
     */
    private boolean isArchived(String value) {
        Uri uri = Uri.parse(value);
        return archive != null && "file".equals(uri.getScheme())
                && uri.getPath() != null && archive.contains(new File(uri.getPath()));
    }

    /**
     * Archived files and empty values are left alone. A non-archived file is deleted only when it
     * sits directly in the files directory with a "wallpaper-" prefix, so files/wallpaper-1.jpg
     * goes and files/wallpapers/x stays; for any other scheme the persistable read grant is
     * dropped, and the exception thrown when none is held is ignored.
     */
    private void release(String value) {
        if (value.isEmpty() || isArchived(value)) return;
        Uri uri = Uri.parse(value);
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // Only loose "wallpaper-" files directly in the files directory are
            // deleted; archived wallpapers are never touched here.
            if (getFilesDir().equals(file.getParentFile()) && file.getName().startsWith("wallpaper-")) {
                file.delete();
            }
            return;
        }
        try { getContentResolver().releasePersistableUriPermission(Uri.parse(value),
                Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (IllegalArgumentException | SecurityException ignored) {}
    }

    /**
     * The status bar can reappear while the activity is in the background, so it is hidden again;
     * foreground is set before the preview check because canFinish reads it.
     */
    @Override protected void onResume() {
        super.onResume();
        hideStatusBar();
        foreground = true;
        finishDesktopPreviewIfReturned();
    }

    /**
     * The session is told about the pause only while a preview is pending.
     */
    @Override protected void onPause() {
        foreground = false;
        if (desktopToken != null) desktopSession.onPause();
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("desktop_token", desktopToken);
        outState.putString("desktop_component", desktopComponent);
        outState.putString("previous_desktop_component", previousDesktopComponent);
        // A pending token is saved as leftApp true, so the recreated activity treats the preview
        // as having left the app.
        outState.putBoolean("desktop_left_app", desktopToken != null || desktopSession.leftApp);
        outState.putBoolean("desktop_has_result", desktopSession.hasResult);
        outState.putInt("desktop_result", desktopSession.result);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shutdown lets queued decodes finish, but their UI callbacks check isDestroyed; evictAll
     * drops the cached bitmaps.
     */
    @Override protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(settingsChanged);
        if (historyDialog != null) historyDialog.dismiss();
        if (importDialog != null) importDialog.dismiss();
        thumbnails.shutdown();
        thumbnailCache.evictAll();
        super.onDestroy();
    }

    /**
     * On Android 11 and later with an insets controller, only the status bar is hidden and a swipe
     * shows it briefly; otherwise, and if anything throws, the legacy fullscreen flags are set
     * instead.
     */
    private void hideStatusBar() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller =
                        getWindow().getDecorView().getWindowInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars());
                    controller.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    return;
                }
            }
            // Fallback for devices before Android 11 or without an insets controller.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Throwable ignored) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * setTextSize with one argument interprets the size as sp.
     */
    public TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        return view;
    }
    /**
     * Uses the given colour and corner radius as the content layer under a fixed translucent green
     * ripple.
     */
    public RippleDrawable ripple(int color, int radius) {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(color); mask.setCornerRadius(radius);
        return new RippleDrawable(ColorStateList.valueOf(0x20344c40), mask, null);
    }
    /**
     * Converts dp to whole pixels, rounding: 24dp at density 2.75 gives 66.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
