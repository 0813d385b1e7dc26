/*
 * Mutable Lombok document for a project's class-hierarchy snapshot: its build status, algorithm
 * version, revision and build time, an error message, counts of top-level nodes, free-form
 * metadata and an optional expiry.
 */
package self.research.ontology.owlEditor.document;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import self.research.ontology.owlEditor.dto.OntologyDto;

/**
 * The class-hierarchy snapshot of a project. The hierarchy itself (topLevelNodes,
 * childrenByParent) is stored apart as a payload.
 */
@Data
@NoArgsConstructor
public class HierarchySnapshotDoc {

    private String projectId;
    private Status status;
    private String algorithmVersion;
    /**
     * A String here, unlike the Long revisions kept by the assistant documents.
     */
    private String revision;
    /** Epoch millis. */
    private long builtAt;
    private String errorMessage;
    /**
     * topLevelTotal and topLevelComputedLimit are plain ints, so they read 0 when never set.
     */
    private int topLevelTotal;
    private int topLevelComputedLimit;
    /**
     * Untyped map; nothing here fixes its keys.
     */
    private Map<String, Object> meta;
    /** Null: never expires. */
    private Date expiresAt;
    /**
     * Held in separate fields from the stored payload, which the class comment says is kept apart.
     */
    private List<OntologyDto.TreeNode> topLevelNodes;
    private Map<String, List<OntologyDto.TreeNode>> childrenByParent;

    /**
     * Four build states; nothing in this class enforces the moves between them.
     */
    public enum Status { BUILDING, READY, STALE, FAILED }
}
