/*
 * Persists per-project, per-user draft sessions in draft_session through JdbcTemplate, and is
 * active when ontocode.db.impl is jdbc or unset. save uses a plain insert for sessions without an
 * id and the id-keyed upsert otherwise, and both statements bind the same nine values in the same
 * column order. Reads map rows through MAPPER. findByUserIdStartingWith escapes LIKE wildcards so
 * that the prefix matches literally.
 */
package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftSession;

/**
 * The per-(project, user) draft session over the {@code draft_session} table.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcDraftSessionRepository implements DraftSessionRepository {

    /**
     * plainInsert repeats this column list, and both statements take parameters in this order, so
     * the two must change together.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("draft_session").key("id")
            .columns("id", "project_id", "user_id", "baseline_main_revision",
                    "baseline_main_triple_count", "baseline_at", "baseline_snapshot_path",
                    "copy_status", "prefixes")
            .build();

    private static final RowMapper<DraftSession> MAPPER = (rs, rowNum) -> {
        DraftSession session = new DraftSession();
        session.setId(rs.getString("id"));
        session.setProjectId(rs.getString("project_id"));
        session.setUserId(rs.getString("user_id"));
        // JDBC getLong returns 0 for a SQL null, so a session without a baseline revision or
        // triple count reads as zero.
        session.setBaselineMainRevision(rs.getLong("baseline_main_revision"));
        session.setBaselineMainTripleCount(rs.getLong("baseline_main_triple_count"));
        session.setBaselineAt(Instants.readLocal(rs, "baseline_at"));
        session.setBaselineSnapshotPath(rs.getString("baseline_snapshot_path"));
        String status = rs.getString("copy_status");
        // A null copy_status stays null; a value that is not a DraftCopyStatus constant makes
        // valueOf throw.
        session.setCopyStatus(status == null ? null : DraftCopyStatus.valueOf(status));
        session.setPrefixes(EditorSql.readStringMap(rs, "prefixes"));
        return session;
    };

    private final JdbcTemplate jdbc;

    public JdbcDraftSessionRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public DraftSession save(DraftSession session) {
        // Whether the row is new is decided before the id is minted, because afterwards the id is
        // no longer blank.
        boolean newRow = session.getId() == null || session.getId().isBlank();
        if (newRow) {
            // Brand-new session: mint a fresh ObjectId and use a plain INSERT
            // instead of the upsert.
            session.setId(Ids.newObjectId());
        }
        // A new row goes through the plain insert, so a unique-key conflict raises an error
        // instead of overwriting an existing row; a session that already has an id goes through
        // the upsert.
        String sql = newRow ? plainInsert() : UPSERT.sql();
        // The prefixes map is written as JSON by EditorSql.json and read back by readStringMap in
        // MAPPER.
        EditorSql.update(jdbc, sql,
                session.getId(), session.getProjectId(), session.getUserId(),
                session.getBaselineMainRevision(), session.getBaselineMainTripleCount(),
                Instants.toDb(session.getBaselineAt()), session.getBaselineSnapshotPath(),
                session.getCopyStatus() == null ? null : session.getCopyStatus().name(),
                EditorSql.json(session.getPrefixes()));
        return session;
    }

    private static String plainInsert() {
        return "insert into draft_session (id, project_id, user_id, baseline_main_revision, "
                + "baseline_main_triple_count, baseline_at, baseline_snapshot_path, "
                + "copy_status, prefixes) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    @Override
    public Optional<DraftSession> findById(String id) {
        return EditorSql.first(jdbc.query(
                "select * from draft_session where id = ?", MAPPER, id));
    }

    @Override
    public Optional<DraftSession> findByProjectIdAndUserId(String projectId, String userId) {
        // This query sets no order, so if several rows match the pair, the database decides which
        // one EditorSql.first receives first.
        return EditorSql.first(jdbc.query(
                "select * from draft_session where project_id = ? and user_id = ?", MAPPER, projectId, userId));
    }

    @Override
    public List<DraftSession> findByProjectId(String projectId) {
        return jdbc.query(
                "select * from draft_session where project_id = ? order by id", MAPPER, projectId);
    }

    @Override
    public void deleteByProjectIdAndUserId(String projectId, String userId) {
        jdbc.update("delete from draft_session where project_id = ? and user_id = ?", projectId, userId);
    }

    @Override
    public void delete(DraftSession session) {
        // A session that was never saved has a null id and nothing to delete, so the call does
        // nothing.
        if (session.getId() != null) {
            jdbc.update("delete from draft_session where id = ?", session.getId());
        }
    }

    @Override
    public List<DraftSession> findByUserIdStartingWith(String userIdPrefix) {
        // LIKE wildcards ( % and _ ) inside the caller-supplied prefix must
        // match literally — escape them, since a wildcard in the prefix would
        // otherwise match sessions belonging to other users.
        String escaped = userIdPrefix.replace("\\", "\\\\")
                .replace("%", "\\%").replace("_", "\\_");
        // The Java text escape '\\' becomes escape '\' in SQL, naming backslash as the escape
        // character that the replacements above rely on.
        return jdbc.query("select * from draft_session where user_id like ? escape '\\' order by id",
                MAPPER, escaped + "%");
    }
}
