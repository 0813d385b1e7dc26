/*
 * Records one entry of a project's edit history as a Lombok data class. It holds who changed which
 * entity and how, the old and new values, the review state, comments, conflict resolution, draft
 * and publish links, the revert state and, when present, an exact delta of deleted and inserted
 * statements. Sub-changes let parts be reverted one by one, and AiInfo records how the assistant
 * took part. The undo block reason has no Lombok getter, so callers read it through
 * storedUndoBlockedReason.
 */
package self.research.ontology.owlEditor.model;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** One entry of a project's edit history. */
@Data
@NoArgsConstructor
public class HistoryChange {

    private String id;
    private String projectId;
    private String editId;
    private String userId;
    private String username;
    private LocalDateTime timestamp;
    private String operationType;
    private String entityType;
    private String entityIRI;
    private String entityLabel;
    private String oldValue;
    private String newValue;
    private String annotationProperty;
    private String description;
    /** Saved as SAVED when null. */
    private String status;
    private String approvedBy;
    private LocalDateTime approvedAt;
    private String rejectedBy;
    private LocalDateTime rejectedAt;
    /**
     * Starts empty, so a new entry can take comments without a null check, but the setter can
     * still replace it with null.
     */
    private Map<String, CommentEntry> comments = new HashMap<>();
    /**
     * For this boolean field Lombok names the getter isHasConflict.
     */
    private boolean hasConflict;
    private String conflictResolution;
    private String resolvedBy;
    private LocalDateTime resolvedAt;
    /**
     * Starts empty like comments, while subChanges starts null.
     */
    private Map<String, String> metadata = new HashMap<>();
    private List<SubChange> subChanges;
    private boolean draft;
    private boolean draftDiscarded;
    private String draftSessionId;
    private String publishedPrId;
    private boolean reverted;
    private String revertedAuditId;
    private String changeSetId;
    /** The statements the change deleted, exactly as they were. */
    private String exactDeleted;
    /** The statements the change inserted, exactly as they were. */
    private String exactInserted;
    /** The edit id of the entry whose exact delta covers this one. */
    private String coveredBy;
    /** How many entries this entry's exact delta covers. */
    private int exactCovers;
    private String documentStore;
    /** Why an exact undo of this entry is refused; null when it is not. */
    @Getter(AccessLevel.NONE)
    private String undoBlockedReason;
    private String operationGroupId;
    private String documentId;
    private String documentBefore;
    private String documentAfter;
    private String source;
    private AiInfo ai;
    private LocalDateTime syncedAt;
    private String format;

    /** The block reason as stored. */
    public String storedUndoBlockedReason() {
        // Returns the raw field as stored, and Lombok still generates the setter because only the
        // getter is suppressed.
        return undoBlockedReason;
    }

    /** Whether the entry holds an exact delta. */
    public boolean carriesExactDelta() {
        // One side is enough, so a pure insertion with exactDeleted null still carries a delta,
        // and an empty string also counts because only null is tested.
        return exactDeleted != null || exactInserted != null;
    }

    /** One comment on the entry. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CommentEntry {
        private String author;
        private String text;
        private LocalDateTime timestamp;
    }

    /** One part of a change that can be reverted on its own. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SubChange {
        private String id;
        private String description;
        private boolean reverted;
        private String revertedAuditId;
    }

    /** How the assistant took part in the change. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AiInfo {
        private String sessionId;
        private String groupId;
        private String provider;
        private String model;
    }
}
