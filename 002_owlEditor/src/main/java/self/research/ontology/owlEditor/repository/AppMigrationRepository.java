package self.research.ontology.owlEditor.repository;

import java.util.Map;

/**
 * Completion stamps for once-only migrations (the {@code app_migration}
 * table): one row per migration id.
 */
public interface AppMigrationRepository {

    /**
     * Whether a completion row exists for this migration id.
     */
    boolean isDone(String id);

    void markDone(String id, Map<String, Object> details);
}
