/*
 * Holds the metadata row of one project ontology file as a Lombok data class, so every field has a
 * getter and setter and equals compares all fields. The content itself is referenced by
 * gridfsFileId, and metadata is a free-form map.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The metadata row of one ontology file of a project. */
@Data
@NoArgsConstructor
public class ProjectDocument {

    private String id;
    private String name;
    private String filename;
    private String ownerEmail;
    private String ownerId;
    /** The parent project id. */
    private String projectId;
    private String workspaceId;
    /** The id of the stored file. */
    private String gridfsFileId;
    private String status;
    private String statusMessage;
    private Instant createdAt;
    private Instant updatedAt;
    private Map<String, Object> metadata;
    /**
     * Boxed Longs, so an unset counter stays null and can be told apart from zero.
     */
    private Long mutationVersion;
    private Long mainGraphRevision;
}
