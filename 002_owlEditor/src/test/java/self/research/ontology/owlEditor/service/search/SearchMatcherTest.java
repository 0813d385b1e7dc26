/*
 * Checks SearchMatcher on its own. find returns each match as a {start, end} pair with an
 * exclusive end, and of takes text, regex, case-sensitive, whole-word and ignore-whitespace flags
 * in the order these cases use them. It also covers the escaped prefilter pattern and the checks
 * and time limit on user regexes.
 */
package self.research.ontology.owlEditor.service.search;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class SearchMatcherTest {

    @Test
    void wholeWordsKeepTheWholeAlternationInsideTheBoundaries() {
        SearchMatcher cat = SearchMatcher.of("cat", false, false, true, false);
        // "concat" ends in "cat", but the match does not start a word, and in "cat_food" the
        // underscore is a word character, so that fails as well.
        assertThat(cat.find("concat")).isEmpty();
        assertThat(cat.find("a Cat sat")).containsExactly(new int[]{2, 5});
        assertThat(cat.find("cat_food")).isEmpty();

        SearchMatcher either = SearchMatcher.of("cat|dog", true, false, true, false);
        assertThat(either.find("catalog")).isEmpty();
        // The boundaries wrap the whole alternation, so the "dog" inside "hotdog" is skipped and
        // only the second word matches, from 7 to 10.
        assertThat(either.find("hotdog dog")).containsExactly(new int[]{7, 10});
    }

    @Test
    void caseIsIgnoredUnlessAsked() {
        assertThat(SearchMatcher.plain("PER").find("Person")).containsExactly(new int[]{0, 3});
        assertThat(SearchMatcher.of("PER", false, true, false, false).find("Person")).isEmpty();
        // Matches do not overlap: after the match from 0 to 2, the search resumes at 2.
        assertThat(SearchMatcher.of("aa", false, true, false, false).find("aaaa"))
                .containsExactly(new int[]{0, 2}, new int[]{2, 4});
    }

    @Test
    void ignoredWhitespaceMatchesAcrossSpacesAndEscapesThePrefilter() {
        SearchMatcher m = SearchMatcher.of("a b.c", false, false, false, true);
        assertThat(m.find("xAb.C")).containsExactly(new int[]{1, 5});
        // The \s* placed between characters lets spaces appear anywhere, so the match covers the
        // whole string from 0 to 8.
        assertThat(m.find("a  b . c")).containsExactly(new int[]{0, 8});
        assertThat(m.find("abxc")).isEmpty();
        // The dot is taken literally and escaped, which is also why "abxc" found no match.
        assertThat(m.prefilterRegex()).isEqualTo("a\\s*b\\s*\\.\\s*c");
    }

    @Test
    void regexIsCheckedAndRunsWithinItsTimeBudget() {
        assertThatThrownBy(() -> SearchMatcher.regex("a(")).isInstanceOf(IllegalArgumentException.class);
        // A pattern of 201 characters is over the length limit.
        assertThatThrownBy(() -> SearchMatcher.regex("a".repeat(201))).isInstanceOf(IllegalArgumentException.class);
        // A pattern that can only match the empty string here yields no spans.
        assertThat(SearchMatcher.regex("a*").find("bbb")).isEmpty();

        SearchMatcher slow = SearchMatcher.regex("((a+)+)+c");
        long start = System.nanoTime();
        // Nested quantifiers backtrack exponentially on a near match, and the matcher must throw
        // its timeout within the two seconds checked below.
        assertThatThrownBy(() -> slow.find("a".repeat(30) + "!"))
                .isInstanceOf(SearchMatcher.SearchTimeoutException.class);
        assertThat(System.nanoTime() - start).isLessThan(2_000_000_000L);
    }
}
