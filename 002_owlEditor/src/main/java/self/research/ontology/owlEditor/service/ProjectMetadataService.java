package self.research.ontology.owlEditor.service;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.repository.ProjectRepository;

/**
 * Reads and writes a project's stored metadata: its owner, status, file name, settings and the
 * summary of its ontology.
 */
@Service
public class ProjectMetadataService {

    /** Status given to a project first written by writeMeta. */
    static final String UPLOADED = "UPLOADED";

    /** The project's import status and the name of its ontology file. */
    public record ProjectStatus(String status, String statusMessage, String filename) { }

    private final ProjectRepository projects;

    public ProjectMetadataService(ProjectRepository projects) {
        this.projects = projects;
    }

    /** Whether members other than the owner must edit through a draft. */
    public boolean isRequireDraftForMembers(String projectId) {
        return projects.isRequireDraftForMembers(projectId);
    }

    /** The owner's email; empty when the project or its owner is unknown. */
    public Optional<String> getOwnerEmail(String projectId) {
        return projects.findById(projectId)
                .map(ProjectDocument::getOwnerEmail)
                .filter(email -> !email.isBlank());
    }

    /** Replaces the ontology summary; the project's own settings in it are kept. */
    public void writeMeta(String projectId, Map<String, Object> meta) {
        projects.upsertMetadata(projectId, meta, UPLOADED, Instant.now());
    }

    public Optional<ProjectStatus> readStatus(String projectId) {
        return projects.findById(projectId)
                .map(project -> new ProjectStatus(project.getStatus(), project.getStatusMessage(),
                        project.getFilename()));
    }
}
