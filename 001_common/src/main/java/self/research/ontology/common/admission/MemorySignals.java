package self.research.ontology.common.admission;

import java.util.OptionalDouble;

/**
 * Memory measurements used for pressure decisions:
 *
 * <ul>
 *   <li>container limit (cgroup),</li>
 *   <li>container usage (cgroup), raw and adjusted by inactive/reclaimable
 *       file bytes,</li>
 *   <li>heap max / heap used,</li>
 *   <li>heap used after the last collection when available, otherwise the
 *       current usage (then flagged as not measured after a GC),</li>
 *   <li>direct and mapped buffer usage.</li>
 * </ul>
 *
 * <p>Every container and buffer value is a {@link Metric} that distinguishes
 * "unlimited" from "not available".
 */
public interface MemorySignals {

    /** Whether a metric was measured, is unlimited, or unavailable. */
    enum Status { AVAILABLE, UNLIMITED, UNAVAILABLE }

    /** A byte value with explicit presence semantics. */
    record Metric(Status status, long bytes) {
        /**
         * Both sentinels are shared instances. bytes is -1 and only meaningful when the status is
         * AVAILABLE.
         */
        private static final Metric UNLIMITED_METRIC = new Metric(Status.UNLIMITED, -1);
        private static final Metric UNAVAILABLE_METRIC = new Metric(Status.UNAVAILABLE, -1);

        /** Measured value; negative collapses to {@link #unavailable()}. */
        public static Metric available(long bytes) {
            // A negative measurement can never appear as AVAILABLE.
            return bytes < 0 ? UNAVAILABLE_METRIC : new Metric(Status.AVAILABLE, bytes);
        }

        public static Metric unlimited() {
            return UNLIMITED_METRIC;
        }

        public static Metric unavailable() {
            return UNAVAILABLE_METRIC;
        }

        public boolean isAvailable() {
            return status == Status.AVAILABLE;
        }

        public boolean isUnlimited() {
            return status == Status.UNLIMITED;
        }

        public boolean isUnavailable() {
            return status == Status.UNAVAILABLE;
        }

        @Override
        public String toString() {
            // Non-available metrics print their status name, so -1 never shows up in logs.
            return status == Status.AVAILABLE ? Long.toString(bytes) : status.name();
        }
    }

    /** Heap-after-GC estimate; {@code afterGcAvailable} is false without a post-GC report. */
    record HeapAfterGc(long bytes, boolean afterGcAvailable) {
    }

    /** Snapshot of all fact sources, for logs and exports. */
    record Report(
            String containerSource,
            Metric containerLimit,
            Metric containerUsageRaw,
            Metric containerUsageAdjusted,
            long heapMaxBytes,
            long heapUsedBytes,
            long heapAfterGcBytes,
            boolean afterGcAvailable,
            Metric directBufferBytes,
            Metric mappedBufferBytes) {

        @Override
        public String toString() {
            return "memory[container=" + containerSource
                    + " limit=" + containerLimit
                    + " usageRaw=" + containerUsageRaw
                    + " usageAdjusted=" + containerUsageAdjusted
                    + " heapMax=" + heapMaxBytes
                    + " heapUsed=" + heapUsedBytes
                    + " heapAfterGc=" + heapAfterGcBytes
                    + (afterGcAvailable ? "" : " (not measured after a GC, using heap used)")
                    + " directBuffers=" + directBufferBytes
                    + " mappedBuffers=" + mappedBufferBytes + "]";
        }
    }

    /** {@code max} from memory.max resp. {@code limit_in_bytes}; or unlimited/unavailable. */
    Metric containerLimit();

    /** {@code current} from memory.current resp. {@code usage_in_bytes}. */
    Metric containerUsageRaw();

    /** Raw usage minus inactive/reclaimable page cache. */
    Metric containerUsageAdjusted();

    long heapMaxBytes();

    long heapUsedBytes();

    /** Heap after the last collection, if measurable. */
    HeapAfterGc heapAfterGc();

    /** Direct buffers via the "direct" buffer pool (0 is valid when nothing is used). */
    Metric directBufferBytes();

    /** Memory-mapped buffers via the "mapped" buffer pool (0 is valid when nothing is used). */
    Metric mappedBufferBytes();

    /** Where the container numbers come from. */
    default String containerSource() {
        // Implementations that cannot name a source report "unknown".
        return "unknown";
    }

    /** Heap-max-based ratios; empty when heap max is not positive. */
    default OptionalDouble heapUsedRatio() {
        long max = heapMaxBytes();
        if (max <= 0) {
            return OptionalDouble.empty();
        }
        // Example: 768 MiB used of a 1024 MiB max gives 0.75.
        return OptionalDouble.of((double) heapUsedBytes() / max);
    }

    default OptionalDouble heapAfterGcRatio() {
        long max = heapMaxBytes();
        if (max <= 0) {
            return OptionalDouble.empty();
        }
        // Without a post-GC report, bytes holds current heap usage, so this ratio then equals
        // heapUsedRatio.
        return OptionalDouble.of((double) heapAfterGc().bytes() / max);
    }

    /** Adjusted usage relative to the container limit; only when both are measured. */
    default OptionalDouble containerUsageRatio() {
        Metric limit = containerLimit();
        Metric usage = containerUsageAdjusted();
        // An unlimited or unavailable limit, or unavailable usage, yields no ratio. Example: 380
        // MiB adjusted usage against a 512 MiB limit gives about 0.74.
        if (!limit.isAvailable() || limit.bytes() <= 0 || !usage.isAvailable()) {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of((double) usage.bytes() / limit.bytes());
    }

    default Report report() {
        // heapAfterGc is called once, so bytes and the flag in the report come from the same
        // reading.
        HeapAfterGc afterGc = heapAfterGc();
        return new Report(
                containerSource(),
                containerLimit(),
                containerUsageRaw(),
                containerUsageAdjusted(),
                heapMaxBytes(),
                heapUsedBytes(),
                afterGc.bytes(),
                afterGc.afterGcAvailable(),
                directBufferBytes(),
                mappedBufferBytes());
    }
}
