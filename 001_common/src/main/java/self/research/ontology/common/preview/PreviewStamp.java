package self.research.ontology.common.preview;

/**
 * The state an edit was previewed against, sent back with the edit so it is refused when that
 * state has moved on. A null component is not checked.
 *
 * @param mainGraphRevision the project's main graph revision at the preview
 * @param rulesFingerprint the {@link self.research.ontology.common.rules.OntologyRulesFingerprint}
 *                         of the ontology at the preview
 */
public record PreviewStamp(Long mainGraphRevision, String rulesFingerprint) {
}
