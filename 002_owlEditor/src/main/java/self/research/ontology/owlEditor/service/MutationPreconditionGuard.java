/*
 * Compares the stamp an edit carries from its preview with the project as it is now, and throws
 * StalePreviewException when they differ. It checks the stored main graph revision for main edits
 * only and the rules fingerprint for both kinds. Every mismatch is gathered before throwing, so
 * one exception can carry both reasons.
 */
package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import self.research.ontology.common.preview.PreviewStamp;
import self.research.ontology.common.rules.OntologyRulesFingerprint;
import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.repository.ProjectRepository;

/**
 * Refuses an edit made from a preview when what the preview showed has changed since: the main
 * graph's revision (main edits only) or the rules that would run.
 */
@Component
public class MutationPreconditionGuard {

    private final ProjectRepository projects;
    private final RuleService rules;

    public MutationPreconditionGuard(ProjectRepository projects, RuleService rules) {
        this.projects = projects;
        this.rules = rules;
    }

    /** Passes without a stamp; otherwise throws StalePreviewException naming each change. */
    public void check(String projectId, boolean draft, String actor, PreviewStamp precondition) {
        if (precondition == null) {
            return;
        }
        List<String> reasons = new ArrayList<>();
        // Draft edits skip this check; of the writes shown, only main graph writes move the
        // revision on.
        if (!draft && precondition.mainGraphRevision() != null) {
            Long revision = projects.findById(projectId).map(ProjectDocument::getMainGraphRevision).orElse(null);
            // A missing project or a null revision counts as 0. A stamp of 5 against a stored 7
            // adds a reason that names both numbers.
            long current = revision == null ? 0 : revision;
            if (current != precondition.mainGraphRevision()) {
                reasons.add("The project changed since the preview (revision " + precondition.mainGraphRevision()
                        + ", now " + current + ")");
            }
        }
        if (precondition.rulesFingerprint() != null
                && !precondition.rulesFingerprint().equals(OntologyRulesFingerprint.of(rules.ontology(projectId, draft, actor)))) {
            reasons.add("The rules changed since the preview");
        }
        if (!reasons.isEmpty()) {
            throw new StalePreviewException("The preview is out of date; preview the change again", reasons);
        }
    }
}
