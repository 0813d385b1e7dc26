/*
 * Persists assistant audit entries into the assistant_audit table through one upsert keyed on id,
 * so saving the same id again overwrites the earlier row. save assigns a fresh id when the entry
 * has none and derives the retention marker from the creation time before writing all columns in a
 * single statement.
 */
package self.research.ontology.owlEditor.repository;

import java.time.Duration;
import java.time.Instant;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.document.AssistantAuditEntryDocument;

/**
 * Stores assistant audit entries. {@code expires_at} carries the 90-day
 * retention marker, derived from the entry's creation time.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcAssistantAuditRepository implements AssistantAuditRepository {

    /** The retention horizon. */
    public static final Duration RETENTION = Duration.ofDays(90);

    /**
     * The positional arguments in save must follow this column order exactly, so a new column
     * needs its value added at the same position there.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("assistant_audit")
            .key("id")
            .columns("id", "actor", "project_id", "session_id", "group_id", "operation", "source_revision",
                    "provider", "model", "outcome", "error_code", "detail", "created_at", "expires_at")
            .build();

    private final JdbcTemplate jdbc;

    public JdbcAssistantAuditRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public AssistantAuditEntryDocument save(AssistantAuditEntryDocument e) {
        // A null or blank id is replaced before the write, and the caller sees the new id on the
        // returned instance, which is the same object passed in.
        if (e.getId() == null || e.getId().isBlank()) {
            e.setId(Ids.newObjectId());
        }
        // A null creation time leaves expires_at null too; an entry created at time T is marked to
        // expire at T plus 90 days.
        Instant expiresAt = e.getCreatedAt() == null ? null : e.getCreatedAt().plus(RETENTION);
        EditorSql.update(jdbc, UPSERT.sql(),
                e.getId(), e.getActor(), e.getProjectId(), e.getSessionId(), e.getGroupId(),
                e.getOperation(), e.getSourceRevision(), e.getProvider(), e.getModel(),
                e.getOutcome(), e.getErrorCode(), e.getDetail(),
                Instants.toDb(e.getCreatedAt()), Instants.toDb(expiresAt));
        return e;
    }
}
