/*
 * Answers access and lookup questions about projects with single SQL statements run through a
 * JdbcTemplate, and most of them are boolean exists checks evaluated by query. Two shared
 * fragments, PROJECT_ACCESS and FILE_OWNED, are spliced into larger statements, so their
 * placeholder order fixes the argument order of each caller. A project id may name a project row,
 * an ontology_file row, or the project_id shared by several ontology_file rows, and the checks try
 * these in turn. In hasAccess, ownsAnyRecord and accessibleProjects, blank user ids and emails
 * become SQL null, which never compares equal, so a caller with no identity matches no owner or
 * member clause.
 */
package self.research.ontology.owlEditor.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.SqlLists;

/**
 * Postgres implementation of {@link ProjectAccessRepository}. Ownership/membership is
 * stored in the relational tables: every ontology_file row carries an owner identity, and
 * a "project" is the row matching that id or having that project_id.
 * A caller may touch a row if they own it, or are a member of its project.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcProjectAccessRepository implements ProjectAccessRepository {

    /**
     * Matches a non-deleted project with the given project_id that the caller owns by account id,
     * or in which the caller is a member by user id or by case-insensitive email. It takes four
     * arguments in this order: project id, user id, user id, email.
     */
    private static final String PROJECT_ACCESS = """
            select 1 from project p
            where p.project_id = ? and p.is_deleted is not true and (
              p.owner_id = ?::text
              or exists (select 1 from project_member m where m.project_row_id = p.id
                         and (m.user_id = ?::text or lower(m.email) = lower(?::text))))
            """;
    /**
     * Matches an ontology_file row that has the given id or belongs to the given project_id, when
     * the caller owns it by account id or by case-insensitive email. It takes four arguments: file
     * id, project id, user id, email.
     */
    private static final String FILE_OWNED = """
            select 1 from ontology_file f
            where (f.id = ? or f.project_id = ?) and (f.owner_id = ?::text or lower(f.owner_email) = lower(?::text))
            """;

    private final JdbcTemplate jdbc;

    public JdbcProjectAccessRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public boolean projectExists(String projectId, String parentProjectId) {
        // True when projectId is an ontology_file id, when parentProjectId names a non-deleted
        // project, or when parentProjectId is the project_id of at least one file row. A deleted
        // project therefore still exists through its file rows.
        return query(
                "select exists (select 1 from ontology_file where id = ?)"
                        + " or exists (select 1 from project where project_id = ? and is_deleted is not true)"
                        + " or exists (select 1 from ontology_file where project_id = ?)",
                projectId, parentProjectId, parentProjectId);
    }

    @Override
    public boolean hasAccess(String projectId, String parentProjectId, String userId, String email) {
        // Grants access through the project row (owner or member) or through owning a file row.
        // The first four arguments feed PROJECT_ACCESS and the last four feed FILE_OWNED, so
        // changing either fragment's placeholders means changing this list to match.
        return query(
                "select exists ("
                        + PROJECT_ACCESS + ") or exists (" + FILE_OWNED + ")",
                parentProjectId, blankToNull(userId), blankToNull(userId), blankToNull(email),
                projectId, parentProjectId, blankToNull(userId), blankToNull(email));
    }

    @Override
    public AccessibleProjects accessibleProjects(String userId, String email) {
        // Blank inputs become null, so the equality tests below match no row for a missing
        // identity.
        String id = blankToNull(userId);
        String mail = blankToNull(email);
        Set<String> projectIds = new HashSet<>();
        Set<String> parentIds = new HashSet<>();
        // One union query returns tagged rows: 'p' for projects the caller owns or belongs to, 'f'
        // for file rows the caller owns, and 'q' for the project_id of those owned files. The
        // seven arguments follow the placeholder order.
        jdbc.query(
                "select 'p' as kind, p.project_id as value from project p"
                        + " where p.is_deleted is not true and (p.owner_id = ?::text"
                        + " or exists (select 1 from project_member m where m.project_row_id = p.id"
                        + " and (m.user_id = ?::text or lower(m.email) = lower(?::text))))"
                        + " union all"
                        + " select 'f', f.id from ontology_file f"
                        + " where f.owner_id = ?::text or lower(f.owner_email) = lower(?::text)"
                        + " union all"
                        + " select 'q', f.project_id from ontology_file f"
                        + " where f.project_id is not null"
                        + " and (f.owner_id = ?::text or lower(f.owner_email) = lower(?::text))",
                (RowCallbackHandler) rs -> {
                    String kind = rs.getString("kind");
                    String value = rs.getString("value");
                    // A 'p' row can carry a null project_id, and such rows are skipped instead of
                    // adding null to a set.
                    if (value == null) {
                        return;
                    }
                    // File ids go to projectIds, while 'p' and 'q' values both go to parentIds;
                    // the sets collapse the duplicates that union all can produce.
                    if ("f".equals(kind)) {
                        projectIds.add(value);
                    } else {
                        parentIds.add(value);
                    }
                },
                id, id, mail, id, mail, id, mail);
        return new AccessibleProjects(projectIds, parentIds);
    }

    /**
     * Only a non-deleted project with at least one member is returned, so a project without
     * members yields empty. The OWNER role is matched in any case, the earliest position wins, and
     * member_count counts every member regardless of role.
     */
    @Override
    public Optional<WorkspaceProject> findWorkspaceProject(String parentProjectId) {
        // `project.owner_id` is an account id, so resolve its address from `app_user`,
        // falling back to the OWNER member's email.
        return EditorSql.first(jdbc.query(
                "select p.id, p.project_id, p.workspace_id, p.owner_id,"
                        + " coalesce(nullif((select u.email from app_user u where u.id = p.owner_id), ''),"
                        + " (select m.email from project_member m where m.project_row_id = p.id"
                        + " and upper(m.role) = 'OWNER' and coalesce(m.email, '') <> ''"
                        + " order by m.position limit 1)) as owner_email,"
                        + " (select count(*) from project_member m where m.project_row_id = p.id) as member_count"
                        + " from project p where p.project_id = ? and p.is_deleted is not true and exists"
                        + " (select 1 from project_member m where m.project_row_id = p.id) limit 1",
                (rs, i) -> new WorkspaceProject(
                        rs.getString("id"), rs.getString("project_id"), rs.getString("workspace_id"),
                        rs.getString("owner_id"), rs.getString("owner_email"),
                        rs.getInt("member_count")),
                parentProjectId));
    }

    /**
     * Checks ownership only, not membership. The project row matches by owner_id alone, with no
     * email test there, while file rows use FILE_OWNED with both id and email. Arguments: project
     * id, user id, then the four FILE_OWNED values.
     */
    @Override
    public boolean ownsAnyRecord(String projectId, String parentProjectId, String userId, String email) {
        return query(
                "select exists (select 1 from project p where p.project_id = ?"
                        + " and p.is_deleted is not true and p.owner_id = ?::text)"
                        + " or exists (" + FILE_OWNED + ")",
                parentProjectId, blankToNull(userId), projectId, parentProjectId,
                blankToNull(userId), blankToNull(email));
    }

    @Override
    public boolean hasMemberRole(String parentProjectId, String userId, Collection<String> roles) {
        // Returning early means an empty IN () list, which is not valid SQL, is never built.
        if (roles == null || roles.isEmpty()) {
            return false;
        }
        List<Object> args = new ArrayList<>();
        args.add(parentProjectId);
        args.add(userId);
        // Both sides are upper-cased, with ROOT locale so the result does not depend on the
        // default locale; for example, roles [owner, Editor] match a stored role 'editor'. Roles
        // follow the project id and user id so they fill the trailing placeholders.
        roles.forEach(r -> args.add(r.toUpperCase(Locale.ROOT)));
        return query(
                "select exists (select 1 from project p join project_member m"
                        + " on m.project_row_id = p.id where p.project_id = ?"
                        + " and p.is_deleted is not true and m.user_id = ?"
                        + " and upper(m.role) in (" + SqlLists.placeholders(roles.size()) + "))",
                args.toArray());
    }

    @Override
    public boolean isWorkspaceAdmin(String workspaceId, String userId) {
        // True when the user holds role ADMIN, in any case, in the workspace with this
        // workspace_id. The user id is compared as given, without blank handling.
        return query(
                "select exists (select 1 from workspace w join workspace_member m"
                        + " on m.workspace_row_id = w.id where w.workspace_id = ?"
                        + " and m.user_id = ? and upper(m.role) = 'ADMIN')",
                workspaceId, userId);
    }

    @Override
    public Optional<String> findWorkspaceIdOfProject(String projectId, String parentProjectId) {
        // Tries three sources in order: the file whose id is projectId, the project whose
        // project_id is parentProjectId, then a file whose id equals parentProjectId. Each value
        // is trimmed and emptied to null, so a blank one falls through; for example, '  ' on the
        // first file moves on to the project. The returned id is trimmed.
        List<String> rows = jdbc.queryForList(
                "select coalesce(" +
                        "(select nullif(trim(f.workspace_id), '') from ontology_file f where f.id = ?)," +
                        " (select nullif(trim(p.workspace_id), '') from project p where p.project_id = ?)," +
                        " (select nullif(trim(f.workspace_id), '') from ontology_file f where f.id = ?))",
                String.class, projectId, parentProjectId, parentProjectId);
        // The scalar select always yields one row, and that row holds null when no source had a
        // value.
        return (rows.isEmpty() || rows.get(0) == null) ? Optional.empty() : Optional.of(rows.get(0));
    }

    @Override
    public Optional<String> findUserIdByEmail(String email) {
        // A blank email returns empty without a query.
        if (email == null || email.isBlank()) {
            return Optional.empty();
        }
        // Matches case-insensitively after trimming. With no order by, limit 1 picks an
        // unspecified row if several users share the address.
        return EditorSql.first(jdbc.queryForList(
                "select id from app_user where lower(email) = lower(?) limit 1",
                String.class, email.trim()));
    }

    /**
     * Runs a single-value boolean query, and a null result counts as false.
     */
    private boolean query(String sql, Object... args) {
        return Boolean.TRUE.equals(jdbc.queryForObject(sql, Boolean.class, args));
    }

    private static String blankToNull(String value) {
        return (value == null || value.isBlank()) ? null : value;
    }
}
