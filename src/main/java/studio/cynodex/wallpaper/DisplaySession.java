/*
 * Turns a start time and a minute limit into an absolute deadline and decides what happens once it
 * passes.
 */
package studio.cynodex.wallpaper;

/** Display time limit state. */
public final class DisplaySession {
    static final long UNLIMITED = -1;

    private final long deadline;

    public DisplaySession(long startedAt, long minutes) {
        // Accepts 1 to 1440 minutes or UNLIMITED; for example, startedAt 1000 with 2 minutes gives
        // a deadline of 121000.
        if (minutes != UNLIMITED && (minutes < 1 || minutes > 1440))
            throw new IllegalArgumentException("Minutes must be 1..1440 or -1");
        deadline = minutes == UNLIMITED ? UNLIMITED : startedAt + minutes * 60_000L;
    }

    private DisplaySession(long deadline) { this.deadline = deadline; }

    /**
     * Skips the range check and takes the stored deadline as is.
     */
    public static DisplaySession restore(long deadline) { return new DisplaySession(deadline); }

    public long deadline() { return deadline; }

    public long remaining(long now) {
        // UNLIMITED never reaches zero, so such a session never expires; otherwise the remainder
        // is floored at zero.
        return deadline == UNLIMITED ? UNLIMITED : Math.max(0, deadline - now);
    }

    boolean expired(long now) { return remaining(now) == 0; }

    public ExpiryAction expiryAction(long now, boolean returnHome) {
        if (!expired(now)) return ExpiryAction.NONE;
        return returnHome ? ExpiryAction.RETURN_HOME : ExpiryAction.EXIT_APP;
    }

    enum ExpiryAction { NONE, EXIT_APP, RETURN_HOME }
}
