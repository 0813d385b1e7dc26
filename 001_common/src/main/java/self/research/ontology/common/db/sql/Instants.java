/*
 * Converts time values at the JDBC boundary. Writes go through toDb and reads through read or
 * readLocal, and a null passes through as null.
 */
package self.research.ontology.common.db.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * Time values to and from JDBC. An Instant goes to a timestamptz column as a UTC
 * OffsetDateTime; a LocalDateTime goes to a timestamp column as it is. Null stays null.
 */
public final class Instants {

    private Instants() {}

    /**
     * The UTC offset keeps the same instant and makes the value an OffsetDateTime for a
     * timestamptz column.
     */
    public static OffsetDateTime toDb(Instant instant) {
        return instant == null ? null : instant.atOffset(ZoneOffset.UTC);
    }

    /**
     * Returns its argument unchanged, null included.
     */
    public static LocalDateTime toDb(LocalDateTime time) {
        return time;
    }

    /**
     * Keeps the instant, whatever the offset the driver returns.
     */
    public static Instant fromDb(OffsetDateTime time) {
        return time == null ? null : time.toInstant();
    }

    /** A timestamptz column as an Instant. */
    public static Instant read(ResultSet rs, String column) throws SQLException {
        // A SQL NULL comes back from getObject as null, and fromDb passes it on as null.
        return fromDb(rs.getObject(column, OffsetDateTime.class));
    }

    /** A timestamp column as a LocalDateTime. */
    public static LocalDateTime readLocal(ResultSet rs, String column) throws SQLException {
        return rs.getObject(column, LocalDateTime.class);
    }
}
