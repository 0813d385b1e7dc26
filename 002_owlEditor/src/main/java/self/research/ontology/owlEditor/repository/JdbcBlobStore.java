/*
 * Implements BlobStore on a single SQL table. store reads the whole stream into memory, inserts it
 * under a bucket with a new object id, and returns the info read back from the row. find filters
 * by bucket and, optionally, by filename and jsonb metadata containment. open loads the whole
 * content into a byte stream. The bean is active when ontocode.db.impl is jdbc or unset.
 */
package self.research.ontology.owlEditor.repository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.BlobStore;
import self.research.ontology.common.db.StoredFile;
import self.research.ontology.common.db.sql.Ids;

/**
 * Keeps stored files in the blob_file table, content and all. The identity column seq gives the
 * newest-first order.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcBlobStore implements BlobStore {

    /**
     * Lists every column except content, so info and find never load file bytes.
     */
    private static final String SELECT_WHERE =
            "select id, filename, content_type, length, metadata from blob_file where ";

    /**
     * Metadata is read back as a map, and it is null when the column is SQL NULL.
     */
    private static final RowMapper<StoredFile> MAPPER = (rs, i) -> new StoredFile(rs.getString("id"),
            rs.getString("filename"), rs.getString("content_type"), rs.getLong("length"),
            EditorSql.readMap(rs, "metadata"));

    private final JdbcTemplate jdbc;

    public JdbcBlobStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public StoredFile store(String bucket, String filename, String contentType, Map<String, ?> metadata,
            InputStream content) throws IOException {
        // Reads the stream to its end, so length is the exact byte count, and the stream stays
        // open for the caller to close.
        byte[] bytes = content.readAllBytes();
        String id = Ids.newObjectId();
        // cast(? as jsonb) pairs with EditorSql.json, and a null metadata map is stored as SQL
        // NULL.
        EditorSql.update(jdbc, "insert into blob_file (id, bucket, filename, content_type, length, metadata, content)"
                + " values (?, ?, ?, ?, ?, cast(? as jsonb), ?)",
                id, bucket, filename, contentType, bytes.length, EditorSql.json(metadata), bytes);
        // Re-reads the row, so the returned info is what the database holds, and orElseThrow fails
        // only if the new row cannot be read back.
        return info(id).orElseThrow();
    }

    @Override
    public Optional<StoredFile> info(String id) {
        // Empty for an unknown id.
        return EditorSql.first(EditorSql.query(jdbc, SELECT_WHERE + "id = ?", MAPPER, id));
    }

    @Override
    public List<StoredFile> find(String bucket, String filename, Map<String, ?> metadataFilter) {
        // The bucket is always the first filter, and the later filters add their arguments in the
        // same order as their placeholders.
        List<Object> args = new ArrayList<>(List.of(bucket));
        String sql = SELECT_WHERE + "bucket = ?";
        if (filename != null) {
            sql += " and filename = ?";
            args.add(filename);
        }
        // Example: the filter {type: snapshot} matches a file whose metadata is {type: snapshot,
        // rev: 3}. A null filter skips the test, while an empty map matches any file with stored
        // metadata.
        if (metadataFilter != null) {
            // jsonb containment: every tag of the filter equals the file's tag.
            sql += " and metadata @> cast(? as jsonb)";
            args.add(EditorSql.json(metadataFilter));
        }
        return EditorSql.query(jdbc, sql + " order by seq desc", MAPPER, args.toArray());
    }

    @Override
    public void delete(String id) {
        // Deleting an unknown id does nothing, because the row count is ignored.
        EditorSql.update(jdbc, "delete from blob_file where id = ?", id);
    }

    @Override
    public InputStream open(String id) {
        // The content is read through column index 1, the only column selected.
        List<byte[]> content = EditorSql.query(jdbc, "select content from blob_file where id = ?",
                (rs, i) -> rs.getBytes(1), id);
        // An unknown id throws IllegalArgumentException instead of returning an empty stream.
        if (content.isEmpty()) {
            throw new IllegalArgumentException("No stored file with id " + id);
        }
        return new ByteArrayInputStream(content.get(0));
    }
}
