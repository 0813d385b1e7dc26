/*
 * Cached usages of one entity at one project revision, with its build time.
 */
package self.research.ontology.owlEditor.document;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Cached usages of one entity of a project, at a revision. */
@Data
@AllArgsConstructor
public class EntityUsageDocument {

    private String projectId;
    private String entityIri;
    private long revision;
    /** Epoch millis. */
    private long builtAt;
    /**
     * Each usage is one map from string keys to string values.
     */
    private List<Map<String, String>> usages;
}
