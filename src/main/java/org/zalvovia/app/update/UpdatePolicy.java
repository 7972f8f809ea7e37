/*
 * Static, stateless update rules with no Android dependency: whether a Play update is immediate,
 * how a size is worded, whether a snooze is active, and whether a quiet check is due. All times
 * are epoch milliseconds, and DAY_MS is the unit for both the snooze and the throttle.
 */
package org.zalvovia.app.update;

import java.util.Locale;

/**
 * Pure decisions with no Android dependencies, kept apart from networking and
 * dialogs.
 */
public final class UpdatePolicy {

    private UpdatePolicy() {}

    // ---- Play: when is a release "immediate"? ----------------------------

    /** Priority at or above which an update is immediate. */
    public static final int IMMEDIATE_IF_PRIORITY = 4;

    /** More than this many versions behind makes an update immediate. */
    public static final int IMMEDIATE_IF_VERSIONS_BEHIND = 5;

    /** An update available for at least this many days is immediate. */
    public static final int IMMEDIATE_IF_STALE_DAYS = 45;

    /**
     * Decides between an immediate and a flexible Play update.
     *
     * @param priority    Play's update priority
     * @param versionCode the version being offered
     * @param installed   the versionCode this device is running
     * @param staleDays   days the update has been available (may be null)
     */
    public static boolean playShouldBeImmediate(int priority, int versionCode,
                                                long installed, Integer staleDays) {
        // Example: priority 2, offered 45, installed 38 is seven versions behind, more than 5, so
        // the update is immediate.
        if (priority >= IMMEDIATE_IF_PRIORITY) return true;
        if (versionCode - installed > IMMEDIATE_IF_VERSIONS_BEHIND) return true;
        return staleDays != null && staleDays >= IMMEDIATE_IF_STALE_DAYS;
    }

    // ---- manifest dialog copy --------------------------------------------

    /** Render a byte count for a person: "8.0 MB", "700 KB", or "" when unknown. */
    public static String formatSize(long bytes) {
        if (bytes <= 0) return "";
        // Examples: 500 bytes gives "1 KB" because of the floor of 1; 700×1024 gives "700 KB";
        // 8,388,608 gives "8.0 MB".
        if (bytes < 1024L * 1024) return Math.max(1, bytes / 1024) + " KB";
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    // ---- snooze ----------------------------------------------------------

    /** Forced and manual checks are never snoozed. */
    public static boolean isSnoozed(long snoozeUntil, long now, boolean forced, boolean manual) {
        // Example: a deadline three days ahead of now is above the two-day cap, so checks are not
        // held back.
        return !forced && !manual && now < snoozeUntil
                // a clock set backwards must not silence updates forever
                && (snoozeUntil - now) <= 2L * DAY_MS;
    }

    /**
     * 86,400,000 milliseconds.
     */
    public static final long DAY_MS = 24L * 60 * 60 * 1000;

    // ---- throttle --------------------------------------------------------

    /**
     * Quiet checks are throttled to one a day; the first of a process always
     * runs, and so does one after the clock went backwards.
     */
    public static boolean shouldCheck(boolean checkedThisProcess, long lastCheck, long now) {
        // The first check of a process always runs.
        if (!checkedThisProcess) return true;
        // Example: with lastCheck at 0, any present time is over a day later, so the check runs. A
        // lastCheck in the future also runs it.
        return (now - lastCheck) >= DAY_MS || now < lastCheck;
    }
}
