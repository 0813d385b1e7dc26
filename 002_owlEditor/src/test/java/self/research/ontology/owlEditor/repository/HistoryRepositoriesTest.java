/*
 * Runs the history repositories against the database: history entries with JSON-backed fields,
 * draft discard and tagging by change set, paging and ordering, ontology changes in a time range,
 * undo intents by status, and rollback audits that store draft records as JSON. row() builds a
 * history entry for user u whose edit id and timestamp both come from a minute offset from T0, so
 * ordering can be checked through the edit ids.
 */
package self.research.ontology.owlEditor.repository;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static self.research.ontology.owlEditor.document.UndoIntentDocument.Status.COMPLETED;
import static self.research.ontology.owlEditor.document.UndoIntentDocument.Status.FAILED;
import static self.research.ontology.owlEditor.document.UndoIntentDocument.Status.PENDING;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.owlEditor.document.UndoIntentDocument;
import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.model.OntologyChange;
import self.research.ontology.owlEditor.model.RollbackAudit;

@SpringBootTest
class HistoryRepositoriesTest {

    private static final LocalDateTime T0 = LocalDateTime.of(2024, 3, 1, 9, 0, 0);

    @Autowired HistoryChangeRepository history;
    @Autowired DraftSessionRepository sessions;
    @Autowired OntologyChangeRepository ontologyChanges;
    @Autowired UndoIntentRepository undoIntents;
    @Autowired RollbackAuditRepository audits;

    /**
     * With minute 3 the entry gets edit id e3 and timestamp T0 plus three minutes.
     */
    private static HistoryChange row(String project, int minute, String changeSet, boolean draft) {
        HistoryChange c = new HistoryChange();
        c.setProjectId(project);
        c.setUserId("u");
        c.setEditId("e" + minute);
        c.setTimestamp(T0.plusMinutes(minute));
        c.setChangeSetId(changeSet);
        c.setDraft(draft);
        return c;
    }

    @Test
    void entryRoundTripsWithItsJsonAndDraftSession() {
        String project = Ids.newObjectId();
        // The draft session for this project and user u is saved first, because the history
        // entry's draftSessionId is filled from it on save.
        DraftSession session = sessions.save(new DraftSession(project, "u", 1, 1));
        HistoryChange c = row(project, 0, "cs", true);
        c.setMetadata(Map.of("importId", "imp"));
        c.setComments(Map.of("k", new HistoryChange.CommentEntry("a", "hi", T0)));
        c.setSubChanges(List.of(new HistoryChange.SubChange("s1", "one", false, null),
                new HistoryChange.SubChange("s2", "two", false, null)));
        c.setAi(new HistoryChange.AiInfo("sess", "grp", "p", "m"));
        c.setUndoBlockedReason("why");
        history.save(c);

        HistoryChange read = history.findById(c.getId()).orElseThrow();
        // Status was never set but reads back as SAVED, and the draft session id is filled in;
        // every other field must round-trip unchanged.
        assertThat(read.getStatus()).isEqualTo("SAVED");
        assertThat(read.getDraftSessionId()).isEqualTo(session.getId());
        assertThat(read).usingRecursiveComparison().ignoringFields("status", "draftSessionId").isEqualTo(c);
        // The import id is looked up from the metadata map.
        assertThat(history.findByProjectIdAndImportId(project, "imp")).hasSize(1);

        // Only s2 is marked reverted, with its audit id; s1 is left as it was.
        history.setSubChangesReverted(c.getId(), List.of("s2"), true, "audit");
        assertThat(history.findById(c.getId()).orElseThrow().getSubChanges())
                .extracting(HistoryChange.SubChange::getId, HistoryChange.SubChange::isReverted,
                        HistoryChange.SubChange::getRevertedAuditId)
                .containsExactly(tuple("s1", false, null), tuple("s2", true, "audit"));
    }

    @Test
    void draftsOutsideTheKeptChangeSetsAreDiscarded() {
        String project = Ids.newObjectId();
        // Three draft rows for change sets keep, drop and null, plus one non-draft drop row.
        history.saveAll(List.of(row(project, 1, "keep", true), row(project, 2, "drop", true),
                row(project, 3, null, true), row(project, 4, "drop", false)));

        // Keeping only keep discards the two other drafts, including the one with a null change
        // set; keep is then the only live draft change set.
        assertThat(history.markDraftsDiscarded(project, "u", List.of("keep"))).isEqualTo(2);
        assertThat(history.findLiveDraftChangeSetIds(project, "u")).containsExactly("keep");
        // Tagging drop returns 1, though two rows carry that change set id.
        assertThat(history.tagRowsOfChangeSets(project, List.of("drop"), "pr")).isEqualTo(1);
    }

    @Test
    void pagesFollowTheRequestedOrder() {
        String project = Ids.newObjectId();
        List<HistoryChange> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) rows.add(row(project, i, null, false));
        history.saveAll(rows);

        // Page 1 of size 2, sorted by timestamp ascending, skips e0 and e1; the descending query
        // instead starts from the newest, e4.
        assertThat(history.findByProjectId(project, PageRequest.of(1, 2, Sort.by("timestamp"))))
                .extracting(HistoryChange::getEditId).containsExactly("e2", "e3");
        assertThat(history.findByProjectIdAndDraftOrderByTimestampDesc(project, false, PageRequest.of(0, 2)))
                .extracting(HistoryChange::getEditId).containsExactly("e4", "e3");
    }

    @Test
    void ontologyChangesAreFoundInARange() {
        String project = Ids.newObjectId();
        // Changes at T0, T0 plus one and T0 plus two minutes; only the first is reverted.
        for (int i = 0; i < 3; i++) {
            OntologyChange c = new OntologyChange();
            c.setProjectId(project);
            c.setTimestamp(T0.plusMinutes(i));
            c.setChangeType(OntologyChange.ChangeType.UPDATE);
            c.setMetadata(Map.of("n", "" + i));
            c.setReverted(i == 0);
            ontologyChanges.save(c);
        }
        // Of the three rows in the range from T0 to T0 plus two minutes, only the middle one comes
        // back.
        assertThat(ontologyChanges.findByProjectIdAndTimestampBetweenOrderByTimestampDesc(project, T0, T0.plusMinutes(2)))
                .extracting(OntologyChange::getMetadata).containsExactly(Map.of("n", "1"));
        // A page of size 1 holds only the newest change.
        assertThat(ontologyChanges.findRecentChanges(project, PageRequest.of(0, 1)))
                .extracting(OntologyChange::getTimestamp).containsExactly(T0.plusMinutes(2));
    }

    @Test
    void undoIntentsAreFoundByStatus() {
        String project = Ids.newObjectId();
        UndoIntentDocument intent = undoIntents.save(UndoIntentDocument.builder().projectId(project).opId("op")
                .changeIds(List.of("a", "b")).stage(UndoIntentDocument.Stage.PREPARED)
                .status(PENDING).createdAt(Instant.now().minusSeconds(60)).build());
        // This intent is COMPLETED, so the PENDING or FAILED filter leaves it out.
        undoIntents.save(UndoIntentDocument.builder().projectId(project).opId("op2")
                .status(COMPLETED).build());

        assertThat(undoIntents.findByProjectIdAndOpId(project, "op").orElseThrow().getChangeIds()).containsExactly("a", "b");
        assertThat(undoIntents.findByProjectIdAndStatusIn(project, EnumSet.of(PENDING,
                FAILED))).extracting(UndoIntentDocument::getId).containsExactly(intent.getId());
    }

    @Test
    void auditKeepsDraftRecordsWhenStoredAsJson() {
        String project = Ids.newObjectId();
        DraftChange record = new DraftChange();
        record.setId("d1");
        record.setTimestamp(T0);
        // Each audit's revertedAt is T0 plus the user letter's char code in minutes, 97 for a and
        // 99 for c, so c's audit is the newest.
        for (String user : List.of("a", "b", "c")) {
            RollbackAudit audit = new RollbackAudit();
            audit.setProjectId(project);
            audit.setDirection("undo");
            audit.setRevertedByUserId(user);
            audit.setRevertedAt(T0.plusMinutes(user.charAt(0)));
            audit.setChangeIds(List.of("x"));
            audit.setDraftRecords(List.of(record));
            audit.setFormat("json");
            audits.save(audit);
        }
        // Filtering to users a and c leaves b out, and the rest are ordered newest first.
        List<RollbackAudit> page = audits.findByProjectIdAndDirectionAndRevertedByUserIdInOrderByRevertedAtDesc(
                project, "undo", List.of("a", "c"), PageRequest.of(0, 10));
        assertThat(page).extracting(RollbackAudit::getRevertedByUserId).containsExactly("c", "a");
        // The draft record stored as JSON reads back with its id and timestamp.
        assertThat(page.get(0).getDraftRecords()).singleElement()
                .extracting(DraftChange::getId, DraftChange::getTimestamp).containsExactly("d1", T0);
        assertThat(page.get(0).getChangeIds()).containsExactly("x");
    }
}
