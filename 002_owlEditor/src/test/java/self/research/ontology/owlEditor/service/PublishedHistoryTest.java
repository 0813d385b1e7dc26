/*
 * Tests that PublishedHistory.reconcile compares the triples written to a project's graph between
 * begin and reconcile against the exact deltas stored on the project's draft history rows. A draft
 * whose delta the publish fully contains keeps that delta. A draft whose delta is missing from the
 * publish is blocked from undo. Whatever no draft explains is saved as one "publishDraft" row.
 * begin must run before the writes it is meant to capture, and a null or oversized remainder must
 * leave no row behind.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.service.delta.DeltaCapture;

@SpringBootTest
class PublishedHistoryTest {

    static final ValueFactory VF = SimpleValueFactory.getInstance();

    @Autowired PublishedHistory published;
    @Autowired HistoryChangeRepository history;
    @Autowired SparqlDatasetService dataset;

    /**
     * These are random for each instance, and by default JUnit makes a new instance for each test
     * method, so each test sees only its own rows and graph.
     */
    final String project = UUID.randomUUID().toString();
    final String user = "user-" + UUID.randomUUID();

    @Test
    void reconcilesThePublishWithTheExactDrafts() {
        // This is written before begin, so "kept" is already in the graph and is not part of the
        // captured publish.
        Statement kept = label("kept");
        write(List.of(kept), List.of());
        Statement a = label("a");
        Statement c = label("c");
        // Re-adding what it removed changes nothing, so this draft is covered by a alone.
        HistoryChange covered = draftRow("<http://ex.org/x> <" + RDFS.LABEL + "> \"kept\" .\n", nt(a) + nt(kept));
        // The only triple this draft inserts is never written, so the publish cannot contain its
        // delta.
        HistoryChange changed = draftRow("", nt(label("never published")));
        HistoryChange discarded = draftRow(null, null);
        // draftRow has already saved the row before the flag is set, so a second save is needed to
        // store the flag.
        discarded.setDraftDiscarded(true);
        history.save(discarded);

        // Only the writes of a and c happen after begin, so they make up the whole captured delta.
        Optional<DeltaCapture> capture = published.begin(project);
        write(List.of(a, c), List.of());
        published.reconcile(project, user, capture);

        assertThat(history.findById(covered.getId()).orElseThrow().getExactInserted()).isNotNull();
        HistoryChange blocked = history.findById(changed.getId()).orElseThrow();
        assertThat(blocked.storedUndoBlockedReason()).isEqualTo(PublishedHistory.CHANGED_IN_PUBLISH);
        assertThat(blocked.carriesExactDelta()).isFalse();
        // The covered draft explains a, so only c is left over: 1 added and nothing removed, which
        // is what the description counts.
        HistoryChange residual = residual().orElseThrow();
        assertThat(residual.getExactInserted()).contains("\"c\"").doesNotContain("\"a\"");
        assertThat(residual.getDescription()).isEqualTo("Published draft: 1 added, 0 removed beyond your recorded edits");
        assertThat(residual.getSource()).isEqualTo(ChangeOrigin.MANUAL);
    }

    @Test
    void anOpenDraftWithoutExactDeltaOrATooLargeRemainderRecordsNothing() {
        Optional<DeltaCapture> capture = published.begin(project);
        write(List.of(label("z")), List.of());
        // This open draft has no exact delta, and the assertion below shows that no residual row
        // is then written for z.
        draftRow(null, null);
        published.reconcile(project, user, capture);
        assertThat(residual()).isEmpty();

        List<Statement> many = new ArrayList<>();
        // i runs from 0 to 10 000 inclusive, so one publish writes 10 001 new labels.
        for (int i = 0; i <= 10_000; i++) {
            many.add(label("n" + i));
        }
        // A fresh user has no drafts, so everything written is remainder, and filtering on this
        // user id keeps the first part's rows out of the check.
        String other = "other-" + UUID.randomUUID();
        capture = published.begin(project);
        write(many, List.of());
        published.reconcile(project, other, capture);
        assertThat(history.findByProjectIdOrderByTimestampDesc(project))
                .noneMatch(row -> other.equals(row.getUserId()));
    }

    /**
     * Saves an open draft row for this test's project and user, with the two strings as its exact
     * deleted and inserted triples in the N-Triples lines that nt builds; either string may be
     * null.
     */
    private HistoryChange draftRow(String deleted, String inserted) {
        HistoryChange row = new HistoryChange();
        row.setProjectId(project);
        row.setUserId(user);
        row.setUsername("Ann");
        row.setDraft(true);
        row.setEditId(UUID.randomUUID().toString());
        row.setExactDeleted(deleted);
        row.setExactInserted(inserted);
        return history.save(row);
    }

    /**
     * Picks the newest row of the project whose operation type is "publishDraft", which is how the
     * residual row that reconcile writes is told apart from the drafts.
     */
    private Optional<HistoryChange> residual() {
        return history.findByProjectIdOrderByTimestampDesc(project).stream()
                .filter(row -> "publishDraft".equals(row.getOperationType())).findFirst();
    }

    /**
     * Every statement shares the subject and the rdfs:label predicate, so statements differ only
     * by their literal.
     */
    private static Statement label(String text) {
        return VF.createStatement(VF.createIRI("http://ex.org/x"), RDFS.LABEL, VF.createLiteral(text));
    }

    private static String nt(Statement st) {
        return "<" + st.getSubject() + "> <" + st.getPredicate() + "> \"" + st.getObject().stringValue() + "\" .\n";
    }

    /**
     * Removes and then adds inside one transaction on the project's target graph, so both changes
     * land in a single commit.
     */
    private void write(List<Statement> add, List<Statement> remove) {
        try (RepositoryConnection connection = dataset.getRepository().getConnection()) {
            IRI graph = VF.createIRI(dataset.graphTarget(project).graphUri());
            connection.begin();
            connection.remove(remove, graph);
            connection.add(add, graph);
            connection.commit();
        }
    }
}
