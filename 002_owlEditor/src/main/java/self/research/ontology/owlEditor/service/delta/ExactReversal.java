/*
 * Turns the N-Triples text stored on a HistoryChange back into an ExactDelta, and checkedDeltaOf
 * also removes statements that appear on both sides. A missing delta or a parse failure becomes an
 * empty Optional instead of an exception, so callers must read empty as "no exact delta
 * available".
 */
package self.research.ontology.owlEditor.service.delta;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Optional;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Reads the exact delta a history entry stores: its removed and added
 * statements as N-Triples text, one column each.
 */
public final class ExactReversal {

    private ExactReversal() {
    }

    /** Empty when the entry stores no delta or the stored text does not parse. */
    public static Optional<ExactDelta> deltaOf(HistoryChange row) {
        // carriesExactDelta decides first, and a row without a delta is never parsed.
        if (!row.carriesExactDelta()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new ExactDelta(parse(row.getExactDeleted()), parse(row.getExactInserted())));
        } catch (RDFParseException | UncheckedIOException e) {
            return Optional.empty();
        }
    }

    /**
     * The delta by its net effect: a statement both removed and added again
     * changed nothing, so it is left out of both sides.
     */
    public static Optional<ExactDelta> checkedDeltaOf(HistoryChange row) {
        return deltaOf(row).map(delta -> {
            Model both = new LinkedHashModel(delta.deleted());
            // Example: deleted {A, B} and inserted {B, C} give both = {B}, which leaves deleted
            // {A} and inserted {C}.
            both.retainAll(delta.inserted());
            return delta.without(both, both);
        });
    }

    private static Model parse(String text) {
        if (text == null || text.isBlank()) {
            // A null or blank column reads as an empty side, so an entry may store only deletions
            // or only insertions.
            return new LinkedHashModel();
        }
        try {
            return Rio.parse(new StringReader(text), "", RDFFormat.NTRIPLES);
        } catch (IOException e) {
            // Reading from a StringReader, this is wrapped unchecked so that deltaOf can catch it
            // alongside parse errors.
            throw new UncheckedIOException(e);
        }
    }
}
