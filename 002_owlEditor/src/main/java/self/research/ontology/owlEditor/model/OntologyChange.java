/*
 * Audits one edit of an ontology: who made it, when, and from which session and address; the
 * entity with its old and new values and axioms; a comment and extra metadata; and whether and by
 * whom it was reverted.
 */
package self.research.ontology.owlEditor.model;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One audited edit of an ontology. */
@Data
@NoArgsConstructor
public class OntologyChange {

    private String id;
    private String projectId;
    private String userId;
    private String username;
    private LocalDateTime timestamp;
    private ChangeType changeType;
    private String changeCategory;
    private String entityIRI;
    private String entityLabel;
    private String oldValue;
    private String newValue;
    private String axiomBefore;
    private String axiomAfter;
    private String description;
    private String comment;
    private Map<String, String> metadata;
    /**
     * False on a new instance, and revertedBy and revertedAt start null.
     */
    private boolean reverted;
    private String revertedBy;
    private LocalDateTime revertedAt;
    private String sessionId;
    private String ipAddress;

    public enum ChangeType { CREATE, UPDATE, DELETE }
}
