/*
 * Persists project share rows in the project_share table through a JdbcTemplate, and every
 * row-returning query maps through the shared MAPPER, so a null email array comes back as an empty
 * list. Lookups by project, owner, link or member email are plain selects. save assigns a
 * generated id when one is missing, then writes all columns through the id-keyed upsert. Granting
 * and revoking access are single UPDATE ... RETURNING statements, so the array change and the
 * timestamp bump happen in one round trip and return the updated row without a second read.
 */
package self.research.ontology.owlEditor.repository;

import static self.research.ontology.common.db.sql.Instants.toDb;
import static self.research.ontology.owlEditor.repository.EditorSql.first;
import static self.research.ontology.owlEditor.repository.EditorSql.readList;
import static self.research.ontology.owlEditor.repository.EditorSql.update;

import java.time.Instant;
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
import self.research.ontology.owlEditor.document.ProjectShare;

/** JDBC-backed {@link ProjectShareRepository}. */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcProjectShareRepository implements ProjectShareRepository {

    /**
     * The values in save are passed in this same column order, so adding or moving a column here
     * means changing that argument list too.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("project_share")
            .key("id")
            .columns("id", "project_id", "owner_email", "shared_with_emails", "share_link",
                    "permission", "created_at", "updated_at")
            .build();

    /**
     * Builds a fresh ProjectShare per row; a null shared_with_emails array becomes an empty
     * mutable list, so callers can add to it without a null check.
     */
    private static final RowMapper<ProjectShare> MAPPER = (rs, rowNum) -> {
        ProjectShare share = new ProjectShare();
        share.setId(rs.getString("id"));
        share.setProjectId(rs.getString("project_id"));
        share.setOwnerEmail(rs.getString("owner_email"));
        List<String> emails = readList(rs, "shared_with_emails");
        share.setSharedWithEmails(emails == null ? new ArrayList<>() : emails);
        share.setShareLink(rs.getString("share_link"));
        share.setPermission(rs.getString("permission"));
        share.setCreatedAt(Instants.read(rs, "created_at"));
        share.setUpdatedAt(Instants.read(rs, "updated_at"));
        return share;
    };

    private final JdbcTemplate jdbc;

    public JdbcProjectShareRepository(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    @Override
    public Optional<ProjectShare> findByProjectId(String projectId) {
        // first turns the possibly empty result list into an Optional, which is empty when no
        // share exists for the project.
        return first(jdbc.query("select * from project_share where project_id = ?", MAPPER, projectId));
    }

    @Override
    public List<ProjectShare> findByOwnerEmail(String ownerEmail) {
        // Ordering by created_at and then id gives a repeatable order even when two shares were
        // created at the same instant.
        return jdbc.query("select * from project_share where owner_email = ? order by created_at, id", MAPPER, ownerEmail);
    }

    @Override
    public List<ProjectShare> findBySharedWithEmailsContaining(String email) {
        // The ::text cast lets the bound string be compared against the elements of the
        // shared_with_emails array, and any matches when the email is one of them.
        return jdbc.query("select * from project_share where ?::text = any (shared_with_emails)"
                + " order by created_at, id", MAPPER, email);
    }

    @Override
    public Optional<ProjectShare> findByShareLink(String shareLink) {
        return first(jdbc.query("select * from project_share where share_link = ?", MAPPER, shareLink));
    }

    @Override
    public boolean existsByProjectId(String projectId) {
        // Boolean.TRUE.equals turns a null result into false rather than unboxing it.
        return Boolean.TRUE.equals(jdbc.queryForObject(
                "select exists (select 1 from project_share where project_id = ?)", Boolean.class, projectId));
    }

    @Override
    public ProjectShare save(ProjectShare share) {
        // A null or blank id means the share is new, and the generated id is written back onto the
        // same object that save returns.
        if (share.getId() == null || share.getId().isBlank()) {
            share.setId(Ids.newObjectId());
        }
        // A null email list is stored as an empty array, matching what MAPPER produces on read.
        update(jdbc, UPSERT.sql(), share.getId(), share.getProjectId(), share.getOwnerEmail(),
                share.getSharedWithEmails() == null ? new ArrayList<>() : share.getSharedWithEmails(),
                share.getShareLink(), share.getPermission(),
                toDb(share.getCreatedAt()), toDb(share.getUpdatedAt()));
        return share;
    }

    @Override
    public void delete(ProjectShare share) {
        // Deletes by id alone; a share whose id is null matches no row, because SQL null never
        // equals anything.
        jdbc.update("delete from project_share where id = ?", share.getId());
    }

    /** Atomic access-grant: append {@code email} if absent and apply/refresh {@code permission} in one statement. */
    @Override
    public Optional<ProjectShare> addSharedEmail(
            String projectId, String email, String permission, Instant now) {
        // email is bound twice, once for the membership test and once for array_append, so an
        // email already present is not added again. An empty or null permission keeps the stored
        // one through nullif and coalesce. With no row for projectId the update touches nothing,
        // returns no row, and the Optional is empty.
        return first(jdbc.query(
                "update project_share set"
                        + " shared_with_emails = case when ?::text = any (shared_with_emails)"
                        + " then shared_with_emails else array_append(shared_with_emails, ?::text) end,"
                        + " permission = coalesce(nullif(?, ''), permission), updated_at = ?"
                        + " where project_id = ? returning *",
                MAPPER, email, email, permission, toDb(now), projectId));
    }

    /** Atomic revoke: strip the single {@code email} from the array in one statement. */
    @Override
    public Optional<ProjectShare> removeSharedEmail(String projectId, String email, Instant now) {
        // array_remove drops every element equal to email, and removing an absent email still
        // bumps updated_at. As in addSharedEmail, a missing project row gives an empty Optional.
        return first(jdbc.query(
                "update project_share set shared_with_emails = array_remove(shared_with_emails, ?::text),"
                        + " updated_at = ? where project_id = ? returning *",
                MAPPER, email, toDb(now), projectId));
    }
}
