package self.research.ontology.common.admission;

/**
 * Why an operation is not admitted. Values are fixed codes, so they are
 * safe as log/metric tags.
 */
public enum RefusalReason {

    /** Capacity would be exceeded. */
    OVER_CAPACITY,

    /** The operation kind already holds its maximum capacity share. */
    KIND_SHARE_EXCEEDED,

    /** The demand alone exceeds the hard cap. */
    TOO_LARGE,

    /** Heap usage is above the threshold. */
    HEAP_PRESSURE,

    /** Adjusted container usage is above the threshold. */
    CONTAINER_PRESSURE,

    /** The per-owner limit of parallel or queued operations is reached. */
    OWNER_LIMIT,

    /** The bounded waiter queue is full. */
    QUEUE_FULL,

    /** No capacity became free within the maximum wait time. */
    WAIT_TIMEOUT,

    /** The waiting thread was interrupted. */
    INTERRUPTED,

    /** The request is malformed. */
    INVALID
}
