package self.research.ontology.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.SWRLBuiltInAtom;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.reasoner.OWLReasoner;

import self.research.ontology.common.rules.RuleExecution;
import self.research.ontology.common.rules.RuleExecutionLimits;
import self.research.ontology.common.rules.RuleExecutionResult;

/**
 * HermiT does not support SWRL built-in functions directly. Two routes give those rules a meaning:
 *
 * <ol>
 *   <li>{@link SwrlComparisonTranslator} rewrites rules into plain OWL axioms that participate in reasoning
 *       itself.</li>
 *   <li>A {@link RuleStage} runs the remaining rules through a rule engine and reasoning continues over what they
 *       conclude.</li>
 * </ol>
 *
 * <p>With no rule stage, or when it gives no answer, the ontology is handed to HermiT without the rules that need
 * the engine, and the note discloses the omission.
 */
public final class SwrlBuiltIns {

	private SwrlBuiltIns() {
	}

	/** Number of SWRL rules in the ontology that use a built-in. */
	public static long countBuiltInRules(OWLOntology ontology) {
		// Only rules with a built-in atom count, and only axioms of this ontology, not of its
		// imports.
		return ontology.axioms(AxiomType.SWRL_RULE).filter(SwrlBuiltIns::usesBuiltIn).count();
	}

	/** Prepares with the default shared rule stage and returns the ontology for HermiT. */
	public static OWLOntology withoutBuiltInRules(OWLOntology ontology) {
		// Uses the process-wide stage, so all callers share one cache and one breaker.
		return withoutBuiltInRules(ontology, RestRuleStage.shared());
	}

	/**
	 * Returns the ontology HermiT can reason over: built-in rules converted to OWL where possible, the rest executed
	 * by {@code stage} with the implied axioms added. Never modifies the source ontology.
	 *
	 * @throws IllegalStateException only if the OWLAPI cannot copy the ontology
	 */
	public static OWLOntology withoutBuiltInRules(OWLOntology ontology, RuleStage stage) {
		return prepareForHermit(ontology, stage).forHermit();
	}

	/** The disclosure note for the prepared ontology (null when no built-in rule was found). */
	public static String noteFor(OWLOntology ontology, RuleStage stage) {
		// Runs the full preparation again, including any engine call. Calling this together with
		// withoutBuiltInRules prepares twice.
		return prepareForHermit(ontology, stage).note();
	}

	/**
	 * Runs the SWRL rules through {@code RuleExecution} with the given reasoner factory.
	 * {@link #prepareForHermit} is the simpler single-pass variant for contexts without a factory.
	 */
	public static PreparedOntology prepareChained(OWLOntology ontology, RuleStage stage,
			Function<OWLOntology, OWLReasoner> reasonerFactory, String reasonerName,
			String snapshotId) {
		// Checks the whole imports closure, and any SWRL rule qualifies, not just those with
		// built-ins.
		if (ontology.importsClosure().noneMatch(o -> o.axioms(AxiomType.SWRL_RULE).findAny().isPresent())) {
			// The ontology is returned unchanged with a null note, so changed() is false.
			return new PreparedOntology(ontology, 0, 0, 0, null);
		}
		RuleExecutionResult result = new RuleExecution(stage, reasonerFactory, reasonerName)
				.run(ontology, snapshotId, RuleExecutionLimits.defaults());
		int skipped = result.skippedRules().size();
		List<String> parts = new ArrayList<>();
		// An incomplete run leads with its status and message instead of the success summary.
		if (!result.complete()) {
			parts.add(result.status().label() + ". " + result.message());
		}
		else if (result.engineRules() > 0 || result.translatedRules() > 0) {
			List<String> used = new ArrayList<>();
			if (result.translatedRules() > 0) {
				used.add(plural(result.translatedRules()) + " turned into OWL");
			}
			if (result.engineRules() > 0) {
				used.add(plural(result.engineRules()) + " applied with the rule engine");
			}
			parts.add("SWRL built-in functions are not supported by HermiT directly: "
					+ String.join(" and ", used) + ".");
		}
		parts.addAll(result.limitations());
		String note = parts.isEmpty() ? null : String.join(" ", parts);
		// translated is always 0 here, and engineRules holds the executed rule count. Because
		// execution is set, complete() follows the result, not leftOut.
		return new PreparedOntology(result.working() != null ? result.working() : ontology,
				0, result.executedRules().size(), skipped, note, result);
	}

	public static PreparedOntology prepareForHermit(OWLOntology ontology, RuleStage stage) {
		// Unlike prepareChained, this looks only at this ontology's own axioms, not its imports.
		List<SWRLRule> builtInRules = ontology.axioms(AxiomType.SWRL_RULE)
				.filter(SwrlBuiltIns::usesBuiltIn)
				.collect(Collectors.toList());
		if (builtInRules.isEmpty()) {
			return new PreparedOntology(ontology, 0, 0, 0, null);
		}
		try {
			OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
			OWLOntology copy = manager.createOntology();
			// Only built-in rules are dropped; SWRL rules without built-ins stay in the copy for
			// HermiT. The imported ontologies' axioms are copied in as well.
			manager.addAxioms(copy, ontology.importsClosure().flatMap(OWLOntology::axioms)
					.filter(axiom -> !(axiom instanceof SWRLRule rule && usesBuiltIn(rule))));
			OWLDataFactory df = manager.getOWLDataFactory();

			List<SWRLRule> remaining = new ArrayList<>();
			int translated = 0;
			for (SWRLRule rule : builtInRules) {
				// Each rule is tried for translation first; only the ones that fail go on to the
				// engine.
				Optional<OWLAxiom> axiom = SwrlComparisonTranslator.translate(rule, df);
				if (axiom.isPresent()) {
					manager.addAxiom(copy, axiom.get());
					translated++;
				}
				else {
					remaining.add(rule);
				}
			}

			int engineRules = 0;
			int leftOut = remaining.size();
			boolean engineDown = false;
			if (!remaining.isEmpty() && stage != null) {
				// The engine receives the source ontology, which still holds every rule, together
				// with the list of rules to run.
				Optional<Set<OWLAxiom>> inferred = safeInfer(stage, ontology, remaining);
				if (inferred.isPresent()) {
					manager.addAxioms(copy, inferred.get().stream());
					// All or nothing: any present answer, even an empty set, counts every
					// remaining rule as applied.
					engineRules = remaining.size();
					leftOut = 0;
				}
				else {
					// Set only when a stage was supplied. With no stage, the note says no engine
					// is available here.
					engineDown = true;
				}
			}
			return new PreparedOntology(copy, translated, engineRules, leftOut,
					note(translated, engineRules, leftOut, engineDown));
		}
		catch (OWLOntologyCreationException e) {
			throw new IllegalStateException("Could not copy the ontology without its SWRL built-in rules", e);
		}
	}

	private static Optional<Set<OWLAxiom>> safeInfer(RuleStage stage, OWLOntology ontology,
			List<SWRLRule> rules) {
		try {
			// A stage answering null or throwing is treated as unavailable.
			Optional<Set<OWLAxiom>> result = stage.infer(ontology, rules);
			// A null answer is treated like an empty one. Only runtime exceptions can escape infer
			// as declared.
			return result == null ? Optional.empty() : result;
		}
		catch (RuntimeException e) {
			return Optional.empty();
		}
	}

	/**
	 * Example: 2 translated, 0 engine, 1 left out, engine down gives "SWRL built-in functions are
	 * not supported by HermiT directly: 2 rules were turned into OWL, 1 rule was left out of
	 * reasoning because the rule engine could not be reached."
	 */
	private static String note(int translated, int engineRules, int leftOut, boolean engineDown) {
		List<String> parts = new ArrayList<>();
		if (translated > 0) {
			parts.add(plural(translated) + " turned into OWL");
		}
		if (engineRules > 0) {
			parts.add(plural(engineRules) + " applied with the rule engine");
		}
		String text = "SWRL built-in functions are not supported by HermiT directly: "
				+ String.join(" and ", parts);
		if (leftOut > 0) {
			String reason = engineDown ? "the rule engine could not be reached" : "no rule engine is available here";
			String left = plural(leftOut) + " left out of reasoning because " + reason;
			// When nothing was translated or applied, a different opening is used so the text has
			// no empty list after the colon.
			text = parts.isEmpty() ? "HermiT does not support SWRL built-in functions, so " + left
					: text + ", " + left;
		}
		return text + ".";
	}

	private static String plural(int count) {
		return count + " rule" + (count == 1 ? " was" : "s were");
	}

	/**
	 * 1 gives "1 rule using them was left out"; any other count, including 0, gives "rules ...
	 * were".
	 */
	public static String omissionNote(long count) {
		return "HermiT does not support SWRL built-in functions, so "
				+ count
				+ " rule"
				+ (count == 1 ? "" : "s")
				+ " using them "
				+ (count == 1 ? "was" : "were")
				+ " left out of reasoning.";
	}

	public static boolean usesBuiltIn(SWRLRule axiom) {
		// A built-in atom in either the body or the head counts.
		return Stream.concat(axiom.body(), axiom.head()).anyMatch(SWRLBuiltInAtom.class::isInstance);
	}
}
