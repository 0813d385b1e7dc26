package self.research.ontology.common.rules;

import java.util.List;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.SWRLAtom;
import org.semanticweb.owlapi.model.SWRLBuiltInAtom;
import org.semanticweb.owlapi.model.SWRLRule;

/**
 * Identifies SWRL rules that must not run: rules annotated as disabled, and SQWRL queries.
 *
 * <p>OWLAPI does not treat an {@code http://ontocode.org/ns#enabled} annotation as a
 * semantic switch: a disabled rule still parses and is still there for a reasoner. So the
 * rule must be <em>removed</em> from the ontology before any reasoning runs, not merely
 * ignored afterwards.</p>
 *
 * <p>A rule is disabled only by an explicit falsy value. A rule that simply has no
 * annotation is enabled.</p>
 */
public final class DisabledRules {

    public static final String NAMESPACE = "http://ontocode.org/ns#";
    /** A boolean flag on the rule itself. The default: absent means enabled. */
    public static final IRI ENABLED = IRI.create(NAMESPACE + "enabled");
    /** A free-text classification. It is not consulted for exclusion. */
    public static final IRI CATEGORY = IRI.create(NAMESPACE + "category");
    /** The model's own stable identifier for the rule. */
    public static final IRI RULE_ID = IRI.create(NAMESPACE + "ruleId");
    /** Protégé's rule-enabled flag; honoured so a rule checked off in Protégé is not run here. */
    public static final IRI SWRLA_ENABLED = IRI.create("http://swrl.stanford.edu/ontologies/3.3/swrla.owl#isRuleEnabled");

    /**
     * Matched as a prefix of the built-in's predicate IRI.
     */
    private static final String SQWRL_BUILT_INS = "http://sqwrl.stanford.edu/ontologies/built-ins/";

    private DisabledRules() {
        /* constants */
    }

    /**
     * A SQWRL <em>query</em>, not a rule. A SWRL rule is an implication: body entails head. A SQWRL
     * query is a question instead, written with SQWRL built-ins such as {@code select(...)}. It may be
     * declared as a SWRL rule, but it derives no fact, so it is recognised by any SQWRL built-in atom
     * in its body or head.
     */
    public static boolean isQuery(final OWLAxiom axiom) {
        // Only SWRL rules can be queries; any other axiom is never excluded here.
        if (!(axiom instanceof final SWRLRule rule)) {
            return false;
        }
        return rule.body().anyMatch(DisabledRules::isSqwrlAtom)
                || rule.head().anyMatch(DisabledRules::isSqwrlAtom);
    }

    private static boolean isSqwrlAtom(final SWRLAtom atom) {
        return atom instanceof final SWRLBuiltInAtom builtIn
                && builtIn.getPredicate().toString().startsWith(SQWRL_BUILT_INS);
    }

    /** Whether this axiom must be withheld from the compiled rule set. */
    public static boolean isExcluded(final OWLAxiom axiom) {
        return isDisabled(axiom) || isQuery(axiom);
    }

    /** True when the rule's own annotation says it should not run. */
    public static boolean isDisabled(final OWLAxiom axiom) {
        if (!(axiom instanceof SWRLRule)) {
            return false;
        }
        // The OntoCode flag takes precedence: enabled=true runs the rule even if Protégé marks it
        // disabled.
        final Boolean ontoCode = flag(axiom, ENABLED);
        if (ontoCode != null) {
            return !ontoCode;
        }
        final Boolean protege = flag(axiom, SWRLA_ENABLED);
        // With neither flag present, the rule is enabled.
        return protege != null && !protege;
    }

    /** The value of a boolean flag, or null when the rule does not annotate it at all. */
    public static Boolean flag(final OWLAxiom axiom, final IRI property) {
        // The first matching annotation decides; later duplicates of the same property are
        // ignored.
        for (final OWLAnnotation annotation : axiom.annotationsAsList()) {
            // An annotation whose value is not a literal is passed over, as if absent.
            if (property.equals(annotation.getProperty().getIRI())
                    && annotation.getValue() instanceof final OWLLiteral literal) {
                final String lexical = literal.getLiteral().trim();
                // Only "false" (any case) and "0" count as false after trimming; any other text,
                // such as "no", reads as true.
                return !"false".equalsIgnoreCase(lexical) && !"0".equals(lexical);
            }
        }
        return null;
    }

    /**
     * Removes every excluded rule from the ontology and its imports.
     *
     * <p>Mutates the given ontology's imports closure. Call it on a working copy
     * if the source must stay intact. Returns the number of rules removed.</p>
     */
    public static int strip(final OWLOntology ontology) {
        if (ontology == null) {
            return 0;
        }
        final OWLOntologyManager manager = ontology.getOWLOntologyManager();
        int removed = 0;
        // The closure is copied to a list first, so removing axioms does not disturb the stream
        // being iterated.
        for (final OWLOntology member : ontology.importsClosure().toList()) {
            final List<SWRLRule> disabled = member.axioms(AxiomType.SWRL_RULE)
                    .filter(DisabledRules::isExcluded)
                    .toList();
            if (!disabled.isEmpty()) {
                manager.removeAxioms(member, disabled.stream());
                // A rule present in two imported ontologies is removed from both and counted
                // twice.
                removed += disabled.size();
            }
        }
        return removed;
    }
}
