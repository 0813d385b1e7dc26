/*
 * Runs the draft repositories against the database: sessions and their lookup by user-id prefix,
 * pending changes that are parked, restored and deleted, pull requests with list fields and a
 * default status, and pull-request change rows that keep their insert order. Each test uses a
 * fresh id so that its rows are isolated.
 */
package self.research.ontology.owlEditor.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftPrChange;
import self.research.ontology.owlEditor.model.DraftPullRequest;
import self.research.ontology.owlEditor.model.DraftSession;

@SpringBootTest
class DraftRepositoriesTest {

    @Autowired DraftSessionRepository sessions;
    @Autowired DraftChangeRepository changes;
    @Autowired DraftPullRequestRepository pullRequests;
    @Autowired DraftPrChangeRepository prChanges;

    @Test
    void sessionIsStoredAndFoundByLiteralPrefix() {
        String project = Ids.newObjectId();
        // The user id contains an underscore so that the prefix search below can be checked
        // against a decoy.
        DraftSession session = new DraftSession(project, "pr_snapshot-" + project, 7, 42);
        // The baseline time has whole seconds and the session carries a prefix map, so the
        // equality check covers both after a database round trip.
        session.setBaselineAt(LocalDateTime.of(2024, 5, 1, 12, 30, 15));
        session.setCopyStatus(DraftCopyStatus.READY);
        session.setPrefixes(Map.of("ex", "http://example.org/"));
        sessions.save(session);
        // This user id differs only in the underscore's place; it would match if "_" were treated
        // as a LIKE wildcard.
        sessions.save(new DraftSession(project, "prXsnapshot-" + project, 1, 1));

        DraftSession read = sessions.findByProjectIdAndUserId(project, session.getUserId()).orElseThrow();
        assertThat(read).isEqualTo(session);
        // "_" is matched literally, not as a wildcard.
        assertThat(sessions.findByUserIdStartingWith("pr_snapshot-" + project)).extracting(DraftSession::getId)
                .containsExactly(session.getId());
    }

    @Test
    void pendingChangesAreParkedAndRestored() {
        String project = Ids.newObjectId();
        List<DraftChange> list = new ArrayList<>();
        // Three changes one minute apart; only the last is applied, so two are pending.
        for (int i = 0; i < 3; i++) {
            DraftChange c = new DraftChange();
            c.setProjectId(project);
            c.setUserId("u");
            c.setSessionId("s");
            c.setOperationType("addClass");
            c.setOperationData(Map.of("n", i));
            c.setTimestamp(LocalDateTime.of(2024, 1, 1, 0, 0).plusMinutes(i));
            c.setApplied(i == 2);
            list.add(c);
        }
        changes.saveAll(list);
        // Only the unapplied rows come back, oldest first.
        assertThat(changes.findByProjectIdAndAppliedFalseOrderByTimestampAsc(project))
                .extracting(DraftChange::getOperationData).containsExactly(Map.of("n", 0), Map.of("n", 1));

        // Parking moves both pending rows out of the unapplied count, and restoring brings the
        // same two back. Deleting then removes them, so only the applied row remains.
        assertThat(changes.parkPending(project, "u", "s")).isEqualTo(2);
        assertThat(changes.countByProjectIdAndAppliedFalse(project)).isZero();
        assertThat(changes.restoreParked(project, "u", "s")).isEqualTo(2);
        assertThat(changes.deletePending(project, "u", "s")).isEqualTo(2);
        assertThat(changes.findByProjectIdOrderByTimestampDesc(project)).hasSize(1);
    }

    @Test
    void pullRequestKeepsItsArraysAndDefaultsToOpen() {
        String project = Ids.newObjectId();
        // The older request has both lists set, one of them empty; the newer has neither list or
        // status set.
        DraftPullRequest older = new DraftPullRequest();
        older.setProjectId(project);
        older.setAuthorId("a");
        older.setCreatedAt(Instant.parse("2024-01-01T00:00:00Z"));
        older.setSubmittedChangeIds(List.of("c1", "c2"));
        older.setPublishedChangeSetIds(List.of());
        pullRequests.save(older);
        DraftPullRequest newer = new DraftPullRequest();
        newer.setProjectId(project);
        newer.setAuthorId("a");
        newer.setCreatedAt(Instant.parse("2024-02-01T00:00:00Z"));
        pullRequests.save(newer);

        DraftPullRequest read = pullRequests.findById(older.getId()).orElseThrow();
        // The status defaults to OPEN when none was set, and the empty list reads back as empty.
        assertThat(read.getStatus()).isEqualTo(DraftPullRequest.Status.OPEN);
        assertThat(read.getSubmittedChangeIds()).containsExactly("c1", "c2");
        assertThat(read.getPublishedChangeSetIds()).isEmpty();
        // Newest first by createdAt.
        assertThat(pullRequests.findByProjectIdOrderByCreatedAtDesc(project)).extracting(DraftPullRequest::getId)
                .containsExactly(newer.getId(), older.getId());
        assertThat(pullRequests.countByProjectIdAndStatus(project, DraftPullRequest.Status.OPEN)).isEqualTo(2);
    }

    @Test
    void prChangesReadBackInInsertOrder() {
        String pr = Ids.newObjectId();
        DraftChange change = new DraftChange();
        change.setId("c1");
        change.setProjectId("p");
        change.setOperationData(Map.of("k", "v"));
        change.setApplied(true);
        List<DraftPrChange> rows = new ArrayList<>();
        // The ids pr+z, pr+a and pr+m are inserted in that order, which is not alphabetical. The
        // middle row has no change, and a fourth row has a null snapshot key.
        for (String id : List.of("z", "a", "m")) {
            rows.add(new DraftPrChange("p", pr, "key", id.equals("a") ? null : change));
            rows.get(rows.size() - 1).setId(pr + id);
        }
        rows.add(new DraftPrChange("p", pr, null, change));
        prChanges.saveAll(rows);
        // Saving again keeps each row's place.
        prChanges.saveAll(rows.subList(0, 1));

        // Rows come back in insert order z, a, m, not sorted by id, even after the first row was
        // saved again.
        assertThat(prChanges.findByPrIdAndSnapshotKey(pr, "key")).extracting(DraftPrChange::getId)
                .containsExactly(pr + "z", pr + "a", pr + "m");
        assertThat(prChanges.findByPrIdAndSnapshotKey(pr, "key").get(1).getChange()).isNull();
        // A null snapshot key finds the row saved with a null key, and its change is read back
        // intact.
        assertThat(prChanges.findByPrIdAndSnapshotKey(pr, null).get(0).getChange()).isEqualTo(change);
        prChanges.deleteByPrIdAndSnapshotKey(pr, null);
        // Deleting by the null key removes only that row, leaving the three keyed rows.
        assertThat(prChanges.findByPrId(pr)).hasSize(3);
    }
}
