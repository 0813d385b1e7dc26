/*
 * Mutable data holder for one audited assistant operation: the actor, the project, session and
 * group, the source revision, the provider and model, and the outcome with an optional error code
 * and detail.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One audited assistant operation; kept for a retention period from its creation. */
@Data
@NoArgsConstructor
public class AssistantAuditEntryDocument {

    private String id;
    private String actor;
    private String projectId;
    private String sessionId;
    private String groupId;
    private String operation;
    /**
     * A boxed Long, so an entry can have no source revision at all.
     */
    private Long sourceRevision;
    private String provider;
    private String model;
    /**
     * outcome and errorCode are free strings; no enum constrains them.
     */
    private String outcome;
    private String errorCode;
    private String detail;
    private Instant createdAt;
}
