/*
 * Names a table whose rows expire; of only wraps the name in the record.
 */
package self.research.ontology.common.db;

/**
 * A table whose rows carry an {@code expires_at} time; rows past it are deleted while the
 * service runs.
 */
public record ExpiringTable(String table) {

    public static ExpiringTable of(String table) {
        return new ExpiringTable(table);
    }
}
