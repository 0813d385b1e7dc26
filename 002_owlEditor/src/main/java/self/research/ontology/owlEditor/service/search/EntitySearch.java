package self.research.ontology.owlEditor.service.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Engine-neutral types and pure logic behind the entity search: which
 * kinds of entities are searched, how a hit is recorded and described, and how
 * hits are grouped, deduplicated and described to the client.
 *
 * <p>Everything here operates on already-extracted plain values — entity IRIs
 * and annotation values read from the model, and class ancestors supplied by
 * the caller.
 *
 * <p>Search dimensions:
 * <ul>
 *   <li>which entities: classes, properties (object/data/annotation),
 *       datatypes and individuals ({@link EntityType});</li>
 *   <li>in which attributes: the IRI, the entity's label (the value of
 *       {@code rdfs:label}) and, optionally, its other annotation values;</li>
 *   <li>how the text is matched: a {@link SearchMatcher}. Each
 *       {@link EntityMatch} carries the {@code [start, end)} ranges of the
 *       matched text.</li>
 * </ul>
 *
 * <p>Result shape: entities of the searched types, grouped by type, each group
 * sorted alphabetically by label; plus the ancestors of the class hits.
 */
public final class EntitySearch {

    private EntitySearch() {
    }

    /** The kinds of entities the search can report on. */
    public enum EntityType {
        CLASS, OBJECT_PROPERTY, DATA_PROPERTY, ANNOTATION_PROPERTY, DATATYPE, INDIVIDUAL;

        /** Parses a comma-separated list of type names; empty input means all. */
        public static Set<EntityType> parse(String csv) {
            if (csv == null || csv.isBlank()) {
                return EnumSet.allOf(EntityType.class);
            }
            Set<EntityType> out = EnumSet.noneOf(EntityType.class);
            // Blank segments from doubled or trailing commas are skipped. Names are matched
            // case-insensitively, independent of the default locale.
            for (String part : csv.split(",")) {
                String name = part.trim().toUpperCase(Locale.ROOT);
                if (name.isEmpty()) {
                    continue;
                }
                try {
                    out.add(EntityType.valueOf(name));
                } catch (IllegalArgumentException ex) {
                    // The message repeats the trimmed token as the caller wrote it, not the
                    // upper-cased form.
                    throw new IllegalArgumentException("Unknown entity type: " + part.trim());
                }
            }
            // Input made only of separators, such as ",", selects all types rather than none.
            return out.isEmpty() ? EnumSet.allOf(EntityType.class) : out;
        }
    }

    /** What a hit matched. */
    public enum MatchKind {
        /** The entity's label (value of {@code rdfs:label}) or local name. */
        LABEL,
        /** The entity's IRI (only searched when the request opts in). */
        IRI,
        /** An annotation value on the entity. */
        ANNOTATION
    }

    /** A read annotation value: property IRI, literal/IRI text, literal-or-not. */
    public record AnnotationValue(String property, String value, boolean literal) {
    }

    /**
     * Everything the engines need to know to run a search. An empty
     * {@code matcher} yields a response with empty groups.
     */
    public record SearchRequest(SearchMatcher matcher, Set<EntityType> types,
                                boolean annotations, boolean hideDeprecated, boolean hideBuiltins,
                                int limitPerType, boolean searchIris) {

        /** Convenience construction that searches the IRI (see the canonical ctor). */
        public SearchRequest(SearchMatcher matcher, Set<EntityType> types, boolean annotations,
                             boolean hideDeprecated, boolean hideBuiltins, int limitPerType) {
            // This form always searches the IRI.
            this(matcher, types, annotations, hideDeprecated, hideBuiltins, limitPerType, true);
        }
    }

    /** One attribute that matched the search text. */
    public record EntityMatch(MatchKind kind, String property, String propertyLabel,
                              String value, List<int[]> ranges) {

        /** A match within the entity's label (or local name). */
        public static EntityMatch label(String value, List<int[]> ranges) {
            return new EntityMatch(MatchKind.LABEL, null, null, value, ranges);
        }

        /** A match within the entity's IRI ({@code value} is the full IRI). */
        public static EntityMatch iri(String value, List<int[]> ranges) {
            return new EntityMatch(MatchKind.IRI, null, null, value, ranges);
        }

        /** An annotation-value match, with the property's resolved display label. */
        public static EntityMatch annotation(String property, String propertyLabel,
                                             String value, List<int[]> ranges) {
            return new EntityMatch(MatchKind.ANNOTATION, property, propertyLabel, value, ranges);
        }
    }

    /** One entity in a result group. */
    public record EntityHit(String id, String label, List<EntityMatch> matches) {

        /**
         * Returns a new hit with the extra matches appended. The receiver's own match list is left
         * unchanged.
         */
        EntityHit withMatches(List<EntityMatch> extra) {
            List<EntityMatch> merged = new ArrayList<>(matches);
            merged.addAll(extra);
            return new EntityHit(id, label, merged);
        }
    }

    /** IRIs of the built-in entities that are hidden when "hide built-ins" is on. */
    public static final class BuiltInEntities {

        private static final String OWL = "http://www.w3.org/2002/07/owl#";
        private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
        private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
        private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

        private static final Map<EntityType, Set<String>> BY_TYPE = new EnumMap<>(EntityType.class);

        static {
            BY_TYPE.put(EntityType.CLASS, Set.of(OWL + "Thing", OWL + "Nothing"));
            BY_TYPE.put(EntityType.OBJECT_PROPERTY, Set.of(OWL + "topObjectProperty", OWL + "bottomObjectProperty"));
            BY_TYPE.put(EntityType.DATA_PROPERTY, Set.of(OWL + "topDataProperty", OWL + "bottomDataProperty"));
            BY_TYPE.put(EntityType.ANNOTATION_PROPERTY, Set.of(
                    RDFS + "label", RDFS + "comment", RDFS + "seeAlso", RDFS + "isDefinedBy",
                    OWL + "deprecated"));
            BY_TYPE.put(EntityType.DATATYPE, Set.of(
                    RDFS + "Literal", RDF + "PlainLiteral",
                    XSD + "string", XSD + "integer", XSD + "decimal", XSD + "float", XSD + "double",
                    XSD + "boolean", XSD + "date", XSD + "dateTime", XSD + "anyURI"));
            // Every type has an entry, even if empty, so isBuiltIn and of never see a missing key.
            BY_TYPE.put(EntityType.INDIVIDUAL, Set.of());
        }

        private BuiltInEntities() {
        }

        /** True when {@code iri} is a hidden built-in of that type. */
        public static boolean isBuiltIn(EntityType type, String iri) {
            // This is an exact string comparison, so only full IRIs in exactly these forms are
            // recognised.
            return BY_TYPE.get(type).contains(iri);
        }

        public static Set<String> of(EntityType type) {
            return BY_TYPE.get(type);
        }
    }

    /** Escaping helpers for building SPARQL text from user input. */
    public static final class SparqlText {

        private SparqlText() {
        }

        /** Escapes a string for a double-quoted SPARQL literal. */
        public static String escape(String text) {
            // Null escapes to empty literal content.
            if (text == null) {
                return "";
            }
            StringBuilder out = new StringBuilder(text.length() + 8);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\') {
                    out.append("\\\\");
                } else if (c == '"') {
                    out.append("\\\"");
                } else if (Character.isISOControl(c)) {
                    out.append(' ');
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
    }

    /**
     * Evaluates one entity against the request, engine-neutral; the engines
     * supply the IRI and annotation values read in whatever way they prefer.
     *
     * <p>The entity is reported when the matcher hits its IRI (optionally),
     * its label or local name, or any of its annotation values (optionally).
     */
    public static final class EntityMatching {

        /** The {@code rdfs:label} IRI, matched separately from other annotations. */
        public static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";

        /** {@code owl:deprecated}, whose value "true" marks a deprecated entity. */
        public static final String OWL_DEPRECATED = "http://www.w3.org/2002/07/owl#deprecated";

        private EntityMatching() {
        }

        /** Result of evaluating one entity. */
        public record Evaluation(String label, boolean deprecated, List<EntityMatch> matches) {
        }

        /** A named hit on its way into a {@link EntitySearchResult.Builder}. */
        public record Candidate(String id, String label, List<EntityMatch> matches) {
        }

        /**
         * Evaluates {@code iri} and its annotation values. The label is the first
         * literal {@code rdfs:label}, else the local name; {@code matches} is empty
         * when nothing hit.
         */
        public static Evaluation evaluate(String iri, List<AnnotationValue> values,
                                          SearchRequest request, UnaryOperator<String> propertyLabel) {
            SearchMatcher matcher = request.matcher();
            List<EntityMatch> matches = new ArrayList<>();
            // When IRIs are not searched, the IRI is not passed to the matcher at all.
            List<int[]> iriRanges = request.searchIris() ? matcher.find(iri) : List.of();
            if (!iriRanges.isEmpty()) {
                matches.add(EntityMatch.iri(iri, iriRanges));
            }
            String label = null;
            boolean deprecated = false;
            for (AnnotationValue annotation : values) {
                String property = annotation.property();
                String value = annotation.value();
                boolean isLabel = RDFS_LABEL.equals(property);
                // Only the first literal rdfs:label becomes the display label. A non-literal
                // rdfs:label value is still matched below and reported as a LABEL match.
                if (isLabel && annotation.literal() && label == null) {
                    label = value;
                }
                // The deprecation check runs before the annotations opt-in skip, so deprecation is
                // detected even when annotation values are not searched. Values such as " TRUE "
                // count. The value must be non-null.
                if (OWL_DEPRECATED.equals(property) && "true".equalsIgnoreCase(value.trim())) {
                    deprecated = true;
                }
                // rdfs:label values are always matched. Other annotation values are matched only
                // when the request asks for annotations.
                if (!isLabel && !request.annotations()) {
                    continue;
                }
                List<int[]> ranges = matcher.find(value);
                if (ranges.isEmpty()) {
                    continue;
                }
                matches.add(isLabel ? EntityMatch.label(value, ranges)
                        : EntityMatch.annotation(property, propertyLabel.apply(property), value, ranges));
            }
            // Name fallback: when neither the IRI nor a label matched, the local
            // name is tried as a label match (if IRIs are searched or there is no label).
            boolean named = matches.stream().anyMatch(m -> m.kind() != MatchKind.ANNOTATION);
            // The local-name fallback runs only when neither the IRI nor any rdfs:label matched.
            // Annotation matches do not count. With searchIris off and a label present, the local
            // name is never tried: for IRI "…#Person" with label "Human", the query "pers" finds
            // nothing.
            if (!named && (request.searchIris() || label == null)) {
                String name = localName(iri);
                List<int[]> nameRanges = matcher.find(name);
                if (!nameRanges.isEmpty()) {
                    // Index 0 puts the name match ahead of any annotation matches already
                    // collected.
                    matches.add(0, EntityMatch.label(name, nameRanges));
                }
            }
            // The display label falls back to the local name, so it is never null.
            return new Evaluation(label != null ? label : localName(iri), deprecated, matches);
        }

        /** Adds candidates to {@code out} in alphabetical (case-insensitive label, then IRI) order. */
        public static void addSorted(EntitySearchResult.Builder out, EntityType type, List<Candidate> candidates) {
            List<Candidate> sorted = new ArrayList<>(candidates);
            // Candidates are sorted before any reaches the builder, because the builder's per-type
            // cap keeps the first ones added. With a cap of 2 and labels "beta", "Alpha", "gamma",
            // the kept hits are Alpha and beta. A null label sorts as "", and ties on label fall
            // back to the IRI so the order is deterministic.
            sorted.sort(Comparator.comparing((Candidate c) -> c.label() == null
                    ? "" : c.label().toLowerCase(Locale.ROOT)).thenComparing(Candidate::id));
            for (Candidate candidate : sorted) {
                out.add(type, candidate.id(), candidate.label(), candidate.matches());
            }
        }

        /** Local name of an IRI: the fragment, else the last path segment. */
        public static String localName(String iri) {
            if (iri == null || iri.isBlank()) {
                return "";
            }
            int cut = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
            return cut >= 0 && cut < iri.length() - 1 ? iri.substring(cut + 1) : iri;
        }
    }

    /**
     * The accumulated search result: per entity type, a list of hits, each with
     * the matching attributes grouped beneath it, deduplicated by IRI and capped
     * per type by the request.
     */
    public static final class EntitySearchResult {

        private final Map<EntityType, List<EntityHit>> groups;
        private final boolean truncated;

        private EntitySearchResult(Map<EntityType, List<EntityHit>> groups, boolean truncated) {
            this.groups = groups;
            this.truncated = truncated;
        }

        public Map<EntityType, List<EntityHit>> groups() {
            return groups;
        }

        public boolean truncated() {
            return truncated;
        }

        /** Total number of hits across all groups. */
        public int totalHits() {
            return groups.values().stream().mapToInt(List::size).sum();
        }

        /**
         * Wire form of the result. {@code classAncestors} describes the ancestors
         * of the class hits; null is sent as an empty list.
         */
        public Map<String, Object> toResponse(List<Map<String, Object>> classAncestors) {
            Map<String, Object> jsonGroups = new LinkedHashMap<>();
            // Every type appears in the response, including types that were not searched, which
            // appear with an empty list.
            for (EntityType type : EntityType.values()) {
                List<Map<String, Object>> hits = new ArrayList<>();
                for (EntityHit hit : groups.get(type)) {
                    Map<String, Object> h = new LinkedHashMap<>();
                    h.put("id", hit.id());
                    h.put("label", hit.label());
                    List<Map<String, Object>> matches = new ArrayList<>();
                    for (EntityMatch m : hit.matches()) {
                        Map<String, Object> mm = new LinkedHashMap<>();
                        // The kind is sent in lower case, e.g. "annotation".
                        mm.put("kind", m.kind().name().toLowerCase(Locale.ROOT));
                        // Property fields are present only on annotation matches. Label and IRI
                        // matches carry no property.
                        if (m.property() != null) {
                            mm.put("property", m.property());
                            mm.put("propertyLabel", m.propertyLabel());
                        }
                        mm.put("value", m.value());
                        // Each range is a two-element [start, end) array.
                        mm.put("ranges", m.ranges());
                        matches.add(mm);
                    }
                    h.put("matches", matches);
                    hits.add(h);
                }
                jsonGroups.put(type.name(), hits);
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("success", true);
            body.put("truncated", truncated);
            body.put("groups", jsonGroups);
            body.put("classAncestors", classAncestors == null ? List.of() : classAncestors);
            return body;
        }

        public static Builder builder(int limitPerType) {
            return new Builder(limitPerType);
        }

        /** Accumulates hits; the per-type cap counts distinct entities. */
        public static final class Builder {

            private final int limitPerType;
            /**
             * Insertion-ordered maps keep each group in the order hits were added, which is the
             * sorted order from addSorted.
             */
            private final Map<EntityType, Map<String, EntityHit>> byType = new EnumMap<>(EntityType.class);
            private boolean truncated;

            private Builder(int limitPerType) {
                // A limit of zero or below is raised to 1, so at least one hit per type can be
                // kept.
                this.limitPerType = Math.max(1, limitPerType);
                for (EntityType type : EntityType.values()) {
                    byType.put(type, new LinkedHashMap<>());
                }
            }

            /** Adds (or extends) the hit for {@code id} in {@code type}'s group. */
            public Builder add(EntityType type, String id, String label, List<EntityMatch> matches) {
                // A null id or an empty match list adds nothing and never sets truncated.
                if (id == null || matches == null || matches.isEmpty()) {
                    return this;
                }
                Map<String, EntityHit> group = byType.get(type);
                EntityHit existing = group.get(id);
                // An id already in the group is always extended, even when the group is full. Only
                // a new id can be refused, and only that sets the truncated flag. The label given
                // first is kept.
                if (existing != null) {
                    group.put(id, existing.withMatches(matches));
                } else if (group.size() >= limitPerType) {
                    truncated = true;
                } else {
                    // The caller's list is copied, so later merges never write into it.
                    group.put(id, new EntityHit(id, label, new ArrayList<>(matches)));
                }
                return this;
            }

            public EntitySearchResult build() {
                Map<EntityType, List<EntityHit>> groups = new EnumMap<>(EntityType.class);
                // Every type gets a list, possibly empty, so callers and toResponse can look up
                // any type without a null check.
                byType.forEach((type, hits) -> groups.put(type, List.copyOf(hits.values())));
                return new EntitySearchResult(groups, truncated);
            }
        }
    }
}
