/*
 * Tests freezing a user's draft for a pull request. freeze copies the author's draft graph,
 * session and baseline file under a key built from the pull-request id. It also gathers the change
 * ids from draft changes and the change-set ids from both draft changes and draft history rows.
 * drop, dropAllForProject and the startup sweep remove copies with their graph and baseline, and
 * leave the author's own draft alone. freeze needs a session whose copy status is READY and which
 * has a baseline path; draftWithBaseline sets that up.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftPullRequest;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.DraftChangeRepository;
import self.research.ontology.owlEditor.repository.DraftPullRequestRepository;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

@SpringBootTest
class PrSnapshotServiceTest {

    @Autowired PrSnapshotService snapshots;
    @Autowired DraftSessionRepository sessions;
    @Autowired DraftChangeRepository draftChanges;
    @Autowired HistoryChangeRepository history;
    @Autowired DraftPullRequestRepository pullRequests;
    @Autowired DraftPublishMergeService mergeService;
    @Autowired OntologyMutationService mutations;
    @Autowired SparqlDatasetService dataset;

    /**
     * Random project and author ids keep these rows and graphs apart from other tests in the same
     * database.
     */
    final String project = UUID.randomUUID().toString();
    final String author = "author-" + UUID.randomUUID();

    @Test
    void freezesTheDraftUnderTheKeyAndDropsIt() throws Exception {
        draftWithBaseline();
        // Puts a datatype definition in the author's draft graph, so the graph has statements to
        // copy.
        mutations.applyDraft(project, author, List.of(DatatypeDefinitionDraftServiceTest.addOp("http://ex.org/Age")));
        DraftChange change = new DraftChange();
        change.setProjectId(project);
        change.setUserId(author);
        change.setOperationType("addDatatypeDefinition");
        // One change-set id comes from this draft change and another from the draft history row
        // below. The frozen list holds both, the draft change's first.
        change.setOperationData(Map.of("changeSetIds", List.of("cs-own")));
        draftChanges.save(change);
        HistoryChange row = new HistoryChange();
        row.setProjectId(project);
        row.setUserId(author);
        row.setDraft(true);
        row.setChangeSetId("cs-history");
        history.save(row);

        PrSnapshotService.Frozen frozen = snapshots.freeze(project, author, "42");

        // The key is "pr-snapshot-" followed by the pull-request id.
        assertThat(frozen.key()).isEqualTo("pr-snapshot-42");
        assertThat(frozen.changeIds()).containsExactly(change.getId());
        assertThat(frozen.changeSetIds()).containsExactly("cs-own", "cs-history");
        // The frozen graph holds as many statements as the author's graph, and that number is
        // above zero.
        assertThat(graphSize(frozen.key())).isEqualTo(graphSize(author)).isPositive();
        DraftSession copy = sessions.findByProjectIdAndUserId(project, frozen.key()).orElseThrow();
        assertThat(copy.getCopyStatus()).isEqualTo(DraftCopyStatus.READY);
        // The copy has its own baseline path, and the file there holds the same content.
        assertThat(Path.of(copy.getBaselineSnapshotPath())).hasContent("baseline");

        // A re-freeze goes to the other key, so the first copy stays until drop.
        assertThat(snapshots.freeze(project, author, "42", frozen.key()).key()).isEqualTo("pr-snapshot-42-b");
        // Passing the current key chooses the other one, so repeated freezes alternate between the
        // plain key and the "-b" key.
        assertThat(snapshots.freeze(project, author, "42", "pr-snapshot-42-b").key()).isEqualTo("pr-snapshot-42");

        // Dropping by pull-request id removes the sessions of both keys, the frozen graph and the
        // copy's baseline file. The author's own graph stays.
        snapshots.drop(project, "42");
        assertThat(sessions.findByProjectIdAndUserId(project, "pr-snapshot-42")).isEmpty();
        assertThat(sessions.findByProjectIdAndUserId(project, "pr-snapshot-42-b")).isEmpty();
        assertThat(graphSize("pr-snapshot-42")).isZero();
        assertThat(Path.of(copy.getBaselineSnapshotPath())).doesNotExist();
        assertThat(graphSize(author)).isPositive();
    }

    @Test
    void refusesADraftThatIsNotReadyOrHasNoBaseline() {
        // With no session at all, freeze fails as not ready.
        assertThatThrownBy(() -> snapshots.freeze(project, author, "7"))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("not ready");
        // A session with no baseline path fails for that reason instead.
        sessions.save(new DraftSession(project, author, 0, 0));
        assertThatThrownBy(() -> snapshots.freeze(project, author, "7"))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("no saved starting version");
        // A refused freeze leaves no copy session behind.
        assertThat(sessions.findByProjectIdAndUserId(project, "pr-snapshot-7")).isEmpty();
    }

    @Test
    void startupSweepDropsCopiesWhosePullRequestIsGone() throws Exception {
        draftWithBaseline();
        DraftPullRequest open = new DraftPullRequest();
        open.setProjectId(project);
        open.setStatus(DraftPullRequest.Status.OPEN);
        pullRequests.save(open);
        String kept = snapshots.freeze(project, author, open.getId()).key();
        // The open pull request records the key, so the sweep keeps that copy. The other copy
        // refers to a pull-request id that has no row.
        open.setSnapshotKey(kept);
        pullRequests.save(open);
        String gone = snapshots.freeze(project, author, "gone-" + UUID.randomUUID()).key();

        // Called directly; in the running application this is the startup hook.
        snapshots.onApplicationReady();

        assertThat(sessions.findByProjectIdAndUserId(project, gone)).isEmpty();
        assertThat(sessions.findByProjectIdAndUserId(project, kept)).isPresent();

        // dropAllForProject removes whatever copies the sweep kept.
        snapshots.dropAllForProject(project);
        assertThat(sessions.findByProjectIdAndUserId(project, kept)).isEmpty();
    }

    /**
     * Writes a temporary file under target, and records the path returned by writeBaselineFor as
     * the session's baseline.
     */
    private void draftWithBaseline() throws Exception {
        Path file = Files.createTempFile(Path.of("target"), "baseline", ".nt");
        Files.writeString(file, "baseline");
        String path = mergeService.writeBaselineFor(project, author, file.toString());
        DraftSession session = new DraftSession(project, author, 3, 10);
        session.setBaselineSnapshotPath(path);
        session.setCopyStatus(DraftCopyStatus.READY);
        sessions.save(session);
    }

    /**
     * Counts the statements in the draft graph of a user or a snapshot key; it is zero once the
     * graph is dropped.
     */
    private long graphSize(String userOrKey) {
        try (RepositoryConnection connection = dataset.getRepository().getConnection()) {
            return connection.size(connection.getValueFactory()
                    .createIRI(SparqlDatasetService.draftGraphUri(project, userOrKey)));
        }
    }
}
