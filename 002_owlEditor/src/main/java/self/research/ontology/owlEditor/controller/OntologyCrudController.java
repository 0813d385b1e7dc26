/*
 * Holds only nested types for the edit endpoints; the class itself is never instantiated.
 */
package self.research.ontology.owlEditor.controller;

/**
 * Types shared by the ontology edit endpoints.
 */
public final class OntologyCrudController {

    /**
     * Private, so the class serves only to group its nested types.
     */
    private OntologyCrudController() {
    }

    /** The tool an edit came from, as the client names it; absent for a manual edit. */
    public record MutationOrigin(String source, String label) {
    }
}
