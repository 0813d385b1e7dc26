package self.research.ontology.owlEditor.repository;

import java.time.Instant;

/** Per-project version counter of the public graph. */
public interface PublicGraphVersionRepository {

    /** Bump the project's public-graph version number by one. Returns the new value. */
    long increment(String projectId, Instant when);

    /** The project's public-graph version number. */
    long read(String projectId);
}
