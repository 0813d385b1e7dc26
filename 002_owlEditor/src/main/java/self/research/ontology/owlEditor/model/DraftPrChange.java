package self.research.ontology.owlEditor.model;

/**
 * One change row of a PR-centric draft: a {@link DraftChange} owned by a PR,
 * scoped by the snapshot key it belongs to.
 */
public class DraftPrChange {

    private String id;
    private String prId;
    private String projectId;
    /** Snapshot key the row belongs to. */
    private String snapshotKey;
    /** The change payload. */
    private DraftChange change;

    /**
     * Leaves every field null; only the id can be set later, through setId.
     */
    public DraftPrChange() {}

    /**
     * Leaves the id null; setId is the only way to give this row one.
     */
    public DraftPrChange(String projectId, String prId, String snapshotKey, DraftChange change) {
        this.projectId = projectId;
        this.prId = prId;
        this.snapshotKey = snapshotKey;
        this.change = change;
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getPrId() { return prId; }

    public String getProjectId() { return projectId; }

    public String getSnapshotKey() { return snapshotKey; }

    public DraftChange getChange() { return change; }
}
