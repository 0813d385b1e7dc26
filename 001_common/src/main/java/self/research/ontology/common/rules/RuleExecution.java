/*
 * run copies the ontology and its imports closure into one working ontology and sorts the rules
 * into three lists: translated, engineRules and builtInRules. Each round, infer gives the stage
 * the built-in rules for a moment, then a fresh reasoner is built over the copy, and add puts only
 * the new axioms into both the copy and the derived list that run shares with it. After the loop,
 * run divides the rules into executed and skipped, picks one status and builds the message. name,
 * id and text read rule annotations for that report.
 */
package self.research.ontology.common.rules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.semanticweb.owlapi.util.InferredClassAssertionAxiomGenerator;
import org.semanticweb.owlapi.util.InferredPropertyAssertionGenerator;
import org.semanticweb.owlapi.vocab.OWLRDFVocabulary;

import self.research.ontology.common.RestRuleStage;
import self.research.ontology.common.RuleStage;
import self.research.ontology.common.SwrlBuiltIns;
import self.research.ontology.common.SwrlComparisonTranslator;
import self.research.ontology.common.rules.RuleExecutionResult.DerivedFact;
import self.research.ontology.common.rules.RuleExecutionResult.Limit;
import self.research.ontology.common.rules.RuleExecutionResult.Origin;
import self.research.ontology.common.rules.RuleExecutionResult.SkippedRule;
import self.research.ontology.common.rules.RuleExecutionResult.Status;
import self.research.ontology.common.rules.RuleExecutionResult.Stopping;

/**
 * Forward chaining of an ontology's SWRL rules with an OWL reasoner.
 *
 * <p>Works on a copy of the ontology and its imports closure, with the excluded rules stripped
 * (see {@link DisabledRules}). Comparison rules are turned into OWL; the other rules go to the
 * rule stage. Each round runs the rule stage, then the reasoner, and adds what they derive to the
 * copy, until nothing new appears or a limit stops it. The copy holds no built-in rule at the end,
 * so HermiT can reason over it. Failures are reported in the result, never thrown.</p>
 */
public final class RuleExecution {

    /**
     * When this is null, no rule that needs the engine is ever sent anywhere.
     */
    private final RuleStage stage;
    /**
     * Called once per round on the working copy; each reasoner is disposed before the next round.
     */
    private final Function<OWLOntology, OWLReasoner> reasonerFactory;
    /**
     * Stored in the versions map under "reasoner" with every result.
     */
    private final String reasonerName;

    /** {@code stage} may be null: the rules that need an engine are then left out. */
    public RuleExecution(final RuleStage stage, final Function<OWLOntology, OWLReasoner> reasonerFactory,
            final String reasonerName) {
        this.stage = stage;
        this.reasonerFactory = reasonerFactory;
        this.reasonerName = reasonerName;
    }

    /**
     * limits gives the cancel check, the round cap, the time cap and the derived-fact cap;
     * snapshotId only passes through to the result.
     */
    public RuleExecutionResult run(final OWLOntology ontology, final String snapshotId,
            final RuleExecutionLimits limits) {
        final long start = System.currentTimeMillis();
        // Insertion order keeps "reasoner" before "rule engine" in the result.
        final Map<String, String> versions = new LinkedHashMap<>();
        versions.put("reasoner", reasonerName);
        if (stage != null) {
            versions.put("rule engine", stage.describe());
        }
        final List<DerivedFact> derived = new ArrayList<>();
        final List<String> limitations = new ArrayList<>();
        // Declared outside the try, so the FAILED result can still carry the copy, or null if
        // creating it failed.
        OWLOntology working = null;
        // Also outside the try, so the FAILED result reports how many rounds began.
        int round = 0;
        try {
            // One flat copy of the closure, so the stage and the reasoner see the imported axioms
            // too, and the source never changes.
            final OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
            working = manager.createOntology(ontology.importsClosure().flatMap(OWLOntology::axioms));
            // The count feeds the limitation text; for 2 it reads "2 rules were left out:
            // disabled, or a SQWRL query."
            final int excluded = DisabledRules.strip(working);
            if (excluded > 0) {
                limitations.add(count(excluded) + " left out: disabled, or a SQWRL query.");
            }
            // Comparison rules become OWL axioms. The other built-in rules leave the copy: HermiT
            // cannot read them, and they go to the engine with the plain rules.
            final List<SWRLRule> translated = new ArrayList<>();
            final List<SWRLRule> engineRules = new ArrayList<>();
            final List<SWRLRule> builtInRules = new ArrayList<>();
            // The rules are taken as a list first because the loop body removes axioms from
            // working and adds axioms to it.
            for (final SWRLRule rule : working.axioms(AxiomType.SWRL_RULE).toList()) {
                // Only a rule with a built-in is tried for translation; a rule without one gets an
                // empty result and goes to the engine list.
                final Optional<OWLAxiom> axiom = SwrlBuiltIns.usesBuiltIn(rule)
                        ? SwrlComparisonTranslator.translate(rule, manager.getOWLDataFactory())
                        : Optional.empty();
                if (axiom.isPresent()) {
                    manager.removeAxiom(working, rule);
                    manager.addAxiom(working, axiom.get());
                    translated.add(rule);
                    continue;
                }
                // engineRules holds both plain and untranslatable built-in rules; plain rules stay
                // in the copy so the reasoner applies them too. In the test ontology the "adult"
                // rule is translated, and the swrlb:add rule lands in both engineRules and
                // builtInRules.
                engineRules.add(rule);
                if (SwrlBuiltIns.usesBuiltIn(rule)) {
                    manager.removeAxiom(working, rule);
                    builtInRules.add(rule);
                }
            }

            // engineDown is true from the start only when there is no stage and some rule needs
            // one; with no built-in rules it stays false even without a stage.
            boolean engineDown = stage == null && !builtInRules.isEmpty();
            boolean engineRan = false;
            String busy = null;
            Limit limit = Limit.NONE;
            boolean converged = false;
            Status status = null;
            // The loop ends on a set status (cancelled or inconsistent), a hit limit, or a round
            // that added nothing.
            while (status == null && limit == Limit.NONE && !converged) {
                // Checked before every round, the first included, so a run cancelled in advance
                // reports 0 rounds.
                if (limits.cancelled().getAsBoolean()) {
                    status = Status.CANCELLED;
                    break;
                }
                // The first round always runs, so a partial result has had its consistency checked.
                if (round > 0 && round >= limits.maxRounds()) {
                    limit = Limit.ROUNDS;
                    break;
                }
                // The clock is read only between rounds, so a run can pass maxMillis by up to one
                // whole round.
                if (round > 0 && System.currentTimeMillis() - start >= limits.maxMillis()) {
                    limit = Limit.TIME;
                    break;
                }
                round++;
                // This is the derived count at the start of the round, and convergence compares
                // against it.
                final int before = derived.size();
                // With no built-in rule the reasoner runs the plain rules itself, so the engine is
                // called only when a rule needs it.
                if (!builtInRules.isEmpty() && !engineDown) {
                    // An empty answer marks the engine down, and from then on no later round calls
                    // it.
                    final Optional<Set<OWLAxiom>> inferred = infer(manager, working, builtInRules, engineRules);
                    // Taken after every call, so the last call's busy text is the one reported;
                    // only a RestRuleStage supplies one.
                    busy = stage instanceof RestRuleStage ? RestRuleStage.takeBusyLimitation() : null;
                    if (inferred.isEmpty()) {
                        engineDown = true;
                    } else {
                        engineRan = true;
                        add(manager, working, inferred.get().stream(), Origin.RULE_ENGINE, round, derived, limits);
                    }
                }
                // A new reasoner each round, so it sees the axioms that earlier steps added to the
                // copy.
                final OWLReasoner reasoner = reasonerFactory.apply(working);
                try {
                    // Engine facts added earlier in this round stay in derived when the run ends
                    // as inconsistent.
                    if (!reasoner.isConsistent()) {
                        status = Status.INCONSISTENT;
                        break;
                    }
                    final var df = manager.getOWLDataFactory();
                    // Assertions of owl:Thing hold for every individual, so keeping them would add
                    // one trivial fact per individual.
                    add(manager, working, Stream.concat(
                            new InferredClassAssertionAxiomGenerator().createAxioms(df, reasoner).stream()
                                    .filter(axiom -> !axiom.getClassExpression().isOWLThing()),
                            new InferredPropertyAssertionGenerator().createAxioms(df, reasoner).stream()),
                            Origin.OWL_REASONER, round, derived, limits);
                } finally {
                    // It is in finally so the reasoner is freed on the inconsistency break and on
                    // exceptions too.
                    reasoner.dispose();
                }
                // add has already stopped at the cap; this flag ends the loop through its
                // condition.
                if (derived.size() >= limits.maxDerivedFacts()) {
                    limit = Limit.DERIVED_FACTS;
                }
                // A round that only re-derives axioms already in the copy adds nothing and ends
                // the loop as converged.
                converged = derived.size() == before;
            }

            // The rules that ran, once a round ran: translated ones, the plain ones the reasoner
            // applies, and the built-in ones when the engine answered every round.
            final List<SWRLRule> executed = new ArrayList<>(round > 0 ? translated : List.of());
            final List<SkippedRule> skipped = new ArrayList<>();
            for (final SWRLRule rule : engineRules) {
                // Built-in rules are skipped only when the engine was down; plain engine rules
                // still count as executed, since the reasoner applied them.
                if (builtInRules.contains(rule) && engineDown) {
                    // Checked in this order: no stage, then a busy answer, then any other failure.
                    skipped.add(new SkippedRule(name(rule), id(rule), stage == null ? "no rule engine is available here"
                            : busy != null ? "the rule engine was busy" : "the rule engine could not be reached"));
                } else if (round > 0) {
                    executed.add(rule);
                }
            }
            if (!skipped.isEmpty()) {
                // The stage's busy text wins; otherwise, with one rule skipped and no stage, it
                // reads "1 rule was left out of reasoning because no rule engine is available
                // here."
                limitations.add(busy != null ? busy : count(skipped.size()) + " left out of reasoning because "
                        + skipped.get(0).reason() + ".");
            }
            if (status == null) {
                // Cancelled and inconsistent statuses were set in the loop and stay. Otherwise a
                // down engine outranks a reached limit: a busy answer gives PARTIAL_RULES_SKIPPED,
                // other failures give PARTIAL_ENGINE_UNAVAILABLE, a limit gives
                // PARTIAL_LIMIT_REACHED, and anything else is COMPLETED.
                status = engineDown ? busy != null ? Status.PARTIAL_RULES_SKIPPED : Status.PARTIAL_ENGINE_UNAVAILABLE
                        : limit != Limit.NONE ? Status.PARTIAL_LIMIT_REACHED : Status.COMPLETED;
            }
            final String message = switch (status) {
                case CANCELLED -> "The run was cancelled after " + round + " rounds.";
                case INCONSISTENT -> "The reasoner found the ontology inconsistent in round " + round + ".";
                case PARTIAL_ENGINE_UNAVAILABLE, PARTIAL_RULES_SKIPPED -> executed.size() + " of "
                        + (executed.size() + skipped.size()) + " rules ran.";
                // The limit name is lowercased and underscores become spaces, so DERIVED_FACTS
                // reads "derived facts".
                case PARTIAL_LIMIT_REACHED -> "Stopped by the " + limit.name().toLowerCase().replace('_', ' ')
                        + " limit after round " + round + ", with " + derived.size() + " derived facts.";
                default -> executed.size() + " rules ran in " + round + " rounds and derived " + derived.size()
                        + " facts.";
            };
            // The engine rule count is reported only when the engine answered at least once and
            // never failed; otherwise it is 0.
            return new RuleExecutionResult(status, working, derived, executed.stream().map(RuleExecution::name).toList(),
                    executed.stream().map(RuleExecution::id).toList(), engineRan && !engineDown ? engineRules.size() : 0,
                    translated.size(), skipped, limitations, snapshotId, versions,
                    new Stopping(round, limits.maxRounds(), System.currentTimeMillis() - start, limits.maxMillis(),
                            limit, converged),
                    message);
        } catch (final Exception e) {
            // Any exception not handled inside infer ends here as FAILED, with the facts derived
            // so far, empty rule lists, no limit and converged false.
            return new RuleExecutionResult(Status.FAILED, working, derived, List.of(), List.of(), 0, 0, List.of(),
                    limitations, snapshotId, versions,
                    new Stopping(round, limits.maxRounds(), System.currentTimeMillis() - start, limits.maxMillis(),
                            Limit.NONE, false),
                    "Rule execution failed: " + e);
        }
    }

    /** The stage reads the rules from the ontology it gets, so the built-in ones are put back meanwhile. */
    private Optional<Set<OWLAxiom>> infer(final OWLOntologyManager manager, final OWLOntology working,
            final List<SWRLRule> builtInRules, final List<SWRLRule> engineRules) {
        // Adding the rules back before the call and removing them in finally leaves the copy free
        // of built-in rules, even when the stage throws.
        manager.addAxioms(working, builtInRules.stream());
        try {
            final Optional<Set<OWLAxiom>> inferred = stage.infer(working, engineRules);
            // A null answer and a thrown RuntimeException both become empty, so run sees one
            // signal that the engine is down.
            return inferred == null ? Optional.empty() : inferred;
        } catch (final RuntimeException e) {
            return Optional.empty();
        } finally {
            manager.removeAxioms(working, builtInRules.stream());
        }
    }

    /** Adds the axioms the copy does not hold yet, up to the derived-fact limit. */
    private static void add(final OWLOntologyManager manager, final OWLOntology working,
            final Stream<? extends OWLAxiom> axioms, final Origin origin, final int round,
            final List<DerivedFact> derived, final RuleExecutionLimits limits) {
        for (final OWLAxiom axiom : axioms.toList()) {
            // The cap is checked before each axiom, so derived never grows past maxDerivedFacts.
            if (derived.size() >= limits.maxDerivedFacts()) {
                return;
            }
            // Axioms the copy already holds, asserted or derived earlier, are never recorded
            // again.
            if (!working.containsAxiom(axiom)) {
                manager.addAxiom(working, axiom);
                derived.add(new DerivedFact(axiom, origin, round));
            }
        }
    }

    private static String count(final int rules) {
        // For 1 this gives "1 rule was", and for 3 it gives "3 rules were".
        return rules + " rule" + (rules == 1 ? " was" : "s were");
    }

    /** The rule's label, else its id, else its text. */
    private static String name(final SWRLRule rule) {
        final String label = text(rule, OWLRDFVocabulary.RDFS_LABEL.getIRI());
        return label != null ? label : id(rule);
    }

    private static String id(final SWRLRule rule) {
        final String id = text(rule, DisabledRules.RULE_ID);
        // Without a rule id, two rules that differ only in their annotations get the same text.
        return id != null ? id : rule.getAxiomWithoutAnnotations().toString();
    }

    private static String text(final SWRLRule rule, final IRI property) {
        // Takes the first annotation on the property whose value is a literal; values that are
        // IRIs are passed over, and null means none was found.
        return rule.annotations()
                .filter(annotation -> property.equals(annotation.getProperty().getIRI()))
                .flatMap(annotation -> annotation.getValue().asLiteral().stream())
                .map(literal -> literal.getLiteral())
                .findFirst()
                .orElse(null);
    }
}
