/*
 * Checks that rules turned off by an ontocode enabled annotation, by the swrla isRuleEnabled
 * annotation or by being a SQWRL select query change nothing in OntologyRulesFingerprint, and that
 * DisabledRules.strip removes them. An ontocode enabled annotation of true keeps a rule that swrla
 * marks off.
 */
package self.research.ontology.common.rules;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLOntology;

import self.research.ontology.common.Fixtures;

class DisabledRulesTest {

    /**
     * Template for an extra rule Adult(x) then Aged(x); %s takes the rule's annotations.
     */
    private static final String EXTRA = "DLSafeRule(%s Body(ClassAtom(:Adult Variable(:x))) Head(ClassAtom(:Aged Variable(:x))))";
    /**
     * A SQWRL select over Person, which is a query and so must be left out.
     */
    private static final String QUERY = "DLSafeRule(Body(ClassAtom(:Person Variable(:x))) Head(BuiltInAtom("
            + "<http://sqwrl.stanford.edu/ontologies/built-ins/3.4/sqwrl.owl#select> Variable(:x))))";
    private static final String SWRLA_OFF = "Annotation(<http://swrl.stanford.edu/ontologies/3.3/swrla.owl#isRuleEnabled> \"false\")";

    @Test
    void excludedRulesAreStrippedAndLeftOutOfTheFingerprint() {
        final String base = OntologyRulesFingerprint.of(Fixtures.parse(Fixtures.PEOPLE));
        // Three excluded rules: the query, one with ontocode enabled "0", and one swrla-disabled
        // rule whose head is rewritten to Person.
        final OWLOntology excluded = Fixtures.parse(Fixtures.PEOPLE + QUERY
                + EXTRA.formatted("Annotation(<http://ontocode.org/ns#enabled> \"0\")")
                + EXTRA.formatted(SWRLA_OFF).replace("Aged", "Person"));
        final OWLOntology enabledHere = Fixtures.parse(Fixtures.PEOPLE
                + EXTRA.formatted(SWRLA_OFF + " Annotation(<http://ontocode.org/ns#enabled> \"true\")"));

        // Excluded rules leave the fingerprint equal to the base one, which is 64 characters long
        // here.
        assertThat(OntologyRulesFingerprint.of(excluded)).isEqualTo(base).hasSize(64);
        // ontocode enabled "true" outranks swrla's "false", so this rule counts and changes the
        // fingerprint.
        assertThat(OntologyRulesFingerprint.of(enabledHere)).isNotEqualTo(base);
        // Removing the adult rule's label leaves the fingerprint as it was, so labels are not part
        // of it.
        assertThat(OntologyRulesFingerprint.of(Fixtures.parse(Fixtures.PEOPLE.replace("Annotation(rdfs:label \"adult\")", ""))))
                .isEqualTo(base);
        // An ontology with no rules gets the NONE constant.
        assertThat(OntologyRulesFingerprint.of(Fixtures.parse(""))).isEqualTo(OntologyRulesFingerprint.NONE);

        // strip removes the three excluded rules and returns that count; the two people rules
        // stay.
        assertThat(DisabledRules.strip(excluded)).isEqualTo(3);
        assertThat(excluded.axioms(AxiomType.SWRL_RULE)).hasSize(2);
        // Nothing is stripped when the only extra rule is enabled here.
        assertThat(DisabledRules.strip(enabledHere)).isZero();
    }
}
