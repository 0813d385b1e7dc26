/*
 * Declares the hooks that carry a user's draft rows of stored documents through the same publish
 * or discard as the draft itself.
 */
package self.research.ontology.owlEditor.service;

/**
 * Stored documents that follow a user's ontology draft: a publish promotes
 * the user's draft rows and a discard removes them.
 */
public interface DraftDocumentSupport {

    void promote(String projectId, String userId);

    void discard(String projectId, String userId);
}
