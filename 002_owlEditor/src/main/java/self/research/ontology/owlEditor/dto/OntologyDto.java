/*
 * Groups the ontology shapes sent to the client as nested classes, and the private constructor
 * keeps the holder itself from being instantiated.
 */
package self.research.ontology.owlEditor.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ontology data sent to the client. */
public final class OntologyDto {

    private OntologyDto() {}

    /** One class of the class tree. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TreeNode {
        private String iri;
        private String label;
        /**
         * For this boolean field Lombok names the getter isHasChildren and the setter
         * setHasChildren.
         */
        private boolean hasChildren;
    }
}
