/*
 * Mutable Lombok document for one group of edits the assistant proposed for a target file. It
 * holds the edits as before and after texts, the group status, the version numbers recorded at
 * proposal and at verification, the applied revision and times, an expiry, and an optional
 * consistency check record. The record's state is kept apart from the group status, so a group can
 * be PROPOSED while its check is still PENDING.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Edits the assistant proposed for one file, with the state of their consistency check. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssistantEditGroupDocument {

    private String id;
    private String sessionId;
    private String projectId;
    private String userEmail;
    private String clientGroupId;
    private String targetPath;
    private boolean draft;
    private String draftUserId;
    /**
     * Kept in list order; each entry has its own id, an operation name and before and after text.
     */
    private List<EditEntry> edits;
    private AssistantEditGroupStatus status;
    /**
     * Boxed Longs, so each of the three can stay null while unset.
     */
    private Long publicGraphVersionAtPropose;
    private Long positionsVerifiedAtVersion;
    private Long appliedRevision;
    /**
     * Free text; the status enum alone does not tell why a group is STALE.
     */
    private String staleReason;
    private Instant createdAt;
    private Instant updatedAt;
    private Instant expiresAt;
    private Instant appliedAt;
    /**
     * Null unless set, since neither the builder nor the no-argument constructor fills it.
     */
    private ConsistencyCheckRecord consistencyCheck;

    public enum AssistantEditGroupStatus { PROPOSED, APPLIED, REJECTED, STALE }

    /**
     * States of the consistency check only, separate from AssistantEditGroupStatus.
     */
    public enum ConsistencyCheckState { PENDING, PASSED, FAILED }

    /** One proposed edit. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EditEntry {
        private String id;
        private String operation;
        private String before;
        private String after;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ConsistencyCheckRecord {
        /**
         * jobId links the record to the job that ran the check; detail is free text.
         */
        private String jobId;
        private ConsistencyCheckState state;
        private String detail;
        private Instant resolvedAt;
    }
}
