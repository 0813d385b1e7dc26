package self.research.ontology.owlEditor.service.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.service.ClassSearchResult;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.util.SparqlSafety;

/**
 * SPARQL branch of {@link EntitySearch}. Per entity type it runs:
 *
 * <ol>
 *   <li>Prefilter — one SELECT per type with an {@code rdf:type} pattern plus an
 *       IRI / label / annotation match in FILTER, returning candidate IRIs.</li>
 *   <li>Hydrate — a single VALUES-bound SPARQL query returning the annotation
 *       rows of all candidates at once.</li>
 *   <li>Verification and matched-text extraction in Java — the prefilter is a
 *       superset, never a final answer.</li>
 * </ol>
 *
 * <p>The VALUES-bound queries are built from IRIs that came out of earlier
 * SPARQL results; {@link SparqlSafety#safeIri(String)} validates each IRI
 * before concatenation.
 */
@Service
public class EntitySearchSparql {

    /**
     * Java-declared prefixes prepended to every query; the query bodies below use the rdf:, rdfs:
     * and owl: names without declaring them.
     */
    private static final String PREFIXES = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\nPREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\nPREFIX owl: <http://www.w3.org/2002/07/owl#>\n";
    /**
     * Shared by the prefilter and hydrate so both consider the same property set: literal values
     * of any property not declared a datatype property, rdfs:seeAlso and rdfs:isDefinedBy, or any
     * declared annotation property.
     */
    private static final String ANNOTATION_PROPERTY_FILTER = "FILTER((isLiteral(?v) && NOT EXISTS { ?p a owl:DatatypeProperty })\n       || ?p IN (rdfs:seeAlso, rdfs:isDefinedBy)\n       || EXISTS { ?p a owl:AnnotationProperty })\n";
    private static final int QUERY_TIMEOUT_SECONDS = 30;
    /**
     * Used as the LIMIT only when Java-side checks can narrow the prefilter result; see
     * candidateLimit.
     */
    private static final int MAX_CANDIDATES = 5001;

    private final SparqlDatasetService datasetService;

    public EntitySearchSparql(SparqlDatasetService datasetService) {
        this.datasetService = datasetService;
    }

    public Map<String, Object> search(
            String projectId,
            EntitySearch.SearchRequest request
    ) {
        var out = EntitySearch.EntitySearchResult.builder(request.limitPerType());
        // An empty query runs no SPARQL and returns empty groups with no ancestors.
        if (request.matcher().isEmpty()) {
            return out.build().toResponse(List.of());
        }
        for (EntitySearch.EntityType type : request.types()) {
            List<String> iris = findCandidates(projectId, type, request);
            // No candidates means no hydrate round trip, which would otherwise be sent an empty
            // VALUES block.
            if (iris.isEmpty()) {
                continue;
            }
            Map<String, List<EntitySearch.AnnotationValue>> values = hydrate(projectId, iris);
            Map<String, String> propertyLabels = propertyLabels(values);
            // Properties not seen during hydration fall back to their local name.
            UnaryOperator<String> propertyLabel =
                    p -> propertyLabels.getOrDefault(p, EntitySearch.EntityMatching.localName(p));

            List<EntitySearch.EntityMatching.Candidate> candidates = new ArrayList<>();
            for (String iri : iris) {
                EntitySearch.EntityMatching.Evaluation evaluation =
                        EntitySearch.EntityMatching.evaluate(
                                iri,
                                values.getOrDefault(iri, List.of()),
                                request,
                                propertyLabel);
                // The prefilter is a superset, so candidates with no verified match are dropped
                // here.
                if (evaluation.matches().isEmpty()) {
                    continue;
                }
                // Checked again in Java, which is authoritative for deprecation.
                if (request.hideDeprecated() && evaluation.deprecated()) {
                    continue;
                }
                candidates.add(new EntitySearch.EntityMatching.Candidate(iri, evaluation.label(), evaluation.matches()));
            }
            EntitySearch.EntityMatching.addSorted(out, type, candidates);
        }
        EntitySearch.EntitySearchResult result = out.build();
        List<String> classHits = result.groups()
                .get(EntitySearch.EntityType.CLASS)
                .stream()
                .map(EntitySearch.EntityHit::id)
                .toList();
        // Ancestors are fetched only for class hits that survived verification and the per-type
        // limit.
        return result.toResponse(classAncestors(projectId, classHits));
    }

    // Step 1: runs one overfetch SELECT per type with a conservative prefilter
    // and returns at most candidateLimit(request) candidate IRIs.
    private List<String> findCandidates(
            String projectId,
            EntitySearch.EntityType type,
            EntitySearch.SearchRequest request
    ) {
        String query = PREFIXES + candidateQuery(type, request);
        List<String> iris = new ArrayList<>();
        try (TupleQueryResult rs =
                datasetService.execSelect(projectId, query, false, QUERY_TIMEOUT_SECONDS)) {
            while (rs.hasNext()) {
                // Rows without an ?e binding are skipped.
                Value e = rs.next().getValue("e");
                if (e != null) {
                    iris.add(e.stringValue());
                }
            }
        }
        return iris;
    }

    static String candidateQuery(EntitySearch.EntityType type, EntitySearch.SearchRequest request) {
        // Conservative: matches the IRI text (also the local part for regex) or a
        // label / annotation value; step 3 verifies in Java.
        String entityMatch = matchExpression("STR(?e)", request.matcher());
        // Plain CONTAINS on the full IRI already covers the local part; only a regex, for example
        // an anchored ^Person, needs the local name tested separately.
        if (request.matcher().isRegex()) {
            entityMatch = entityMatch + " || "
                    + matchExpression("REPLACE(STR(?e), \"^.*[/#]\", \"\")", request.matcher());
        }
        String valueMatch = matchExpression("STR(?v)", request.matcher());
        // With annotations on, any filtered property value can match; otherwise only rdfs:label.
        String valueBinding = request.annotations()
                ? "?e ?p ?v . FILTER(isLiteral(?v) || isIRI(?v)) " + ANNOTATION_PROPERTY_FILTER
                : "?e rdfs:label ?v .";

        StringBuilder q = new StringBuilder("SELECT DISTINCT ?e WHERE {\n");
        q.append(typePattern(type)).append('\n');
        // Drops blank nodes, such as anonymous class expressions reached through the subClassOf
        // branch.
        q.append("  FILTER(isIRI(?e))\n");
        if (type == EntitySearch.EntityType.CLASS) {
            // drop XSD/RDFS/RDF/OWLAPI built-ins
            q.append("  FILTER(!STRSTARTS(STR(?e), \"http://www.w3.org/2001/XMLSchema#\"))\n");
            q.append("  FILTER(!STRSTARTS(STR(?e), \"http://www.w3.org/2000/01/rdf-schema#\"))\n");
            q.append("  FILTER(!STRSTARTS(STR(?e), \"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"))\n");
            q.append("  FILTER(!STRSTARTS(STR(?e), \"http://org.semanticweb.owlapi/error#\"))\n");
            q.append("  FILTER(?e != owl:Nothing)\n");
        }
        // Skipped when the built-in list is empty so no empty NOT IN () is emitted.
        if (request.hideBuiltins() && !EntitySearch.BuiltInEntities.of(type).isEmpty()) {
            String list = EntitySearch.BuiltInEntities.of(type).stream()
                    .map(iri -> "<" + iri + ">")
                    .collect(Collectors.joining(", "));
            q.append("  FILTER(?e NOT IN (").append(list).append("))\n");
        }
        // Only drops candidates whose owl:deprecated value reads "true" in any case, spaces
        // around it allowed, as step 3 judges it; step 3 remains authoritative for deprecation.
        if (request.hideDeprecated()) {
            q.append("  FILTER NOT EXISTS { ?e owl:deprecated ?dep . ")
                    .append("FILTER(REGEX(STR(?dep), \"^\\\\s*true\\\\s*$\", \"i\")) }\n");
        }
        // OPTIONAL keeps entities that match only on their IRI; ?v is bound only when some value
        // passes the match.
        q.append("  OPTIONAL { ").append(valueBinding)
                .append(" FILTER(").append(valueMatch).append(") }\n");
        // An entity survives if its IRI matches or at least one value matched.
        q.append("  FILTER(").append(entityMatch).append(" || BOUND(?v))\n");
        // ORDER BY makes the LIMIT cut the same entities on every run.
        q.append("}\nORDER BY ?e\nLIMIT ").append(candidateLimit(request));
        return q.toString();
    }

    // Over-fetch up to MAX_CANDIDATES when Java-only filters (whole word, no IRI
    // search) can narrow the prefilter result; otherwise the display budget plus
    // one truncation sentinel.
    private static int candidateLimit(EntitySearch.SearchRequest request) {
        // Whole-word and no-IRI-search are applied only in Java, so a tight LIMIT could drop
        // entities that would survive; otherwise e.g. limitPerType 50 gives LIMIT 51, the 51st row
        // signalling truncation.
        boolean javaNarrows = request.matcher().isWholeWords() || !request.searchIris();
        return javaNarrows ? MAX_CANDIDATES : request.limitPerType() + 1;
    }

    static String typePattern(EntitySearch.EntityType type) {
        return switch (type) {
            // The union also finds classes used in subClassOf without an owl:Class declaration.
            case CLASS -> "  { ?e a owl:Class } UNION { ?e rdfs:subClassOf ?superClass }";
            case OBJECT_PROPERTY -> "  ?e a owl:ObjectProperty .";
            case DATA_PROPERTY -> "  ?e a owl:DatatypeProperty .";
            case ANNOTATION_PROPERTY -> "  ?e a owl:AnnotationProperty .";
            case DATATYPE -> "  ?e a rdfs:Datatype .";
            case INDIVIDUAL -> "  ?e a owl:NamedIndividual .";
        };
    }

    static String matchExpression(String target, SearchMatcher matcher) {
        String flags = matcher.isCaseSensitive() ? "" : ", \"i\"";
        // Non-null for regex or ignore-whitespace queries; plain text falls through to CONTAINS.
        if (matcher.prefilterRegex() != null) {
            // case-insensitivity is passed as the SPARQL "i" flag; whole-word
            // anchors are not added here, step 3 verifies them.
            return "REGEX(" + target + ", \""
                    + EntitySearch.SparqlText.escape(matcher.prefilterRegex()) + "\""
                    + flags + ")";
        }
        if (matcher.isCaseSensitive()) {
            return "CONTAINS(" + target + ", \""
                    + EntitySearch.SparqlText.escape(matcher.raw()) + "\")";
        }
        // Both sides lowered: LCASE on the target, lowerNeedle (Locale.ROOT) on the query.
        return "CONTAINS(LCASE(" + target + "), \""
                + EntitySearch.SparqlText.escape(matcher.lowerNeedle()) + "\")";
    }

    // Step 2: one VALUES-bound multi-row hydration query per type pass.
    // Candidate IRIs come from step 1 (SPARQL results) and are wrapped via
    // SparqlSafety; property IRIs and values arrive through SPARQL result
    // bindings — no caller text is concatenated directly.
    private Map<String, List<EntitySearch.AnnotationValue>> hydrate(
            String projectId,
            List<String> iris
    ) {
        // Each candidate IRI is validated before being concatenated into the VALUES block.
        String values = iris.stream()
                .map(iri -> "<" + SparqlSafety.safeIri(iri) + ">")
                .collect(Collectors.joining(" "));
        String query = PREFIXES + """
                SELECT ?e ?p ?v WHERE {
                  VALUES ?e { %s }
                  ?e ?p ?v .
                  FILTER(isLiteral(?v) || isIRI(?v))
                  %s
                }
                """.formatted(values, ANNOTATION_PROPERTY_FILTER);
        Map<String, List<EntitySearch.AnnotationValue>> byEntity = new LinkedHashMap<>();
        try (TupleQueryResult rs =
                datasetService.execSelect(projectId, query, false, QUERY_TIMEOUT_SECONDS)) {
            while (rs.hasNext()) {
                BindingSet row = rs.next();
                Value e = row.getValue("e");
                Value p = row.getValue("p");
                Value v = row.getValue("v");
                // Rows missing any of ?e, ?p or ?v are skipped.
                if (e == null || p == null || v == null) {
                    continue;
                }
                byEntity.computeIfAbsent(e.stringValue(), k -> new ArrayList<>())
                        .add(new EntitySearch.AnnotationValue(p.stringValue(), v.stringValue(), v.isLiteral()));
            }
        }
        return byEntity;
    }

    private Map<String, String> propertyLabels(
            Map<String, List<EntitySearch.AnnotationValue>> values
    ) {
        Set<String> properties = new LinkedHashSet<>();
        values.values().forEach(list -> list.forEach(v -> properties.add(v.property())));
        Map<String, String> labels = new HashMap<>();
        // Each property maps to its local name.
        properties.forEach(p -> labels.put(p, EntitySearch.EntityMatching.localName(p)));
        return labels;
    }

    private List<Map<String, Object>> classAncestors(String projectId, List<String> classHits) {
        // No class hits means no ancestor query.
        if (classHits.isEmpty()) {
            return List.of();
        }
        String values = classHits.stream()
                .map(iri -> "<" + SparqlSafety.safeIri(iri) + ">")
                .collect(Collectors.joining(" "));
        String query = PREFIXES + """
                SELECT DISTINCT ?x ?p WHERE {
                  VALUES ?c { %s }
                  ?c rdfs:subClassOf* ?x .
                  ?x rdfs:subClassOf ?p .
                  FILTER(isIRI(?x) && isIRI(?p) && ?x != ?p)
                }
                """.formatted(values);
        // Child-to-parents edges; LinkedHashSet drops duplicate parents while keeping arrival
        // order.
        Map<String, Set<String>> parentsOf = new HashMap<>();
        try (TupleQueryResult rs =
                datasetService.execSelect(projectId, query, false, QUERY_TIMEOUT_SECONDS)) {
            while (rs.hasNext()) {
                BindingSet row = rs.next();
                Value x = row.getValue("x");
                Value p = row.getValue("p");
                if (x == null || p == null) {
                    continue;
                }
                parentsOf.computeIfAbsent(x.stringValue(), k -> new LinkedHashSet<>())
                        .add(p.stringValue());
            }
        }
        return ClassSearchResult.ancestorsOf(classHits, parentsOf);
    }
}
