/*
 * Wraps JdbcTemplate for the editor repositories. query, update and batch first pass their
 * arguments through bindable, which turns every Collection into a String array. json writes a
 * value as a jsonb parameter. The read helpers turn JSON, text[] and nullable numeric or timestamp
 * columns back into Java values and map SQL NULL to null. One shared ObjectMapper serves both
 * directions, so JSON is written and read with the same settings.
 */
package self.research.ontology.owlEditor.repository;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameterValue;

import self.research.ontology.common.db.sql.Instants;

/**
 * JdbcTemplate calls as the repositories use them. A Collection argument is bound as a SQL
 * array, and json() values as jsonb.
 */
final class EditorSql {

    /**
     * Type tokens let Jackson read a JSON object as a typed map, and one instance of each is
     * reused.
     */
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {};
    private static final TypeReference<Map<String, String>> STRING_MAP = new TypeReference<>() {};

    /**
     * Dates are written as ISO strings, and unknown fields are ignored, as in the document
     * snapshots.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .findAndRegisterModules()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Static helpers only, so it is never instantiated.
     */
    private EditorSql() {}

    /**
     * Arguments are converted before binding, and the mapper runs once per result row.
     */
    static <T> List<T> query(JdbcTemplate jdbc, String sql, RowMapper<T> mapper, Object... args) {
        return jdbc.query(sql, mapper, bindable(args));
    }

    static <T> Optional<T> first(List<T> rows) {
        // Takes only the first row even when more match, and a first row mapped to null also gives
        // empty because ofNullable is used.
        return rows.isEmpty() ? Optional.empty() : Optional.ofNullable(rows.get(0));
    }

    /**
     * Returns the affected row count that JdbcTemplate reports.
     */
    static int update(JdbcTemplate jdbc, String sql, Object... args) {
        return jdbc.update(sql, bindable(args));
    }

    /** Runs one statement per row and returns the rows they touched together. */
    static int batch(JdbcTemplate jdbc, String sql, List<Object[]> rows) {
        // An empty batch returns 0 without reaching the database.
        if (rows.isEmpty()) return 0;
        List<Object[]> bound = new ArrayList<>(rows.size());
        // Every row is converted, so collections inside batch rows become arrays as well.
        for (Object[] row : rows) bound.add(bindable(row));
        int total = 0;
        // Example: counts of 1, 1 and -2 add up to 3, the two known rows plus one for the unknown
        // count.
        for (int count : jdbc.batchUpdate(sql, bound)) {
            // A driver that cannot tell the count reports a negative value; that row counts once.
            total += count >= 0 ? count : 1;
        }
        return total;
    }

    /** The value as a jsonb parameter; null gives SQL NULL. */
    static Object json(Object value) {
        // Returning plain null makes the statement bind SQL NULL instead of the JSON text null
        // that serialising null would give.
        if (value == null) return null;
        try {
            // Types.OTHER with the JSON text leaves the conversion to the database, and callers
            // still write cast(? as jsonb) in the SQL, as JdbcBlobStore does.
            return new SqlParameterValue(Types.OTHER, MAPPER.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            // Wraps the checked exception in an unchecked one, so json() can be called inline in
            // argument lists.
            throw new IllegalArgumentException("Value could not be written as JSON: " + e.getMessage(), e);
        }
    }

    static <T> T readJson(ResultSet rs, String column, TypeReference<T> type) throws SQLException {
        // Reads the column as text, and SQL NULL gives null without calling Jackson.
        String text = rs.getString(column);
        if (text == null) return null;
        try {
            return MAPPER.readValue(text, type);
        } catch (JsonProcessingException e) {
            // Rethrown as SQLException so it can leave a RowMapper, whose signature allows only
            // that, after which JdbcTemplate translates it.
            throw new SQLException("Column " + column + " holds unreadable JSON: " + e.getMessage(), e);
        }
    }

    static Map<String, Object> readMap(ResultSet rs, String column) throws SQLException {
        // Null for SQL NULL; otherwise numbers, lists and nested objects come back as Jackson's
        // default Java types.
        return readJson(rs, column, MAP);
    }

    static Map<String, String> readStringMap(ResultSet rs, String column) throws SQLException {
        return readJson(rs, column, STRING_MAP);
    }

    /** A text[] column as a list; null for SQL NULL. */
    static List<String> readList(ResultSet rs, String column) throws SQLException {
        // getArray gives null only for SQL NULL, so an empty array stays distinct and yields an
        // empty list.
        Array array = rs.getArray(column);
        if (array == null) return null;
        List<String> out = new ArrayList<>();
        // Elements are turned into strings, but a null element stays null, because null is passed
        // to Objects.toString as the default.
        for (Object element : (Object[]) array.getArray()) out.add(Objects.toString(element, null));
        return out;
    }

    static Date readDate(ResultSet rs, String column) throws SQLException {
        // Copied into a plain Date, so callers never hold the Timestamp subclass, and any
        // precision below a millisecond is dropped.
        Timestamp ts = rs.getTimestamp(column);
        return ts == null ? null : new Date(ts.getTime());
    }

    static Integer readInt(ResultSet rs, String column) throws SQLException {
        // getInt gives 0 for SQL NULL, so wasNull is what tells a stored 0 from NULL, which
        // becomes null here.
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    static Long readLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    static Object toDb(Date date) {
        // Goes through the same Instants.toDb conversion used for Instant values, and null stays
        // null.
        return date == null ? null : Instants.toDb(date.toInstant());
    }

    /** Collections become String arrays, which the driver binds as SQL arrays. */
    private static Object[] bindable(Object[] args) {
        // Works on a clone, so the caller's array keeps its collections.
        Object[] out = args.clone();
        for (int i = 0; i < out.length; i++) {
            if (out[i] instanceof Collection<?> values) {
                // Example: List.of("a", 7) binds as the array {"a", "7"}, and a null element stays
                // null. Non-collection values, arrays included, pass through unchanged.
                out[i] = values.stream().map(v -> Objects.toString(v, null)).toArray(String[]::new);
            }
        }
        return out;
    }
}
