/*
 * Records each spreadsheet import in spreadsheet_import_record, including the triples it added and
 * whether it was later rolled back. save generates an id for new records and upserts all fourteen
 * columns by id, while reads map rows back through map. save never writes a null added_triples and
 * map never returns one, since both replace null with an empty list.
 */
package self.research.ontology.owlEditor.repository;

import static self.research.ontology.common.db.sql.Instants.toDb;
import static self.research.ontology.owlEditor.repository.EditorSql.first;
import static self.research.ontology.owlEditor.repository.EditorSql.query;
import static self.research.ontology.owlEditor.repository.EditorSql.readList;
import static self.research.ontology.owlEditor.repository.EditorSql.update;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.model.SpreadsheetImportRecord;

/** JDBC-backed {@link SpreadsheetImportRecordRepository}. */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcSpreadsheetImportRecordRepository implements SpreadsheetImportRecordRepository {

    /**
     * The fourteen columns are listed in the same order as the values passed in save; reordering
     * one without the other would bind values to the wrong columns.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("spreadsheet_import_record")
            .key("id")
            .columns("id", "project_id", "user_id", "username", "file_name", "draft",
                    "draft_session_id", "created_at", "axiom_count", "already_present_count",
                    "added_triples", "rolled_back", "rolled_back_at", "rolled_back_by")
            .build();

    private static final RowMapper<SpreadsheetImportRecord> MAPPER =
            JdbcSpreadsheetImportRecordRepository::map;

    private final JdbcTemplate jdbc;

    public JdbcSpreadsheetImportRecordRepository(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    @Override
    public List<SpreadsheetImportRecord> findByProjectIdAndUserIdAndDraftTrue(
            String projectId, String userId) {
        // The bare draft condition keeps only rows whose boolean draft column is true, so rows
        // with a false or null draft are left out. Results come in creation order, with id as the
        // tiebreaker.
        return query(jdbc, "select * from spreadsheet_import_record"
                + " where project_id = ? and user_id = ? and draft"
                + " order by created_at, id", MAPPER, projectId, userId);
    }

    @Override
    public Optional<SpreadsheetImportRecord> findById(String id) {
        return first(query(jdbc, "select * from spreadsheet_import_record where id = ?", MAPPER, id));
    }

    @Override
    public SpreadsheetImportRecord save(SpreadsheetImportRecord record) {
        // A null or blank id marks a new record; the generated id is set on the passed object,
        // which is also the return value.
        if (record.getId() == null || record.getId().isBlank()) {
            record.setId(Ids.newObjectId());
        }
        // A null list is replaced by an empty one before binding, so the column gets an empty
        // array rather than null.
        List<String> triples = record.getAddedTriples() == null ? new ArrayList<>() : record.getAddedTriples();
        // Arguments follow the UPSERT column order exactly, with both timestamps converted through
        // toDb.
        update(jdbc, UPSERT.sql(), record.getId(), record.getProjectId(), record.getUserId(),
                record.getUsername(), record.getFileName(), record.isDraft(),
                record.getDraftSessionId(), toDb(record.getCreatedAt()),
                record.getAxiomCount(), record.getAlreadyPresentCount(), triples,
                record.isRolledBack(), toDb(record.getRolledBackAt()), record.getRolledBackBy());
        return record;
    }

    @Override
    public void deleteById(String id) {
        update(jdbc, "delete from spreadsheet_import_record where id = ?", id);
    }

    private static SpreadsheetImportRecord map(ResultSet rs, int row) throws SQLException {
        SpreadsheetImportRecord record = new SpreadsheetImportRecord();
        record.setId(rs.getString("id"));
        record.setProjectId(rs.getString("project_id"));
        record.setUserId(rs.getString("user_id"));
        record.setUsername(rs.getString("username"));
        record.setFileName(rs.getString("file_name"));
        record.setDraft(rs.getBoolean("draft"));
        record.setDraftSessionId(rs.getString("draft_session_id"));
        record.setCreatedAt(Instants.read(rs, "created_at"));
        // getInt yields 0 for a null count and getBoolean yields false for a null flag, so missing
        // values read as zero and not set.
        record.setAxiomCount(rs.getInt("axiom_count"));
        record.setAlreadyPresentCount(rs.getInt("already_present_count"));
        List<String> triples = readList(rs, "added_triples");
        // A null array from the database becomes an empty mutable list, the same default save
        // applies on write.
        record.setAddedTriples(triples == null ? new ArrayList<>() : triples);
        record.setRolledBack(rs.getBoolean("rolled_back"));
        record.setRolledBackAt(Instants.read(rs, "rolled_back_at"));
        record.setRolledBackBy(rs.getString("rolled_back_by"));
        return record;
    }
}
