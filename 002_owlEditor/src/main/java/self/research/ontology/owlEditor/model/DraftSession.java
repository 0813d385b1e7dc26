/*
 * Describes a user's draft of a project, with the main-graph revision and triple count it was
 * based on, the snapshot path, the copy progress and the prefix map.
 */
package self.research.ontology.owlEditor.model;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A user's draft of a project and the main-graph baseline it started from. */
@Data
@NoArgsConstructor
public class DraftSession {

    private String id;
    private String projectId;
    private String userId;
    private long baselineMainRevision;
    private long baselineMainTripleCount;
    private LocalDateTime baselineAt;
    private String baselineSnapshotPath;
    private DraftCopyStatus copyStatus;
    private Map<String, String> prefixes;

    /**
     * Sets only the owner and the baseline numbers, and leaves id, baselineAt, the snapshot path,
     * copyStatus and prefixes null.
     */
    public DraftSession(String projectId, String userId, long baselineMainRevision, long baselineMainTripleCount) {
        this.projectId = projectId;
        this.userId = userId;
        this.baselineMainRevision = baselineMainRevision;
        this.baselineMainTripleCount = baselineMainTripleCount;
    }
}
