/*
 * Replaces a project's stored ontology file with a file from disk, keeping the content type of the
 * old copy.
 */
package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.springframework.stereotype.Service;

import self.research.ontology.common.db.StoredFile;

/** Merges of ontologies into a project; keeps the project's stored file in step. */
@Service
public class OntologyMergeService {

    private final BlobFileService blobFileService;

    public OntologyMergeService(BlobFileService blobFileService) {
        this.blobFileService = blobFileService;
    }

    /**
     * Stores the file as the project's ontology file under the given name, with the content type
     * of the copy it replaces, then deletes that copy. Returns the new file id.
     */
    public String updateStoredFile(String projectId, String filename, Path file) {
        Optional<StoredFile> previous = blobFileService.getFileMetadataByProjectId(projectId);
        // Without a previous copy, the new file is stored as application/octet-stream.
        String contentType = previous.map(StoredFile::contentType).orElse("application/octet-stream");
        String id;
        try (InputStream in = Files.newInputStream(file)) {
            id = blobFileService.storeFile(projectId, filename, contentType, in);
        } catch (IOException e) {
            // An IOException from the file stream is rethrown unchecked, and nothing is deleted.
            throw new UncheckedIOException(e);
        }
        // The old copy is deleted only after the new one is stored, so a failed store leaves the
        // previous file in place.
        previous.ifPresent(old -> blobFileService.deleteFileById(old.id()));
        return id;
    }
}
