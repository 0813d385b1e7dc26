/*
 * Caches a project's top-level class-tree nodes with the node limit they were computed under and
 * the compute time, plus an optional expiry date.
 */
package self.research.ontology.owlEditor.document;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import self.research.ontology.owlEditor.dto.OntologyDto;

/** The cached top-level classes of a project. */
@Data
@NoArgsConstructor
public class TopLevelClassCacheDoc {

    private String projectId;
    private List<OntologyDto.TreeNode> nodes;
    private int computedWithLimit;
    /** Epoch millis. */
    private long computedAt;
    /** Null: never expires. */
    private Date expiresAt;
}
