/*
 * Declares the store of rollback and undo audit records kept per project. Records are looked up by
 * history change, by change set and direction, or by a history change together with one of its
 * sub-changes. The findFirst form gives the newest record for a change set and direction, and its
 * sibling gives them all.
 */
package self.research.ontology.owlEditor.repository;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;

import self.research.ontology.owlEditor.model.RollbackAudit;

/** The audit trail of rollbacks and undos; lists come newest first. */
public interface RollbackAuditRepository {

    RollbackAudit save(RollbackAudit audit);

    Optional<RollbackAudit> findById(String id);

    void deleteById(String id);

    void deleteByProjectId(String projectId);

    List<RollbackAudit> findByHistoryChangeId(String historyChangeId);

    Optional<RollbackAudit> findFirstByChangeSetIdAndDirectionOrderByRevertedAtDesc(String changeSetId, String direction);

    List<RollbackAudit> findByChangeSetIdAndDirectionOrderByRevertedAtDesc(String changeSetId, String direction);

    Optional<RollbackAudit> findByHistoryChangeIdAndSubChangeId(String historyChangeId, String subChangeId);

    List<RollbackAudit> findByProjectIdAndDirectionAndRevertedByUserIdInOrderByRevertedAtDesc(
            String projectId, String direction, Collection<String> userIds, Pageable pageable);
}
