/*
 * Looks up a workspace by its workspace_id, a column separate from the row's own id. It maps the
 * four selected columns into a WorkspaceDocument and is registered when ontocode.db.impl is jdbc
 * or unset.
 */
package self.research.ontology.owlEditor.repository;

import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.document.WorkspaceDocument;

@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcWorkspaceRepository implements WorkspaceRepository {

    private final JdbcTemplate jdbc;

    public JdbcWorkspaceRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public Optional<WorkspaceDocument> findByWorkspaceId(String workspaceId) {
        // Selects named columns rather than *, so the mapper reads only these four. The row list
        // goes to EditorSql.first to become the Optional.
        return EditorSql.first(jdbc.query(
                "select id, workspace_id, owner_id, subscription_plan from workspace where workspace_id = ?",
                (rs, n) -> new WorkspaceDocument(
                        rs.getString("id"),
                        rs.getString("workspace_id"),
                        rs.getString("owner_id"),
                        rs.getString("subscription_plan")),
                workspaceId));
    }
}
