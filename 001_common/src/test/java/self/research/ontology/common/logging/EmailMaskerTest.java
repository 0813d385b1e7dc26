/*
 * Checks that EmailMaskingMessageConverter formats the message arguments and masks every address
 * in them, keeping the first letter of the local part, then ***, then the whole domain.
 */
package self.research.ontology.common.logging;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

class EmailMaskerTest {

    @Test
    void addressesInLogMessagesAreMasked() {
        final LoggingEvent event = new LoggingEvent("x", new LoggerContext().getLogger("test"), Level.INFO,
                "shared with {} and {}", null, new Object[] {"alice.smith@example.org", "bob@mail.example.co.uk"});

        assertThat(new EmailMaskingMessageConverter().convert(event))
                .isEqualTo("shared with a***@example.org and b***@mail.example.co.uk");
        // The test expects root@localhost, whose domain has no dot, to be left unmasked.
        assertThat(EmailMasker.mask("root@localhost, no address")).isEqualTo("root@localhost, no address");
    }
}
