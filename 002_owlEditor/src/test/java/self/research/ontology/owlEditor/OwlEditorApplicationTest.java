/*
 * Starts the full Spring Boot context and checks that logged email addresses are masked in message
 * arguments and exception messages alike.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class OwlEditorApplicationTest {

    @Test
    void startsAndMasksEmailsInTheLog(CapturedOutput output) {
        // SLF4J treats the trailing exception as the throwable, so its message is logged with the
        // stack trace.
        LoggerFactory.getLogger(OwlEditorApplicationTest.class)
                .warn("saved for {}", "alice@example.org", new IllegalStateException("bob@example.org"));

        // Masking keeps the first character and the domain.
        assertThat(output).contains("saved for a***@example.org", "IllegalStateException: b***@example.org")
                .doesNotContain("alice@example.org", "bob@example.org");
    }
}
