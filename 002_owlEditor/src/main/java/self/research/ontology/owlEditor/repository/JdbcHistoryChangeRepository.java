/*
 * Stores and queries edit-history rows in the PostgreSQL history_change table through Spring's
 * JdbcTemplate, turning each row into a HistoryChange and back. Every write goes through one
 * upsert keyed on id, and its parameter order comes from COLUMN_LIST, so args and read must change
 * together with that array. prepare runs before any row is written, to fill in a missing id and to
 * link a draft to its user's draft session. Reads select the full column list through select() and
 * MAPPER, mostly newest first with id as the tie break. Bulk updates change the draft,
 * draft_discarded, reverted and published_pr_id flags and return how many rows changed, and two
 * statements rewrite the jsonb sub_changes array in place.
 */
package self.research.ontology.owlEditor.repository;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionOperations;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlLists;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * JDBC implementation of {@link HistoryChangeRepository} over the {@code history_change} table (PostgreSQL)
 * for {@code ontocode.db.impl=jdbc} (also used by default when the property is not set).
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcHistoryChangeRepository implements HistoryChangeRepository {

    /**
     * Chunk size that saveAll passes to SqlLists.inChunks, so a long list is written as several
     * batches inside one transaction rather than as one huge batch.
     */
    static final int BATCH_SIZE = 500;

    /**
     * Single source of column order, with 47 entries: the select list and the upsert are both
     * built from it, and args must give its values in exactly this order. Adding, removing or
     * moving a column here means changing args and read as well.
     */
    private static final String[] COLUMN_LIST = {
            "id","project_id","edit_id","user_id","username","changed_at","operation_type","entity_type","entity_iri","entity_label",
            "old_value","new_value","annotation_property","description","status","approved_by","approved_at","rejected_by","rejected_at","comments",
            "has_conflict","conflict_resolution","resolved_by","resolved_at","metadata","sub_changes","draft","draft_discarded","draft_session_id","published_pr_id",
            "reverted","reverted_audit_id","change_set_id","exact_deleted","exact_inserted","covered_by","exact_covers","document_store","undo_blocked_reason","operation_group_id",
            "document_id","document_before","document_after","source","ai","synced_at","format"};
    /**
     * Comma-joined column list used in every full-row select, so each query returns the columns
     * that read expects.
     */
    private static final String COLUMNS = String.join(", ", COLUMN_LIST);
    /**
     * Built once and keyed on id, so saving a change whose id is already stored writes over that
     * row instead of adding a second one.
     */
    private static final SqlUpsert UPSERT =
            SqlUpsert.into("history_change").key("id").columns(COLUMN_LIST).build();
    /**
     * Type tokens that carry the full generic type of the jsonb columns comments, sub_changes and
     * ai into EditorSql.readJson.
     */
    private static final TypeReference<Map<String, HistoryChange.CommentEntry>> COMMENTS = new TypeReference<>() {};
    private static final TypeReference<List<HistoryChange.SubChange>> SUB_CHANGES = new TypeReference<>() {};
    private static final TypeReference<HistoryChange.AiInfo> AI = new TypeReference<>() {};
    /**
     * One shared row mapper for every full-row query; it ignores the row index and delegates to
     * read.
     */
    private static final RowMapper<HistoryChange> MAPPER = (rs, i) -> read(rs);

    private final JdbcTemplate jdbc;
    /**
     * Used only by saveAll and blockExact, which must run several statements as a unit.
     */
    private final TransactionOperations transactions;

    public JdbcHistoryChangeRepository(JdbcTemplate jdbc, TransactionOperations transactions) {
        this.jdbc = jdbc;
        this.transactions = transactions;
    }

    // ---------- CRUD ----------

    @Override
    public HistoryChange save(HistoryChange change) {
        // Has to run before args, because args reads the id and draft session id that prepare may
        // have just filled in.
        prepare(change);
        EditorSql.update(jdbc, UPSERT.sql(), args(change));
        // Returns the same instance, which now holds any generated id and draft session id.
        return change;
    }

    @Override
    public List<HistoryChange> saveAll(List<HistoryChange> changes) {
        // An empty list returns at once, without opening a transaction or sending a statement.
        if (changes.isEmpty()) {
            return new ArrayList<>();
        }
        // All rows are prepared and turned into parameter arrays before the transaction starts, so
        // the draft-session lookups in prepare run outside it.
        List<Object[]> rows = new ArrayList<>(changes.size());
        for (HistoryChange c : changes) {
            prepare(c);
            rows.add(args(c));
        }
        // Every chunk runs inside one transaction, so a runtime failure in a later chunk also
        // rolls back the chunks already sent.
        transactions.executeWithoutResult(status -> SqlLists.inChunks(rows, BATCH_SIZE,
                chunk -> EditorSql.batch(jdbc, UPSERT.sql(), chunk)));
        // A new list holding the same objects the caller passed, each now prepared.
        return new ArrayList<>(changes);
    }

    @Override
    public Optional<HistoryChange> findById(String id) {
        // id is the upsert key, so this finds at most one row; the result is empty when nothing
        // matches.
        return EditorSql.first(
                jdbc.query("select " + COLUMNS + " from history_change where id = ?", MAPPER, id));
    }

    @Override
    public void deleteByProjectId(String projectId) {
        // Removes every history row of the project and returns nothing.
        jdbc.update("delete from history_change where project_id = ?", projectId);
    }

    // ---------- Lookups ----------

    @Override
    public List<HistoryChange> findByProjectIdOrderByTimestampDesc(String projectId) {
        // Shared ordering used by most lookups: rows without changed_at go after dated rows, and
        // id desc gives a fixed order when two rows share a timestamp.
        return jdbc.query(select("project_id = ?") + " order by changed_at desc nulls last, id desc",
                MAPPER, projectId);
    }

    @Override
    public List<HistoryChange> findByProjectIdAndChangeSetIdOrderByTimestampDesc(String projectId,
            String changeSetId) {
        return jdbc.query(
                select("project_id = ? and change_set_id = ?") + " order by changed_at desc nulls last, id desc",
                MAPPER, projectId, changeSetId);
    }

    @Override
    public List<HistoryChange> findByProjectIdAndStatusOrderByTimestampDesc(String projectId, String status) {
        return jdbc.query(select("project_id = ? and status = ?") + " order by changed_at desc nulls last, id desc",
                MAPPER, projectId, status);
    }

    @Override
    public Optional<HistoryChange> findByEditId(String editId) {
        // edit_id is not the key, so several rows can share it; limit 1 keeps only the newest one.
        return EditorSql.first(jdbc.query(
                select("edit_id = ?") + " order by changed_at desc nulls last, id desc limit 1",
                MAPPER, editId));
    }

    @Override
    public List<HistoryChange> findByProjectIdAndImportId(String projectId, String importId) {
        // metadata is jsonb, and ->> reads importId as text; rows whose metadata lacks that key
        // never match.
        return jdbc.query(select("project_id = ? and metadata ->> 'importId' = ?")
                        + " order by changed_at desc nulls last, id desc",
                MAPPER, projectId, importId);
    }

    @Override
    public long markDraftEntriesShared(String projectId, String entityIri) {
        // Only rows that are still drafts are touched, so running this again returns 0.
        return jdbc.update(
                "update history_change set draft = false where project_id = ? and entity_iri = ? and draft = true",
                projectId, entityIri);
    }

    @Override
    public boolean existsByProjectIdAndEditId(String projectId, String editId) {
        // exists always gives one boolean; Boolean.TRUE.equals turns a null result into false.
        Boolean found = jdbc.queryForObject(
                "select exists (select 1 from history_change where project_id = ? and edit_id = ?)",
                Boolean.class, projectId, editId);
        return Boolean.TRUE.equals(found);
    }

    // ---------- Paging / lookups by condition ----------

    @Override
    public List<HistoryChange> findByProjectIdAndDraftAndUserIdInOrderByTimestampDesc(String projectId,
            boolean draft, Collection<String> userIds, Pageable pageable) {
        // userIds is bound as one parameter and compared with = any(?), so an empty collection
        // matches no row. page appends limit and offset after the fixed order.
        return EditorSql.query(jdbc,
                select("project_id = ? and draft = ? and user_id = any(?)")
                        + " order by changed_at desc nulls last, id desc" + page(pageable),
                MAPPER, projectId, draft, userIds);
    }

    @Override
    public List<HistoryChange> findByProjectIdAndEntityIRIOrderByTimestampDesc(String projectId,
            String entityIRI, Pageable pageable) {
        return jdbc.query(select("project_id = ? and entity_iri = ?")
                        + " order by changed_at desc nulls last, id desc" + page(pageable),
                MAPPER, projectId, entityIRI);
    }

    @Override
    public List<HistoryChange> findByProjectId(String projectId, Pageable pageable) {
        // The only paged lookup that honours the Pageable's sort; order() turns it into SQL, and
        // the other paged lookups always use the fixed newest-first order.
        return jdbc.query(select("project_id = ?") + order(pageable.getSort()) + page(pageable),
                MAPPER, projectId);
    }

    @Override
    public List<HistoryChange> findByProjectIdAndPublishedPrId(String projectId, String publishedPrId) {
        return jdbc.query(select("project_id = ? and published_pr_id = ?")
                        + " order by changed_at desc nulls last, id desc",
                MAPPER, projectId, publishedPrId);
    }

    @Override
    public List<HistoryChange> findByProjectIdAndDraftOrderByTimestampDesc(String projectId, boolean draft,
            Pageable pageable) {
        return jdbc.query(select("project_id = ? and draft = ?")
                        + " order by changed_at desc nulls last, id desc" + page(pageable),
                MAPPER, projectId, draft);
    }

    @Override
    public List<HistoryChange> findDraftRowsOfUser(String projectId, String userId) {
        return jdbc.query(select("project_id = ? and user_id = ? and draft = true")
                        + " order by changed_at desc nulls last, id desc",
                MAPPER, projectId, userId);
    }

    // ---------- Targeted bulk UPDATEs ----------

    @Override
    public long markDraftsPublished(String projectId, String userId) {
        // Discarded drafts are left as drafts, so they are never published together with live
        // ones.
        return jdbc.update(
                "update history_change set draft = false where project_id = ? and user_id = ? "
                        + "and draft = true and draft_discarded = false",
                projectId, userId);
    }

    @Override
    public long countUnpublishedRowsOfChangeSets(String projectId, Collection<String> changeSetIds) {
        // count(*) always returns exactly one row, which is read with get(0).
        Long count = EditorSql.query(jdbc,
                "select count(*) from history_change where project_id = ? and draft = false "
                        + "and change_set_id = any(?) and published_pr_id is null",
                (rs, i) -> rs.getLong(1), projectId, changeSetIds).get(0);
        return count == null ? 0 : count;
    }

    @Override
    public long tagRowsOfChangeSets(String projectId, Collection<String> changeSetIds, String prId) {
        // Uses the same filter as countUnpublishedRowsOfChangeSets, so that count tells in advance
        // how many rows this tags. The published_pr_id is null condition keeps already-tagged rows
        // on their PR, so a second run tags nothing.
        return EditorSql.update(jdbc,
                "update history_change set published_pr_id = ? where project_id = ? and draft = false "
                        + "and change_set_id = any(?) and published_pr_id is null",
                prId, projectId, changeSetIds);
    }

    @Override
    public long countUnlinkedRows(String projectId, String userId, LocalDateTime from, LocalDateTime to,
            Collection<String> excludedOperationTypes) {
        // coalesce turns a null operation_type into '' so such rows are still compared; a bare
        // null <> all(...) is null and would drop them. An empty excluded list excludes nothing.
        // The is distinct from test keeps rows whose source is null. Both ends of the time window
        // are inclusive. A row in a change set counts only when its operation_type is
        // publishDraft.
        return EditorSql.query(jdbc,
                "select count(*) from history_change where project_id = ? and user_id = ? and draft = false "
                        + "and published_pr_id is null and source is distinct from 'ROLLBACK' "
                        + "and coalesce(operation_type, '') <> all(?) and changed_at >= ? and changed_at <= ? "
                        + "and (change_set_id is null or operation_type = 'publishDraft')",
                (rs, i) -> rs.getLong(1), projectId, userId, excludedOperationTypes,
                Instants.toDb(from), Instants.toDb(to)).get(0);
    }

    @Override
    public long tagUnlinkedRows(String projectId, String userId, LocalDateTime from, LocalDateTime to,
            Collection<String> excludedOperationTypes, String prId) {
        // The WHERE clause must stay the same as in countUnlinkedRows, so that the count given
        // before tagging matches the number of rows tagged.
        return EditorSql.update(jdbc,
                "update history_change set published_pr_id = ? where project_id = ? and user_id = ? and draft = false "
                        + "and published_pr_id is null and source is distinct from 'ROLLBACK' "
                        + "and coalesce(operation_type, '') <> all(?) and changed_at >= ? and changed_at <= ? "
                        + "and (change_set_id is null or operation_type = 'publishDraft')",
                prId, projectId, userId, excludedOperationTypes, Instants.toDb(from), Instants.toDb(to));
    }

    @Override
    public Optional<HistoryChange> findRecord(String projectId, String entityIri, String operationType) {
        // Unlike most lookups this one sorts oldest first, so it returns the earliest matching
        // row, with undated rows first.
        return EditorSql.first(jdbc.query(
                select("project_id = ? and entity_iri = ? and operation_type = ?")
                        + " order by changed_at asc nulls first, id asc limit 1",
                MAPPER, projectId, entityIri, operationType));
    }

    @Override
    public boolean existsRecord(String projectId, String entityIri, String operationType) {
        Boolean found = jdbc.queryForObject(
                "select exists (select 1 from history_change "
                        + "where project_id = ? and entity_iri = ? and operation_type = ?)",
                Boolean.class, projectId, entityIri, operationType);
        return Boolean.TRUE.equals(found);
    }

    @Override
    public long markPrRowsReverted(String projectId, String prId) {
        // Flips only rows that are not yet reverted, so the count returned is the number of rows
        // that actually changed, and a repeat call returns 0.
        return setRevertedOfPrRows(projectId, prId, false, true);
    }

    @Override
    public long markPrRowsRestored(String projectId, String prId) {
        // The reverse of markPrRowsReverted: only rows that are currently reverted are restored.
        return setRevertedOfPrRows(projectId, prId, true, false);
    }

    /** Moves {@code reverted} of the project's PR rows (except rows with source=ROLLBACK) from {@code from} to {@code to}. */
    private long setRevertedOfPrRows(String projectId, String prId, boolean from, boolean to) {
        // The reverted = ? condition on the old value makes each call move rows in one direction
        // only. Rows whose source is ROLLBACK keep their flag whatever happens to their PR.
        return jdbc.update("update history_change set reverted = ? where project_id = ? "
                        + "and published_pr_id = ? and source is distinct from 'ROLLBACK' and reverted = ?",
                to, projectId, prId, from);
    }

    @Override
    public long setRevertedOfRecord(String projectId, String entityIri, String operationType,
            boolean from, boolean to) {
        // Applies the same old-value guard to every matching row of the entity and operation, in
        // any PR.
        return jdbc.update("update history_change set reverted = ? where project_id = ? "
                        + "and entity_iri = ? and operation_type = ? and reverted = ?",
                to, projectId, entityIri, operationType, from);
    }

    @Override
    public long tagRollbackRowsOfChangeSets(String projectId, Collection<String> changeSetIds, String prId) {
        // Rollback rows are matched through the change set they undo, stored as metadata
        // revertsChangeSetId, not through their own change_set_id.
        return EditorSql.update(jdbc,
                "update history_change set published_pr_id = ? where project_id = ? "
                        + "and source = 'ROLLBACK' and metadata ->> 'revertsChangeSetId' = any(?) "
                        + "and published_pr_id is null",
                prId, projectId, changeSetIds);
    }

    @Override
    public List<HistoryChange> findRollbackRowsOfPr(String projectId, String prId) {
        // Both the source column and the operation_type prefix must show a rollback for a row to
        // be returned.
        return jdbc.query(
                select("project_id = ? and published_pr_id = ? and source = 'ROLLBACK' "
                        + "and starts_with(operation_type, 'ROLLBACK_')")
                        + " order by changed_at desc nulls last, id desc",
                MAPPER, projectId, prId);
    }

    @Override
    public long markChangeSetsPublished(String projectId, Collection<String> changeSetIds) {
        // Discarded drafts stay unpublished, and rows that are not drafts are left alone, so a
        // repeat call returns 0.
        return EditorSql.update(jdbc,
                "update history_change set draft = false where project_id = ? and draft = true "
                        + "and draft_discarded = false and change_set_id = any(?)",
                projectId, changeSetIds);
    }

    @Override
    public List<String> findLiveDraftChangeSetIds(String projectId, String userId) {
        // Lists each live change set once. Reverted rows, discarded rows and rows without a change
        // set are left out.
        return jdbc.queryForList(
                "select distinct change_set_id from history_change where project_id = ? and user_id = ? "
                        + "and draft = true and draft_discarded = false and reverted = false "
                        + "and change_set_id is not null",
                String.class, projectId, userId);
    }

    @Override
    public long markDraftsDiscarded(String projectId, String userId, Collection<String> keepChangeSetIds) {
        // The base filter targets live drafts of the project; optional filters are appended after
        // it, and args collects values in the same order as the placeholders they fill.
        StringBuilder sql = new StringBuilder("update history_change set draft_discarded = true "
                + "where project_id = ? and draft = true and draft_discarded = false");
        List<Object> args = new ArrayList<>();
        args.add(projectId);
        // A null or blank userId adds no user filter, so live drafts of every user in the project
        // are discarded.
        if (userId != null && !userId.isBlank()) {
            sql.append(" and user_id = ?");
            args.add(userId);
        }
        if (keepChangeSetIds != null && !keepChangeSetIds.isEmpty()) {
            // Change sets listed in keepChangeSetIds survive. The is null branch is needed because
            // null <> all(...) is null, which would otherwise spare rows with no change set. For
            // example, with keep list {A}, rows in A stay, while rows in B or with no change set
            // are discarded.
            sql.append(" and (change_set_id is null or change_set_id <> all(?))");
            args.add(keepChangeSetIds);
        }
        return EditorSql.update(jdbc, sql.toString(), args.toArray());
    }

    @Override
    public void setEntryReverted(String id, boolean reverted, String auditId) {
        // Overwrites both columns, so passing a null auditId clears any earlier audit id.
        jdbc.update("update history_change set reverted = ?, reverted_audit_id = ? where id = ?",
                reverted, auditId, id);
    }

    @Override
    public void setSubChangesReverted(String id, Collection<String> subChangeIds, boolean reverted,
            String auditId) {
        // With no ids to mark, no statement is sent.
        if (subChangeIds == null || subChangeIds.isEmpty()) {
            return;
        }
        // Sets reverted/revertedAuditId on the sub-changes with the given ids inside one row's jsonb
        // sub_changes array, keeping the order of the elements.
        EditorSql.update(jdbc,
                "update history_change set sub_changes = (select jsonb_agg(case when sc.value ->> 'id' = any(?) "
                        + "then sc.value || jsonb_build_object('reverted', ?::boolean, 'revertedAuditId', ?::text) "
                        + "else sc.value end order by sc.position) "
                        + "from jsonb_array_elements(sub_changes) with ordinality as sc(value, position)) "
                        + "where id = ? and jsonb_typeof(sub_changes) = 'array' "
                        + "and jsonb_array_length(sub_changes) > 0",
                subChangeIds, reverted, auditId, id);
    }

    @Override
    public int backfillSubChangeIds() {
        // Writes a UUID into the id of sub-changes that have no string id; returns the number of ids
        // written. Running it again changes nothing.
        Long updated = jdbc.queryForObject(
                "with target as ("
                        + "select h.id, (select count(*) from jsonb_array_elements(h.sub_changes) e"
                        + " where jsonb_typeof(e -> 'id') is distinct from 'string') as missing"
                        + " from history_change h where jsonb_typeof(h.sub_changes) = 'array'"
                        + "), changed as ("
                        + "update history_change h set sub_changes = (select jsonb_agg("
                        + "case when jsonb_typeof(sc.value -> 'id') = 'string' then sc.value"
                        + " else sc.value || jsonb_build_object('id', gen_random_uuid()::text) end order by sc.position)"
                        + " from jsonb_array_elements(h.sub_changes) with ordinality as sc(value, position))"
                        + " from target t where h.id = t.id and t.missing > 0 returning t.missing"
                        + ") select coalesce(sum(missing), 0) from changed",
                Long.class);
        // The Long sum is narrowed to int for the return value.
        return updated == null ? 0 : updated.intValue();
    }

    @Override
    public List<DraftGroup> countLiveDraftGroups() {
        // One result per project and user pair that still has live drafts, with that pair's row
        // count.
        return jdbc.query(
                "select project_id, user_id, count(*) as rows from history_change "
                        + "where draft = true and draft_discarded = false group by project_id, user_id",
                (rs, i) -> new DraftGroup(rs.getString("project_id"), rs.getString("user_id"), rs.getLong("rows")));
    }

    @Override
    public List<SameNameGroup> findNamesUnderSeveralUserIds() {
        // The filter keeps null user ids out of the array, and count(distinct) ignores nulls, so a
        // name seen under one user id plus null ids is not reported.
        return jdbc.query(
                "select project_id, username, array_agg(distinct user_id) filter (where user_id is not null) as ids "
                        + "from history_change where username is not null "
                        + "group by project_id, username having count(distinct user_id) > 1",
                (rs, i) -> new SameNameGroup(rs.getString("project_id"), rs.getString("username"),
                        EditorSql.readList(rs, "ids")));
    }

    // ---------- Operation groups and exact undo ----------

    @Override
    public long tagOperationGroup(String projectId, String userId, LocalDateTime since, String groupId) {
        // Tags only rows that are not yet in any group.
        return jdbc.update("update history_change set operation_group_id = ? "
                        + "where project_id = ? and user_id = ? and draft = false and changed_at >= ? "
                        + "and operation_group_id is null",
                groupId, projectId, userId, Instants.toDb(since));
    }

    @Override
    public List<HistoryChange> findOpenByOperationGroupId(String operationGroupId) {
        // Open means not yet reverted; the rows come newest first.
        return jdbc.query(
                select("operation_group_id = ? and reverted = false")
                        + " order by changed_at desc nulls last, id desc",
                MAPPER, operationGroupId);
    }

    @Override
    public void blockExact(String id, String editId, String projectId, String reason) {
        // Both updates share one transaction, so the row and the rows it covers are blocked
        // together or not at all.
        transactions.executeWithoutResult(status -> {
            // Clears the row's exact undo data and sets its covered count to zero, so it can no
            // longer be undone exactly.
            jdbc.update("update history_change set undo_blocked_reason = ?, exact_deleted = null, "
                            + "exact_inserted = null, exact_covers = 0 where id = ?",
                    reason, id);
            // Rows covered by this edit point to it by edit id, not row id, so they are found
            // through covered_by = editId within the project; they lose that link and get the same
            // reason.
            jdbc.update("update history_change set undo_blocked_reason = ?, covered_by = null "
                            + "where covered_by = ? and project_id = ?",
                    reason, editId, projectId);
        });
    }

    @Override
    public void setExactCovers(String projectId, String editId, int covers) {
        // The subquery picks the oldest row of the edit, with undated rows first, and only that
        // row gets the count.
        jdbc.update("update history_change set exact_covers = ? "
                        + "where id = (select id from history_change where project_id = ? and edit_id = ? "
                        + "order by changed_at asc nulls first, id asc limit 1)",
                covers, projectId, editId);
    }

    // ---------- SQL helpers ----------

    /** Gives a new row its id and ties a draft to the user's draft session, if there is one. */
    private void prepare(HistoryChange change) {
        // A blank id is replaced just like a null one.
        if (change.getId() == null || change.getId().isBlank()) {
            change.setId(Ids.newObjectId());
        }
        // The lookup runs only for drafts that have no session yet but do have a project and user;
        // limit 1 takes one matching session without any order.
        if (change.isDraft() && change.getDraftSessionId() == null && change.getProjectId() != null
                && change.getUserId() != null) {
            // Any runtime failure of this lookup is caught, so the save goes on and the row is
            // written without a session.
            try {
                List<String> sessions = jdbc.queryForList(
                        "select id from draft_session where project_id = ? and user_id = ? limit 1",
                        String.class, change.getProjectId(), change.getUserId());
                if (!sessions.isEmpty()) {
                    change.setDraftSessionId(sessions.get(0));
                }
            } catch (RuntimeException e) {
                // No session found: the row is saved without one.
            }
        }
    }

    /** Builds {@code select <all columns> from history_change where <where>}. */
    private static String select(String where) {
        // Values are never concatenated in: each caller's condition uses ? placeholders, and the
        // caller binds the values.
        return "select " + COLUMNS + " from history_change where " + where;
    }

    private static String page(Pageable pageable) {
        // A null or unpaged Pageable adds nothing. For example, page size 20 on page 3 gives "
        // limit 20 offset 60".
        return pageable == null || pageable.isUnpaged() ? ""
                : " limit " + pageable.getPageSize() + " offset " + pageable.getOffset();
    }

    /**
     * Turns a Sort into an ORDER BY clause that uses the same nulls placement as the default
     * ordering.
     */
    private static String order(Sort sort) {
        List<String> parts = new ArrayList<>();
        if (sort != null) {
            for (Sort.Order o : sort) {
                // Only timestamp, _id and id are mapped to columns; any other property is skipped.
                String col = switch (o.getProperty()) {
                    case "timestamp" -> "changed_at";
                    case "_id", "id" -> "id";
                    default -> null;
                };
                if (col != null) {
                    parts.add(col + (o.isAscending() ? " asc nulls first" : " desc nulls last"));
                }
            }
        }
        // If nothing can be mapped, the default newest-first order is used. For example, sorting
        // ascending by timestamp gives " order by changed_at asc nulls first", while sorting by
        // username alone falls back to the default.
        return parts.isEmpty() ? " order by changed_at desc nulls last, id desc"
                : " order by " + String.join(", ", parts);
    }

    // ---------- Parameter and row mapping ----------

    /**
     * The UPSERT parameters (order = {@link #COLUMN_LIST}). Times go through {@link Instants#toDb},
     * complex fields as jsonb through {@link EditorSql#json}; {@code status} defaults to SAVED.
     */
    private static Object[] args(HistoryChange c) {
        // Gives exactly one value per entry of COLUMN_LIST, in the same order; moving one value
        // shifts every column after it.
        return new Object[]{
                c.getId(), c.getProjectId(), c.getEditId(), c.getUserId(), c.getUsername(),
                Instants.toDb(c.getTimestamp()), c.getOperationType(), c.getEntityType(), c.getEntityIRI(), c.getEntityLabel(),
                c.getOldValue(), c.getNewValue(), c.getAnnotationProperty(), c.getDescription(),
                c.getStatus() == null ? "SAVED" : c.getStatus(), c.getApprovedBy(), Instants.toDb(c.getApprovedAt()),
                c.getRejectedBy(), Instants.toDb(c.getRejectedAt()), EditorSql.json(c.getComments()),
                c.isHasConflict(), c.getConflictResolution(), c.getResolvedBy(), Instants.toDb(c.getResolvedAt()),
                EditorSql.json(c.getMetadata()), EditorSql.json(c.getSubChanges()), c.isDraft(), c.isDraftDiscarded(),
                c.getDraftSessionId(), c.getPublishedPrId(), c.isReverted(), c.getRevertedAuditId(),
                c.getChangeSetId(), c.getExactDeleted(), c.getExactInserted(), c.getCoveredBy(),
                c.getExactCovers(), c.getDocumentStore(), c.storedUndoBlockedReason(),
                c.getOperationGroupId(), c.getDocumentId(), c.getDocumentBefore(),
                c.getDocumentAfter(), c.getSource(),
                EditorSql.json(c.getAi()), Instants.toDb(c.getSyncedAt()), c.getFormat()
        };
    }

    /**
     * Builds a HistoryChange from one row that holds every column in COLUMN_LIST.
     */
    private static HistoryChange read(ResultSet rs) throws SQLException {
        HistoryChange c = new HistoryChange();
        c.setId(rs.getString("id"));
        c.setProjectId(rs.getString("project_id"));
        c.setEditId(rs.getString("edit_id"));
        c.setUserId(rs.getString("user_id"));
        c.setUsername(rs.getString("username"));
        c.setTimestamp(Instants.readLocal(rs, "changed_at"));
        c.setOperationType(rs.getString("operation_type"));
        c.setEntityType(rs.getString("entity_type"));
        c.setEntityIRI(rs.getString("entity_iri"));
        c.setEntityLabel(rs.getString("entity_label"));
        c.setOldValue(rs.getString("old_value"));
        c.setNewValue(rs.getString("new_value"));
        c.setAnnotationProperty(rs.getString("annotation_property"));
        c.setDescription(rs.getString("description"));
        c.setStatus(rs.getString("status"));
        c.setApprovedBy(rs.getString("approved_by"));
        c.setApprovedAt(Instants.readLocal(rs, "approved_at"));
        c.setRejectedBy(rs.getString("rejected_by"));
        c.setRejectedAt(Instants.readLocal(rs, "rejected_at"));
        // A NULL in the database leaves the model field at its default value.
        Map<String, HistoryChange.CommentEntry> comments = EditorSql.readJson(rs, "comments", COMMENTS);
        // The map is copied into a HashMap before it is stored on the model.
        if (comments != null) c.setComments(new HashMap<>(comments));
        // getBoolean returns false for a SQL NULL, so NULL flags such as has_conflict, draft and
        // reverted read as false.
        c.setHasConflict(rs.getBoolean("has_conflict"));
        c.setConflictResolution(rs.getString("conflict_resolution"));
        c.setResolvedBy(rs.getString("resolved_by"));
        c.setResolvedAt(Instants.readLocal(rs, "resolved_at"));
        Map<String, String> metadata = EditorSql.readStringMap(rs, "metadata");
        if (metadata != null) c.setMetadata(new HashMap<>(metadata));
        List<HistoryChange.SubChange> subChanges = EditorSql.readJson(rs, "sub_changes", SUB_CHANGES);
        // A copy into a mutable list.
        c.setSubChanges(subChanges == null ? null : new ArrayList<>(subChanges));
        c.setDraft(rs.getBoolean("draft"));
        c.setDraftDiscarded(rs.getBoolean("draft_discarded"));
        c.setDraftSessionId(rs.getString("draft_session_id"));
        c.setPublishedPrId(rs.getString("published_pr_id"));
        c.setReverted(rs.getBoolean("reverted"));
        c.setRevertedAuditId(rs.getString("reverted_audit_id"));
        c.setChangeSetId(rs.getString("change_set_id"));
        c.setExactDeleted(rs.getString("exact_deleted"));
        c.setExactInserted(rs.getString("exact_inserted"));
        c.setCoveredBy(rs.getString("covered_by"));
        // getInt returns 0 for a SQL NULL, so a missing exact_covers reads as 0.
        c.setExactCovers(rs.getInt("exact_covers"));
        c.setDocumentStore(rs.getString("document_store"));
        c.setUndoBlockedReason(rs.getString("undo_blocked_reason"));
        c.setOperationGroupId(rs.getString("operation_group_id"));
        c.setDocumentId(rs.getString("document_id"));
        c.setDocumentBefore(rs.getString("document_before"));
        c.setDocumentAfter(rs.getString("document_after"));
        c.setSource(rs.getString("source"));
        // ai goes through the same jsonb reader as comments and sub_changes, using the AI type
        // token.
        c.setAi(EditorSql.readJson(rs, "ai", AI));
        c.setSyncedAt(Instants.readLocal(rs, "synced_at"));
        c.setFormat(rs.getString("format"));
        return c;
    }
}
