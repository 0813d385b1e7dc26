/*
 * Reads file metadata by file id into a flat record whose deleted flag marks files that are no
 * longer active.
 */
package self.research.ontology.owlEditor.repository;

import java.util.Optional;

public interface FileMetadataRepository {
    Optional<FileMetadataRecord> findByFileId(String fileId);

    Optional<FileMetadataRecord> findActiveByFileId(String fileId);

    record FileMetadataRecord(String fileId, String fileName, String projectId, String workspaceId, String blobId, boolean deleted) {}
}
