package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.springframework.stereotype.Service;

/**
 * Builds the summary of a project's ontology that is kept with the project: its IRIs, its
 * imports and how many entities and triples its main graph holds.
 */
@Service
public class OntologyIndexService {

    private static final String OWL = "http://www.w3.org/2002/07/owl#";

    private static final Map<String, String> COUNTED = Map.of(
            "classCount", OWL + "Class",
            "objectPropertyCount", OWL + "ObjectProperty",
            "dataPropertyCount", OWL + "DatatypeProperty",
            "annotationPropertyCount", OWL + "AnnotationProperty",
            "individualCount", OWL + "NamedIndividual");

    private final SparqlDatasetService dataset;

    public OntologyIndexService(SparqlDatasetService dataset) {
        this.dataset = dataset;
    }

    /**
     * Keys: ontologyIRI and versionIRI (when the ontology is named), imports (the imported
     * IRIs), one count per entity kind and tripleCount.
     */
    public Map<String, Object> computeMetadata(String projectId) {
        Map<String, Object> meta = new LinkedHashMap<>();
        List<BindingSet> header = rows(projectId, "SELECT ?o ?v WHERE { ?o a <" + OWL + "Ontology> "
                + "FILTER isIRI(?o) OPTIONAL { ?o <" + OWL + "versionIRI> ?v } } LIMIT 1");
        if (!header.isEmpty()) {
            meta.put("ontologyIRI", header.get(0).getValue("o").stringValue());
            if (header.get(0).getValue("v") != null) {
                meta.put("versionIRI", header.get(0).getValue("v").stringValue());
            }
        }
        List<String> imports = new ArrayList<>();
        for (BindingSet row : rows(projectId, "SELECT DISTINCT ?i WHERE { ?o <" + OWL + "imports> ?i }")) {
            imports.add(row.getValue("i").stringValue());
        }
        meta.put("imports", imports);
        COUNTED.forEach((key, type) -> meta.put(key, count(projectId,
                "SELECT (COUNT(DISTINCT ?e) AS ?n) WHERE { ?e a <" + type + "> FILTER isIRI(?e) }")));
        meta.put("tripleCount", count(projectId, "SELECT (COUNT(*) AS ?n) WHERE { ?s ?p ?o }"));
        return meta;
    }

    private long count(String projectId, String query) {
        List<BindingSet> result = rows(projectId, query);
        return result.isEmpty() ? 0 : Long.parseLong(result.get(0).getValue("n").stringValue());
    }

    private List<BindingSet> rows(String projectId, String query) {
        List<BindingSet> out = new ArrayList<>();
        try (TupleQueryResult result = dataset.execSelect(projectId, query)) {
            result.forEach(out::add);
        }
        return out;
    }
}
