package self.research.ontology.owlEditor.document;

import java.time.Instant;

/** A user's preferences for one project. */
public record UserProjectPreferences(String id, String userEmail, String projectId, String syncMode, Instant updatedAt) {}
