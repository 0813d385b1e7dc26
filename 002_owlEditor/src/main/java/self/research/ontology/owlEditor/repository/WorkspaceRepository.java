/*
 * Read access to a workspace document, looked up by its workspace id.
 */
package self.research.ontology.owlEditor.repository;

import java.util.Optional;

import self.research.ontology.owlEditor.document.WorkspaceDocument;

/** Read access to workspaces. */
public interface WorkspaceRepository {

    Optional<WorkspaceDocument> findByWorkspaceId(String workspaceId);
}
