package self.research.ontology.common.disk;

/**
 * Raised when the disk lacks the space a piece of work needs, so the caller gets an
 * actionable refusal instead of an {@link java.io.IOException} mid-job.
 */
public class InsufficientDiskSpaceException extends RuntimeException {

    /**
     * The message carries no byte counts; the figures are available through the accessors.
     */
    public static final String MESSAGE = "The server disk is nearly full. Free some space or try again later.";

    private final long neededBytes;
    private final long usableBytes;

    /**
     * neededBytes is the full requirement, including the free-space reserve.
     */
    public InsufficientDiskSpaceException(final long neededBytes, final long usableBytes) {
        super(MESSAGE);
        this.neededBytes = neededBytes;
        this.usableBytes = usableBytes;
    }

    public long neededBytes() {
        return neededBytes;
    }

    public long usableBytes() {
        return usableBytes;
    }
}
