package self.research.ontology.common.admission;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * The canonical memory work classes of the admission system. Each row pins the kind's
 * estimate model, its default share/owner/wait/waiter budgets and the services that submit it.
 */
public enum WorkKind {

    /**
     * The columns are: estimate model, max share, max active per owner, max waiting per owner, max
     * wait in seconds, max waiters per kind, then the submitting services. The shares are
     * independent caps and sum to more than 1.0, so kinds compete for the same capacity.
     */
    EXECUTE_RULES("ruleExecute", 0.40d, 1, 1, 5, 20, "owl-editor", "swrl-service"),
    DL_QUERY("loadAndReason", 0.30d, 1, 1, 5, 20, "owl-editor", "reasoner-worker"),
    REASONING("loadAndReason", 0.40d, 1, 1, 5, 20, "owl-editor", "reasoner-worker"),
    INFERENCE_BUILD("loadAndReason", 0.30d, 1, 1, 5, 20, "owl-editor", "reasoner-worker"),
    /**
     * The only kind allowing two waiting items per owner, and it has the shortest wait at 2
     * seconds.
     */
    SPARQL_QUERY("sparqlRows", 0.25d, 2, 2, 2, 20, "owl-editor"),
    IMPORT_PARSE("importParse", 0.35d, 1, 1, 5, 5, "owl-editor"),
    UPLOAD("importParse", 0.15d, 2, 1, 5, 10, "owl-editor", "gateway"),
    SPREADSHEET_IMPORT("importParse", 0.15d, 1, 1, 5, 10, "plugin-service"),
    EXPORT("loadAndReason", 0.15d, 1, 1, 5, 10, "owl-editor"),
    ASSISTANT_TOOL("fixed", 0.15d, 2, 1, 5, 20, "owl-editor"),
    SWRL_RULE_RUN("ruleExecute", 0.15d, 1, 1, 5, 10, "swrl-service");

    private final String estimateModel;
    private final double defaultMaxShare;
    private final int defaultMaxActivePerOwner;
    private final int defaultMaxWaitingPerOwner;
    private final Duration defaultMaxWait;
    private final int defaultMaxWaiters;
    private final List<String> services;

    WorkKind(
            String estimateModel,
            double defaultMaxShare,
            int defaultMaxActivePerOwner,
            int defaultMaxWaitingPerOwner,
            int defaultMaxWaitSeconds,
            int defaultMaxWaiters,
            String... services) {
        this.estimateModel = estimateModel;
        this.defaultMaxShare = defaultMaxShare;
        this.defaultMaxActivePerOwner = defaultMaxActivePerOwner;
        this.defaultMaxWaitingPerOwner = defaultMaxWaitingPerOwner;
        // The enum rows give whole seconds.
        this.defaultMaxWait = Duration.ofSeconds(defaultMaxWaitSeconds);
        this.defaultMaxWaiters = defaultMaxWaiters;
        // List.of yields an immutable list and throws on a null service name.
        this.services = List.of(services);
    }

    /** The name of the estimate formula this kind uses. */
    public String estimateModel() {
        return estimateModel;
    }

    /** Default memory share of this kind. */
    public double defaultMaxShare() {
        return defaultMaxShare;
    }

    /** Default number of concurrently running items per contention domain (kind × owner). */
    public int defaultMaxActivePerOwner() {
        return defaultMaxActivePerOwner;
    }

    /** Default number of concurrently waiting items per contention domain. */
    public int defaultMaxWaitingPerOwner() {
        return defaultMaxWaitingPerOwner;
    }

    /** Default maximum waiting time. */
    public Duration defaultMaxWait() {
        return defaultMaxWait;
    }

    /** Default number of waiters for this kind across all owners. */
    public int defaultMaxWaiters() {
        return defaultMaxWaiters;
    }

    /** The services that submit this kind. */
    public List<String> services() {
        return services;
    }

    /** The kind's configuration key: the lower-case name with dashes. */
    public String configKey() {
        // For example, SPARQL_QUERY becomes sparql-query.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** The kind's default settings. */
    public KindSettings defaultSettings() {
        return new KindSettings(
                name(),
                defaultMaxShare,
                defaultMaxActivePerOwner,
                defaultMaxWaitingPerOwner,
                defaultMaxWait,
                defaultMaxWaiters);
    }

    /** The typed kind for a canonical name, or {@code null} if unknown. */
    public static WorkKind find(String name) {
        // Matching is exact and case-sensitive against the constant name, not the config key.
        if (name == null) {
            return null;
        }
        for (WorkKind kind : values()) {
            if (kind.name().equals(name)) {
                return kind;
            }
        }
        return null;
    }
}
