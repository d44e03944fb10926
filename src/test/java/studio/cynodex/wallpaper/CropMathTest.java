/*
 * CropMath's rules: cover fit with zoom 1–4 and pan 0..1, drag and pinch arithmetic, the surface
 * window, and NaN or infinite input.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CropMathTest {
    /**
     * Each side is compared within 0.01 px, so float rounding does not fail the checks.
     */
    private static void assertBox(float left, float top, float width, float height, CropMath.Box box) {
        assertEquals(left, box.left, .01f);
        assertEquals(top, box.top, .01f);
        assertEquals(width, box.width, .01f);
        assertEquals(height, box.height, .01f);
    }

    @Test
    public void fitCoversTheViewAndPlacesByPan() {
        // Cover fit of 1000x500 into 400x800 scales by max(0.4, 1.6) = 1.6, giving 1600x800; the
        // horizontal overflow is 1200, and pan .5 puts the left edge at -600.
        assertBox(-600, 0, 1600, 800, CropMath.fit(1000, 500, 400, 800, 1, .5f, .5f));
        // Zoom 2 doubles both sides; the pan still splits the overflow.
        assertBox(-2800, -800, 3200, 1600, CropMath.fit(1000, 500, 400, 800, 2, 1, 1));
    }

    @Test
    public void fitClampsZoomAndPan() {
        // Zoom 9 clamps to 4: 6400x3200 leaves overflows of 6000 and 2400, and half of each gives
        // -3000 and -1200.
        assertBox(-3000, -1200, 6400, 3200, CropMath.fit(1000, 500, 400, 800, 9, .5f, .5f));
        // Zoom .2 rises to 1, and pan -3 clamps to 0, so the box starts at the view's origin.
        assertBox(0, 0, 1600, 800, CropMath.fit(1000, 500, 400, 800, .2f, -3, -3));
        // Pan 7 clamps to 1, shifting the box by the full 1200 overflow; the height equals the
        // view's, so top stays 0.
        assertBox(-1200, 0, 1600, 800, CropMath.fit(1000, 500, 400, 800, 1, 7, 7));
    }

    @Test
    public void nanAndInfiniteValuesFallToTheLowBound() {
        assertEquals(1f, CropMath.clamp(Float.NaN, 1, 4), 0f);
        assertEquals(1f, CropMath.clamp(Float.POSITIVE_INFINITY, 1, 4), 0f);
        // NaN zoom becomes 1, and NaN or negative-infinite pans become 0, the same box as the
        // fully clamped case above.
        assertBox(0, 0, 1600, 800, CropMath.fit(1000, 500, 400, 800, Float.NaN, Float.NaN, Float.NEGATIVE_INFINITY));
    }

    @Test
    public void fitRefusesEmptySizes() {
        assertThrows(IllegalArgumentException.class, () -> CropMath.fit(0, 500, 400, 800, 1, .5f, .5f));
        assertThrows(IllegalArgumentException.class, () -> CropMath.fit(1000, 500, 400, -1, 1, .5f, .5f));
    }

    @Test
    public void panMovesAgainstTheDragWithinTheOverflow() {
        // .5 - 120 / 1200 = .4: a 120 px drag to the right moves the pan back by a tenth of the
        // overflow.
        assertEquals(.4f, CropMath.pan(.5f, 120, 1200), 1e-6f);
        assertEquals(1f, CropMath.pan(.5f, -2000, 1200), 0f);
        assertEquals(0f, CropMath.pan(.5f, 2000, 1200), 0f);
        // Without overflow there is nothing to pan, and the content is centred.
        assertEquals(.5f, CropMath.pan(.9f, 50, 0), 0f);
    }

    @Test
    public void anchorKeepsThePointUnderThePinch() {
        // With focus 0 at the view's left edge, the point under the pinch must keep the same
        // fraction of the box width before and after zoom 2.
        CropMath.Box before = CropMath.fit(1000, 500, 400, 800, 1, .5f, .5f);
        CropMath.Box after = CropMath.fit(1000, 500, 400, 800, 2, .5f, .5f);
        float focus = 0;
        float x = CropMath.anchor(before.left, before.width, after.width, 400, focus);
        CropMath.Box zoomed = CropMath.fit(1000, 500, 400, 800, 2, x, .5f);
        assertEquals((focus - before.left) / before.width, (focus - zoomed.left) / zoomed.width, 1e-4f);
        // No room to move: centred.
        assertEquals(.5f, CropMath.anchor(0, 400, 400, 400, 100), 0f);
    }

    @Test
    public void onSurfaceClampsTheWindowIntoTheSurface() {
        // The 400-wide view sits at origin 540 inside a 1480 surface, so the fitted box shifts by
        // 540 to 540 - 600.
        assertBox(540 - 600, 0, 1600, 800, CropMath.onSurface(1000, 500, 1480, 800, 400, 800, 540, 0, 1, .5f, .5f));
        // Origin 5000 clamps to 1480 - 400 = 1080, and origin y 300 clamps to 0 since the view is
        // as tall as the surface.
        assertBox(1080 - 600, 0, 1600, 800, CropMath.onSurface(1000, 500, 1480, 800, 400, 800, 5000, 300, 1, .5f, .5f));
        // A 300-wide surface is narrower than the 400 view, and origin 200 ends at 0, as does
        // origin y -9.
        assertBox(-600, 0, 1600, 800, CropMath.onSurface(1000, 500, 300, 800, 400, 800, 200, -9, 1, .5f, .5f));
    }
}
