package self.research.ontology.owlEditor.service.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Compiled search predicate shared by every {@link EntitySearch} tab.
 *
 * <p>Plain (non-regex) queries are compared with {@link String#regionMatches}
 * so they keep substring semantics with no regex escaping; regex queries
 * compile a flagged {@link Pattern} and use {@code find()} (unanchored).
 *
 * <p>Regex bodies are not ReDoS-proof: a pathological pattern can run
 * catastrophically while being read from a {@link CharSequence}, which a
 * post-hoc timer cannot interrupt. {@link #find(String)} therefore hands Java
 * regex a {@link DeadlineCharSequence} that checks the deadline on {@code
 * charAt} (every 4096 calls) and aborts via {@link SearchTimeoutException}.
 */
public final class SearchMatcher {

    /** Upper bound on the user-supplied text length for compiled patterns. */
    public static final int MAX_REGEX_LENGTH = 200;

    /** Cap on collected highlight ranges per value (keeps payloads small). */
    public static final int MAX_RANGES_PER_VALUE = 20;

    /** Soft wall-clock budget for one {@link #find(String)} evaluation. */
    private static final long REGEX_BUDGET_NANOS = 200_000_000L;

    private final String raw;
    /**
     * Null both for plain matchers and for empty queries.
     */
    private final Pattern pattern; // null for plain (non-regex)
    private final boolean regex;
    private final boolean caseSensitive;
    private final boolean wholeWords;
    /**
     * Holds Java text for raw regex queries and an XPath-escaped body for ignore-whitespace
     * queries.
     */
    private final String prefilter; // SPARQL REGEX prefilter body else null

    private SearchMatcher(String raw, Pattern pattern, boolean regex,
                          boolean caseSensitive, boolean wholeWords, String prefilter) {
        this.raw = raw;
        this.pattern = pattern;
        this.regex = regex;
        this.caseSensitive = caseSensitive;
        this.wholeWords = wholeWords;
        this.prefilter = prefilter;
    }

    /** Plain case-insensitive substring matcher. */
    public static SearchMatcher plain(String query) {
        // A null query becomes "", so isEmpty() is true and find() returns nothing.
        String trimmed = query == null ? "" : query.trim();
        return new SearchMatcher(trimmed, null, false, false, false, null);
    }

    /** Java-regex matcher; throws IllegalArgumentException on bad input. */
    public static SearchMatcher regex(String query) {
        String trimmed = query == null ? "" : query.trim();
        // The length cap applies to the trimmed text, before compiling.
        if (trimmed.length() > MAX_REGEX_LENGTH) {
            throw new IllegalArgumentException(
                    "Regular expression is longer than " + MAX_REGEX_LENGTH + " characters");
        }
        if (trimmed.isEmpty()) {
            // pattern is unused; find() returns no ranges for an empty query
            return new SearchMatcher("", null, true, false, false, null);
        }
        try {
            // This factory is always case-insensitive; caseSensitive stays false.
            Pattern compiled = Pattern.compile(
                    trimmed, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            return new SearchMatcher(trimmed, compiled, true, false, false, trimmed);
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("Invalid regular expression: " + e.getDescription());
        }
    }

    public static SearchMatcher of(String query, boolean regex) {
        return regex ? regex(query) : plain(query);
    }

    /**
     * Flag-aware compiler. When none of regex, whole-word and ignore-whitespace
     * is set this is a plain substring matcher honouring {@code caseSensitive};
     * otherwise plain text is quoted / regex text used raw, wrapped in the
     * whole-word boundary when requested, matched case-insensitively unless
     * requested, and ignoring whitespace when requested. The raw (trimmed)
     * query is kept for the SPARQL CONTAINS prefilter and empty-checks;
     * {@link #find} uses the compiled pattern.
     */
    public static SearchMatcher of(String query, boolean regex, boolean caseSensitive,
                                   boolean wholeWords, boolean ignoreWhitespace) {
        // Plain mode compiles nothing, so no length cap applies.
        if (!regex && !wholeWords && !ignoreWhitespace) {
            String trimmed = query == null ? "" : query.trim();
            return new SearchMatcher(trimmed, null, false, caseSensitive, false, null);
        }
        String trimmed = query == null ? "" : query.trim();
        if (trimmed.length() > MAX_REGEX_LENGTH) {
            throw new IllegalArgumentException(
                    "Search text is longer than " + MAX_REGEX_LENGTH + " characters");
        }
        // Empty text gives a matcher with no pattern; isEmpty() short-circuits search.
        if (trimmed.isEmpty()) {
            return new SearchMatcher("", null, regex, caseSensitive, false, null);
        }
        String body;
        String prefilter;
        if (regex) {
            // the user pattern is used as-is for both the matcher and the prefilter
            body = trimmed;
            prefilter = trimmed;
        } else if (ignoreWhitespace) {
            StringBuilder quoted = new StringBuilder();
            StringBuilder xpath = new StringBuilder();
            // Example: "a b.c" gives body \Qa\E\s*\Qb\E\s*\Q.\E\s*\Qc\E and prefilter
            // a\s*b\s*\.\s*c.
            for (int i = 0; i < trimmed.length(); i++) {
                char c = trimmed.charAt(i);
                if (Character.isWhitespace(c)) {
                    continue; // whitespace is dropped; \s* goes between the remaining chars
                }
                if (quoted.length() > 0) {
                    quoted.append("\\s*");
                    xpath.append("\\s*");
                }
                quoted.append(Pattern.quote(String.valueOf(c)));
                // The prefilter goes into SPARQL REGEX, so metacharacters are backslash-escaped
                // instead of quoted with \Q..\E.
                xpath.append(XPATH_META.indexOf(c) >= 0 ? "\\" + c : String.valueOf(c));
            }
            body = quoted.toString();
            prefilter = xpath.toString();
        } else {
            body = Pattern.quote(trimmed);
            prefilter = null; // plain text: the SPARQL CONTAINS prefilter is used
        }
        if (wholeWords) {
            // Letters, digits and underscore count as word characters on either side; the
            // non-capturing group keeps an alternation such as cat|dog fully inside both
            // boundaries.
            body = "(?<![\\p{L}\\p{N}_])(?:" + body + ")(?![\\p{L}\\p{N}_])";
        }
        // UNICODE_CASE only has effect together with CASE_INSENSITIVE.
        int flags = Pattern.UNICODE_CASE | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
        try {
            return new SearchMatcher(trimmed,
                    Pattern.compile(body, flags), regex, caseSensitive, wholeWords, prefilter);
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("Invalid regular expression: " + e.getDescription());
        }
    }

    /**
     * Characters escaped in the ignore-whitespace prefilter.
     */
    private static final String XPATH_META = "\\|.-^?*+{}()[]$";

    public boolean isWholeWords() {
        return wholeWords;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Body for the SPARQL REGEX prefilter, or null when a plain CONTAINS
     * superset suffices (plain text without ignore-whitespace).
     */
    public String prefilterRegex() {
        return prefilter;
    }

    public boolean isEmpty() {
        return raw.isEmpty();
    }

    public boolean isRegex() {
        return regex;
    }

    /** Original (trimmed) query text, used to build the SPARQL prefilter. */
    public String raw() {
        return raw;
    }

    /** Lower-cased query for the plain-mode SPARQL {@code CONTAINS} filter. */
    public String lowerNeedle() {
        // Locale.ROOT keeps lowering independent of the JVM default locale.
        return raw.toLowerCase(Locale.ROOT);
    }

    /**
     * Match ranges in {@code text}, capped at {@link #MAX_RANGES_PER_VALUE}.
     * Plain mode is a substring search that ignores case unless case-sensitive;
     * a {@link SearchTimeoutException} from the deadline-guarded regex run
     * propagates to the caller.
     */
    public List<int[]> find(String text) {
        List<int[]> ranges = new ArrayList<>();
        if (raw.isEmpty() || text == null || text.isEmpty()) {
            return ranges;
        }
        if (pattern == null) {
            int len = raw.length();
            // Matches do not overlap: "aa" in "aaaa" gives [0,2] and [2,4].
            for (int i = 0; i + len <= text.length() && ranges.size() < MAX_RANGES_PER_VALUE;) {
                if (text.regionMatches(!caseSensitive, i, raw, 0, len)) {
                    ranges.add(new int[]{i, i + len});
                    i += len;
                } else {
                    i++;
                }
            }
            return ranges;
        }
        // The 200 ms budget starts fresh for each find() call, i.e. per value.
        Matcher m = pattern.matcher(
                new DeadlineCharSequence(text, System.nanoTime() + REGEX_BUDGET_NANOS));
        while (ranges.size() < MAX_RANGES_PER_VALUE && m.find()) {
            // Empty matches, e.g. from a*, are not reported; Matcher.find() still advances past
            // them, so the loop ends.
            if (m.end() > m.start()) {
                ranges.add(new int[]{m.start(), m.end()});
            }
        }
        return ranges;
    }

    /** Thrown when a single value cannot be evaluated within budget. */
    public static final class SearchTimeoutException extends RuntimeException {
        public SearchTimeoutException() {
            super("Regular expression took too long to evaluate");
        }
    }

    /** Deadline probe: an int increment per charAt, the clock read every 4096 calls. */
    private static final class DeadlineCharSequence implements CharSequence {
        private final CharSequence inner;
        private final long deadline;
        private int calls;

        DeadlineCharSequence(CharSequence inner, long deadline) {
            this.inner = inner;
            this.deadline = deadline;
        }

        @Override
        public char charAt(int index) {
            // The mask reads the clock every 4096 calls; it keeps cycling even after the counter
            // wraps past Integer.MAX_VALUE.
            if ((++calls & 0xFFF) == 0 && System.nanoTime() > deadline) {
                throw new SearchTimeoutException();
            }
            return inner.charAt(index);
        }

        @Override
        public int length() {
            return inner.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Slices keep the same deadline so reads through them are still checked; their call
            // counter starts at zero.
            return new DeadlineCharSequence(inner.subSequence(start, end), deadline);
        }

        @Override
        public String toString() {
            return inner.toString();
        }
    }
}
