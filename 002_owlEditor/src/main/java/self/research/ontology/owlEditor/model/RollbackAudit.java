/*
 * Records one rollback or undo: the history entry, sub-change or change set it reverted, the
 * entity and predicate, who did it and when, the direction, the change ids it covered and how many
 * were skipped.
 */
package self.research.ontology.owlEditor.model;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One rollback or undo, and what it reverted. */
@Data
@NoArgsConstructor
public class RollbackAudit {

    private String id;
    private String projectId;
    private String historyChangeId;
    private String subChangeId;
    private String entityIRI;
    private String entityLabel;
    private String predicate;
    private String action;
    private String revertedByUserId;
    private String revertedByUsername;
    private LocalDateTime revertedAt;
    private boolean cascaded;
    private List<String> cascadedSubChangeIds;
    private String changeSetId;
    private String direction;
    private List<String> changeIds;
    /**
     * A primitive, so zero when no count was set.
     */
    private int skippedCount;
    /** Read back only when format is "json". */
    private List<DraftChange> draftRecords;
    private String format;
}
