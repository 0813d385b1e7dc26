/*
 * Stores spreadsheet rule sets in the spreadsheet_rule_set table through Spring JDBC, and is
 * registered when the ontocode.db.impl property is jdbc or unset. Reads turn each row into an
 * entity and decode the rules column from JSON into RuleSpec records. save assigns an id when one
 * is missing, flattens the rules into ordered maps, serializes them to JSON and writes everything
 * in one upsert keyed by id. A null rules list is written and read back as an empty list.
 */
package self.research.ontology.owlEditor.repository;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.model.SpreadsheetRuleSetEntity;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcSpreadsheetRuleSetRepository implements SpreadsheetRuleSetRepository {

    /**
     * Keeps the full generic type List<RuleSpec> so the JSON in the rules column is read back as
     * typed records rather than raw maps.
     */
    private static final TypeReference<List<RuleSpec>> RULES = new TypeReference<>() {};

    private final JdbcTemplate jdbc;

    public JdbcSpreadsheetRuleSetRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * The upsert is keyed by id. save binds its arguments in exactly this column order, so adding
     * or reordering a column here means changing that call too.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("spreadsheet_rule_set")
            .key("id")
            .columns("id", "project_id", "name", "description", "rules",
                    "created_by", "created_by_user_id", "updated_by", "created_at", "updated_at")
            .build();

    private static final RowMapper<SpreadsheetRuleSetEntity> MAPPER = JdbcSpreadsheetRuleSetRepository::map;

    @Override
    public List<SpreadsheetRuleSetEntity> findByProjectIdOrderByUpdatedAtDesc(String projectId) {
        // Most recently updated rows come first. Rows with no updated_at go last, and id desc
        // breaks ties so the order is stable between calls.
        return EditorSql.query(jdbc,
                "select * from spreadsheet_rule_set where project_id = ? order by updated_at desc nulls last, id desc",
                MAPPER, projectId);
    }

    @Override
    public Optional<SpreadsheetRuleSetEntity> findByProjectIdAndName(String projectId, String name) {
        // The name must match exactly. The row list is reduced to an Optional by EditorSql.first.
        return EditorSql.first(EditorSql.query(jdbc,
                "select * from spreadsheet_rule_set where project_id = ? and name = ?", MAPPER, projectId, name));
    }

    @Override
    public Optional<SpreadsheetRuleSetEntity> findById(String id) {
        return EditorSql.first(EditorSql.query(jdbc, "select * from spreadsheet_rule_set where id = ?", MAPPER, id));
    }

    @Override
    public SpreadsheetRuleSetEntity save(SpreadsheetRuleSetEntity e) {
        // A null or blank id gets a fresh one before the write. The same instance is returned, so
        // the caller sees the id that was stored.
        if (e.getId() == null || e.getId().isBlank()) {
            e.setId(Ids.newObjectId());
        }
        // A null rules list is written as an empty JSON array rather than null.
        List<RuleSpec> rules = e.getRules() == null ? new ArrayList<>() : e.getRules();
        EditorSql.update(jdbc, UPSERT.sql(),
                e.getId(), e.getProjectId(), e.getName(), e.getDescription(),
                EditorSql.json(ruleMaps(rules)),
                e.getCreatedBy(), e.getCreatedByUserId(), e.getUpdatedBy(),
                EditorSql.toDb(e.getCreatedAt()), EditorSql.toDb(e.getUpdatedAt()));
        return e;
    }

    /**
     * Copies the eight fields of each RuleSpec into a LinkedHashMap, which keeps the JSON keys in
     * a fixed order. These keys become the property names that map later reads back through RULES
     * into RuleSpec.
     */
    private static List<Map<String, Object>> ruleMaps(List<RuleSpec> rules) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (RuleSpec r : rules) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sheetName", r.sheetName());
            m.put("startColumn", r.startColumn());
            m.put("endColumn", r.endColumn());
            m.put("startRow", r.startRow());
            m.put("endRow", r.endRow());
            m.put("rule", r.rule());
            m.put("comment", r.comment());
            m.put("active", r.active());
            out.add(m);
        }
        return out;
    }

    @Override
    public void delete(SpreadsheetRuleSetEntity entity) {
        // Does nothing for a null entity or a null id, and raises no error in either case.
        if (entity != null && entity.getId() != null) {
            EditorSql.update(jdbc, "delete from spreadsheet_rule_set where id = ?", entity.getId());
        }
    }

    /**
     * Row mapper behind MAPPER. A null rules column becomes an empty, mutable list, so an entity
     * built here never has null rules.
     */
    private static SpreadsheetRuleSetEntity map(ResultSet rs, int row) throws SQLException {
        SpreadsheetRuleSetEntity e = new SpreadsheetRuleSetEntity();
        e.setId(rs.getString("id"));
        e.setProjectId(rs.getString("project_id"));
        e.setName(rs.getString("name"));
        e.setDescription(rs.getString("description"));
        List<RuleSpec> rules = EditorSql.readJson(rs, "rules", RULES);
        e.setRules(rules == null ? new ArrayList<>() : rules);
        e.setCreatedBy(rs.getString("created_by"));
        e.setCreatedByUserId(rs.getString("created_by_user_id"));
        e.setUpdatedBy(rs.getString("updated_by"));
        e.setCreatedAt(EditorSql.readDate(rs, "created_at"));
        e.setUpdatedAt(EditorSql.readDate(rs, "updated_at"));
        return e;
    }
}
