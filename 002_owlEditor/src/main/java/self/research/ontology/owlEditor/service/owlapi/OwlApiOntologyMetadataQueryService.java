/*
 * Reads an ontology's own header annotations into plain maps sorted by property IRI and then by
 * value, so the same ontology always yields the same list.
 */
package self.research.ontology.owlEditor.service.owlapi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLOntology;

/** Ontology header metadata read from an OWL API ontology. */
public final class OwlApiOntologyMetadataQueryService {

    private OwlApiOntologyMetadataQueryService() {
    }

    /**
     * The ontology's own annotations as {@code {property, value[, language]}}
     * maps, sorted by property and value. A literal gives its lexical text, an
     * IRI or anonymous individual its string form.
     */
    public static List<Map<String, Object>> buildAnnotations(OWLOntology ontology) {
        // Only the ontology's own header annotations are streamed; those of imported ontologies
        // are not included.
        return ontology.annotations()
                .map(OwlApiOntologyMetadataQueryService::toMap)
                .sorted(Comparator.comparing((Map<String, Object> a) -> (String) a.get("property"))
                        .thenComparing(a -> (String) a.get("value")))
                .toList();
    }

    private static Map<String, Object> toMap(OWLAnnotation annotation) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("property", annotation.getProperty().getIRI().toString());
        // A literal keeps its language tag under a separate key. A typed literal's datatype is not
        // kept.
        annotation.getValue().asLiteral().ifPresentOrElse(literal -> {
            out.put("value", literal.getLiteral());
            if (literal.hasLang()) {
                out.put("language", literal.getLang());
            }
        }, () -> out.put("value", annotation.getValue().toString()));
        return out;
    }
}
