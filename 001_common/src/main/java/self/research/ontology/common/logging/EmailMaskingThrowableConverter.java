package self.research.ontology.common.logging;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/** Masks email addresses in exception messages and stack traces. */
public class EmailMaskingThrowableConverter extends ThrowableProxyConverter {

    @Override
    public String convert(final ILoggingEvent event) {
        // Masks the fully rendered trace text, so messages of causes and suppressed exceptions are
        // covered as well.
        return EmailMasker.mask(super.convert(event));
    }
}
