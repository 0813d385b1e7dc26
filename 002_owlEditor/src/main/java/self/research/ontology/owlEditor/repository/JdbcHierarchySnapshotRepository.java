package self.research.ontology.owlEditor.repository;

import java.util.Date;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.owlEditor.document.HierarchySnapshotDoc;

/**
 * Hierarchy snapshot store backed by the {@code hierarchy_snapshot} table. Metadata reads select only
 * the metadata columns; the {@code payload} column is loaded only by {@link #findWithPayload(String)}.
 *
 * <p>Rows whose {@code expires_at} is set and not in the future are treated as absent.
 * The {@code on conflict ... payload = coalesce(excluded.payload, ...)} clause makes the upsert
 * metadata-safe: a {@code save(doc, null)} only touches metadata and KEEPS the existing payload.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcHierarchySnapshotRepository implements HierarchySnapshotRepository {

    /**
     * A row with a null expires_at never expires, and one whose expires_at equals the database
     * clock already counts as expired. The comparison uses the database's now(), not the JVM
     * clock.
     */
    private static final String LIVE = "(expires_at is null or expires_at > now())";

    /** Metadata-only columns: deliberately no {@code payload}, so readers never load it. */
    private static final String META_COLUMNS =
            "project_id, status, algorithm_version, revision, built_at, error_message, top_level_total, "
                    + "top_level_computed_limit, meta, expires_at";

    /**
     * The eleven placeholders must stay in the order of the arguments in save. On a project_id
     * conflict every metadata column is overwritten, so a null expires_at clears an existing
     * expiry. Only payload survives a null.
     */
    private static final String UPSERT =
            "insert into hierarchy_snapshot (project_id, status, algorithm_version, revision, built_at, "
                    + "error_message, top_level_total, top_level_computed_limit, meta, payload, expires_at) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                    + "on conflict (project_id) do update set status = excluded.status, "
                    + "algorithm_version = excluded.algorithm_version, revision = excluded.revision, "
                    + "built_at = excluded.built_at, error_message = excluded.error_message, "
                    + "top_level_total = excluded.top_level_total, "
                    + "top_level_computed_limit = excluded.top_level_computed_limit, "
                    + "meta = excluded.meta, payload = coalesce(excluded.payload, hierarchy_snapshot.payload), "
                    + "expires_at = excluded.expires_at";

    /**
     * This reads only META_COLUMNS, so it serves both the metadata select and findWithPayload's
     * select *. A SQL null in built_at or the top-level counts reads as 0. A null or unknown
     * status makes valueOf throw.
     */
    private static final RowMapper<HierarchySnapshotDoc> MAPPER = (rs, n) -> {
        HierarchySnapshotDoc d = new HierarchySnapshotDoc();
        d.setProjectId(rs.getString("project_id"));
        d.setStatus(HierarchySnapshotDoc.Status.valueOf(rs.getString("status")));
        d.setAlgorithmVersion(rs.getString("algorithm_version"));
        d.setRevision(rs.getString("revision"));
        d.setBuiltAt(rs.getLong("built_at"));
        d.setErrorMessage(rs.getString("error_message"));
        d.setTopLevelTotal(rs.getInt("top_level_total"));
        d.setTopLevelComputedLimit(rs.getInt("top_level_computed_limit"));
        d.setMeta(EditorSql.readMap(rs, "meta"));
        // A null expires_at stays null rather than becoming a Date.
        d.setExpiresAt(Instants.read(rs, "expires_at") == null ? null : Date.from(Instants.read(rs, "expires_at")));
        return d;
    };

    private final JdbcTemplate jdbc;

    public JdbcHierarchySnapshotRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public Optional<HierarchySnapshotDoc> findById(String projectId) {
        return EditorSql.first(EditorSql.query(jdbc,
                "select " + META_COLUMNS + " from hierarchy_snapshot where project_id = ? and " + LIVE,
                MAPPER, projectId));
    }

    @Override
    public Optional<HierarchySnapshotRepository.Stored> findWithPayload(String projectId) {
        // The payload column is read here alongside the shared metadata mapper, and it may be
        // null.
        return EditorSql.first(EditorSql.query(jdbc,
                "select * from hierarchy_snapshot where project_id = ? and " + LIVE,
                (rs, n) -> new HierarchySnapshotRepository.Stored(MAPPER.mapRow(rs, n), rs.getString("payload")),
                projectId));
    }

    @Override
    public void save(HierarchySnapshotDoc doc, String payloadJson) {
        // payloadJson == null -> metadata-only write; the coalesce keeps the existing payload intact
        // (pass a non-null payload to REPLACE it).
        EditorSql.update(jdbc, UPSERT, doc.getProjectId(), doc.getStatus().name(),
                doc.getAlgorithmVersion(), doc.getRevision(), doc.getBuiltAt(), doc.getErrorMessage(),
                doc.getTopLevelTotal(), doc.getTopLevelComputedLimit(), EditorSql.json(doc.getMeta()),
                payloadJson,
                doc.getExpiresAt() == null ? null : Instants.toDb(doc.getExpiresAt().toInstant()));
    }

    @Override
    public void deleteById(String projectId) {
        // This removes the row whether or not it has expired.
        jdbc.update("delete from hierarchy_snapshot where project_id = ?", projectId);
    }
}
