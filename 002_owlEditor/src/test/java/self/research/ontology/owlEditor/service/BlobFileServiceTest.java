/*
 * Integration tests for storing project files as blobs and finding them again by id, name or
 * project. The store is reached both through BlobFileService and, in one case, directly through
 * BlobStore, to check which blobs the project lookups pick. Random project ids keep each test's
 * blobs apart from the others.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.common.db.BlobStore;

@SpringBootTest
class BlobFileServiceTest {

    @Autowired
    BlobFileService files;
    @Autowired
    BlobStore blobs;

    @Test
    void storesFindsOpensAndDeletesAProjectFile() throws Exception {
        String project = "p-" + UUID.randomUUID();
        String name = project + ".owl";
        // storeFile returns the new blob id, which the lookups below are checked against.
        String id = files.storeFile(project, name, "application/rdf+xml", bytes("<rdf/>"));

        BlobResource byProject = files.getFileByProjectId(project).orElseThrow();
        assertThat(byProject.getId()).isEqualTo(id);
        assertThat(byProject.getFilename()).isEqualTo(name);
        // Six is the UTF-8 byte length of the stored text.
        assertThat(byProject.contentLength()).isEqualTo(6);
        assertThat(files.getFileById(id).orElseThrow().getContentType()).isEqualTo("application/rdf+xml");
        try (InputStream in = files.getFileByName(name).orElseThrow().getInputStream()) {
            assertThat(new String(in.readAllBytes(), StandardCharsets.UTF_8)).isEqualTo("<rdf/>");
        }
        // After the project's only file is deleted, the existence check must turn false and the id
        // lookup must return empty.
        assertThat(files.fileExistsForProject(project)).isTrue();

        files.deleteFileByProjectId(project);
        assertThat(files.fileExistsForProject(project)).isFalse();
        assertThat(files.getFileById(id)).isEmpty();
    }

    @Test
    void latestOntologyFileWinsAndOtherTypesAreSkipped() throws Exception {
        String project = "p-" + UUID.randomUUID();
        // Two ontology files for the same project, stored in order, so the later one counts as the
        // latest.
        files.storeFile(project, "old.owl", "text/plain", bytes("a"));
        String newer = files.storeFile(project, "new.owl", "text/plain", bytes("b"));
        // Written straight to the same bucket with the same projectId but a different type. The
        // project lookups must skip it even though it is the newest blob.
        blobs.store(BlobFileService.BUCKET, "other", "text/plain", Map.of("projectId", project, "type", "x"), bytes("c"));

        assertThat(files.getFileMetadataByProjectId(project).orElseThrow().id()).isEqualTo(newer);
        // Once the newer file is deleted, the lookup falls back to the older one instead of the
        // foreign-type blob.
        files.deleteFileById(newer);
        assertThat(files.getFileByProjectId(project).orElseThrow().getFilename()).isEqualTo("old.owl");
    }

    @Test
    void aMissingFileIsEmpty() {
        // Missing ids, names and projects give an empty Optional or false rather than an
        // exception.
        assertThat(files.getFileById("no-such-id")).isEmpty();
        assertThat(files.getFileByName("no-such-name.owl")).isEmpty();
        assertThat(files.getFileByProjectId("no-such-project")).isEmpty();
        assertThat(files.fileExistsForProject("no-such-project")).isFalse();
    }

    /**
     * Wraps the UTF-8 bytes of the text as the upload stream.
     */
    private static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
