/*
 * Integration tests that save rows through each project artefact repository and read them back
 * through its custom finders, counters, leases and locks, against the Spring Boot application
 * context and its database. Each test makes its own random project, file or migration id, so
 * per-project queries and exact-match assertions see only the rows that test wrote. The lease and
 * recovery-lock tests run a fixed sequence of calls whose outcome depends on the order of the
 * calls and on the timestamps passed in.
 */
package self.research.ontology.owlEditor.repository;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.owlEditor.document.ProjectRecoveryLockDocument;
import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;
import self.research.ontology.owlEditor.model.FuzzyRuleEntity;
import self.research.ontology.owlEditor.model.IssueReport;
import self.research.ontology.owlEditor.model.SparqlQueryEntity;
import self.research.ontology.owlEditor.model.SpreadsheetImportRecord;
import self.research.ontology.owlEditor.model.SpreadsheetRuleSetEntity;
import self.research.ontology.owlEditor.model.SwrlRuleEntity;
import self.research.ontology.owlEditor.repository.ProjectWriteLeaseRepository.Acquisition;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

@SpringBootTest
class ProjectArtefactRepositoriesTest {

    /**
     * Truncated to milliseconds because entity timestamps travel through java.util.Date, which
     * keeps only millis. Without the truncation, values read back would differ from the in-memory
     * objects and the isEqualTo checks would fail.
     */
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.MILLIS);

    @Autowired DatatypeDefinitionRepository datatypes;
    @Autowired FuzzyRuleRepository fuzzyRules;
    @Autowired SparqlQueryRepository queries;
    @Autowired SwrlRuleRepository swrlRules;
    @Autowired IssueReportRepository issues;
    @Autowired SpreadsheetRuleSetRepository ruleSets;
    @Autowired SpreadsheetImportRecordRepository imports;
    @Autowired FileMetadataRepository files;
    @Autowired AppMigrationRepository migrations;
    @Autowired PublicGraphVersionRepository graphVersions;
    @Autowired ProjectWriteLeaseRepository leases;
    @Autowired ProjectRecoveryLockRepository recoveryLocks;
    @Autowired JdbcTemplate jdbc;

    @Test
    void datatypeDraftsAreKeptApartFromSharedRows() {
        String project = Ids.newObjectId();
        DatatypeDefinitionEntity shared = new DatatypeDefinitionEntity();
        shared.setProjectId(project);
        shared.setDatatypeIri("http://x/D");
        shared.setCreatedAt(new Date(NOW.toEpochMilli()));
        datatypes.save(shared);
        // The draft starts as a copy of the shared row. Its id is cleared so that the save inserts
        // a second row instead of overwriting the first, and replacesId links the draft back to
        // the row it shadows.
        DatatypeDefinitionEntity draft = shared.copy();
        draft.setId(null);
        draft.setDraft(true);
        draft.setOwnerUserId("u");
        draft.setReplacesId(shared.getId());
        datatypes.save(draft);

        // The shared row must come back unchanged after the draft is saved. The finder, passed
        // draft true for DraftNot, must return only the non-draft row, never the draft.
        assertThat(datatypes.findById(shared.getId()).orElseThrow()).isEqualTo(shared);
        assertThat(datatypes.findByProjectIdAndDatatypeIriAndDraftNotOrderByCreatedAtDesc(project, "http://x/D", true))
                .extracting(DatatypeDefinitionEntity::getId).containsExactly(shared.getId());
    }

    @Test
    void rulesAndQueriesAreListedPerProject() {
        String project = Ids.newObjectId();
        FuzzyRuleEntity fuzzy = new FuzzyRuleEntity();
        fuzzy.setProjectId(project);
        fuzzy.setCondition("x > 1");
        fuzzy.setEnabled(true);
        fuzzyRules.save(fuzzy);
        assertThat(fuzzyRules.findByProjectId(project)).containsExactly(fuzzy);

        SparqlQueryEntity query = new SparqlQueryEntity();
        query.setProjectId(project);
        query.setQueryText("select * {}");
        query.setCreatedAt(new Date(NOW.toEpochMilli()));
        queries.save(query);
        assertThat(queries.findByProjectId(project)).containsExactly(query);

        for (int i = 0; i < 2; i++) {
            SwrlRuleEntity rule = new SwrlRuleEntity();
            rule.setProjectId(project);
            rule.setRuleName("r" + i);
            // Each rule's createdAt is i milliseconds later, so the descending order is fixed: r1
            // at NOW+1 comes before r0 at NOW.
            rule.setCreatedAt(new Date(NOW.toEpochMilli() + i));
            swrlRules.save(rule);
        }
        assertThat(swrlRules.findByProjectIdOrderByCreatedAtDesc(project)).extracting(SwrlRuleEntity::getRuleName)
                .containsExactly("r1", "r0");
    }

    @Test
    void issueReportsAreStoredAndPurged() {
        String email = Ids.newObjectId() + "@x.org";
        IssueReport report = issues.save(IssueReport.builder().title("t").userEmail(email)
                .systemInfo(new IssueReport.SystemInfo("firefox", "linux", "1.0"))
                .attachmentFileNames(List.of("a.png", "b.log")).status(IssueReport.IssueStatus.PENDING)
                .createdAt(NOW).build());
        assertThat(issues.findById(report.getId()).orElseThrow()).isEqualTo(report);
        // The reporter email is null, so only the user email matches. Because that email is unique
        // to this test, the delete count must be exactly 1.
        assertThat(issues.deleteAllByUserEmailOrReporterEmail(email, null)).isEqualTo(1);
    }

    @Test
    void ruleSetNamesAreUniquePerProject() {
        String project = Ids.newObjectId();
        SpreadsheetRuleSetEntity set = new SpreadsheetRuleSetEntity();
        set.setProjectId(project);
        set.setName("n");
        // The rule list must come back equal to the one saved, which checks that the nested
        // RuleSpec values survive storage.
        set.setRules(List.of(new RuleSpec("Sheet1", "A", "C", 2, null, "Class(A)", null, true)));
        ruleSets.save(set);
        assertThat(ruleSets.findByProjectIdAndName(project, "n").orElseThrow().getRules()).isEqualTo(set.getRules());

        SpreadsheetRuleSetEntity clash = new SpreadsheetRuleSetEntity();
        clash.setProjectId(project);
        clash.setName("n");
        // A second set with the same project and name must be refused by the store with
        // DuplicateKeyException, even though its rule list was never set.
        assertThatThrownBy(() -> ruleSets.save(clash)).isInstanceOf(DuplicateKeyException.class);
    }

    @Test
    void importRecordKeepsItsTriples() {
        String project = Ids.newObjectId();
        SpreadsheetImportRecord record = new SpreadsheetImportRecord();
        record.setProjectId(project);
        record.setUserId("u");
        record.setDraft(true);
        record.setCreatedAt(NOW);
        // The second triple contains a comma inside a literal. The read-back must still give
        // exactly two elements, so the list cannot be split on commas.
        record.setAddedTriples(List.of("<a> <b> <c> .", "<a> <b> \"x, y\" ."));
        imports.save(record);
        assertThat(imports.findByProjectIdAndUserIdAndDraftTrue(project, "u")).containsExactly(record);
    }

    @Test
    void fileMetadataHidesDeletedFiles() {
        String id = Ids.newObjectId();
        // The row is inserted with raw SQL so that is_deleted can be set directly. findByFileId
        // still returns deleted rows, while findActiveByFileId filters them out.
        jdbc.update("insert into file_metadata (file_id, file_name, is_deleted) values (?, 'f.owl', true)", id);
        assertThat(files.findByFileId(id).orElseThrow().deleted()).isTrue();
        assertThat(files.findActiveByFileId(id)).isEmpty();
    }

    @Test
    void migrationIsMarkedDoneWithItsDetails() {
        String id = Ids.newObjectId();
        assertThat(migrations.isDone(id)).isFalse();
        // Marking the same id done twice must not fail. The second call's details replace the
        // first, so the PostgreSQL ->> operator reads rows back as the text 4.
        migrations.markDone(id, Map.of("rows", 3));
        migrations.markDone(id, Map.of("rows", 4));
        assertThat(migrations.isDone(id)).isTrue();
        assertThat(jdbc.queryForObject("select details ->> 'rows' from app_migration where id = ?", String.class, id))
                .isEqualTo("4");
    }

    @Test
    void graphVersionCountsUp() {
        String project = Ids.newObjectId();
        // An unknown project reads as zero. Each increment returns the new value, 1 and then 2,
        // and read then reports the last one.
        assertThat(graphVersions.read(project)).isZero();
        assertThat(graphVersions.increment(project, NOW)).isEqualTo(1);
        assertThat(graphVersions.increment(project, NOW)).isEqualTo(2);
        assertThat(graphVersions.read(project)).isEqualTo(2);
    }

    @Test
    void writeLeaseBelongsToItsToken() {
        String project = Ids.newObjectId();
        // Lease trace. t1 holds it from NOW to +30. At +10 t2 is refused with HELD. t1 renews to
        // +35. At +36 that lease has expired, so t2 gets TOOK_OVER.
        assertThat(leases.tryAcquire(project, "t1", "node-a", NOW, NOW.plusSeconds(30))).isEqualTo(Acquisition.ACQUIRED);
        assertThat(leases.tryAcquire(project, "t2", "node-b", NOW.plusSeconds(10), NOW.plusSeconds(40))).isEqualTo(Acquisition.HELD);
        assertThat(leases.renew(project, "t1", NOW.plusSeconds(35))).isTrue();
        assertThat(leases.tryAcquire(project, "t2", "node-b", NOW.plusSeconds(36), NOW.plusSeconds(60)))
                .isEqualTo(Acquisition.TOOK_OVER);
        // After the takeover t1 no longer owns the lease, so its release returns false. Only the
        // current token, t2, can release it.
        assertThat(leases.release(project, "t1")).isFalse();
        assertThat(leases.release(project, "t2")).isTrue();
    }

    @Test
    void recoveryLockIsReleasedOnce() {
        String project = Ids.newObjectId();
        // The lock starts with locked set to true, so the first release below finds something to
        // release.
        recoveryLocks.save(ProjectRecoveryLockDocument.builder().id(project).locked(true).reason("crash")
                .lockedAt(NOW).canRestore(true).build());
        // Only the first release succeeds. The second finds the lock already released and returns
        // false, which makes the release a one-time change.
        assertThat(recoveryLocks.releaseIfLocked(project, "admin", "restore", NOW)).isTrue();
        assertThat(recoveryLocks.releaseIfLocked(project, "admin", "restore", NOW)).isFalse();
        // The expected document leaves locked unset, so a release must reset it to the builder
        // default. It also records who released the lock, the action taken and both timestamps.
        assertThat(recoveryLocks.findById(project).orElseThrow()).isEqualTo(ProjectRecoveryLockDocument.builder()
                .id(project).reason("crash").lockedAt(NOW).canRestore(true).releasedBy("admin").releaseAction("restore")
                .releasedAt(NOW).updatedAt(NOW).build());
    }
}
