/*
 * Unchecked exception thrown while a user's draft copy cannot yet be read or written.
 */
package self.research.ontology.owlEditor.service;

/**
 * The user's draft copy of the project is not there yet (still being copied, or failed), so the
 * draft cannot be read or written.
 */
public class DraftNotReadyException extends RuntimeException {

    public DraftNotReadyException(String message) {
        super(message);
    }
}
