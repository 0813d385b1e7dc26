/*
 * Maps JDBC result rows onto DraftChange objects. The overload that takes column labels lets
 * queries with aliased or joined columns reuse one mapping, while the one-argument form uses the
 * default column names and also reads the project id.
 */
package self.research.ontology.owlEditor.repository;

import java.sql.ResultSet;
import java.sql.SQLException;

import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.owlEditor.model.DraftChange;

final class DraftChangeRows {

    private DraftChangeRows() {}

    /**
     * Each String argument is a column label read from the current row, so the cursor must already
     * be positioned on a row.
     */
    static DraftChange read(ResultSet rs, String id, String userId, String username, String type, String data, String at, String sessionId, String applied) throws SQLException {
        DraftChange c = new DraftChange();
        c.setId(rs.getString(id));
        c.setUserId(rs.getString(userId));
        c.setUsername(rs.getString(username));
        c.setOperationType(rs.getString(type));
        c.setOperationData(EditorSql.readMap(rs, data));
        c.setTimestamp(Instants.readLocal(rs, at));
        c.setSessionId(rs.getString(sessionId));
        c.setApplied(rs.getBoolean(applied));
        return c;
    }

    static DraftChange read(ResultSet rs) throws SQLException {
        DraftChange c = read(rs, "id", "user_id", "username", "operation_type", "operation_data", "changed_at", "session_id", "applied");
        // Only this overload sets the project id, because the label-based variant leaves it unset.
        c.setProjectId(rs.getString("project_id"));
        return c;
    }
}
