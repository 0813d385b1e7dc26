/*
 * Builds an immutable capacity configuration for admission control. load() resolves every
 * admission setting, then five per-kind settings for each WorkKind, through a private Resolver.
 * The Resolver tries a prefixed property, a derived environment variable and then alias names, and
 * keeps the first value that parses and passes its range check. It also collects the string form
 * and ValueSource of each resolved key in sorted maps, which become the report data behind
 * effectiveValues() and sources(). of() instead takes given AdmissionProperties and built-in kind
 * defaults with no lookup at all.
 */
package self.research.ontology.common.admission;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.DoublePredicate;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

/**
 * The effective memory-capacity configuration, resolved once from
 * {@code ontocode.capacity.*}. Every effective value is retained together with
 * the source that supplied it.
 *
 * Properties use the {@code ontocode.capacity.} prefix. Per-kind keys are {@code
 * ontocode.capacity.kind.<kind-name>.max-share} and siblings. Existing
 * admission keys ({@code ontocode.admission.*}) are accepted as aliases.
 *
 * Reading is injected: {@link #load()} uses the JVM, other callers pass lookup functions.
 */
public final class CapacityConfig {

    /**
     * Prepended in find() and stripped from alias targets in load(), so the canonical key
     * max-waiters is read as the property ontocode.capacity.max-waiters.
     */
    public static final String PREFIX = "ontocode.capacity.";

    /** Where an effective value came from. */
    public enum Origin { DEFAULT, PROPERTY, ENVIRONMENT, ALIAS }

    /** The winning source of one value, for the config report. */
    public record ValueSource(Origin origin, String name) {
        @Override public String toString() {
            // Prints default for fallback values and otherwise origin plus source name, e.g.
            // property:ontocode.capacity.max-waiters or environment:ONTOCODE_CAPACITY_MAX_WAITERS.
            return origin == Origin.DEFAULT ? "default" : origin.name().toLowerCase() + ":" + name;
        }
    }

    /** Aliases from the admission property names to the canonical keys. */
    public static final Map<String, String> DEFAULT_ALIASES = Map.of(
            "ontocode.admission.headroomFraction", "headroom-fraction",
            "ontocode.admission.heapAfterGcRefuseRatio", "heap-after-gc-refuse-ratio",
            "ontocode.admission.containerRefuseRatio", "container-refuse-ratio",
            "ontocode.admission.maxWaitMillis", "max-wait-millis",
            "ontocode.admission.maxWaiters", "max-waiters",
            "ontocode.admission.maxActivePerOwner", "max-active-per-owner",
            "ontocode.admission.maxWaitingPerOwner", "max-waiting-per-owner",
            "ontocode.admission.watchdogMaxAgeMinutes", "watchdog-max-age-minutes");

    private final AdmissionProperties admission;
    /**
     * Has an entry for every WorkKind constant, since both of() and load() loop over
     * WorkKind.values().
     */
    private final Map<WorkKind, KindSettings> kinds;
    private final Map<String, String> values;            // canonical key -> effective
    /**
     * Same keys as values, recording which source won each one, with a DEFAULT origin when the
     * fallback was used.
     */
    private final Map<String, ValueSource> sources;

    private CapacityConfig(AdmissionProperties admission, Map<WorkKind, KindSettings> kinds,
                           Map<String, String> values, Map<String, ValueSource> sources) {
        this.admission = admission;
        this.kinds = kinds;
        this.values = values;
        this.sources = sources;
    }

    /** Defaults with no lookups at all. */
    public static CapacityConfig defaults() {
        // Lookups that return null make every find() miss, so each key takes its default and is
        // recorded with origin DEFAULT.
        return load(key -> null, key -> null, Map.of());
    }

    /** Defaults materialized from existing admission properties. */
    public static CapacityConfig of(AdmissionProperties admission) {
        Map<WorkKind, KindSettings> kinds = new EnumMap<>(WorkKind.class);
        Map<String, String> values = new TreeMap<>();
        Map<String, ValueSource> sources = new TreeMap<>();
        for (WorkKind k : WorkKind.values()) {
            kinds.put(k, k.defaultSettings());
        }
        // Passing a null source makes record() tag these with origin DEFAULT, so the report shows
        // them as default even when the given properties differ from
        // AdmissionProperties.defaults().
        record(values, sources, "headroom-fraction", Double.toString(admission.headroomFraction()), null);
        record(values, sources, "heap-after-gc-refuse-ratio", Double.toString(admission.heapAfterGcRefuseRatio()), null);
        record(values, sources, "container-refuse-ratio", Double.toString(admission.containerRefuseRatio()), null);
        // Durations are flattened to the units the load() keys use, milliseconds for the wait and
        // whole minutes for the watchdog, so both construction paths report comparable values.
        record(values, sources, "max-wait-millis", Long.toString(admission.maxWait().toMillis()), null);
        record(values, sources, "max-waiters", Integer.toString(admission.maxWaiters()), null);
        record(values, sources, "max-active-per-owner", Integer.toString(admission.maxActivePerOwner()), null);
        record(values, sources, "max-waiting-per-owner", Integer.toString(admission.maxWaitingPerOwner()), null);
        record(values, sources, "watchdog-max-age-minutes", Long.toString(admission.watchdogMaxAge().toMinutes()), null);
        for (WorkKind k : WorkKind.values()) {
            recordKind(values, sources, k, kinds.get(k), null);
        }
        return new CapacityConfig(admission, kinds, values, sources);
    }

    /** Resolve from the JVM environment and system properties. */
    public static CapacityConfig load() {
        // System::getenv receives both the derived upper-case names and the raw alias names, so an
        // alias is also looked up as an environment variable under its dotted name.
        return load(System::getProperty, System::getenv, Map.of());
    }

    /**
     * Resolve in precedence order: prefixed system property, environment
     * variable, aliased existing keys.
     */
    public static CapacityConfig load(Function<String, String> properties,
                                      Function<String, String> environment,
                                      Map<String, String> extraAliases) {
        // Copying into a TreeMap lets extraAliases replace a default alias of the same name and
        // fixes alias iteration to sorted name order, which decides which alias wins when several
        // point at one key.
        Map<String, String> aliasToKey = new TreeMap<>(DEFAULT_ALIASES);
        aliasToKey.putAll(extraAliases);

        // Reverse lookup: canonical key -> alias names, for the alias fallback.
        Map<String, List<String>> keyToAliases = new TreeMap<>();
        for (Map.Entry<String, String> e : aliasToKey.entrySet()) {
            // Alias targets may be written with or without the prefix, so both
            // ontocode.capacity.max-waiters and max-waiters map to the key max-waiters.
            String key = e.getValue().startsWith(PREFIX) ? e.getValue().substring(PREFIX.length()) : e.getValue();
            keyToAliases.computeIfAbsent(key, k -> new ArrayList<>()).add(e.getKey());
        }

        Resolver r = new Resolver(properties, environment, keyToAliases);

        AdmissionProperties d = AdmissionProperties.defaults();
        // The range predicates reject out-of-range and unparsable text. A headroom of 1.0, or NaN
        // (every comparison with NaN is false), falls through to the next source and, if none
        // passes, to the default.
        double headroom = r.decimal("headroom-fraction", d.headroomFraction(), v -> v >= 0 && v < 1);
        double heap = r.decimal("heap-after-gc-refuse-ratio", d.heapAfterGcRefuseRatio(), v -> v > 0 && v <= 1);
        double container = r.decimal("container-refuse-ratio", d.containerRefuseRatio(), v -> v > 0 && v <= 1);
        long waitMillis = r.whole("max-wait-millis", d.maxWait().toMillis(), v -> v >= 0);
        // The upper bound of Integer.MAX_VALUE makes the int casts below lossless; 3000000000
        // fails the check and is skipped rather than wrapping to a negative int.
        long waiters = r.whole("max-waiters", d.maxWaiters(), v -> v >= 0 && v <= Integer.MAX_VALUE);
        long active = r.whole("max-active-per-owner", d.maxActivePerOwner(), v -> v >= 1 && v <= Integer.MAX_VALUE);
        long waiting = r.whole("max-waiting-per-owner", d.maxWaitingPerOwner(), v -> v >= 0 && v <= Integer.MAX_VALUE);
        long watchdog = r.whole("watchdog-max-age-minutes", d.watchdogMaxAge().toMinutes(), v -> v >= 1);
        AdmissionProperties admission = new AdmissionProperties(headroom, heap, container,
                Duration.ofMillis(waitMillis), (int) waiters, (int) active, (int) waiting,
                Duration.ofMinutes(watchdog));

        Map<WorkKind, KindSettings> kinds = new EnumMap<>(WorkKind.class);
        for (WorkKind k : WorkKind.values()) {
            // Per-kind keys take the form kind.<configKey>.<setting>. They have no default
            // aliases, though extraAliases can target them.
            String base = "kind." + k.configKey() + ".";
            double share = r.decimal(base + "max-share", k.defaultMaxShare(), v -> v > 0 && v <= 1);
            long kActive = r.whole(base + "max-active-per-owner", k.defaultMaxActivePerOwner(), v -> v >= 1 && v <= Integer.MAX_VALUE);
            long kWaiting = r.whole(base + "max-waiting-per-owner", k.defaultMaxWaitingPerOwner(), v -> v >= 0 && v <= Integer.MAX_VALUE);
            long kWait = r.whole(base + "max-wait-millis", k.defaultMaxWait().toMillis(), v -> v >= 0);
            long kWaiters = r.whole(base + "max-waiters", k.defaultMaxWaiters(), v -> v >= 0 && v <= Integer.MAX_VALUE);
            kinds.put(k, new KindSettings(k.name(), share, (int) kActive, (int) kWaiting,
                    Duration.ofMillis(kWait), (int) kWaiters));
        }
        // The Resolver's maps are handed over directly, so values and sources hold exactly the
        // keys resolved above, sorted by key.
        return new CapacityConfig(admission, kinds, r.values, r.sources);
    }

    public AdmissionProperties admission() { return admission; }

    public KindSettings kind(WorkKind kind) { return kinds.get(kind); }

    /** Built-in kinds by name, everything else by the shared parent settings. */
    public KindSettings settingsFor(String kindName) {
        WorkKind builtin = WorkKind.find(kindName);
        // Names that WorkKind.find does not recognise never read per-kind keys; their settings
        // derive only from the resolved admission properties.
        return builtin != null ? kinds.get(builtin) : KindSettings.fromProperties(kindName, admission);
    }

    /** Name -> effective value, for the config report. */
    public Map<String, String> effectiveValues() { return Map.copyOf(values); }

    /**
     * Map.copyOf returns an unmodifiable copy whose iteration order is unspecified, so the
     * TreeMap's sorted order is lost, as in effectiveValues().
     */
    public Map<String, ValueSource> sources() { return Map.copyOf(sources); }

    private static void record(Map<String, String> values, Map<String, ValueSource> sources,
                               String key, String value, ValueSource source) {
        values.put(key, value);
        // Substituting a DEFAULT ValueSource keeps the map free of nulls, which Map.copyOf in
        // sources() would reject.
        sources.put(key, source == null ? new ValueSource(Origin.DEFAULT, key) : source);
    }

    /**
     * Writes the five per-kind keys in the same shape that load() resolves, so of() and load()
     * produce matching report keys.
     */
    private static void recordKind(Map<String, String> values, Map<String, ValueSource> sources,
                                   WorkKind kind, KindSettings s, ValueSource source) {
        String base = "kind." + kind.configKey() + ".";
        record(values, sources, base + "max-share", Double.toString(s.maxShare()), source);
        record(values, sources, base + "max-active-per-owner", Integer.toString(s.maxActivePerOwner()), source);
        record(values, sources, base + "max-waiting-per-owner", Integer.toString(s.maxWaitingPerOwner()), source);
        record(values, sources, base + "max-wait-millis", Long.toString(s.maxWait().toMillis()), source);
        record(values, sources, base + "max-waiters", Integer.toString(s.maxWaiters()), source);
    }

    /** Upper-case environment variable form a canonical key maps to. */
    public static String environmentName(String key) {
        // Example: kind.foo.max-share becomes ONTOCODE_CAPACITY_KIND_FOO_MAX_SHARE. Because both
        // '-' and '.' map to '_', keys differing only in those characters share one variable.
        return "ONTOCODE_CAPACITY_" + key.toUpperCase(Locale.ROOT).replace('-', '_').replace('.', '_');
    }

    /**
     * Resolves one value at a time through the source chain: prefixed
     * property, its environment variable, then each alias as property and as
     * environment variable. Invalid values fall through to the next source and
     * finally the default.
     */
    private static final class Resolver {
        private final Function<String, String> properties;
        private final Function<String, String> environment;
        private final Map<String, List<String>> aliases;
        /**
         * Filled in call order by decimal() and whole(), one entry per resolved key; load() passes
         * these maps to the new config.
         */
        final Map<String, String> values = new TreeMap<>();
        final Map<String, ValueSource> sources = new TreeMap<>();

        Resolver(Function<String, String> properties, Function<String, String> environment,
                 Map<String, List<String>> aliases) {
            this.properties = properties;
            this.environment = environment;
            this.aliases = aliases;
        }

        /** Canonical key first, then its aliases (property before environment for each). */
        private String[] find(String key, Predicate<String> usable) {
            // A candidate counts only if it is non-null, not blank and accepted by usable after
            // trimming. Rejected text is skipped silently. The result is value, origin name and
            // source name, or null when every candidate fails.
            String v = properties.apply(PREFIX + key);
            if (v != null && !v.isBlank() && usable.test(v.trim())) {
                return new String[]{v.trim(), Origin.PROPERTY.name(), PREFIX + key};
            }
            String env = environmentName(key);
            v = environment.apply(env);
            if (v != null && !v.isBlank() && usable.test(v.trim())) {
                return new String[]{v.trim(), Origin.ENVIRONMENT.name(), env};
            }
            // For each alias the property is tried before an environment variable of the same raw
            // name, and aliases are taken in the sorted order built in load().
            for (String alias : aliases.getOrDefault(key, List.of())) {
                v = properties.apply(alias);
                if (v != null && !v.isBlank() && usable.test(v.trim())) {
                    return new String[]{v.trim(), Origin.ALIAS.name(), alias};
                }
                v = environment.apply(alias);
                if (v != null && !v.isBlank() && usable.test(v.trim())) {
                    return new String[]{v.trim(), Origin.ALIAS.name(), alias};
                }
            }
            return null;
        }

        double decimal(String key, double fallback, DoublePredicate valid) {
            // Parse errors count as unusable, so text like 0.5x moves on to the next source
            // instead of throwing out of load().
            String[] hit = find(key, t -> {
                try {
                    return valid.test(Double.parseDouble(t));
                } catch (NumberFormatException e) {
                    return false;
                }
            });
            if (hit == null) {
                // The fallback is stored in Double.toString form, e.g. 0.1 becomes "0.1", with a
                // DEFAULT source.
                record(values, sources, key, Double.toString(fallback), null);
                return fallback;
            }
            record(values, sources, key, hit[0], new ValueSource(Origin.valueOf(hit[1]), hit[2]));
            // Re-parsing cannot throw here because find() returns only text that already parsed
            // inside the predicate.
            return Double.parseDouble(hit[0]);
        }

        long whole(String key, long fallback, LongPredicate valid) {
            // Long.parseLong rejects decimals and values beyond the long range, e.g. 2.5 or
            // 99999999999999999999, so those fall through like any other invalid text.
            String[] hit = find(key, t -> {
                try {
                    return valid.test(Long.parseLong(t));
                } catch (NumberFormatException e) {
                    return false;
                }
            });
            if (hit == null) {
                record(values, sources, key, Long.toString(fallback), null);
                return fallback;
            }
            record(values, sources, key, hit[0], new ValueSource(Origin.valueOf(hit[1]), hit[2]));
            return Long.parseLong(hit[0]);
        }
    }
}
