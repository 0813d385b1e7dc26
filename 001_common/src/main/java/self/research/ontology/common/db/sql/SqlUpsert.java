/*
 * Builds an upsert SQL string through a Builder: key names the conflict columns, columns sets the
 * insert order, and build joins them into one statement.
 */
package self.research.ontology.common.db.sql;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An insert of the given columns that, on a conflict over the key, overwrites every other
 * column with the inserted value. Placeholders follow the column order.
 */
public final class SqlUpsert {

    private final String sql;

    private SqlUpsert(String sql) {
        this.sql = sql;
    }

    public static Builder into(String table) {
        return new Builder(table);
    }

    public String sql() {
        return sql;
    }

    public static final class Builder {

        private final String table;
        /**
         * Both lists start empty, so a build without key or columns gives an empty column or
         * conflict list.
         */
        private List<String> key = List.of();
        private List<String> columns = List.of();

        private Builder(String table) {
            this.table = table;
        }

        public Builder key(String... columns) {
            this.key = List.of(columns);
            return this;
        }

        public Builder columns(String... columns) {
            this.columns = List.of(columns);
            return this;
        }

        public SqlUpsert build() {
            // Only non-key columns are updated; excluded.c is the value that was proposed for
            // insert.
            String updates = columns.stream().filter(c -> !key.contains(c))
                    .map(c -> c + " = excluded." + c)
                    .collect(Collectors.joining(", "));
            // For into("t").key("id").columns("id", "name") this gives "insert into t (id, name)
            // values (?, ?) on conflict (id) do update set name = excluded.name"; if every column
            // is a key, there is nothing to set and it uses do nothing.
            return new SqlUpsert("insert into " + table + " (" + String.join(", ", columns)
                    + ") values (" + SqlLists.placeholders(columns.size()) + ") on conflict ("
                    + String.join(", ", key) + ") "
                    + (updates.isEmpty() ? "do nothing" : "do update set " + updates));
        }
    }
}
