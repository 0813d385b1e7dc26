/*
 * Maps ProjectDocument objects to and from ontology_file rows through a JdbcTemplate. MAPPER reads
 * every column, and save writes every column through the UPSERT statement keyed on id. Alongside
 * that whole-row write, the upsert methods each touch only a few columns; when the row is missing
 * they insert one whose name is its id and whose created_at is the given instant. Flags and import
 * progress live inside the jsonb metadata column and are edited with jsonb operators, so other
 * keys survive. The two counters are incremented in a single SQL update and their new value is
 * read back.
 */
package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlLists;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.document.ProjectDocument;

/**
 * Postgres implementation of {@link ProjectRepository}, reading and writing one row of the
 * {@code ontology_file} table per {@link ProjectDocument}.
 *
 * <p>The persisted columns are identity, lineage, status, the metadata blob, and the
 * optimistic-concurrency counters.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcProjectRepository implements ProjectRepository {

    /**
     * Upsert keyed on id over fifteen columns. save passes its values in exactly this column
     * order, so adding or moving a column here needs the matching change in save.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("ontology_file")
            .key("id")
            .columns(
                    "id", "name", "file_name", "owner_email", "owner_id", "project_id", "workspace_id",
                    "blob_id", "status", "status_message", "created_at", "updated_at",
                    "metadata", "mutation_version", "main_graph_revision")
            .build();

    /**
     * Builds a document from a full select * row. blob_id is stored on the document as its GridFS
     * file id, timestamps go through Instants.read, and metadata and counters go through the
     * EditorSql readers.
     */
    private static final RowMapper<ProjectDocument> MAPPER = (rs, i) -> {
        ProjectDocument doc = new ProjectDocument();
        // The ontology_file row id is used directly as the domain id (not the
        // project_id column).
        doc.setId(rs.getString("id"));
        doc.setName(rs.getString("name"));
        doc.setFilename(rs.getString("file_name"));
        doc.setOwnerEmail(rs.getString("owner_email"));
        doc.setOwnerId(rs.getString("owner_id"));
        doc.setProjectId(rs.getString("project_id"));
        doc.setWorkspaceId(rs.getString("workspace_id"));
        doc.setGridfsFileId(rs.getString("blob_id"));
        doc.setStatus(rs.getString("status"));
        doc.setStatusMessage(rs.getString("status_message"));
        doc.setCreatedAt(Instants.read(rs, "created_at"));
        doc.setUpdatedAt(Instants.read(rs, "updated_at"));
        doc.setMetadata(EditorSql.readMap(rs, "metadata"));
        doc.setMutationVersion(EditorSql.readLong(rs, "mutation_version"));
        doc.setMainGraphRevision(EditorSql.readLong(rs, "main_graph_revision"));
        return doc;
    };

    private final JdbcTemplate jdbc;

    public JdbcProjectRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public Optional<ProjectDocument> findById(String id) {
        // A null id returns empty without a query.
        if (id == null) {
            return Optional.empty();
        }
        return EditorSql.first(jdbc.query(
                "select * from ontology_file where id = ?", MAPPER, id));
    }

    @Override
    public boolean existsById(String id) {
        // Returns false for a null id without a query, and a null query result also counts as
        // false.
        return id != null && Boolean.TRUE.equals(jdbc.queryForObject(
                "select exists (select 1 from ontology_file where id = ?)", Boolean.class, id));
    }

    @Override
    public ProjectDocument save(ProjectDocument document) {
        // A missing or blank id is replaced on the passed document itself; the returned value is
        // that same object, so the caller sees the generated id.
        if (document.getId() == null || document.getId().isBlank()) {
            document.setId(Ids.newObjectId());
        }
        // Writes every persisted column, the concurrency counters included, from the document's
        // current values in UPSERT column order.
        EditorSql.update(jdbc, UPSERT.sql(),
                document.getId(),
                document.getName(),
                document.getFilename(),
                document.getOwnerEmail(),
                document.getOwnerId(),
                document.getProjectId(),
                document.getWorkspaceId(),
                document.getGridfsFileId(),
                document.getStatus(),
                document.getStatusMessage(),
                Instants.toDb(document.getCreatedAt()),
                Instants.toDb(document.getUpdatedAt()),
                EditorSql.json(document.getMetadata()),
                document.getMutationVersion(),
                document.getMainGraphRevision());
        return document;
    }

    @Override
    public void deleteById(String id) {
        // Deleting an id that has no row changes nothing and raises no error.
        jdbc.update("delete from ontology_file where id = ?", id);
    }

    @Override
    public List<ProjectDocument> findAll() {
        return jdbc.query("select * from ontology_file", MAPPER);
    }

    @Override
    public List<ProjectDocument> findAllByOrderByUpdatedAtDesc() {
        // Rows without updated_at sort last, and id breaks ties so the order is stable across
        // calls.
        return jdbc.query("select * from ontology_file order by updated_at desc nulls last, id", MAPPER);
    }

    @Override
    public Optional<ProjectDocument> findFirstByFilenameAndOwnerEmailOrderByUpdatedAtDesc(
            String filename, String ownerEmail) {
        // The email is compared exactly, unlike the case-insensitive checks in the access
        // repository. The newest match comes first, so limit 1 returns the most recently updated
        // row.
        return EditorSql.first(jdbc.query(
                "select * from ontology_file where file_name = ? and owner_email = ?"
                        + " order by updated_at desc nulls last, id limit 1", MAPPER, filename, ownerEmail));
    }

    @Override
    public List<ProjectDocument> findByFilenameAndOwnerEmail(String filename, String ownerEmail) {
        return jdbc.query("select * from ontology_file where file_name = ? and owner_email = ?",
                MAPPER, filename, ownerEmail);
    }

    @Override
    public Optional<ProjectDocument> findFirstByFilenameOrderByUpdatedAtDesc(String filename) {
        return EditorSql.first(jdbc.query(
                "select * from ontology_file where file_name = ? order by updated_at desc nulls last, id limit 1",
                MAPPER, filename));
    }

    @Override
    public List<ProjectDocument> findByStatusIn(Collection<String> statuses) {
        // A null or empty status list returns an empty list, since IN () is not valid SQL.
        if (statuses == null || statuses.isEmpty()) {
            return List.of();
        }
        String placeholders = SqlLists.placeholders(statuses.size());
        return jdbc.query("select * from ontology_file where status in (" + placeholders + ")",
                MAPPER, statuses.toArray());
    }

    /**
     * A jsonb array contains a scalar when one element equals it, so a row with imports ['a','b']
     * matches 'b'. Rows without an imports key give null and are excluded.
     */
    @Override
    public List<String> findIdsByImportedIri(String iri) {
        // metadata stores the imported-IRI list under the "imports" key; match rows whose list
        // contains the given IRI.
        return jdbc.queryForList(
                "select id from ontology_file where (metadata -> 'imports') @> to_jsonb(?::text)",
                String.class, iri);
    }

    /**
     * On conflict, name, created_at, metadata, owner and lineage columns keep their stored values;
     * name and created_at are only written when the row is new.
     */
    @Override
    public void upsertStatus(String id, String status, String statusMessage, String filename, Instant now) {
        // Refreshes only status lines + file name on an existing row; otherwise inserts a new row
        // named after its id.
        EditorSql.update(jdbc,
                "insert into ontology_file (id, name, created_at, status, status_message, file_name, updated_at)"
                        + " values (?, ?, ?, ?, ?, ?, ?)"
                        + " on conflict (id) do update set"
                        + " status = excluded.status,"
                        + " status_message = excluded.status_message,"
                        + " file_name = excluded.file_name,"
                        + " updated_at = excluded.updated_at",
                id, id, Instants.toDb(now), status, statusMessage, filename, Instants.toDb(now));
    }

    /**
     * Example: stored {a:1, requireDraftForMembers:true} with incoming {b:2,
     * requireDraftForMembers:false} ends as {b:2, requireDraftForMembers:true}. excluded.metadata
     * is the already-stripped insert value, so an incoming flag never reaches the row, and
     * statusOnInsert is ignored on conflict.
     */
    @Override
    public void upsertMetadata(String id, Map<String, Object> metadata, String statusOnInsert, Instant now) {
        // Replaces metadata, keeping an existing requireDraftForMembers flag; the flag is stripped
        // from the incoming metadata on insert. A fresh row gets the given status and its id as name.
        EditorSql.update(jdbc,
                "insert into ontology_file (id, name, created_at, status, metadata, updated_at)"
                        + " values (?, ?, ?, ?, ?::jsonb - 'requireDraftForMembers', ?)"
                        + " on conflict (id) do update set"
                        + " metadata = case when jsonb_exists(ontology_file.metadata, 'requireDraftForMembers') then excluded.metadata || jsonb_build_object('requireDraftForMembers', ontology_file.metadata -> 'requireDraftForMembers') else excluded.metadata end,"
                        + " updated_at = excluded.updated_at",
                id, id, Instants.toDb(now), statusOnInsert, EditorSql.json(metadata), Instants.toDb(now));
    }

    /**
     * Example: parentProjectId 'abc' updates rows with project_id 'abc', id 'abc', or an id such
     * as 'abc--v2'. jsonb_set with create_missing true adds the key when it is absent, and a null
     * metadata starts as an empty object.
     */
    @Override
    public void setRequireDraftForMembers(String projectId, String parentProjectId, boolean value, Instant now) {
        // Sets "requireDraftForMembers" by id | project_id | id-prefix; if nothing matched, inserts
        // (or updates) a row keyed by projectId carrying the flag.
        int updated = EditorSql.update(jdbc,
                "update ontology_file set metadata = jsonb_set(coalesce(metadata, '{}'::jsonb),"
                        + " '{requireDraftForMembers}', to_jsonb(?::boolean), true)"
                        + " where project_id = ? or id = ? or starts_with(id, ? || '--')",
                value, parentProjectId, parentProjectId, parentProjectId);
        // Runs only when nothing matched. The fallback row is keyed by projectId, not
        // parentProjectId, and its on conflict branch covers a projectId row that exists but fell
        // outside the parent-based match.
        if (updated == 0) {
            EditorSql.update(jdbc,
                    "insert into ontology_file (id, name, created_at, status, metadata, updated_at)"
                            + " values (?, ?, ?, 'UPLOADED', jsonb_build_object('requireDraftForMembers', ?::boolean), ?)"
                            + " on conflict (id) do update set"
                            + " metadata = jsonb_set(coalesce(ontology_file.metadata, '{}'::jsonb),"
                            + " '{requireDraftForMembers}', to_jsonb(?::boolean), true)",
                    projectId, projectId, Instants.toDb(now), value, Instants.toDb(now), value);
        }
    }

    @Override
    public boolean isRequireDraftForMembers(String parentProjectId) {
        // Uses the same match set as setRequireDraftForMembers and is true when any matching row
        // holds the flag as JSON true. A missing flag or false counts as not required.
        return Boolean.TRUE.equals(jdbc.queryForObject(
                "select exists (select 1 from ontology_file where (project_id = ? or id = ?"
                        + " or starts_with(id, ? || '--')) and metadata @> '{\"requireDraftForMembers\": true}'::jsonb)",
                Boolean.class, parentProjectId, parentProjectId, parentProjectId));
    }

    /**
     * A new row gets no status value. On conflict the whole importProgress key is replaced with
     * the new block, while other metadata keys and the status are kept.
     */
    @Override
    public void upsertImportProgress(String id, Map<String, Object> progress, String statusMessage, Instant now) {
        // Patches the importProgress block in place without disturbing the rest of metadata; a new
        // row gets metadata holding only that block.
        EditorSql.update(jdbc,
                "insert into ontology_file (id, name, created_at, status_message, metadata, updated_at)"
                        + " values (?, ?, ?, ?, jsonb_build_object('importProgress', ?::jsonb), ?)"
                        + " on conflict (id) do update set"
                        + " status_message = excluded.status_message,"
                        + " metadata = jsonb_set(coalesce(ontology_file.metadata, '{}'::jsonb),"
                        + " '{importProgress}', excluded.metadata -> 'importProgress'),"
                        + " updated_at = excluded.updated_at",
                id, id, Instants.toDb(now), statusMessage, EditorSql.json(progress), Instants.toDb(now));
    }

    /**
     * On conflict only owner_email and updated_at change, and owner_email is overwritten even with
     * null.
     */
    @Override
    public void upsertOwnerEmail(String id, String ownerEmail, Instant now) {
        // Fills owner_email; otherwise inserts a row with status UPLOADED.
        EditorSql.update(jdbc,
                "insert into ontology_file (id, name, created_at, status, owner_email, updated_at)"
                        + " values (?, ?, ?, 'UPLOADED', ?, ?)"
                        + " on conflict (id) do update set owner_email = excluded.owner_email, updated_at = excluded.updated_at",
                id, id, Instants.toDb(now), ownerEmail, Instants.toDb(now));
    }

    /**
     * On conflict only blob_id and updated_at change, and blob_id is overwritten even with null.
     */
    @Override
    public void upsertBlobId(String id, String blobId, Instant now) {
        // Sets blob_id; otherwise inserts a row with status UPLOADED.
        EditorSql.update(jdbc,
                "insert into ontology_file (id, name, created_at, status, blob_id, updated_at)"
                        + " values (?, ?, ?, 'UPLOADED', ?, ?)"
                        + " on conflict (id) do update set blob_id = excluded.blob_id, updated_at = excluded.updated_at",
                id, id, Instants.toDb(now), blobId, Instants.toDb(now));
    }

    /**
     * Status, status message, file name and blob id are always overwritten, even with null, while
     * the four identity columns keep their stored value when the new one is null. Owner id is
     * nulled when blank and the other three only when empty, so an ownerId of '  ' keeps the
     * stored owner_id, but a workspaceId of '  ' is written as given.
     */
    @Override
    public void upsertProjectMetadata(String id, String status, String statusMessage, String filename,
                                      String blobId, String ownerEmail, String ownerId,
                                      String workspaceId, String parentProjectId, Instant now) {
        // Sets the identity/lineage block: the owner, workspace_id and project_id are coalesced so an
        // existing assignment is kept when the new value is null.
        EditorSql.update(jdbc,
                "insert into ontology_file (id, name, created_at, status, status_message, file_name, blob_id,"
                        + " updated_at, owner_email, owner_id, workspace_id, project_id)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        + " on conflict (id) do update set"
                        + " status = excluded.status,"
                        + " status_message = excluded.status_message,"
                        + " file_name = excluded.file_name,"
                        + " blob_id = excluded.blob_id,"
                        + " updated_at = excluded.updated_at,"
                        + " owner_email = coalesce(excluded.owner_email, ontology_file.owner_email),"
                        + " owner_id = coalesce(excluded.owner_id, ontology_file.owner_id),"
                        + " workspace_id = coalesce(excluded.workspace_id, ontology_file.workspace_id),"
                        + " project_id = coalesce(excluded.project_id, ontology_file.project_id)",
                id, id, Instants.toDb(now), status, statusMessage, filename, blobId, Instants.toDb(now),
                emptyToNull(ownerEmail), blankToNull(ownerId),
                emptyToNull(workspaceId), emptyToNull(parentProjectId));
    }

    /**
     * An id with no row updates zero rows, and the method returns without error.
     */
    @Override
    public void updateStatus(String id, String status, String statusMessage, Instant now) {
        // Refreshes only the status lines on an existing project; never inserts.
        jdbc.update("update ontology_file set status = ?, status_message = ?, updated_at = ? where id = ?",
                status, statusMessage, Instants.toDb(now), id);
    }

    /**
     * A null counter counts as 0, so the first increment stores and returns 1.
     */
    @Override
    public long incrementMutationVersion(String id, Instant now) {
        // RETURNING gives the exact incremented value atomically. 0 if the row is gone.
        List<Long> rows = jdbc.queryForList(
                "update ontology_file set mutation_version = coalesce(mutation_version, 0) + 1,"
                        + " updated_at = ? where id = ? returning mutation_version",
                Long.class, Instants.toDb(now), id);
        // An empty result means no row has this id, and 0 is returned.
        return (rows.isEmpty() || rows.get(0) == null) ? 0L : rows.get(0);
    }

    @Override
    public long incrementMainGraphRevision(String id, Instant now) {
        // Same pattern as incrementMutationVersion, applied to the graph revision counter; it
        // returns 0 when the id has no row.
        List<Long> rows = jdbc.queryForList(
                "update ontology_file set main_graph_revision = coalesce(main_graph_revision, 0) + 1,"
                        + " updated_at = ? where id = ? returning main_graph_revision",
                Long.class, Instants.toDb(now), id);
        return (rows.isEmpty() || rows.get(0) == null) ? 0L : rows.get(0);
    }

    /**
     * Only the empty string becomes null; whitespace-only values are kept.
     */
    private static String emptyToNull(String value) {
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * Whitespace-only strings also become null, unlike emptyToNull.
     */
    private static String blankToNull(String value) {
        return (value == null || value.isBlank()) ? null : value;
    }
}
