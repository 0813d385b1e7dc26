/*
 * Splits lists for SQL work: inChunks hands batches to a callback, and placeholders builds the "?"
 * list that a batch of n values needs.
 */
package self.research.ontology.common.db.sql;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Lists cut for SQL: chunks for batches and placeholder lists for in (...). */
public final class SqlLists {

    private SqlLists() {}

    /** Hands consecutive sublists of at most chunkSize items to action, in order. */
    public static <T> void inChunks(List<T> items, int chunkSize, Consumer<List<T>> action) {
        // With 5 items and a chunk size of 2, action gets indexes 0–1, then 2–3, then 4; with an
        // empty list it is never called.
        for (int from = 0; from < items.size(); from += chunkSize) {
            // subList returns a view of items, so items must not change in size while action runs.
            action.accept(items.subList(from, Math.min(items.size(), from + chunkSize)));
        }
    }

    /** n placeholders: "?, ?, ?". */
    public static String placeholders(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }
}
