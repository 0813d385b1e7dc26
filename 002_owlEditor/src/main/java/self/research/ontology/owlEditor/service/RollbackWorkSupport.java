/*
 * Holds the source tag that rollback writes put on history entries, and a test for it, so rollback
 * code can tell its own entries from ordinary edits.
 */
package self.research.ontology.owlEditor.service;

import self.research.ontology.owlEditor.model.HistoryChange;

/** Helpers shared by the rollback work. */
public final class RollbackWorkSupport {

    /** The history source of entries a rollback writes. */
    public static final String ROLLBACK_SOURCE = "ROLLBACK";

    private RollbackWorkSupport() {
    }

    public static boolean isRollbackEntry(HistoryChange entry) {
        // With the constant first, an entry whose source is null gives false rather than throwing;
        // a null entry itself still throws.
        return ROLLBACK_SOURCE.equals(entry.getSource());
    }
}
