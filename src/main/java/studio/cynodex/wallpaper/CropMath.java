/*
 * Pure geometry for cropping. fit scales content to cover a view, with zoom limited to 1–4, and
 * places it by pan fractions. pan and anchor turn drags and centres into those fractions.
 * onSurface moves a fitted box onto a larger surface.
 */
package studio.cynodex.wallpaper;

public final class CropMath {
    public static float clamp(float value, float low, float high) {
        // NaN or an infinite value becomes low rather than spreading through later arithmetic.
        if (Float.isNaN(value) || Float.isInfinite(value)) return low;
        return Math.max(low, Math.min(high, value));
    }

    public static Box fit(float contentW, float contentH, float viewW, float viewH,
                          float zoom, float panX, float panY) {
        if (contentW <= 0 || contentH <= 0 || viewW <= 0 || viewH <= 0) {
            throw new IllegalArgumentException("Invalid size");
        }
        // This is a cover scale. For content 1000×500 in a 400×800 view, max(0.4, 1.6) = 1.6 gives
        // 1600×800, so the width overflows by 1200.
        float scale = Math.max(viewW / contentW, viewH / contentH) * clamp(zoom, 1f, 4f);
        float width = contentW * scale;
        float height = contentH * scale;
        // Pan 0 aligns the left and top edges and 1 aligns the right and bottom edges. With the
        // 1200 overflow, panX 0.5 gives left = -600.
        return new Box((viewW - width) * clamp(panX, 0f, 1f), (viewH - height) * clamp(panY, 0f, 1f), width, height);
    }

    public static float pan(float current, float deltaPx, float availablePx) {
        // Dragging by a positive delta lowers the fraction: 0.5 - 120/1200 = 0.4. When the
        // overflow is under 0.01 px, there is nothing to pan, so the result is centred at 0.5.
        if (availablePx > .01f) return clamp(current - deltaPx / availablePx, 0f, 1f);
        return .5f;
    }

    public static float anchor(float edge, float sizePx, float zoomedPx,
                               float viewPx, float focus) {
        float range = zoomedPx - viewPx;
        // With no room to move, the anchor falls back to the centre. Otherwise the result is
        // negated and clamped into 0..1.
        if (range < .01f) return .5f;
        float fraction = (focus - ((focus - edge) * zoomedPx / sizePx)) / range;
        return clamp(-fraction, 0f, 1f);
    }

    public static Box onSurface(float contentW, float contentH,
                                float surfaceW, float surfaceH,
                                float viewW, float viewH, float surfaceX, float surfaceY,
                                float zoom, float panX, float panY) {
        Box local = fit(contentW, contentH, viewW, viewH, zoom, panX, panY);
        // The surface offset is clamped so the view stays inside the surface. When the surface is
        // no larger than the view, the offset is 0.
        return new Box(local.left + clamp(surfaceX, 0f, Math.max(0f, surfaceW - viewW)),
                       local.top + clamp(surfaceY, 0f, Math.max(0f, surfaceH - viewH)),
                       local.width, local.height);
    }

    /** 素材内容在视图中的位置与尺寸：铺满视图，溢出部分按平移比例分配。 */
    public static final class Box {
        public final float left, top, width, height;

        Box(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }
}
