/*
 * Looks up file_metadata rows by file_id through JdbcTemplate, and is active when ontocode.db.impl
 * is jdbc or unset. Both lookups share one select and MAPPER; the active variant appends a filter
 * on is_deleted.
 */
package self.research.ontology.owlEditor.repository;

import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcFileMetadataRepository implements FileMetadataRepository {

    /**
     * JDBC getBoolean returns false for a SQL null, so a row whose is_deleted is null maps as not
     * deleted.
     */
    private static final RowMapper<FileMetadataRecord> MAPPER = (rs, rowNum) ->
            new FileMetadataRecord(rs.getString("file_id"), rs.getString("file_name"),
                    rs.getString("project_id"), rs.getString("workspace_id"),
                    rs.getString("blob_id"), rs.getBoolean("is_deleted"));

    private static final String SELECT_BY_FILE_ID =
            "select file_id, file_name, project_id, workspace_id, blob_id, is_deleted from file_metadata where file_id = ?";

    private final JdbcTemplate jdbc;

    public JdbcFileMetadataRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public Optional<FileMetadataRecord> findByFileId(String fileId) {
        return EditorSql.first(jdbc.query(SELECT_BY_FILE_ID, MAPPER, fileId));
    }

    @Override
    public Optional<FileMetadataRecord> findActiveByFileId(String fileId) {
        // is not true keeps rows whose is_deleted is false or null, whereas = false would drop the
        // null rows.
        return EditorSql.first(jdbc.query(SELECT_BY_FILE_ID + " and is_deleted is not true", MAPPER, fileId));
    }
}
