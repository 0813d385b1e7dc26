package self.research.ontology.common;

import org.semanticweb.owlapi.model.OWLOntology;

import self.research.ontology.common.rules.RuleExecutionResult;

/**
 * The outcome of preparing an ontology for HermiT. {@code translated} rules were rewritten as plain OWL
 * comparison axioms and participate in reasoning; {@code engineRules} were executed by the rule engine and the
 * conclusions they produce participate too; {@code leftOut} rules could not be run in this context and have no
 * effect at all — so {@code note} must say so honestly.
 *
 * <p>When chained execution ran, {@code execution} carries the full result; the integer counts are kept as
 * conveniences for existing callers.
 */
public record PreparedOntology(OWLOntology forHermit, int translated, int engineRules, int leftOut,
		String note, RuleExecutionResult execution) {

	/** Convenience constructor for paths that do not run chained execution. */
	public PreparedOntology(OWLOntology forHermit, int translated, int engineRules, int leftOut, String note) {
		// With no execution result, complete() falls back to checking whether any rule was left
		// out.
		this(forHermit, translated, engineRules, leftOut, note, null);
	}

	/** True when the ontology was changed at all. */
	public boolean changed() {
		// Every path that alters the ontology also sets a note, so a null note means the source
		// ontology came back unchanged.
		return note != null;
	}

	/** True when reasoning results can be trusted as the full picture. */
	public boolean complete() {
		// A chained result decides completeness on its own; otherwise the result is complete only
		// when no rule was left out.
		return execution != null ? execution.complete() : leftOut == 0;
	}
}
