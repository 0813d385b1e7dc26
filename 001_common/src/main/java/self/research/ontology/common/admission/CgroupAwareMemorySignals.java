package self.research.ontology.common.admission;

import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Production {@link MemorySignals}: container limit/usage from cgroup v2 or v1,
 * the heap-after-GC estimate and direct/mapped buffer usage from the platform
 * MXBeans.
 *
 * <p>cgroup v2 first: {@code memory.max} ({@code max} = unlimited), then
 * {@code memory.current}. If neither exists, cgroup v1: {@code memory/memory.limit_in_bytes}
 * (values at or above 2^62 count as unlimited) and {@code memory/memory.usage_in_bytes}.
 * If no cgroup files are found at all, the container metrics are
 * {@link MemorySignals.Status#UNAVAILABLE}. Usage is reported both raw and
 * adjusted by inactive file bytes (page cache, normally reclaimable).
 */
public final class CgroupAwareMemorySignals implements MemorySignals {

    /** Default cgroup mount point. */
    public static final Path DEFAULT_ROOT = Path.of("/sys/fs/cgroup");

    /** v1 reports "unlimited" as a huge value; anything at or above this is treated as no limit. */
    private static final long V1_UNLIMITED_THRESHOLD = 1L << 62;

    private final Path root;

    private enum Source { V2, V1, NONE }

    public CgroupAwareMemorySignals() {
        this(DEFAULT_ROOT);
    }

    /** @param root cgroup root to detect from; pass a test directory to emulate a container. */
    public CgroupAwareMemorySignals(Path root) {
        this.root = root;
    }

    /**
     * Detection runs again on every call, so each metric re-checks the filesystem. The v2 files
     * win whenever they exist, even if a v1 memory directory is also mounted.
     */
    private Source source() {
        if (Files.exists(root.resolve("memory.max")) || Files.exists(root.resolve("memory.current"))) return Source.V2;
        if (Files.exists(root.resolve("memory").resolve("memory.limit_in_bytes"))
                || Files.exists(root.resolve("memory").resolve("memory.usage_in_bytes"))) return Source.V1;
        return Source.NONE;
    }

    @Override
    public String containerSource() {
        return switch (source()) {
            case V2 -> "cgroup-v2";
            case V1 -> "cgroup-v1";
            case NONE -> "none";
        };
    }

    @Override
    public Metric containerLimit() {
        return switch (source()) {
            // Only the v1 path applies the huge-value threshold. For v2, unlimited is reported
            // solely by the literal "max".
            case V2 -> parseLimit(readTrimmed(root.resolve("memory.max")), false);
            case V1 -> parseLimit(readTrimmed(root.resolve("memory").resolve("memory.limit_in_bytes")), true);
            case NONE -> Metric.unavailable();
        };
    }

    @Override
    public Metric containerUsageRaw() {
        return switch (source()) {
            case V2 -> parseUsage(readTrimmed(root.resolve("memory.current")));
            case V1 -> parseUsage(readTrimmed(root.resolve("memory").resolve("memory.usage_in_bytes")));
            case NONE -> Metric.unavailable();
        };
    }

    @Override
    public Metric containerUsageAdjusted() {
        Metric raw = containerUsageRaw();
        if (!raw.isAvailable()) return raw;
        Source source = source();
        // The v1 layout keeps memory.stat under the memory directory and names the counter
        // total_inactive_file. The v2 layout keeps it at the root as inactive_file.
        Path stat = source == Source.V1
                ? root.resolve("memory").resolve("memory.stat")
                : root.resolve("memory.stat");
        String key = source == Source.V1 ? "total_inactive_file" : "inactive_file";
        long inactive = readStatValue(stat, key);
        // A missing stat file or key leaves usage unadjusted instead of making it unavailable.
        if (inactive < 0) return raw;
        // Usage and stat are read at different moments, so inactive can exceed raw. The clamp
        // keeps the result at 0 or more. Example: raw 500 MiB minus inactive 120 MiB gives 380
        // MiB.
        return Metric.available(Math.max(0, raw.bytes() - inactive));
    }

    @Override
    public long heapMaxBytes() {
        // MemoryUsage reports -1 for an undefined maximum. The ratio defaults treat any
        // non-positive max as no ratio.
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
    }

    @Override
    public long heapUsedBytes() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    @Override
    public HeapAfterGc heapAfterGc() {
        // Sum of per-pool post-GC usage; heap pools without collection usage are
        // skipped. If no pool reports one, or the sum is 0, current heap usage is
        // returned and marked not-measured.
        long sum = 0;
        boolean any = false;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP) continue;
            MemoryUsage afterGc = pool.getCollectionUsage();
            if (afterGc == null) continue;
            any = true;
            // A negative pool figure adds nothing to the sum.
            sum += Math.max(0, afterGc.getUsed());
        }
        // A zero sum is treated like no report, so current heap usage stands in and is flagged as
        // not measured after a GC.
        if (!any || sum <= 0) {
            return new HeapAfterGc(heapUsedBytes(), false);
        }
        return new HeapAfterGc(sum, true);
    }

    @Override
    public Metric directBufferBytes() {
        return bufferPool("direct");
    }

    @Override
    public Metric mappedBufferBytes() {
        return bufferPool("mapped");
    }

    private static Metric bufferPool(String name) {
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            if (name.equals(pool.getName())) {
                long used = pool.getMemoryUsed();
                // BufferPoolMXBean returns -1 when it has no estimate. Zero is a real measurement.
                return used < 0 ? Metric.unavailable() : Metric.available(used);
            }
        }
        return Metric.unavailable();
    }

    static Metric parseLimit(String text, boolean v1) {
        if (text == null || text.isEmpty()) return Metric.unavailable();
        if (text.equals("max")) return Metric.unlimited();
        Long value = parseLong(text);
        // Zero, negative and non-numeric limits all count as unavailable rather than as a limit.
        if (value == null || value <= 0) return Metric.unavailable();
        // Example: any v1 limit at or above 4611686018427387904 (2^62) is reported as unlimited.
        if (v1 && value >= V1_UNLIMITED_THRESHOLD) return Metric.unlimited();
        return Metric.available(value);
    }

    static Metric parseUsage(String text) {
        Long value = parseLong(text);
        if (value == null || value < 0) return Metric.unavailable();
        return Metric.available(value);
    }

    private static Long parseLong(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readTrimmed(Path path) {
        try {
            return Files.readString(path).trim();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static long readStatValue(Path stat, String key) {
        String content = readTrimmed(stat);
        if (content == null) return -1;
        // Only "key value" lines with exactly two tokens are considered. The first matching key
        // wins.
        for (String line : content.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && parts[0].equals(key)) {
                Long value = parseLong(parts[1]);
                return value == null || value < 0 ? -1 : value;
            }
        }
        return -1;
    }
}
