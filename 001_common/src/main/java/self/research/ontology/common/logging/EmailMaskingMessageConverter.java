package self.research.ontology.common.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/** Masks email addresses in the formatted log message. */
public class EmailMaskingMessageConverter extends ClassicConverter {

    @Override
    public String convert(final ILoggingEvent event) {
        // Masks the message after arguments are substituted, so addresses passed as log parameters
        // are caught too.
        return EmailMasker.mask(event.getFormattedMessage());
    }
}
