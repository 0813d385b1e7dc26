package self.research.ontology.owlEditor.service;

/**
 * One step of a rollback, read from a history entry. For a document store, {@code store} names
 * the {@link DocumentStore}, {@code document} is the copy to write (null to delete) and
 * {@code expectedDocument} the copy that should be live now (null when absent). For a merge
 * checkpoint, {@code store} is "undo" or "redo", {@code document} names the checkpoint and
 * {@code documentId} is the merge history entry.
 */
public record RollbackAction(String store, String documentId, String document, String expectedDocument) {
}
