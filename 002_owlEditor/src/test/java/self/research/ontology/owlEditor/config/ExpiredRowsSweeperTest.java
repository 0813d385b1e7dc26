/*
 * Checks that one sweep removes rows whose expires_at has passed from every table in TABLES, and
 * keeps rows that expire later or have a null expires_at. For each table the test inserts three
 * rows with fresh ids: one expired a second ago, one due in ten minutes and one with no expiry. It
 * then runs the sweeper once and checks that only the last two remain in each table.
 */
package self.research.ontology.owlEditor.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import self.research.ontology.common.db.sql.Ids;

@SpringBootTest
class ExpiredRowsSweeperTest {

    /**
     * Every table here must have an expires_at column and a string key column; key() picks the key
     * column's name for each table.
     */
    private static final List<String> TABLES = List.of("hierarchy_snapshot", "top_level_class_cache",
            "assistant_session", "assistant_edit_group", "assistant_audit", "assistant_idempotency");

    @Autowired ExpiredRowsSweeper sweeper;
    @Autowired JdbcTemplate jdbc;

    @Test
    void expiredRowsOfEveryRegisteredTableAreDeleted() {
        String expired = Ids.newObjectId();
        String live = Ids.newObjectId();
        String never = Ids.newObjectId();
        for (String table : TABLES) {
            // hierarchy_snapshot also needs a status value on insert, so its statement adds a
            // 'READY' status column; the other tables take only the key and the expiry.
            String status = table.equals("hierarchy_snapshot") ? ", status) values (?, ?, 'READY')" : ") values (?, ?)";
            String insert = "insert into " + table + " (" + key(table) + ", expires_at" + status;
            jdbc.update(insert, expired, Timestamp.from(Instant.now().minusSeconds(1)));
            jdbc.update(insert, live, Timestamp.from(Instant.now().plusSeconds(600)));
            jdbc.update(insert, never, null);
        }

        // At least one row per table must go. The count may also include other expired rows
        // already in these tables, so it is not matched exactly.
        assertThat(sweeper.sweep()).isGreaterThanOrEqualTo(TABLES.size());

        for (String table : TABLES) {
            assertThat(jdbc.queryForList("select " + key(table) + " from " + table + " where " + key(table) + " in (?, ?, ?)",
                    String.class, expired, live, never)).as(table).containsExactlyInAnyOrder(live, never);
        }
    }

    private static String key(String table) {
        // The two cache tables are keyed by project_id, and the rest by id.
        return table.startsWith("hierarchy") || table.startsWith("top_level") ? "project_id" : "id";
    }
}
