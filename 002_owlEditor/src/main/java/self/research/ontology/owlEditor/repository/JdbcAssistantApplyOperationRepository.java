/*
 * Stores assistant apply operations as rows of assistant_apply_operation through an upsert keyed
 * on id, and reads them back through one column list and one row mapper. save first assigns an id
 * when none is usable, then writes every column, so a later save with the same id overwrites the
 * row. Status filters bind the enum names to a single any(?) parameter, and timestamps convert
 * through Instants in both directions.
 */
package self.research.ontology.owlEditor.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.document.AssistantApplyOperationDocument;

/**
 * Assistant apply operations on the relational store (table {@code
 * assistant_apply_operation}); missing ids are generated on save.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcAssistantApplyOperationRepository implements AssistantApplyOperationRepository {

    /**
     * This one column order is shared by the select list and the upsert, and save binds its
     * arguments in exactly this order, so adding a column means changing both.
     */
    private static final String[] COLUMN_LIST = {
            "id", "project_id", "group_id", "session_id", "actor", "target_path", "status",
            "snapshot_path", "failure_reason", "resolution", "created_at", "updated_at", "resolved_at"
    };
    private static final String COLUMNS = String.join(", ", COLUMN_LIST);
    /**
     * Built once when the class loads, with id as the conflict key, and reused by every save.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("assistant_apply_operation")
            .key("id")
            .columns(COLUMN_LIST)
            .build();

    /**
     * Ignores the row number and delegates to read, so every query maps columns the same way.
     */
    private static final RowMapper<AssistantApplyOperationDocument> MAPPER = (rs, n) -> read(rs);

    private final JdbcTemplate jdbc;

    public JdbcAssistantApplyOperationRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public AssistantApplyOperationDocument save(AssistantApplyOperationDocument operation) {
        // A blank id counts as missing too, so an id of only spaces is replaced, and the caller
        // sees the new id on the returned object.
        if (operation.getId() == null || operation.getId().isBlank()) {
            operation.setId(Ids.newObjectId());
        }
        // Arguments must follow COLUMN_LIST order. A null status is written as null, and each
        // timestamp goes through Instants.toDb.
        EditorSql.update(jdbc, UPSERT.sql(),
                operation.getId(),
                operation.getProjectId(),
                operation.getGroupId(),
                operation.getSessionId(),
                operation.getActor(),
                operation.getTargetPath(),
                operation.getStatus() == null ? null : operation.getStatus().name(),
                operation.getSnapshotPath(),
                operation.getFailureReason(),
                operation.getResolution(),
                Instants.toDb(operation.getCreatedAt()),
                Instants.toDb(operation.getUpdatedAt()),
                Instants.toDb(operation.getResolvedAt()));
        // Returns the same instance it was given, which now carries its id.
        return operation;
    }

    @Override
    public Optional<AssistantApplyOperationDocument> findById(String id) {
        return EditorSql.first(EditorSql.query(jdbc, select("id = ?"), MAPPER, id));
    }

    @Override
    public Optional<AssistantApplyOperationDocument> findFirstByGroupIdOrderByCreatedAtDesc(String groupId) {
        // Picks the latest operation of the group. Rows without created_at sort last, and id desc
        // breaks ties between equal timestamps.
        return EditorSql.first(EditorSql.query(jdbc,
                select("group_id = ?") + " order by created_at desc nulls last, id desc limit 1",
                MAPPER, groupId));
    }

    @Override
    public List<AssistantApplyOperationDocument> findByStatusIn(
            Collection<AssistantApplyOperationDocument.ApplyOperationStatus> statuses) {
        // Oldest first, with rows lacking created_at placed first and id as the tie-breaker.
        return EditorSql.query(jdbc,
                select("status = any(?)") + " order by created_at asc nulls first, id",
                MAPPER, names(statuses));
    }

    @Override
    public List<AssistantApplyOperationDocument> findByProjectIdAndStatusIn(String projectId,
                                                                            Collection<AssistantApplyOperationDocument.ApplyOperationStatus> statuses) {
        // Same ordering as findByStatusIn, narrowed to one project.
        return EditorSql.query(jdbc,
                select("project_id = ? and status = any(?)") + " order by created_at asc nulls first, id",
                MAPPER, projectId, names(statuses));
    }

    @Override
    public long deleteByStatusInAndUpdatedAtBefore(
            Collection<AssistantApplyOperationDocument.ApplyOperationStatus> statuses, Instant cutoff) {
        // Returns the affected-row count. Rows with a null updated_at are never deleted, because
        // comparing null with the cutoff is not true.
        return EditorSql.update(jdbc,
                "delete from assistant_apply_operation where status = any(?) and updated_at < ?",
                names(statuses),
                Instants.toDb(cutoff));
    }

    /**
     * Converts statuses to enum names, which matches how save stores the status column. A null
     * collection throws here.
     */
    private static List<String> names(
            Collection<AssistantApplyOperationDocument.ApplyOperationStatus> statuses) {
        return statuses.stream().map(Enum::name).toList();
    }

    /**
     * Takes a fixed where clause with ? placeholders, and the values are bound as query arguments
     * rather than built into the text.
     */
    private static String select(String where) {
        return "select " + COLUMNS + " from assistant_apply_operation where " + where;
    }

    private static AssistantApplyOperationDocument read(ResultSet rs) throws SQLException {
        // The status is read first so that a null column stays null instead of reaching valueOf. A
        // stored name that is not in the enum makes valueOf throw IllegalArgumentException.
        String status = rs.getString("status");
        return AssistantApplyOperationDocument.builder()
                .id(rs.getString("id"))
                .projectId(rs.getString("project_id"))
                .groupId(rs.getString("group_id"))
                .sessionId(rs.getString("session_id"))
                .actor(rs.getString("actor"))
                .targetPath(rs.getString("target_path"))
                .status(status == null ? null : AssistantApplyOperationDocument.ApplyOperationStatus.valueOf(status))
                .snapshotPath(rs.getString("snapshot_path"))
                .failureReason(rs.getString("failure_reason"))
                .resolution(rs.getString("resolution"))
                .createdAt(Instants.read(rs, "created_at"))
                .updatedAt(Instants.read(rs, "updated_at"))
                .resolvedAt(Instants.read(rs, "resolved_at"))
                .build();
    }
}
