/*
 * Reads a project's ontology header and imports from the SPARQL dataset and returns them as a
 * small ordered map. Both SELECT queries run through rows, which copies each result into a list
 * and closes it.
 */
package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.springframework.stereotype.Service;

/**
 * Builds the summary of a project's ontology that is kept with the project: its IRIs and its
 * imports.
 */
@Service
public class OntologyIndexService {

    private static final String OWL = "http://www.w3.org/2002/07/owl#";

    private final SparqlDatasetService dataset;

    public OntologyIndexService(SparqlDatasetService dataset) {
        this.dataset = dataset;
    }

    /**
     * Keys: ontologyIRI and versionIRI (when the ontology is named) and imports (the imported
     * IRIs).
     */
    public Map<String, Object> computeMetadata(String projectId) {
        Map<String, Object> meta = new LinkedHashMap<>();
        // Only an owl:Ontology named by an IRI counts, so a blank-node header leaves both keys
        // out. With several headers, LIMIT 1 without ORDER BY keeps whichever row the store
        // returns first.
        List<BindingSet> header = rows(projectId, "SELECT ?o ?v WHERE { ?o a <" + OWL + "Ontology> "
                + "FILTER isIRI(?o) OPTIONAL { ?o <" + OWL + "versionIRI> ?v } } LIMIT 1");
        if (!header.isEmpty()) {
            meta.put("ontologyIRI", header.get(0).getValue("o").stringValue());
            if (header.get(0).getValue("v") != null) {
                meta.put("versionIRI", header.get(0).getValue("v").stringValue());
            }
        }
        List<String> imports = new ArrayList<>();
        // Imports are gathered from any subject, not only from the header above, and DISTINCT
        // drops repeats. The imports key is present even when the list is empty.
        for (BindingSet row : rows(projectId, "SELECT DISTINCT ?i WHERE { ?o <" + OWL + "imports> ?i }")) {
            imports.add(row.getValue("i").stringValue());
        }
        meta.put("imports", imports);
        return meta;
    }

    private List<BindingSet> rows(String projectId, String query) {
        List<BindingSet> out = new ArrayList<>();
        try (TupleQueryResult result = dataset.execSelect(projectId, query)) {
            result.forEach(out::add);
        }
        return out;
    }
}
