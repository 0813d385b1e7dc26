/*
 * Answers whether a name or IRI already denotes an entity of given rdf:types in one project's
 * dataset, and mints IRIs for names it lacks. find tries a label match, then the IRI newIri would
 * give; newIri builds on namespace, which is read once. All answers, misses included, go into one
 * map, so they reflect the dataset as first read.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import self.research.ontology.owlEditor.service.SparqlDatasetService;

/**
 * Finds the entities a spreadsheet names that the project already holds, through the project's
 * dataset. One instance serves one generation; answers are kept for its lifetime.
 */
public class SparqlOntologyLookup {

    private static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";

    /** An existing entity and the rdf:type it was matched by. */
    public record Entity(String iri, String type) {}

    private final SparqlDatasetService dataset;
    private final String projectId;
    /**
     * Empty optionals are cached too, so a missing name is queried once.
     */
    private final Map<String, Optional<Entity>> found = new HashMap<>();
    private String namespace;

    public SparqlOntologyLookup(SparqlDatasetService dataset, String projectId) {
        this.dataset = dataset;
        this.projectId = projectId;
    }

    /**
     * The namespace new entities are made in: the ontology IRI with a '#', or a project IRI when the
     * ontology has none.
     */
    public String namespace() {
        if (namespace == null) {
            String iri = null;
            try (var rs = dataset.execSelect(projectId,
                    "SELECT ?o WHERE { ?o a <http://www.w3.org/2002/07/owl#Ontology> . FILTER(isIRI(?o)) } LIMIT 1")) {
                if (rs.hasNext()) iri = rs.next().getValue("o").stringValue();
            }
            if (iri == null) iri = "http://ontocode.org/project/" + URLEncoder.encode(projectId, StandardCharsets.UTF_8);
            namespace = iri.endsWith("#") || iri.endsWith("/") ? iri : iri + "#";
        }
        return namespace;
    }

    /** The IRI a new entity named {@code name} gets: blanks become '_', other unsafe characters %-escapes. */
    public String newIri(String name) {
        // "Red  wine" becomes Red_wine and '/' becomes %2F; blanks are replaced before encoding,
        // so no '+' appears for them.
        return namespace() + URLEncoder.encode(name.trim().replaceAll("\\s+", "_"), StandardCharsets.UTF_8);
    }

    /**
     * An entity of one of the given types whose rdfs:label is {@code name}, or else the entity
     * {@link #newIri} would name.
     */
    public Optional<Entity> find(String name, Collection<String> types) {
        // Types are part of the key, so the same name asked for different kinds is queried
        // separately.
        String key = name + "\n" + types;
        Optional<Entity> entity = found.get(key);
        if (entity == null) {
            // STR compares the label text whatever its language tag or datatype; ORDER BY ?e picks
            // the same entity each time several share the label.
            entity = first("SELECT ?e ?t WHERE { ?e <" + RDFS_LABEL + "> ?l ; a ?t . FILTER(isIRI(?e) && STR(?l) = "
                    + ImportTriples.literal(name, null, null) + ") " + values(types) + " } ORDER BY ?e LIMIT 1");
            // Finds an entity that sits at the minted IRI but has no matching label.
            if (entity.isEmpty()) entity = typeOf(newIri(name), types);
            found.put(key, entity);
        }
        return entity;
    }

    /** The entity {@code iri} when it has one of the given types. */
    public Optional<Entity> typeOf(String iri, Collection<String> types) {
        // Shares the cache, with the IRI in angle brackets in place of the name.
        return found.computeIfAbsent("<" + iri + ">\n" + types, k -> first(
                "SELECT ?e ?t WHERE { BIND(<" + iri + "> AS ?e) ?e a ?t . " + values(types) + " } LIMIT 1"));
    }

    private static String values(Collection<String> types) {
        StringBuilder out = new StringBuilder("VALUES ?t {");
        // Two types give VALUES ?t { <A> <B> }, restricting ?t to them.
        for (String t : types) out.append(" <").append(t).append('>');
        return out.append(" }").toString();
    }

    private Optional<Entity> first(String query) {
        try (var rs = dataset.execSelect(projectId, query)) {
            // Only the first row is read; the result set is closed by try-with-resources.
            if (!rs.hasNext()) return Optional.empty();
            var row = rs.next();
            return Optional.of(new Entity(row.getValue("e").stringValue(), row.getValue("t").stringValue()));
        }
    }
}
