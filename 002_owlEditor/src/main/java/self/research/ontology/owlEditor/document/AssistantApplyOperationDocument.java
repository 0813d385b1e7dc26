/*
 * Mutable Lombok data holder for one application of an assistant edit group to a target file: who
 * applied it, its status, the path of the snapshot taken beforehand, and creation, update and
 * resolution times.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One application of an assistant edit group to a file. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssistantApplyOperationDocument {

    private String id;
    private String projectId;
    private String groupId;
    private String sessionId;
    private String actor;
    private String targetPath;
    /**
     * Four states; nothing in this class limits which transitions are allowed.
     */
    private ApplyOperationStatus status;
    /** Copy of the file taken before the apply. */
    private String snapshotPath;
    /**
     * Free text; failureReason and resolution each hold a description, and the enum alone does not
     * carry one.
     */
    private String failureReason;
    private String resolution;
    private Instant createdAt;
    private Instant updatedAt;
    private Instant resolvedAt;

    public enum ApplyOperationStatus { IN_PROGRESS, APPLIED, FAILED, RESOLVED }
}
