/*
 * Holds one project's recovery-lock state as a Lombok data class keyed by the project id, and can
 * be made through the builder or the all-args constructor.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Whether a project is locked for recovery, and how the lock was released. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProjectRecoveryLockDocument {

    /** The project id. */
    private String id;
    /**
     * Primitive flags, so a new instance starts unlocked with canRestore false, through the
     * builder as well.
     */
    private boolean locked;
    private String reason;
    private Instant lockedAt;
    private String operationId;
    private boolean canRestore;
    private String releasedBy;
    private String releaseAction;
    private Instant releasedAt;
    private Instant updatedAt;
}
