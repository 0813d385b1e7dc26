package self.research.ontology.owlEditor.repository;

import self.research.ontology.owlEditor.document.AssistantAuditEntryDocument;

/**
 * Storage for assistant audit entries.
 */
public interface AssistantAuditRepository {

    /** Persists an audit entry. */
    AssistantAuditEntryDocument save(AssistantAuditEntryDocument entry);
}
