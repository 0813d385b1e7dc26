/*
 * Holds one project's sharing settings as a Lombok data class: the owner, the emails the project
 * is shared with, a share link and a permission string.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The sharing settings of a project. */
@Data
@NoArgsConstructor
public class ProjectShare {

    private String id;
    private String projectId;
    private String ownerEmail;
    private List<String> sharedWithEmails;
    private String shareLink;
    private String permission;
    private Instant createdAt;
    private Instant updatedAt;
}
