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

    void upsertStatus(String projectId, String status, String changedByUserId, Instant when);

    void upsertMetadata(String projectId, Map<String, Object> metadata, String changedByUserId, Instant when);

    void setRequireDraftForMembers(String projectId, String updatedBy, boolean value, Instant when);

    /**
     * Reads the flag written by setRequireDraftForMembers.
     */
    boolean isRequireDraftForMembers(String projectId);

    void upsertImportProgress(String projectId, Map<String, Object> progress, String changedBy, Instant when);

    void upsertOwnerEmail(String projectId, String ownerEmail, Instant when);

    void upsertBlobId(String projectId, String blobId, Instant when);

    /**
     * Writes all the listed fields of one project in a single call, stamped with updatedAt.
     */
    void upsertProjectMetadata(String projectId, String filename, String ownerEmail, String status,
            String ontologyIri, String versionIri, String targetNamespace, String defaultPrefix,
            String derivedFromBlobId, Instant updatedAt);

    /** Set a project's status to {@code status}. */
    void updateStatus(String projectId, String status, String changedBy, Instant when);

    /** Bump the project's mutation version by one. Returns the new value. */
    long incrementMutationVersion(String projectId, Instant when);

    /** Bump the project's main graph revision by one. Returns the new value. */
    long incrementMainGraphRevision(String projectId, Instant when);
}
