package self.research.ontology.common.admission;

import java.time.Duration;
import java.util.function.Function;

/**
 * Resolved configuration for the admission controller.
 *
 * <p>Every field can be overridden with an {@code -Dontocode.admission.<key>} system
 * property or the equivalent {@code ONTOCODE_ADMISSION_<KEY>} environment variable; malformed
 * or out-of-range values fall back to the defaults.</p>
 *
 * @param headroomFraction fraction of the JVM maximum heap always left unclaimed
 * @param heapAfterGcRefuseRatio post-collection occupancy ratio above which admission refuses
 * @param containerRefuseRatio container occupancy ratio above which admission refuses
 * @param maxWait longest a request waits for capacity before being refused
 * @param maxWaiters maximum number of waiting requests
 * @param maxActivePerOwner maximum concurrent admissions per owner
 * @param maxWaitingPerOwner maximum queued requests per owner
 * @param watchdogMaxAge maximum reservation age enforced by the watchdog
 */
public record AdmissionProperties(double headroomFraction, double heapAfterGcRefuseRatio,
        double containerRefuseRatio, Duration maxWait, int maxWaiters,
        int maxActivePerOwner, int maxWaitingPerOwner, Duration watchdogMaxAge) {

    /** Prefix shared by every admission system property. */
    public static final String PREFIX = "ontocode.admission.";

    /** Default fraction of the JVM maximum heap that is never granted to reservations. */
    public static final double DEFAULT_HEADROOM_FRACTION = 0.25;

    /** Default post-collection occupancy ratio above which requests are refused. */
    public static final double DEFAULT_HEAP_AFTER_GC_REFUSE_RATIO = 0.75;

    /** Default container occupancy ratio above which requests are refused. */
    public static final double DEFAULT_CONTAINER_REFUSE_RATIO = 0.85;

    /** Default longest a request waits for capacity before being refused. */
    public static final Duration DEFAULT_MAX_WAIT = Duration.ofSeconds(5L);

    /** Default maximum number of waiting requests. */
    public static final int DEFAULT_MAX_WAITERS = 20;

    /** Default maximum concurrent admissions per owner. */
    public static final int DEFAULT_MAX_ACTIVE_PER_OWNER = 1;

    /** Default maximum queued requests per owner. */
    public static final int DEFAULT_MAX_WAITING_PER_OWNER = 1;

    /** Default maximum reservation age enforced by the watchdog. */
    public static final Duration DEFAULT_WATCHDOG_MAX_AGE = Duration.ofMinutes(30L);

    /**
     * Direct construction throws on out-of-range values. from() clamps its inputs to these same
     * ranges first, so it passes this check.
     */
    public AdmissionProperties {
        if (headroomFraction < 0d || headroomFraction >= 1d) {
            throw new IllegalArgumentException("headroomFraction must be in [0,1)");
        }
        if (heapAfterGcRefuseRatio <= 0d || heapAfterGcRefuseRatio > 1d) {
            throw new IllegalArgumentException("heapAfterGcRefuseRatio must be in (0,1]");
        }
        if (containerRefuseRatio <= 0d || containerRefuseRatio > 1d) {
            throw new IllegalArgumentException("containerRefuseRatio must be in (0,1]");
        }
        // Zero is accepted here, unlike watchdogMaxAge.
        if (maxWait == null || maxWait.isNegative()) {
            throw new IllegalArgumentException("maxWait must not be negative");
        }
        // Zero waiter limits are accepted.
        if (maxWaiters < 0 || maxWaitingPerOwner < 0) {
            throw new IllegalArgumentException("waiter limits must not be negative");
        }
        if (maxActivePerOwner < 1) {
            throw new IllegalArgumentException("maxActivePerOwner must be at least 1");
        }
        if (watchdogMaxAge == null || watchdogMaxAge.isNegative() || watchdogMaxAge.isZero()) {
            throw new IllegalArgumentException("watchdogMaxAge must be positive");
        }
    }

    /**
     * @return the documented defaults
     */
    public static AdmissionProperties defaults() {
        return new AdmissionProperties(DEFAULT_HEADROOM_FRACTION, DEFAULT_HEAP_AFTER_GC_REFUSE_RATIO,
                DEFAULT_CONTAINER_REFUSE_RATIO, DEFAULT_MAX_WAIT, DEFAULT_MAX_WAITERS,
                DEFAULT_MAX_ACTIVE_PER_OWNER, DEFAULT_MAX_WAITING_PER_OWNER, DEFAULT_WATCHDOG_MAX_AGE);
    }

    /**
     * @return defaults overridden by {@code -Dontocode.admission.<key>} or
     * {@code ONTOCODE_ADMISSION_<KEY>}; malformed or out-of-range values are ignored
     */
    public static AdmissionProperties load() {
        return from(AdmissionProperties::systemOrEnv);
    }

    /**
     * Resolve limits through an injectable key lookup.
     *
     * @param lookup source of raw overrides, used with keys such as {@code maxWaiters}
     * @return validated configuration
     */
    public static AdmissionProperties from(Function<String, String> lookup) {
        AdmissionProperties d = defaults();
        double headroom = number(lookup, "headroomFraction", d.headroomFraction());
        double heap = number(lookup, "heapAfterGcRefuseRatio", d.heapAfterGcRefuseRatio());
        double container = number(lookup, "containerRefuseRatio", d.containerRefuseRatio());
        // Overrides give the wait in whole milliseconds and the watchdog age in whole minutes; the
        // defaults read back as 5000 and 30.
        long waitMillis = whole(lookup, "maxWaitMillis", d.maxWait().toMillis());
        long waiters = whole(lookup, "maxWaiters", d.maxWaiters());
        long active = whole(lookup, "maxActivePerOwner", d.maxActivePerOwner());
        long waitingPerOwner = whole(lookup, "maxWaitingPerOwner", d.maxWaitingPerOwner());
        long watchdogMinutes = whole(lookup, "watchdogMaxAgeMinutes", d.watchdogMaxAge().toMinutes());
        // Non-finite and out-of-range values fall back to the defaults.
        if (!(headroom >= 0d && headroom < 1d)) {
            headroom = d.headroomFraction();
        }
        if (!(heap > 0d && heap <= 1d)) {
            heap = d.heapAfterGcRefuseRatio();
        }
        if (!(container > 0d && container <= 1d)) {
            container = d.containerRefuseRatio();
        }
        if (waitMillis < 0L) {
            waitMillis = d.maxWait().toMillis();
        }
        // Range checks run on the long before the int casts below. For example 3000000000 falls
        // back instead of wrapping.
        if (waiters < 0L || waiters > Integer.MAX_VALUE) {
            waiters = d.maxWaiters();
        }
        if (active < 1L || active > Integer.MAX_VALUE) {
            active = d.maxActivePerOwner();
        }
        if (waitingPerOwner < 0L || waitingPerOwner > Integer.MAX_VALUE) {
            waitingPerOwner = d.maxWaitingPerOwner();
        }
        if (watchdogMinutes < 1L) {
            watchdogMinutes = d.watchdogMaxAge().toMinutes();
        }
        return new AdmissionProperties(headroom, heap, container, Duration.ofMillis(waitMillis),
                (int) waiters, (int) active, (int) waitingPerOwner, Duration.ofMinutes(watchdogMinutes));
    }

    /**
     * Convert a configuration key to its environment-variable spelling.
     *
     * @param key configuration key
     * @return {@code ONTOCODE_ADMISSION_} followed by the key in upper case, with an underscore
     * before each original uppercase letter
     */
    public static String environmentName(String key) {
        // Example: maxWaiters becomes ONTOCODE_ADMISSION_MAX_WAITERS.
        StringBuilder out = new StringBuilder("ONTOCODE_ADMISSION_");
        for (char c : key.toCharArray()) {
            if (Character.isUpperCase(c)) {
                out.append('_');
            }
            out.append(Character.toUpperCase(c));
        }
        return out.toString();
    }

    private static String systemOrEnv(String key) {
        // A system property takes precedence over the environment variable.
        String value = System.getProperty(PREFIX + key);
        if (value == null) {
            value = System.getenv(environmentName(key));
        }
        return value;
    }

    private static double number(Function<String, String> lookup, String key, double fallback) {
        String text = lookup.apply(key);
        // Blank counts as unset, and surrounding whitespace is trimmed before parsing.
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException malformed) {
            return fallback;
        }
    }

    private static long whole(Function<String, String> lookup, String key, long fallback) {
        String text = lookup.apply(key);
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException malformed) {
            return fallback;
        }
    }
}
