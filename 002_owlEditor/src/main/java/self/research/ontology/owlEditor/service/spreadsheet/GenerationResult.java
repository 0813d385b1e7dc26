/*
 * Bundles one generation's output so the caller can show the issues and, when none is an error,
 * commit the ops, which match the axioms one to one.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.List;

import org.semanticweb.owlapi.model.OWLAxiom;

import self.research.ontology.owlEditor.service.OntologyMutationService;

/**
 * What {@link AxiomGenerator} made of a workbook: the axioms, the ops that add them, the problems
 * found and how many rows the rules ran on.
 */
public record GenerationResult(List<OWLAxiom> axioms, List<OntologyMutationService.MutationOp> ops,
                               List<Issue> issues, int rowsProcessed) {

    /**
     * One problem, tied to a rule (1-based, in list order) and, where there is one, a row such as
     * "Sheet1!3:3". Errors block a commit; warnings do not.
     */
    public record Issue(boolean error, int rule, String location, String message) {}

    /**
     * True when any issue is an error; the issues AxiomGenerator files are all errors.
     */
    public boolean hasErrors() {
        return issues.stream().anyMatch(Issue::error);
    }
}
