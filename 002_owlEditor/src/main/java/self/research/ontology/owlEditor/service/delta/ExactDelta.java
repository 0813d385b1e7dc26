package self.research.ontology.owlEditor.service.delta;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;

/**
 * The statements one change removed and added, without graph contexts, so
 * deltas read from different graphs compare statement by statement.
 */
public record ExactDelta(Model deleted, Model inserted) {

    /** More statements than this are not stored on a history entry. */
    public static final int MAX_STATEMENTS = 10_000;

    /** True when other removed and added at least what this delta did. */
    public boolean coveredBy(ExactDelta other) {
        return other.deleted().containsAll(deleted) && other.inserted().containsAll(inserted);
    }

    /** A new delta without the given statements; this one is left as it was. */
    public ExactDelta without(Model deleted, Model inserted) {
        Model keptDeleted = new LinkedHashModel(this.deleted);
        keptDeleted.removeAll(deleted);
        Model keptInserted = new LinkedHashModel(this.inserted);
        keptInserted.removeAll(inserted);
        return new ExactDelta(keptDeleted, keptInserted);
    }

    public boolean isEmpty() {
        return deleted.isEmpty() && inserted.isEmpty();
    }

    public boolean isTooLarge() {
        return deleted.size() + inserted.size() > MAX_STATEMENTS;
    }
}
