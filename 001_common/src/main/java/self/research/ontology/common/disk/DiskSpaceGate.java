/*
 * Decides whether work that will write some number of bytes under a directory may go ahead, by
 * comparing the filesystem's usable space with the scaled byte count plus a reserve taken as a
 * fraction of total capacity. Settings come from a system property, then an environment variable,
 * then the defaults, and are read once into a shared instance. A directory that does not exist yet
 * is checked through its nearest existing ancestor.
 */
package self.research.ontology.common.disk;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

/** Checks that the filesystem holding a path has room for the bytes about to be written there. */
public final class DiskSpaceGate {

    public static final String FRACTION_PROPERTY = "ontocode.disk.min-free-fraction";
    public static final String MULTIPLIER_PROPERTY = "ontocode.disk.multiplier";
    public static final double DEFAULT_MIN_FREE_FRACTION = 0.10;
    public static final double DEFAULT_MULTIPLIER = 1.0;

    /**
     * Built once at class load, so later property or environment changes are not seen by
     * defaults().
     */
    private static final DiskSpaceGate DEFAULTS = fromEnvironment();

    private final double minFreeFraction;
    private final double multiplier;

    public DiskSpaceGate(final double minFreeFraction, final double multiplier) {
        // Clamps the fraction to 0..0.95 (1.5 becomes 0.95, -0.2 becomes 0), and keeps the
        // multiplier at least 1 so scaling never shrinks the requirement.
        this.minFreeFraction = Math.max(0.0, Math.min(0.95, minFreeFraction));
        this.multiplier = Math.max(1.0, multiplier);
    }

    public static DiskSpaceGate defaults() {
        return DEFAULTS;
    }

    /** Throws if {@code inputBytes} × multiplier plus the free-fraction reserve would not fit on {@code workdir}'s filesystem. Always passes if it cannot read the filesystem. */
    public void requireFree(final Path workdir, final long inputBytes) {
        final Path existing = nearestExisting(workdir);
        if (existing == null) {
            return;
        }
        final long usable;
        final long reserve;
        try {
            final FileStore store = Files.getFileStore(existing);
            usable = store.getUsableSpace();
            // For example, a 500 GB disk with fraction 0.10 must keep 50 GB free beyond the write
            // itself.
            reserve = (long) Math.ceil(store.getTotalSpace() * minFreeFraction);
        } catch (final IOException exception) {
            // If the filesystem cannot be read, the work is allowed to proceed.
            return;
        }
        final long needed = Math.max(0L, inputBytes);
        // Caps the product so adding the reserve cannot overflow a long; 1,000 bytes at multiplier
        // 2.0 with a 100-byte reserve gives 2,100 required.
        final long scaled = (long) Math.min((double) Long.MAX_VALUE / 4, needed * multiplier);
        final long required = scaled + reserve;
        if (usable < required) {
            throw new InsufficientDiskSpaceException(required, usable);
        }
    }

    private static Path nearestExisting(final Path workdir) {
        Path current = workdir == null ? null : workdir.toAbsolutePath().normalize();
        // Walks up parents; a null workdir, or a path with no existing ancestor, yields null and
        // the check passes.
        while (current != null && !Files.exists(current)) {
            current = current.getParent();
        }
        return current;
    }

    private static DiskSpaceGate fromEnvironment() {
        final double minFreeFraction = read(FRACTION_PROPERTY, "ONTOCODE_DISK_MIN_FREE_FRACTION", DEFAULT_MIN_FREE_FRACTION);
        final double multiplier = read(MULTIPLIER_PROPERTY, "ONTOCODE_DISK_MULTIPLIER", DEFAULT_MULTIPLIER);
        return new DiskSpaceGate(minFreeFraction, multiplier);
    }

    private static double read(final String property, final String env, final double fallback) {
        // A blank or unparseable value falls back to the default, and the constructor still clamps
        // whatever is parsed.
        String raw = System.getProperty(property);
        if (raw == null || raw.isBlank()) {
            raw = System.getenv(env);
        }
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Double.parseDouble(raw.trim());
        } catch (final NumberFormatException exception) {
            return fallback;
        }
    }
}
