package self.research.ontology.owlEditor.service;

import java.time.Instant;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.repository.PublicGraphVersionRepository;

/**
 * Database-backed version stamp of each project's public graph.
 */
@Service
public class PublicGraphVersionStore {

    private final PublicGraphVersionRepository repository;

    public PublicGraphVersionStore(PublicGraphVersionRepository repository) {
        this.repository = repository;
    }

    /**
     * Increment the project's public version.
     *
     * @param projectId the project
     * @return the project's new stamp
     */
    public long increment(String projectId) {
        // The timestamp comes from the application clock at call time. The returned stamp is
        // whatever the repository reports after incrementing.
        return repository.increment(projectId, Instant.now());
    }

    /**
     * Read the project's public version.
     */
    public long read(String projectId) {
        return repository.read(projectId);
    }
}
