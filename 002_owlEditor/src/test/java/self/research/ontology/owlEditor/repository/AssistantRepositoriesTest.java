/*
 * Runs the repositories and the idempotency store behind the assistant against the real database,
 * one behaviour per test. The tests cover session lookup and budget debits, a consistency check
 * that resolves only once, operation lookup and cleanup by status, audit retention, and
 * idempotency records that only their current owner can complete. Expired rows must be hidden from
 * finders even before any sweep. All timestamps come from one shared NOW, so relative offsets
 * decide each outcome.
 */
package self.research.ontology.owlEditor.repository;

import static org.assertj.core.api.Assertions.assertThat;
import static self.research.ontology.owlEditor.document.AssistantSessionDocument.AssistantSessionStatus.ACTIVE;
import static self.research.ontology.owlEditor.document.AssistantSessionDocument.AssistantSessionStatus.CLOSED;
import static self.research.ontology.owlEditor.document.AssistantIdempotencyRecordDocument.State.COMPLETED;
import static self.research.ontology.owlEditor.document.AssistantIdempotencyRecordDocument.State.IN_FLIGHT;
import static self.research.ontology.owlEditor.document.AssistantApplyOperationDocument.ApplyOperationStatus.APPLIED;
import static self.research.ontology.owlEditor.document.AssistantApplyOperationDocument.ApplyOperationStatus.FAILED;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.owlEditor.document.AssistantApplyOperationDocument;
import self.research.ontology.owlEditor.document.AssistantAuditEntryDocument;
import self.research.ontology.owlEditor.document.AssistantEditGroupDocument;
import self.research.ontology.owlEditor.document.AssistantIdempotencyRecordDocument;
import self.research.ontology.owlEditor.document.AssistantSessionDocument;
import self.research.ontology.owlEditor.document.AssistantEditGroupDocument.ConsistencyCheckState;
import self.research.ontology.owlEditor.service.AssistantIdempotencyStore;

@SpringBootTest
class AssistantRepositoriesTest {

    /**
     * Truncating to milliseconds lets timestamps read back from the database compare equal to the
     * values saved.
     */
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.MILLIS);

    @Autowired AssistantSessionRepository sessions;
    @Autowired AssistantEditGroupRepository groups;
    @Autowired AssistantApplyOperationRepository operations;
    @Autowired AssistantAuditRepository audit;
    @Autowired AssistantIdempotencyStore idempotency;
    @Autowired JdbcTemplate jdbc;

    @Test
    void sessionBudgetsAreDebitedWhileActive() {
        String user = Ids.newObjectId() + "@x.org";
        // One retrieval attempt and a token budget of 100, so each budget can be exhausted in one
        // or two calls below.
        AssistantSessionDocument session = sessions.save(AssistantSessionDocument.builder().userEmail(user)
                .status(ACTIVE).retrievalAttemptsRemaining(1)
                .tokenBudgetRemaining(100).expiresAt(NOW.plusSeconds(600)).build());
        // A session past its purge time is hidden.
        AssistantSessionDocument purged = sessions.save(AssistantSessionDocument.builder().userEmail(user)
                .status(ACTIVE).expiresAt(NOW.minusSeconds(90_000)).build());

        // Looking up by id together with the owning email returns the session, with its expiry
        // unchanged.
        assertThat(sessions.findByIdAndUserEmail(session.getId(), user).orElseThrow().getExpiresAt())
                .isEqualTo(session.getExpiresAt());
        // The purged session expired 90,000 seconds (25 hours) before NOW, and the finder does not
        // return it.
        assertThat(sessions.findById(purged.getId())).isEmpty();
        // Only the live session counts as active, since the purged one is hidden.
        assertThat(sessions.countActive(user, NOW)).isEqualTo(1);
        assertThat(sessions.soonestActiveDeadline(user, NOW)).contains(session.getExpiresAt());
        assertThat(sessions.soonestActiveDeadline("nobody", NOW)).isEmpty();

        // With one attempt the first debit succeeds and the second fails. A request for 101 tokens
        // against 100 fails without debiting, so the following request for exactly 100 still
        // succeeds and leaves 0.
        assertThat(sessions.tryConsumeRetrievalAttempt(session.getId(), NOW)).isTrue();
        assertThat(sessions.tryConsumeRetrievalAttempt(session.getId(), NOW)).isFalse();
        assertThat(sessions.tryConsumeTokenBudget(session.getId(), 101, NOW)).isFalse();
        assertThat(sessions.tryConsumeTokenBudget(session.getId(), 100, NOW)).isTrue();
        // Once the session is CLOSED it no longer counts as active, even though its expiry is
        // still ahead.
        sessions.updateStatus(session.getId(), CLOSED, NOW);
        assertThat(sessions.countActive(user, NOW)).isZero();
    }

    @Test
    void editGroupCheckIsResolvedOnce() {
        // The group is saved with a nested edit list and a PENDING consistency check, and expires
        // in a minute.
        AssistantEditGroupDocument group = groups.save(AssistantEditGroupDocument.builder().projectId("p")
                .userEmail("a@x.org").targetPath("main.owl").draft(true)
                .status(AssistantEditGroupDocument.AssistantEditGroupStatus.PROPOSED)
                .edits(List.of(new AssistantEditGroupDocument.EditEntry("e1", "add", null, "x")))
                .consistencyCheck(AssistantEditGroupDocument.ConsistencyCheckRecord.builder()
                        .state(ConsistencyCheckState.PENDING).build())
                .expiresAt(NOW.plusSeconds(60)).build());
        // This group holds nothing but an expiry a second ago, enough to show that expired groups
        // are filtered out.
        AssistantEditGroupDocument expired = groups.save(AssistantEditGroupDocument.builder()
                .expiresAt(NOW.minusSeconds(1)).build());

        // The recursive comparison checks that the nested edits and the check record round-trip
        // field by field.
        assertThat(groups.findByIdAndUserEmail(group.getId(), "a@x.org").orElseThrow())
                .usingRecursiveComparison().isEqualTo(group);
        // Asking for both ids returns only the live group.
        assertThat(groups.findAllById(List.of(group.getId(), expired.getId()))).hasSize(1);
        // The first resolution moves the check from PENDING to PASSED. A second one with another
        // job id returns false and changes nothing, as the read below shows with job and PASSED.
        assertThat(groups.resolveConsistencyCheck(group.getId(), "job", ConsistencyCheckState.PASSED, "ok", NOW)).isTrue();
        assertThat(groups.resolveConsistencyCheck(group.getId(), "job2", ConsistencyCheckState.FAILED, "no", NOW)).isFalse();
        assertThat(groups.findById(group.getId()).orElseThrow().getConsistencyCheck())
                .extracting(c -> c.getJobId(), c -> c.getState()).containsExactly("job", ConsistencyCheckState.PASSED);
    }

    @Test
    void operationsAreFoundByStatusSet() {
        String group = Ids.newObjectId();
        // The FAILED operation was created 5 seconds before NOW and last updated an hour before;
        // the APPLIED one was created at NOW.
        AssistantApplyOperationDocument first = operations.save(AssistantApplyOperationDocument.builder().groupId(group)
                .projectId(group).status(FAILED).createdAt(NOW.minusSeconds(5))
                .updatedAt(NOW.minusSeconds(3600)).build());
        AssistantApplyOperationDocument second = operations.save(AssistantApplyOperationDocument.builder().groupId(group)
                .projectId(group).status(APPLIED).createdAt(NOW).build());

        // The newest operation by createdAt is returned, here the APPLIED one.
        assertThat(operations.findFirstByGroupIdOrderByCreatedAtDesc(group)).map(AssistantApplyOperationDocument::getId)
                .contains(second.getId());
        assertThat(operations.findByProjectIdAndStatusIn(group, List.of(FAILED)))
                .singleElement().isEqualTo(first);
        // An empty status list matches nothing, and does not mean every status.
        assertThat(operations.findByProjectIdAndStatusIn(group, List.of())).isEmpty();
        // The FAILED row, updated an hour before NOW, is removed; the count is only required to be
        // positive because other FAILED rows may also match.
        assertThat(operations.deleteByStatusInAndUpdatedAtBefore(List.of(FAILED), NOW)).isPositive();
        assertThat(operations.findById(first.getId())).isEmpty();
    }

    @Test
    void auditEntryExpiresAfterRetention() {
        AssistantAuditEntryDocument entry = new AssistantAuditEntryDocument();
        entry.setCreatedAt(NOW);
        audit.save(entry);
        // Only createdAt is set, yet after saving, expires_at is exactly 90 days later, checked
        // with SQL interval arithmetic.
        assertThat(jdbc.queryForObject("select expires_at - created_at = interval '90 days' from assistant_audit where id = ?",
                Boolean.class, entry.getId())).isTrue();
    }

    @Test
    void idempotencyRecordBelongsToItsOwner() {
        String id = Ids.newObjectId();
        // The record is written at NOW, owned by token t1, and expires in 60 seconds.
        AssistantIdempotencyRecordDocument record = AssistantIdempotencyRecordDocument.builder().id(id)
                .state(IN_FLIGHT).ownerToken("t1")
                .createdAt(NOW).updatedAt(NOW).expiresAt(NOW.plusSeconds(60)).build();
        // A second insert with the same id is refused, so only one caller can claim a key.
        assertThat(idempotency.tryInsert(record)).isTrue();
        assertThat(idempotency.tryInsert(record)).isFalse();
        // Because the record was written at NOW, a takeover cutoff one second earlier is refused,
        // and one second later it succeeds for the new owner t2.
        assertThat(idempotency.tryTakeOver(id, NOW.minusSeconds(1), NOW, record)).isFalse();

        record.setOwnerToken("t2");
        assertThat(idempotency.tryTakeOver(id, NOW.plusSeconds(1), NOW, record)).isTrue();
        // The previous owner t1 can no longer complete the record, and its abandon leaves t2's
        // claim in place, since t2 then completes it.
        assertThat(idempotency.complete(id, "t1", 200, "text/plain", "late", NOW)).isFalse();
        idempotency.abandon(id, "t1");
        assertThat(idempotency.complete(id, "t2", 201, "application/json", "{}", NOW)).isTrue();
        // Completion stores the state and body given by the owner.
        assertThat(idempotency.find(id).orElseThrow()).extracting(r -> r.getState(), r -> r.getResponseBody())
                .containsExactly(COMPLETED, "{}");
    }
}
