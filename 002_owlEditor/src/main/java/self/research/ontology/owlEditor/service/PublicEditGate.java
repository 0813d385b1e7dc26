/*
 * Decides per request whether an edit may go on, from one boolean read from configuration when the
 * bean is built. The boolean defaults to true when the property is unset.
 */
package self.research.ontology.owlEditor.service;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Refuses edits of a project's public (main) graph while public editing is switched off
 * ({@code ontocode.public-edit.enabled=false}). Edits in a draft always go on.
 */
@Component
public class PublicEditGate {

    private final boolean enabled;

    public PublicEditGate(@Value("${ontocode.public-edit.enabled:true}") boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The 403 answer for an edit that may not go on, or null when it may. Without a gate every
     * edit goes on.
     */
    public static ResponseEntity<Map<String, Object>> refuse(PublicEditGate gate, String projectId, boolean draft) {
        // A null gate and any draft edit always pass. A 403 comes back only for a main-graph edit
        // (draft false) while the flag is false.
        if (gate == null || draft || gate.enabled) {
            return null;
        }
        return ResponseEntity.status(403).body(Map.of("success", false,
                "error", "Editing the project directly is switched off; make the change in your draft"));
    }
}
