package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import self.research.ontology.owlEditor.document.ProjectDocument;

/** Data access for project metadata. */
public interface ProjectRepository {

    Optional<ProjectDocument> findById(String projectId);

    boolean existsById(String projectId);

    /** Insert or update a project. */
    ProjectDocument save(ProjectDocument project);

    void deleteById(String projectId);

    List<ProjectDocument> findAll();

    /**
     * All projects, most recently updated first.
     */
    List<ProjectDocument> findAllByOrderByUpdatedAtDesc();

    /**
     * Newest project with this filename and owner email, by updatedAt; empty when none match.
     */
    Optional<ProjectDocument> findFirstByFilenameAndOwnerEmailOrderByUpdatedAtDesc(String filename, String ownerEmail);

    List<ProjectDocument> findByFilenameAndOwnerEmail(String filename, String ownerEmail);

    /**
     * Same lookup without the owner filter, so it can match a project of any owner.
     */
    Optional<ProjectDocument> findFirstByFilenameOrderByUpdatedAtDesc(String filename);

    List<ProjectDocument> findByStatusIn(Collection<String> statuses);

    /** Ids of projects that import {@code iri}. */
    List<String> findIdsByImportedIri(String iri);

    /** Sets status, status message and file name; a missing project is inserted. */
    void upsertStatus(String projectId, String status, String statusMessage, String filename, Instant when);

    /** Replaces the metadata; a missing project is inserted with {@code statusOnInsert}. */
    void upsertMetadata(String projectId, Map<String, Object> metadata, String statusOnInsert, Instant when);

    /**
     * Sets the flag on every file of {@code parentProjectId}; when none matches, on a row keyed
     * by {@code projectId}.
     */
    void setRequireDraftForMembers(String projectId, String parentProjectId, boolean value, Instant when);

    /**
     * Reads the flag written by setRequireDraftForMembers.
     */
    boolean isRequireDraftForMembers(String projectId);

    void upsertImportProgress(String projectId, Map<String, Object> progress, String statusMessage, Instant when);

    void upsertOwnerEmail(String projectId, String ownerEmail, Instant when);

    void upsertBlobId(String projectId, String blobId, Instant when);

    /**
     * Writes all the listed fields of one project in a single call, stamped with updatedAt.
     */
    void upsertProjectMetadata(String projectId, String status, String statusMessage, String filename,
            String blobId, String ownerEmail, String ownerId, String workspaceId, String parentProjectId,
            Instant updatedAt);

    /** Set a project's status to {@code status}. */
    void updateStatus(String projectId, String status, String statusMessage, Instant when);

    /** Bump the project's mutation version by one. Returns the new value. */
    long incrementMutationVersion(String projectId, Instant when);

    /** Bump the project's main graph revision by one. Returns the new value. */
    long incrementMainGraphRevision(String projectId, Instant when);
}
