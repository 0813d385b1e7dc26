/*
 * Takes a snapshot of one named graph before a write and compares it with the graph after, giving
 * either "unchanged" or the exact statements deleted and inserted. beginWholeGraph reads the graph
 * into memory, and finishDetailed reads it again on a new connection, so the caller must call them
 * around the write in that order. Both reads drop the context and stop at MAX_CAPTURED statements,
 * which keeps the two sets comparable and bounds memory.
 */
package self.research.ontology.owlEditor.service.delta;

import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;

/**
 * A copy of one named graph taken before a write, compared with the graph
 * again once the write is done.
 */
public final class DeltaCapture {

    /** A graph with more statements than this is not copied. */
    static final int MAX_CAPTURED = 2_000_000;

    private final Repository repository;
    private final IRI graph;
    /**
     * The snapshot taken at the start. It is only read after construction, so one capture can be
     * finished more than once against the same starting point.
     */
    private final Model before;

    /** unchanged is true when the graph reads the same; delta is empty when it could not be read again. */
    public record Finish(boolean unchanged, Optional<ExactDelta> delta) {}

    private DeltaCapture(Repository repository, IRI graph, Model before) {
        this.repository = repository;
        this.graph = graph;
        this.before = before;
    }

    /** Empty when the graph is larger than MAX_CAPTURED. */
    public static Optional<DeltaCapture> beginWholeGraph(Repository repository, String graphUri) {
        IRI graph = repository.getValueFactory().createIRI(graphUri);
        return read(repository, graph).map(model -> new DeltaCapture(repository, graph, model));
    }

    public Finish finishDetailed() {
        Optional<Model> after = read(repository, graph);
        // Model equality compares statement sets, so the order in which the statements were read
        // does not matter.
        if (after.isPresent() && after.get().equals(before)) {
            return new Finish(true, Optional.empty());
        }
        // If the graph grew past MAX_CAPTURED during the write, the result is not unchanged and
        // has no delta: a change is known, but not its content.
        return new Finish(false, after.map(now -> {
            Model deleted = new LinkedHashModel(before);
            // Example: before {A, B} and after {B, C} give deleted {A} and inserted {C}.
            deleted.removeAll(now);
            Model inserted = new LinkedHashModel(now);
            inserted.removeAll(before);
            return new ExactDelta(deleted, inserted);
        }));
    }

    /** The graph's statements with their context dropped. */
    private static Optional<Model> read(Repository repository, IRI graph) {
        Model model = new LinkedHashModel();
        ValueFactory values = repository.getValueFactory();
        try (RepositoryConnection connection = repository.getConnection();
             RepositoryResult<Statement> statements =
                     connection.getStatements(null, null, null, false, graph)) {
            for (Statement st : statements) {
                // The check runs before each add, so a graph of exactly MAX_CAPTURED statements is
                // read in full, and one more statement makes the result empty.
                if (model.size() >= MAX_CAPTURED) {
                    return Optional.empty();
                }
                // Rebuilding each statement without its context lets the before and after sets
                // compare by triple alone.
                model.add(values.createStatement(st.getSubject(), st.getPredicate(), st.getObject()));
            }
        }
        return Optional.of(model);
    }
}
