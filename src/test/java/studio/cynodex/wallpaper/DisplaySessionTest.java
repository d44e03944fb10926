/*
 * WallpaperMedia's kinds, bounds and labels, and DisplaySession's deadlines and expiry actions.
 */
package studio.cynodex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DisplaySessionTest {
    @Test
    public void mediaKindsAndVideoLengthAreBounded() {
        // Only these kinds are allowed. A video length must be 1 to 600000 ms (ten minutes), and
        // 600001 is one ms over.
        assertThrows(IllegalArgumentException.class, () -> new WallpaperMedia("gif", 0));
        assertThrows(IllegalArgumentException.class, () -> new WallpaperMedia("video", 0));
        assertThrows(IllegalArgumentException.class, () -> new WallpaperMedia("video", 600_001));
        assertTrue(new WallpaperMedia("video", 600_000).isVideo());
        // A non-video kind keeps no length: 5000 becomes 0.
        assertEquals(0, new WallpaperMedia("image", 5_000).durationMs);
    }

    @Test
    public void labels() {
        // 125000 ms is 125 s, which is 2 minutes and 5 seconds, shown as 2:05.
        assertEquals("视频 2:05", new WallpaperMedia("video", 125_000).label());
        assertEquals("动图", new WallpaperMedia("animation", 0).label());
        assertEquals("图片", new WallpaperMedia("image", 0).label());
    }

    @Test
    public void deadlineFollowsTheMinutes() {
        // The arguments are a start time in ms and a number of minutes. The deadline is 1000 + 2 ×
        // 60000 = 121000, so at 120000 there is 1000 left. Past the deadline, remaining is clamped
        // to 0.
        DisplaySession session = new DisplaySession(1000, 2);
        assertEquals(121_000, session.deadline());
        assertEquals(1_000, session.remaining(120_000));
        assertEquals(0, session.remaining(500_000));
        // The minutes must lie in 1 to 1440, so 0 and 1441 both throw.
        assertThrows(IllegalArgumentException.class, () -> new DisplaySession(0, 0));
        assertThrows(IllegalArgumentException.class, () -> new DisplaySession(0, 1441));
        assertEquals(1440 * 60_000L, new DisplaySession(0, 1440).deadline());
    }

    @Test
    public void unlimitedNeverExpires() {
        DisplaySession session = new DisplaySession(1000, DisplaySession.UNLIMITED);
        // UNLIMITED is returned unchanged as the remaining time, even at Long.MAX_VALUE.
        assertEquals(DisplaySession.UNLIMITED, session.remaining(Long.MAX_VALUE));
        assertFalse(session.expired(Long.MAX_VALUE));
        assertEquals(DisplaySession.ExpiryAction.NONE, session.expiryAction(Long.MAX_VALUE, true));
    }

    @Test
    public void restoredSessionKeepsItsDeadlineAndActsOnExpiry() {
        // restore takes the deadline directly. The session expires at the deadline itself, 5000,
        // not only after it.
        DisplaySession session = DisplaySession.restore(5000);
        assertEquals(DisplaySession.ExpiryAction.NONE, session.expiryAction(4999, false));
        // The boolean picks the action: true returns home and false exits the app.
        assertEquals(DisplaySession.ExpiryAction.RETURN_HOME, session.expiryAction(5000, true));
        assertEquals(DisplaySession.ExpiryAction.EXIT_APP, session.expiryAction(9000, false));
    }
}
