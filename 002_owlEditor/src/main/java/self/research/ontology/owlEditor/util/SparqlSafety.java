/*
 * Guards IRIs before they are spliced into SPARQL query text.
 */
package self.research.ontology.owlEditor.util;

/**
 * Checks for values that are put into SPARQL text.
 */
public final class SparqlSafety {

    /** Characters SPARQL does not allow inside an IRIREF. */
    private static final String FORBIDDEN = "<>\"{}|^`\\";

    private SparqlSafety() {
    }

    /**
     * Returns the IRI unchanged when it can stand between {@code <} and {@code >}. A blank IRI, a
     * space or control character, or any of {@code <>"{}|^`\} is refused, so the text cannot close
     * the brackets and add query text of its own.
     *
     * @throws IllegalArgumentException when the IRI is unsafe
     */
    public static String safeIri(String iri) {
        // Null and whitespace-only IRIs are refused before the scan.
        if (iri == null || iri.isBlank()) {
            throw new IllegalArgumentException("The IRI is empty");
        }
        for (int i = 0; i < iri.length(); i++) {
            char c = iri.charAt(i);
            // c <= 0x20 covers the space and all C0 controls, and 0x7f is DEL; an IRI passes only
            // if every character clears this test.
            if (c <= 0x20 || c == 0x7f || FORBIDDEN.indexOf(c) >= 0) {
                throw new IllegalArgumentException("The IRI holds a character not allowed in SPARQL: " + iri);
            }
        }
        return iri;
    }
}
