/*
 * Holds a pull request that proposes a user's draft changes for publication, with the submitted
 * change ids, the published change-set ids, and the review and revert details, as a Lombok data
 * class.
 */
package self.research.ontology.owlEditor.model;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A pull request that asks to publish a user's draft changes. */
@Data
@NoArgsConstructor
public class DraftPullRequest {

    private String id;
    private String projectId;
    private String authorId;
    private String authorUsername;
    private String title;
    private String description;
    private Status status;
    private int changeCount;
    private List<String> submittedChangeIds;
    private String snapshotKey;
    private List<String> publishedChangeSetIds;
    private Instant revertedAt;
    private String revertedBy;
    private String revertReason;
    private Instant restoredAt;
    private Instant revertStartedAt;
    private Instant createdAt;
    private Instant reviewedAt;
    private String reviewerId;
    private String reviewNote;

    /**
     * OPEN is the only declared value, so a request's status is always OPEN or null.
     */
    public enum Status { OPEN }
}
