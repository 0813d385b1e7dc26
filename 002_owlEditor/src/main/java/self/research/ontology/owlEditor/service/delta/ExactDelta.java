/*
 * Holds the deleted and inserted statements of one change, with set operations for comparing,
 * trimming and size-checking deltas.
 */
package self.research.ontology.owlEditor.service.delta;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;

/**
 * The statements one change deleted and inserted, exactly.
 */
public record ExactDelta(Model deleted, Model inserted) {

    /** Above this many statements a delta is not stored on a history entry. */
    static final int MAX_STATEMENTS = 10_000;

    /** Whether every deletion and insertion of this delta is also in {@code other}'s. */
    public boolean coveredBy(ExactDelta other) {
        // Each side is compared separately: a deletion here is covered only by a deletion in
        // other, never by an insertion.
        return other.deleted().containsAll(deleted) && other.inserted().containsAll(inserted);
    }

    /** This delta less the given deletions and insertions. */
    public ExactDelta without(Model deletedPart, Model insertedPart) {
        Model restDeleted = new LinkedHashModel(deleted);
        restDeleted.removeAll(deletedPart);
        Model restInserted = new LinkedHashModel(inserted);
        restInserted.removeAll(insertedPart);
        // Copies are built, so this delta's own models are never changed. Statements in the parts
        // that this delta does not hold are ignored.
        return new ExactDelta(restDeleted, restInserted);
    }

    public boolean isEmpty() {
        return deleted.isEmpty() && inserted.isEmpty();
    }

    public boolean isTooLarge() {
        // Both sides are counted together. 6,000 deleted plus 4,001 inserted is 10,001, which is
        // over the limit; exactly 10,000 is not.
        return deleted.size() + inserted.size() > MAX_STATEMENTS;
    }
}
