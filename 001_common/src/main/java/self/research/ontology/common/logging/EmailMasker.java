package self.research.ontology.common.logging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Keeps the first character of an email's local part and replaces the rest with {@code ***}. */
public final class EmailMasker {

    /**
     * Group 1 is the kept first character and group 2 the domain. The domain needs a final label
     * of two or more letters, so an address like "a@localhost" stays unmasked.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "([A-Za-z0-9._%+'-])[A-Za-z0-9._%+'-]*@([A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,})");

    private EmailMasker() {
        /* utility */
    }

    public static String mask(final String text) {
        // Text without '@' skips the regex; null comes back as null.
        if (text == null || text.indexOf('@') < 0) {
            return text;
        }
        final Matcher matcher = EMAIL.matcher(text);
        return matcher.replaceAll(match -> Matcher.quoteReplacement(match.group(1) + "***@" + match.group(2)));
    }
}
