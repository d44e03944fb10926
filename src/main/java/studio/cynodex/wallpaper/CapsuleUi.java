/*
 * Builds a full-screen translucent dialog whose view tree stacks an optional cropped backdrop
 * image, a dark scrim and a centred vertical column, so callers only append rows to column. The
 * constructor wires the views and the window once. setBackdrop and setCancelable then adjust that
 * tree. title, message, addPill, addCancel and addView append to column top to bottom in call
 * order, and show displays the result. Every size passes through dp, so the same numbers look
 * alike across screen densities.
 */
package studio.cynodex.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 统一 App 内模态：「透明 Dialog + 居中胶囊面板」。
 * 可选背景图铺满全屏并由遮罩暗化；业务代码只需往 column 塞内容，不必碰 Dialog 管线。
 */
public final class CapsuleUi {

    public static final int ACCENT = 0xFF344C40;
    public static final int TEXT_DIM = 0x99FFFFFF;

    private final Activity activity;
    public final Dialog dialog;
    private final FrameLayout root;
    private final ImageView backdrop;                // 可选的全屏背景图
    private final LinearLayout scrim;                // 半透明黑遮罩，铺在 backdrop 上、column 下
    public final LinearLayout column;                // 弹窗内容列（居中）

    public CapsuleUi(final Activity activity) {
        this.activity = activity;
        // The translucent, untitled full-screen theme lets root span the whole screen instead of
        // the framed default dialog box.
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        root = new FrameLayout(activity);

        backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The solid black shows when no drawable is set, so without setBackdrop the scrim darkens
        // plain black.
        backdrop.setBackgroundColor(Color.BLACK);
        // -1 is MATCH_PARENT in both directions, so the backdrop always covers root.
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

        scrim = new LinearLayout(activity);
        scrim.setOrientation(LinearLayout.VERTICAL);
        scrim.setGravity(Gravity.CENTER);
        scrim.setBackgroundColor(0x99000000);        // 60% 黑遮罩
        // A clickable scrim consumes taps that no child of column handles, and each such tap
        // dismisses the dialog.
        scrim.setClickable(true);
        scrim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); }
        });

        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        // The column is full width (-1) and wraps its height (-2), so the scrim's CENTER gravity
        // centres it vertically.
        scrim.addView(column, new LinearLayout.LayoutParams(-1, -2));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        // 窗口背景透明且不做系统暗化，暗化只来自 scrim。
        dialog.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A dim amount of zero turns off system dimming, which would otherwise stack on top of
            // the scrim.
            w.setDimAmount(0f);
            w.setLayout(-1, -1);
        }
    }

    /**
     * Passing null clears the image but still leaves the lighter scrim over the black backdrop.
     */
    public void setBackdrop(Drawable d) {
        backdrop.setImageDrawable(d);
        // 有背景图时遮罩从 60% 降到 40%。
        scrim.setBackgroundColor(0x66000000);
    }

    /** Dialog.setCancelable + 同步遮罩 clickable——点遮罩关弹窗的开关也要随这标志走。 */
    public CapsuleUi setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        // 不可取消时一并摘掉遮罩的点击监听，否则点遮罩仍会 dismiss。
        scrim.setClickable(cancelable);
        if (!cancelable) scrim.setOnClickListener(null);
        return this;
    }

    // widthDp/heightDp: <0 原样作为 MATCH_PARENT/WRAP_CONTENT，>=0 按 dp 换算。
    public void addView(View content, int widthDp, int heightDp) {
        // Negative values pass through unchanged: -1 stays MATCH_PARENT and -2 stays WRAP_CONTENT.
        // Zero or above is scaled, so 100 at density 2 becomes 200 px.
        int wPx = widthDp  >= 0 ? dp(widthDp)  : widthDp;
        int hPx = heightDp >= 0 ? dp(heightDp) : heightDp;
        column.addView(content, new LinearLayout.LayoutParams(wPx, hPx));
    }

    public CapsuleUi title(String s) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(13);
        t.setTextColor(TEXT_DIM);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        // The 12 dp bottom margin separates the title from the message or pills added after it.
        lp.bottomMargin = dp(12);
        column.addView(t, lp);
        return this;
    }

    public CapsuleUi message(String s) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(14);
        t.setTextColor(0xD9FFFFFF);
        t.setGravity(Gravity.CENTER);
        // Long messages wrap at 280 dp. setLineSpacing adds 5 dp of extra space between lines on
        // top of the normal height.
        t.setMaxWidth(dp(280));
        t.setLineSpacing(dp(5), 1f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = dp(24);
        lp.rightMargin = dp(24);
        lp.bottomMargin = dp(16);
        column.addView(t, lp);
        return this;
    }

    /** 胶囊按钮。primary=true 为 ACCENT 底色；false 为半透明深色底 + 淡白描边。 */
    public TextView pill(String s, boolean primary) {
        TextView b = new TextView(activity);
        b.setText(s);
        b.setTextSize(15);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(Color.WHITE);
        // Only horizontal padding is set, because the height comes from the layout params the
        // caller supplies (50 dp in addPill, 44 dp in addCancel).
        b.setPadding(dp(28), 0, dp(28), 0);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(primary ? ACCENT : 0xCC14191D);
        // A 25 dp radius is half of addPill's 50 dp height, which makes the ends fully round.
        gd.setCornerRadius(dp(25));
        // Primary pills get a fully transparent stroke, so only the dark variant shows its faint
        // white outline.
        gd.setStroke(dp(1), primary ? 0x00FFFFFF : 0x33FFFFFF);
        b.setBackground(gd);
        return b;
    }

    public TextView addPill(String s, boolean primary, final Runnable onClick) {
        TextView b = pill(s, primary);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(214), dp(50));
        lp.bottomMargin = dp(10);
        if (onClick != null) b.setOnClickListener(new View.OnClickListener() {
            // dismiss is called before the callback runs. A null onClick attaches no listener at
            // all.
            public void onClick(View v) { dialog.dismiss(); onClick.run(); }
        });
        column.addView(b, lp);
        return b;
    }

    public TextView addCancel() {
        TextView b = pill("取消", false);
        // The cancel pill uses dimmer text and a shorter 44 dp height, with a 6 dp top margin to
        // set it apart from the pills above.
        b.setTextColor(TEXT_DIM);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(214), dp(44));
        lp.topMargin = dp(6);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); }
        });
        column.addView(b, lp);
        return b;
    }

    public void show() { dialog.show(); }
    public void dismiss() { dialog.dismiss(); }
    /**
     * Rounds to the nearest pixel; for example, 12 dp at density 2.75 gives 33 px.
     */
    public int dp(float v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
}
