package self.research.ontology.owlEditor.service;

/**
 * Edits of the desktop build, which applies them to its in-memory OWL API copy.
 * This service has no such bean.
 */
public interface DesktopOwlApiMutationService {

    /** Whether the OWL API copy, not the triple store, is the project's source of truth. */
    boolean isAuthoritative(String projectId);
}
