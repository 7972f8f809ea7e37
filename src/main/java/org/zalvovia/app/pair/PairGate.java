/*
 * Guards pairing with two secrets, a short code and a longer key, behind one shared failure
 * counter and lockout. attempt and attemptKey each check the lock, then the format, then compare
 * with PairProtocol.safeEquals. A match resets failures and rotates both secrets. A mismatch
 * counts toward MAX_FAILURES, and the fifth in a row sets a 30 s lock and rotates as well. Time
 * comes from an injectable Clock, and every public method is synchronized on the gate.
 */
package org.zalvovia.app.pair;

/**
 * The consent + brute-force gate, as a pure testable state machine.
 *
 * 5 wrong guesses in a row lock the gate for 30 s, and every accepted or
 * locked attempt rotates the code so a leaked code is dead after one use.
 */
public final class PairGate {
    public interface Clock { long nowMs(); }

    public enum Result { OK, WRONG, LOCKED, INVALID }

    public static final int MAX_FAILURES = 5;
    public static final long LOCK_MS = 30_000;

    private final Clock clock;
    private int failures;
    /**
     * Absolute clock time in ms; it starts at zero, so the gate is open until a fifth failure.
     */
    private long lockedUntil;
    private String code;
    private String key;   // self-pairing secret, replaced on every rotate()

    public PairGate(Clock clock) {
        // A null clock falls back to wall-clock time.
        this.clock = clock != null ? clock : new Clock() {
            public long nowMs() { return System.currentTimeMillis(); }
        };
        this.code = PairProtocol.newCode();
        this.key = PairProtocol.newKey();
    }

    /** The self-pairing key a phone that discovered this TV presents. */
    public synchronized String key() { return key; }

    /**
     * Check a phone's self-pairing key, under the same lockout as the code.
     * Compared with safeEquals, never equals() on a secret.
     */
    public synchronized Result attemptKey(String candidate) {
        if (lockedUntil > clock.nowMs()) return Result.LOCKED;
        if (!PairProtocol.isValidKey(candidate)) return Result.INVALID;
        if (PairProtocol.safeEquals(key, candidate)) {
            failures = 0;
            rotate();   // consumes both the key and the code
            return Result.OK;
        }
        return fail();
    }

    public synchronized String code() { return code; }

    /** Fresh code (and key). */
    public synchronized String rotate() {
        String next;
        // Redraws until the new code differs from the current one, so every rotate changes the
        // code.
        do { next = PairProtocol.newCode(); } while (next.equals(code));
        this.code = next;
        // A new code also ends the current self-pairing key.
        this.key = PairProtocol.newKey();
        return code;
    }

    /** 0 when attempts are allowed. */
    public synchronized int lockSecondsLeft() {
        long remain = lockedUntil - clock.nowMs();
        // Rounds up so any remaining fraction counts: 1200 ms left reports 2, and 30000 ms reports
        // 30.
        return remain > 0 ? (int) Math.ceil(remain / 1000.0) : 0;
    }

    /** Check a phone's guess. OK consumes the code (rotates it). */
    public synchronized Result attempt(String candidate) {
        // A locked gate rejects before the format or compare checks, and locked attempts add no
        // failures.
        if (lockedUntil > clock.nowMs()) return Result.LOCKED;
        // Malformed input returns INVALID without counting as a failure.
        if (!PairProtocol.isValidCode(candidate)) return Result.INVALID;
        if (PairProtocol.safeEquals(code, candidate)) {
            failures = 0;
            rotate();
            return Result.OK;
        }
        return fail();
    }

    private Result fail() {
        failures++;
        // Code and key failures share this counter; the fifth in a row locks, and the reset means
        // another lock needs five more.
        if (failures >= MAX_FAILURES) {
            failures = 0;
            lockedUntil = clock.nowMs() + LOCK_MS;
            rotate();
            return Result.LOCKED;
        }
        return Result.WRONG;
    }
}
