/*
 * Checks that InternalToken.matches accepts only an exact, non-blank match, and that
 * StrictSecurity.requireCustomInternalToken rejects the public token only when strict mode is on.
 */
package self.research.ontology.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class InternalTokenTest {

    @Test
    void onlyTheConfiguredTokenMatchesAndStrictModeRefusesThePublicOne() {
        assertThat(InternalToken.matches("s3cret-token", "s3cret-token")).isTrue();
        // One changed last character is enough to fail the match.
        assertThat(InternalToken.matches("s3cret-token", "s3cret-tokem")).isFalse();
        // Two equal blank tokens still do not match, so a blank token is never a match.
        assertThat(InternalToken.matches(" ", " ")).isFalse();
        // A null presented token is a mismatch, not a NullPointerException.
        assertThat(InternalToken.matches("s3cret-token", null)).isFalse();

        // Strict mode with the public token throws IllegalStateException, whose message is the
        // public-token message behind a [SECURITY] prefix.
        assertThatThrownBy(() -> StrictSecurity.requireCustomInternalToken(true, StrictSecurity.PUBLIC_INTERNAL_TOKEN))
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("[SECURITY] " + StrictSecurity.PUBLIC_TOKEN_MESSAGE);
        // With strict mode off, even a null token passes.
        assertThatCode(() -> StrictSecurity.requireCustomInternalToken(false, null)).doesNotThrowAnyException();
        assertThatCode(() -> StrictSecurity.requireCustomInternalToken(true, "s3cret-token")).doesNotThrowAnyException();
    }
}
