/*
 * Carries a message and a fixed list of the reasons a previewed edit can no longer be applied.
 */
package self.research.ontology.owlEditor.service;

import java.util.List;

/**
 * An edit whose preview no longer matches the ontology: something changed in between.
 */
public class StalePreviewException extends RuntimeException {

    private final List<String> reasons;

    public StalePreviewException(String message, List<String> reasons) {
        super(message);
        // List.copyOf rejects a null list or null entries, and later changes to the caller's list
        // do not show here.
        this.reasons = List.copyOf(reasons);
    }

    /** What changed since the preview, one line each. */
    public List<String> reasons() {
        return reasons;
    }
}
