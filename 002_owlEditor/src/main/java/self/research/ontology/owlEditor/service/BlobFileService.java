package self.research.ontology.owlEditor.service;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import self.research.ontology.common.db.BlobStore;
import self.research.ontology.common.db.StoredFile;

/**
 * Service for storing and retrieving ontology files in the blob store.
 * 
 * This service provides methods to:
 * - Store uploaded files in the blob store
 * - Retrieve files by project ID or file ID
 * - Delete files from the blob store
 * - Get file metadata
 */
@Slf4j
@Service
@AllArgsConstructor
public class BlobFileService {

    /**
     * Every blob this service writes or searches lives in this bucket.
     */
    public static final String BUCKET = "fs";
    /**
     * Value of the "type" metadata tag; isOntologyFile also accepts untagged blobs.
     */
    public static final String ONTOLOGY_FILE_TYPE = "ontology-file";

    private final BlobStore blobStore;

    /**
     * Store an ontology file in the blob store.
     *
     * @param projectId the associated project ID
     * @param filename the original filename
     * @param contentType the file content type
     * @param inputStream the file data
     * @return the stored file id
     */
    public String storeFile(String projectId, String filename, String contentType,
                           InputStream inputStream) {
        try {
            // Map.of rejects null values, so a null projectId or filename fails here and is
            // rethrown below. The projectId tag is what ontologyFiles searches on.
            StoredFile stored = blobStore.store(
                BUCKET,
                filename,
                contentType,
                Map.of(
                    "projectId", projectId,
                    "originalFilename", filename,
                    "type", ONTOLOGY_FILE_TYPE
                ),
                inputStream
            );

            log.info("Stored file for project {}: fileId={}, filename={}",
                projectId, stored.id(), filename);
            return stored.id();
        } catch (Exception e) {
            log.error("Failed to store file for project {}", projectId, e);
            // Any failure, checked or unchecked, is rethrown unchecked with the cause kept.
            throw new RuntimeException("Failed to store file: " + e.getMessage(), e);
        }
    }

    /**
     * Retrieve the most recent file for a project.
     * 
     * @param projectId the project ID
     * @return Optional containing the BlobResource if found
     */
    public Optional<BlobResource> getFileByProjectId(String projectId) {
        try {
            Optional<StoredFile> file = latestOntologyFile(projectId);
            if (file.isEmpty()) {
                log.warn("No stored file found for project {}", projectId);
                return Optional.empty();
            }
            log.info("Retrieved stored file for project {}: fileId={}", projectId, file.get().id());
            return Optional.of(new BlobResource(blobStore, file.get()));
        } catch (Exception e) {
            log.error("Failed to retrieve stored file for project {}", projectId, e);
            // Errors are logged and reported as empty, so callers cannot tell a store failure from
            // a missing file.
            return Optional.empty();
        }
    }

    /**
     * Retrieve a file by its file id.
     */
    public Optional<BlobResource> getFileById(String fileId) {
        // A null or blank id returns empty without touching the store.
        if (fileId == null || fileId.isBlank()) {
            return Optional.empty();
        }
        try {
            Optional<StoredFile> file = blobStore.info(fileId);
            if (file.isEmpty()) {
                log.warn("No stored file found with id {}", fileId);
                return Optional.empty();
            }
            return Optional.of(new BlobResource(blobStore, file.get()));
        } catch (Exception e) {
            log.error("Failed to retrieve stored file with id {}", fileId, e);
            return Optional.empty();
        }
    }

    /**
     * Retrieve the latest file stored under a filename.
     *
     * @param filename the stored filename
     * @return Optional containing the BlobResource if found
     */
    public Optional<BlobResource> getFileByName(String filename) {
        try {
            // Matches by filename only. isOntologyFile is not applied here, unlike the project
            // lookups.
            return blobStore.findLatest(BUCKET, filename, null).map(file -> new BlobResource(blobStore, file));
        } catch (Exception e) {
            log.error("Failed to retrieve stored file named {}", filename, e);
            return Optional.empty();
        }
    }

    /**
     * Get file metadata without loading the file content.
     *
     * @param projectId the project ID
     * @return Optional containing the StoredFile metadata if found
     */
    public Optional<StoredFile> getFileMetadataByProjectId(String projectId) {
        try {
            // Same lookup as getFileByProjectId, but returns the StoredFile without wrapping it in
            // a BlobResource.
            return latestOntologyFile(projectId);
        } catch (Exception e) {
            log.error("Failed to retrieve file metadata for project {}", projectId, e);
            return Optional.empty();
        }
    }

    /**
     * Delete all files for a project from the blob store.
     * 
     * @param projectId the project ID
     */
    public void deleteFileByProjectId(String projectId) {
        try {
            // A failure part-way leaves the earlier deletions done and the remaining files in
            // place, then rethrows.
            for (StoredFile file : ontologyFiles(projectId)) {
                blobStore.delete(file.id());
            }
            // Also logged when the project had no files to delete.
            log.info("Deleted stored files for project {}", projectId);
        } catch (Exception e) {
            log.error("Failed to delete stored files for project {}", projectId, e);
            throw new RuntimeException("Failed to delete stored file: " + e.getMessage(), e);
        }
    }

    /**
     * Delete a file by its file id.
     *
     * @param fileId the stored file id
     */
    public void deleteFileById(String fileId) {
        try {
            blobStore.delete(fileId);
            log.info("Deleted stored file with id {}", fileId);
        } catch (Exception e) {
            log.error("Failed to delete stored file with id {}", fileId, e);
            throw new RuntimeException("Failed to delete stored file: " + e.getMessage(), e);
        }
    }

    /**
     * Check if a file exists for a project.
     * 
     * @param projectId the project ID
     * @return true if a file exists
     */
    public boolean fileExistsForProject(String projectId) {
        // This method has no catch, unlike the getters, so a store failure propagates to the
        // caller.
        return latestOntologyFile(projectId).isPresent();
    }

    /** Most recent ontology file for a project, if any. */
    private Optional<StoredFile> latestOntologyFile(String projectId) {
        // Which file counts as latest depends on the order BlobStore.find returns; findFirst takes
        // the first match.
        return ontologyFiles(projectId).stream().findFirst();
    }

    /** All ontology files stored for a project (excluding unrelated blobs). */
    private List<StoredFile> ontologyFiles(String projectId) {
        // Narrowed by the projectId tag in the store query, then by type in memory.
        return blobStore.find(BUCKET, null, Map.of("projectId", projectId)).stream()
            .filter(BlobFileService::isOntologyFile)
                .toList();
    }

    /**
     * A blob is an ontology file when untagged or explicitly tagged as an
     * {@code ontology-file}; blobs tagged with another type are skipped.
     */
    private static boolean isOntologyFile(StoredFile file) {
        // Null metadata counts as untagged, so such a blob is treated as an ontology file.
        Object type = file.metadata() == null ? null : file.metadata().get("type");
        return type == null || ONTOLOGY_FILE_TYPE.equals(type);
    }
}
