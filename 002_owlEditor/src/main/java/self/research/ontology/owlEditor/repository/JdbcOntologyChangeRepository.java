/*
 * Stores ontology change records in ontology_change and answers history queries on them by
 * project, user, entity, change type, category, session, time window and revert flag. COLUMN_LIST
 * is the single column order shared by the upsert, the select list and args, so bound values and
 * selected columns line up, while read maps each row back by column name. Every list query is
 * built as select(where) plus NEWEST_FIRST, with page appended for the pageable variants, and all
 * reads go through the same MAPPER.
 */
package self.research.ontology.owlEditor.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.model.OntologyChange;

@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcOntologyChangeRepository implements OntologyChangeRepository {

    /**
     * Twenty-one columns; args must return its values in exactly this order, because UPSERT binds
     * them by position.
     */
    private static final String[] COLUMN_LIST = {
            "id", "project_id", "user_id", "username", "changed_at", "change_type", "change_category",
            "entity_iri", "entity_label", "old_value", "new_value", "axiom_before", "axiom_after",
            "description", "comment", "metadata", "reverted", "reverted_by", "reverted_at",
            "session_id", "ip_address"
    };
    /**
     * Explicit column list used by select in place of "select *", so reads fetch only the columns
     * read() maps.
     */
    private static final String COLUMNS = String.join(", ", COLUMN_LIST);
    private static final SqlUpsert UPSERT = SqlUpsert.into("ontology_change").key("id").columns(COLUMN_LIST).build();

    /**
     * Leading space lets this be appended directly to a where clause; null changed_at rows go
     * last, and id desc breaks ties between equal timestamps.
     */
    private static final String NEWEST_FIRST = " order by changed_at desc nulls last, id desc";

    /**
     * The row number is ignored; each row is converted on its own by read.
     */
    private static final RowMapper<OntologyChange> MAPPER = (rs, n) -> read(rs);

    private final JdbcTemplate jdbc;

    public JdbcOntologyChangeRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public OntologyChange save(OntologyChange change) {
        // A null or blank id is replaced with a generated one before the upsert, so the returned
        // object always carries the id under which it was stored.
        if (change.getId() == null || change.getId().isBlank()) change.setId(Ids.newObjectId());
        EditorSql.update(jdbc, UPSERT.sql(), args(change));
        return change;
    }

    @Override
    public Optional<OntologyChange> findById(String id) {
        return EditorSql.first(jdbc.query(select("id = ?"), MAPPER, id));
    }

    @Override
    public List<OntologyChange> findByProjectIdOrderByTimestampDesc(String projectId) {
        return jdbc.query(select("project_id = ?") + NEWEST_FIRST, MAPPER, projectId);
    }

    @Override
    public List<OntologyChange> findByProjectIdOrderByTimestampDesc(String projectId, Pageable pageable) {
        // Ordering comes before the limit and offset, so a page is a slice of the newest-first
        // list rather than of unsorted rows.
        return jdbc.query(select("project_id = ?") + NEWEST_FIRST + page(pageable), MAPPER, projectId);
    }

    @Override
    public List<OntologyChange> findByUserIdOrderByTimestampDesc(String userId) {
        return jdbc.query(select("user_id = ?") + NEWEST_FIRST, MAPPER, userId);
    }

    @Override
    public List<OntologyChange> findByProjectIdAndEntityIRIOrderByTimestampDesc(String projectId, String entityIRI) {
        return jdbc.query(select("project_id = ? and entity_iri = ?") + NEWEST_FIRST, MAPPER, projectId, entityIRI);
    }

    @Override
    public List<OntologyChange> findByProjectIdAndChangeTypeOrderByTimestampDesc(String projectId, OntologyChange.ChangeType changeType) {
        // A null changeType binds SQL null, and "change_type = null" matches nothing, so that call
        // returns an empty list.
        return jdbc.query(select("project_id = ? and change_type = ?") + NEWEST_FIRST, MAPPER,
                projectId, changeType == null ? null : changeType.name());
    }

    // Both bounds are exclusive.
    @Override
    public List<OntologyChange> findByProjectIdAndTimestampBetweenOrderByTimestampDesc(String projectId,
                                                                                       LocalDateTime start, LocalDateTime end) {
        return jdbc.query(select("project_id = ? and changed_at > ? and changed_at < ?") + NEWEST_FIRST, MAPPER,
                projectId, Instants.toDb(start), Instants.toDb(end));
    }

    @Override
    public List<OntologyChange> findBySessionIdOrderByTimestampDesc(String sessionId) {
        return jdbc.query(select("session_id = ?") + NEWEST_FIRST, MAPPER, sessionId);
    }

    @Override
    public List<OntologyChange> findRecentChanges(String projectId, Pageable pageable) {
        // Only changes whose reverted flag is false are returned, paged the same way as the plain
        // project query.
        return jdbc.query(select("project_id = ? and reverted = false") + NEWEST_FIRST + page(pageable),
                MAPPER, projectId);
    }

    @Override
    public List<OntologyChange> findByProjectIdAndChangeCategoryOrderByTimestampDesc(String projectId, String category) {
        return jdbc.query(select("project_id = ? and change_category = ?") + NEWEST_FIRST, MAPPER, projectId, category);
    }

    @Override
    public List<OntologyChange> findByProjectIdAndRevertedTrueOrderByTimestampDesc(String projectId) {
        return jdbc.query(select("project_id = ? and reverted = true") + NEWEST_FIRST, MAPPER, projectId);
    }

    @Override
    public long countByProjectId(String projectId) {
        // count(*) returns one row, but queryForObject is typed to allow null, so a null result is
        // mapped to zero.
        Long n = jdbc.queryForObject("select count(*) from ontology_change where project_id = ?", Long.class, projectId);
        return n == null ? 0L : n;
    }

    @Override
    public long countByProjectIdAndUserId(String projectId, String userId) {
        Long n = jdbc.queryForObject("select count(*) from ontology_change where project_id = ? and user_id = ?",
                Long.class, projectId, userId);
        return n == null ? 0L : n;
    }

    @Override
    public List<OntologyChange> findByProjectIdAndTimestampAfterOrderByTimestampDesc(String projectId, LocalDateTime after) {
        // The comparison is strict: a change stamped exactly at "after" is excluded.
        return jdbc.query(select("project_id = ? and changed_at > ?") + NEWEST_FIRST, MAPPER, projectId, Instants.toDb(after));
    }

    @Override
    public void deleteByProjectId(String projectId) {
        jdbc.update("delete from ontology_change where project_id = ?", projectId);
    }

    private static String select(String where) {
        // Only fixed where fragments written in this class are concatenated here; caller values
        // always travel as ? parameters.
        return "select " + COLUMNS + " from ontology_change where " + where;
    }

    private static String page(Pageable pageable) {
        // A null or unpaged Pageable adds nothing and returns every match; otherwise, for page 2
        // of size 20, getOffset is 40 and the suffix is " limit 20 offset 40".
        return (pageable == null || pageable.isUnpaged()) ? "" : " limit " + pageable.getPageSize() + " offset " + pageable.getOffset();
    }

    /**
     * The values follow COLUMN_LIST position by position; the model's timestamp fills changed_at,
     * and the change type is stored by enum name so read can turn it back with valueOf.
     */
    private static Object[] args(OntologyChange c) {
        return new Object[] {
                c.getId(), c.getProjectId(), c.getUserId(), c.getUsername(),
                Instants.toDb(c.getTimestamp()),
                c.getChangeType() == null ? null : c.getChangeType().name(),
                c.getChangeCategory(), c.getEntityIRI(), c.getEntityLabel(), c.getOldValue(), c.getNewValue(),
                c.getAxiomBefore(), c.getAxiomAfter(), c.getDescription(), c.getComment(),
                EditorSql.json(c.getMetadata()),
                c.isReverted(), c.getRevertedBy(), Instants.toDb(c.getRevertedAt()),
                c.getSessionId(), c.getIpAddress()
        };
    }

    private static OntologyChange read(ResultSet rs) throws SQLException {
        OntologyChange c = new OntologyChange();
        c.setId(rs.getString("id"));
        c.setProjectId(rs.getString("project_id"));
        c.setUserId(rs.getString("user_id"));
        c.setUsername(rs.getString("username"));
        // changed_at is read back into the model's timestamp field, matching where args writes it.
        c.setTimestamp(Instants.readLocal(rs, "changed_at"));
        String type = rs.getString("change_type");
        // A stored name that is not a ChangeType constant makes valueOf throw
        // IllegalArgumentException, which fails the whole query.
        c.setChangeType(type == null ? null : OntologyChange.ChangeType.valueOf(type));
        c.setChangeCategory(rs.getString("change_category"));
        c.setEntityIRI(rs.getString("entity_iri"));
        c.setEntityLabel(rs.getString("entity_label"));
        c.setOldValue(rs.getString("old_value"));
        c.setNewValue(rs.getString("new_value"));
        c.setAxiomBefore(rs.getString("axiom_before"));
        c.setAxiomAfter(rs.getString("axiom_after"));
        c.setDescription(rs.getString("description"));
        c.setComment(rs.getString("comment"));
        Map<String, String> metadata = EditorSql.readStringMap(rs, "metadata");
        // The map is copied into a new HashMap, or an empty one when the column yields null, so
        // callers always get a non-null map they can change.
        c.setMetadata(metadata == null ? new HashMap<>() : new HashMap<>(metadata));
        // JDBC getBoolean returns false for SQL null, so a row with no reverted value reads as not
        // reverted.
        c.setReverted(rs.getBoolean("reverted"));
        c.setRevertedBy(rs.getString("reverted_by"));
        c.setRevertedAt(Instants.readLocal(rs, "reverted_at"));
        c.setSessionId(rs.getString("session_id"));
        c.setIpAddress(rs.getString("ip_address"));
        return c;
    }
}
