/*
 * Deletes, on a schedule, the expired rows of every ExpiringTable bean Spring injects, with one
 * SQL delete per table, and adds up the deleted row counts. The first run comes one interval after
 * startup, and each later run starts one interval after the previous run ends.
 */
package self.research.ontology.owlEditor.config;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import self.research.ontology.common.db.ExpiringTable;

/**
 * Deletes, now and then, the rows of every registered {@link ExpiringTable} whose expires_at has
 * passed. The interval is ontocode.expiry.sweep-interval (default ten minutes).
 */
@Component
@EnableScheduling
public class ExpiredRowsSweeper {

    private static final Logger log = LoggerFactory.getLogger(ExpiredRowsSweeper.class);

    private final JdbcTemplate jdbc;
    /**
     * Every ExpiringTable bean in the context; with an empty list each sweep does nothing and
     * returns 0.
     */
    private final List<ExpiringTable> tables;

    public ExpiredRowsSweeper(JdbcTemplate jdbc, List<ExpiringTable> tables) {
        this.jdbc = jdbc;
        this.tables = tables;
    }

    /** A failing table is logged and the others are still swept. Returns the rows deleted. */
    @Scheduled(initialDelayString = "${ontocode.expiry.sweep-interval:PT10M}",
            fixedDelayString = "${ontocode.expiry.sweep-interval:PT10M}")
    public int sweep() {
        int deleted = 0;
        // The delete uses the database's now() and a strict less-than, so a row whose expires_at
        // equals now stays until the next sweep.
        for (ExpiringTable table : tables) {
            // Each table gets its own try, so one failing delete leaves the other tables swept and
            // only lowers the returned count.
            try {
                // The table name comes from a registered bean, never from a request.
                deleted += jdbc.update("delete from " + table.table() + " where expires_at < now()");
            } catch (RuntimeException e) {
                // Only the message is logged, at warn, and the exception is not rethrown, so later
                // tables and later sweeps still run.
                log.warn("[Expiry] Expired rows of {} could not be deleted: {}", table.table(), e.getMessage());
            }
        }
        return deleted;
    }
}
