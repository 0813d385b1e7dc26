package self.research.ontology.common.rules;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;

/**
 * A stable identity for the SWRL rules an ontology carries.
 *
 * <p>This fingerprint is a canonical hash of every rule that will actually run (excluded
 * rules left out — see {@link DisabledRules}). Disable a rule and the fingerprint changes.
 * An ontology with no rules fingerprints as {@value #NONE}.</p>
 *
 * <p>Annotations are excluded so adding a comment to a rule does not change the fingerprint.</p>
 */
public final class OntologyRulesFingerprint {

    public static final String NONE = "none";

    private OntologyRulesFingerprint() {
        /* utility */
    }

    public static String of(final OWLOntology ontology) {
        if (ontology == null) {
            return NONE;
        }
        // Uses the same exclusion test as DisabledRules.strip, so the hash covers exactly the
        // rules that would remain.
        final List<String> canonical = ontology.importsClosure()
                .flatMap(member -> member.axioms(AxiomType.SWRL_RULE))
                .filter(rule -> !DisabledRules.isExcluded(rule))
                .map(SWRLRule::getAxiomWithoutAnnotations)
                .map(Object::toString)
                .distinct()
                .sorted()
                .toList();
        // When every rule is excluded, the result is NONE, the same as an ontology without rules.
        if (canonical.isEmpty()) {
            return NONE;
        }
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (final String rule : canonical) {
                digest.update(rule.getBytes(StandardCharsets.UTF_8));
                // The separator keeps rule boundaries distinct, so "ab"+"c" and "a"+"bc" hash
                // differently.
                digest.update((byte) '\n');
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (final NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(exception);
        }
    }
}
