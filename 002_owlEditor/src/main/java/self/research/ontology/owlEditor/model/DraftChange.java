/*
 * Holds one pending operation of a user's draft: the operation type with its free-form data, when
 * and in which session it was made, and whether it has been applied.
 */
package self.research.ontology.owlEditor.model;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One pending change of a user's draft. */
@Data
@NoArgsConstructor
public class DraftChange {

    private String id;
    private String projectId;
    private String userId;
    private String username;
    private String operationType;
    private Map<String, Object> operationData;
    private LocalDateTime timestamp;
    private String sessionId;
    private boolean applied;
}
