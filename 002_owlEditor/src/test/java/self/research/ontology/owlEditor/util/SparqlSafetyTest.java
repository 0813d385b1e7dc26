package self.research.ontology.owlEditor.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import org.junit.jupiter.api.Test;

class SparqlSafetyTest {

    @Test
    void keepsAPlainIriAndRefusesOneThatLeavesTheBrackets() {
        assertThat(SparqlSafety.safeIri("http://example.org/onto#A")).isEqualTo("http://example.org/onto#A");
        assertThatIllegalArgumentException().isThrownBy(
                () -> SparqlSafety.safeIri("http://example.org/a> } ; DROP ALL ; INSERT DATA { <http://x"));
        assertThatIllegalArgumentException().isThrownBy(() -> SparqlSafety.safeIri("http://example.org/a b"));
        assertThatIllegalArgumentException().isThrownBy(() -> SparqlSafety.safeIri(" "));
    }
}
