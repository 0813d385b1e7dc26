/*
 * Journals one undo or redo as a Lombok data class with a builder: the project, the direction, the
 * actor, whether it runs on a draft, the change ids it covers and the audit ids it links. The
 * stage field names the step reached, from PREPARED through APPLYING and APPLIED to AUDITED. The
 * status field records the overall outcome, with a failure reason on failure.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The journal entry of one undo or redo, written before it runs and updated as it goes. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UndoIntentDocument {

    private String id;
    private String projectId;
    private String opId;
    private String direction;
    private String actor;
    private boolean draft;
    private List<String> changeIds;
    private String auditId;
    private String undoAuditId;
    private String scopeKey;
    private Stage stage;
    private int appliedCount;
    private Status status;
    private String failureReason;
    private Instant createdAt;
    private Instant updatedAt;

    public enum Stage { PREPARED, APPLYING, APPLIED, AUDITED }

    public enum Status { PENDING, COMPLETED, FAILED }
}
