package self.research.ontology.common.admission;

/**
 * Centralized, configurable byte-cost estimates for operations whose
 * actual cost is unknown a priori. Every coefficient can be overridden
 * through the {@code with...} methods.
 *
 * <p>Coefficients:
 * <ul>
 * <li>{@link #estimatedBytesPerTripleLoad}: per-triple bytes charged
 *     for {@code loadAndReason}.</li>
 * <li>{@link #estimatedBytesPerTripleRuleExecute}: per-triple
 *     bytes charged for {@code ruleExecute}.</li>
 * <li>{@link #estimatedImportParseMultiplier}: file-size → in-memory
 *     parse multiplier for {@code importParse}.</li>
 * <li>{@link #estimatedSparqlRowBytes}: per-row bytes charged for a
 *     SPARQL query.</li>
 * <li>{@link #sparqlRowsBytesCap}: ceiling for the SPARQL row
 *     charge.</li>
 * </ul>
 */
public final class Estimates {

    /**
     * Per-triple and per-row defaults are in bytes. The import default is a plain factor.
     */
    public static final long DEFAULT_ESTIMATED_BYTES_PER_TRIPLE_LOAD = 1_000L;
    public static final long DEFAULT_ESTIMATED_BYTES_PER_TRIPLE_RULE_EXECUTE = 2_000L;
    public static final long DEFAULT_ESTIMATED_IMPORT_PARSE_MULTIPLIER = 3L;
    public static final long DEFAULT_ESTIMATED_SPARQL_ROW_BYTES = 512L;
    /** Default SPARQL row-bytes cap, 256&nbsp;MiB. */
    public static final long DEFAULT_SPARQL_ROWS_BYTES_CAP = 256L * 1024 * 1024;

    private final long estimatedBytesPerTripleLoad;
    private final long estimatedBytesPerTripleRuleExecute;
    private final long estimatedImportParseMultiplier;
    private final long estimatedSparqlRowBytes;
    private final long sparqlRowsBytesCap;

    public Estimates() {
        this(
            DEFAULT_ESTIMATED_BYTES_PER_TRIPLE_LOAD,
            DEFAULT_ESTIMATED_BYTES_PER_TRIPLE_RULE_EXECUTE,
            DEFAULT_ESTIMATED_IMPORT_PARSE_MULTIPLIER,
            DEFAULT_ESTIMATED_SPARQL_ROW_BYTES,
            DEFAULT_SPARQL_ROWS_BYTES_CAP);
    }

    /**
     * Values are not validated. A zero or negative coefficient makes the matching charge 0,
     * because saturatingMultiply returns 0 for non-positive operands.
     */
    public Estimates(long estimatedBytesPerTripleLoad,
                     long estimatedBytesPerTripleRuleExecute,
                     long estimatedImportParseMultiplier,
                     long estimatedSparqlRowBytes,
                     long sparqlRowsBytesCap) {
        this.estimatedBytesPerTripleLoad = estimatedBytesPerTripleLoad;
        this.estimatedBytesPerTripleRuleExecute = estimatedBytesPerTripleRuleExecute;
        this.estimatedImportParseMultiplier = estimatedImportParseMultiplier;
        this.estimatedSparqlRowBytes = estimatedSparqlRowBytes;
        this.sparqlRowsBytesCap = sparqlRowsBytesCap;
    }

    /**
     * Instances are immutable. Each with-method returns a new copy with one coefficient changed.
     */
    public Estimates withEstimatedBytesPerTripleLoad(long value) {
        return new Estimates(value, estimatedBytesPerTripleRuleExecute,
            estimatedImportParseMultiplier, estimatedSparqlRowBytes, sparqlRowsBytesCap);
    }

    public Estimates withEstimatedBytesPerTripleRuleExecute(long value) {
        return new Estimates(estimatedBytesPerTripleLoad, value,
            estimatedImportParseMultiplier, estimatedSparqlRowBytes, sparqlRowsBytesCap);
    }

    public Estimates withEstimatedImportParseMultiplier(long value) {
        return new Estimates(estimatedBytesPerTripleLoad, estimatedBytesPerTripleRuleExecute,
            value, estimatedSparqlRowBytes, sparqlRowsBytesCap);
    }

    public Estimates withEstimatedSparqlRowBytes(long value) {
        return new Estimates(estimatedBytesPerTripleLoad, estimatedBytesPerTripleRuleExecute,
            estimatedImportParseMultiplier, value, sparqlRowsBytesCap);
    }

    public Estimates withSparqlRowsBytesCap(long value) {
        return new Estimates(estimatedBytesPerTripleLoad, estimatedBytesPerTripleRuleExecute,
            estimatedImportParseMultiplier, estimatedSparqlRowBytes, value);
    }

    public long estimatedBytesPerTripleLoad() { return estimatedBytesPerTripleLoad; }
    public long estimatedBytesPerTripleRuleExecute() { return estimatedBytesPerTripleRuleExecute; }
    public long estimatedImportParseMultiplier() { return estimatedImportParseMultiplier; }
    public long estimatedSparqlRowBytes() { return estimatedSparqlRowBytes; }
    public long sparqlRowsBytesCap() { return sparqlRowsBytesCap; }

    /**
     * Example: 50,000 triples times 1,000 bytes gives 50,000,000 bytes.
     */
    public long loadAndReason(long triples) {
        return saturatingMultiply(triples, estimatedBytesPerTripleLoad);
    }

    public long ruleExecute(long triples) {
        return saturatingMultiply(triples, estimatedBytesPerTripleRuleExecute);
    }

    /**
     * Example: a 10 MiB file times 3 gives a 30 MiB charge.
     */
    public long importParse(long fileBytes) {
        return saturatingMultiply(fileBytes, estimatedImportParseMultiplier);
    }

    /**
     * Charge bytes for a SPARQL query returning {@code rows} rows. The
     * value is capped at {@link #sparqlRowsBytesCap}.
     */
    public long sparqlRows(long rows) {
        long raw = saturatingMultiply(rows, estimatedSparqlRowBytes);
        // Example: 1,000,000 rows times 512 bytes is 512,000,000. That exceeds the default cap of
        // 268,435,456, so the cap is charged.
        return Math.min(sparqlRowsBytesCap, raw);
    }

    /**
     * Saturating multiply: caps the product at {@link Long#MAX_VALUE} so
     * large inputs do not overflow into a small value. Returns 0 when
     * either operand is not positive.
     */
    static long saturatingMultiply(long a, long b) {
        if (a <= 0 || b <= 0) return 0L;
        // b is positive here, so the division is safe. Example: a = 2^62 and b = 2 exceed
        // Long.MAX_VALUE / 2, so the result saturates.
        if (a > Long.MAX_VALUE / b) return Long.MAX_VALUE;
        return a * b;
    }
}
