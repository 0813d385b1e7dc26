/*
 * Cached details of one class of a project, as an untyped map with a partial flag and a build
 * time.
 */
package self.research.ontology.owlEditor.document;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Cached details of one class of a project. */
@Data
@AllArgsConstructor
public class ClassDetailDocument {

    private String projectId;
    private String classIri;
    /**
     * Keys and value types are set by whoever builds the map; nothing here types them.
     */
    private Map<String, Object> details;
    /** Whether only part of the details was built. */
    private boolean partial;
    /** Epoch millis. */
    private long builtAt;
}
