/*
 * Copies each saved rule row of a project into the main graph through RuleService.addUnlessHeld
 * while holding the project's write lock. A row is deleted once its rule is added or found already
 * present. Rows are sorted into migrated, duplicates and unmigrated. The run is stamped done only
 * when no unexpected failure occurred, so later ensureMigrated calls skip the work and just list
 * the rows left behind.
 */
package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.SwrlRuleEntity;
import self.research.ontology.owlEditor.repository.AppMigrationRepository;
import self.research.ontology.owlEditor.repository.SwrlRuleRepository;

/**
 * Moves a project's saved rules (the {@code swrl_rule} table) into its main ontology as SWRL
 * rules, each under its row id. A row is removed once its rule is in the ontology, or was
 * already; a row whose rule cannot be moved stays and is reported. Once a project's move has run
 * to the end, it is stamped done and not tried again.
 */
@Service
public class RuleMigrationService {

    /** A saved rule that is still saved, and why. */
    public record Unmigrated(String id, String ruleName, String reason) {
    }

    /** The names of the rules moved and of those the ontology held already, and what stays. */
    public record Report(List<String> migrated, List<String> duplicates, List<Unmigrated> unmigrated) {
    }

    /**
     * The done-stamp key is this prefix followed by the project id, giving one stamp per project.
     */
    static final String MIGRATION_PREFIX = "swrl-rules-to-ontology:";
    private static final ChangeOrigin ORIGIN = ChangeOrigin.fromTool("RULE_MIGRATION", "Saved rules moved into the ontology");
    /**
     * Reason given for leftover rows once the project is stamped done, since their real error
     * message is not kept.
     */
    private static final String STILL_SAVED = "Not moved; run the migration again to see why";

    private final SwrlRuleRepository rows;
    private final AppMigrationRepository migrations;
    private final RuleService rules;
    private final ProjectWriteLockRegistry locks;

    public RuleMigrationService(SwrlRuleRepository rows, AppMigrationRepository migrations, RuleService rules,
                                ProjectWriteLockRegistry locks) {
        this.rows = rows;
        this.migrations = migrations;
        this.rules = rules;
        this.locks = locks;
    }

    /** Moves the saved rules unless done before; returns the rows still saved. */
    public List<Unmigrated> ensureMigrated(String projectId) {
        // Not stamped yet: the migration runs now, and what it left is returned.
        if (!migrations.isDone(MIGRATION_PREFIX + projectId)) {
            return migrate(projectId).unmigrated();
        }
        // Already stamped: no rule is touched, and every row still in the table is listed with the
        // generic reason.
        return rows.findByProjectIdOrderByCreatedAtDesc(projectId).stream()
                .map(row -> new Unmigrated(row.getId(), row.getRuleName(), STILL_SAVED)).toList();
    }

    public Report migrate(String projectId) {
        // The whole pass runs inside the project lock, so rule adds and row deletes cannot
        // interleave with other locked writes to the same project. Because the lock is reentrant,
        // the pass still works when the caller already holds it.
        return locks.exclusive(projectId, () -> {
            List<String> migrated = new ArrayList<>();
            List<String> duplicates = new ArrayList<>();
            List<Unmigrated> unmigrated = new ArrayList<>();
            // Stays true unless some row hits an unexpected runtime failure. Only then is the
            // stamp withheld, so the next ensureMigrated tries the move again.
            boolean reached = true;
            for (SwrlRuleEntity row : rows.findByProjectIdOrderByCreatedAtDesc(projectId)) {
                RuleService.RuleInput input = new RuleService.RuleInput(row.getRuleName(), row.getRuleText(),
                        row.getComment(), row.getCategory(), row.isEnabled());
                // addUnlessHeld returns null when the graph already has a rule with this row's id,
                // or one with the same atoms; that name goes to duplicates, otherwise to migrated.
                // The row is deleted in both cases, and only after the add returned, so a throwing
                // add keeps the row.
                try {
                    (rules.addUnlessHeld(projectId, row.getId(), null, input, ORIGIN) == null ? duplicates : migrated)
                            .add(row.getRuleName());
                    rows.deleteById(row.getId());
                } catch (IllegalArgumentException | RuleService.InvalidRuleException | RuleService.RuleNameTakenException e) {
                    // These faults lie in the row itself: no name, unreadable text, or a taken
                    // name. They are caught before the general RuntimeException branch so they do
                    // not clear reached, because a rerun would fail the same way.
                    unmigrated.add(new Unmigrated(row.getId(), row.getRuleName(), e.getMessage()));
                } catch (RuntimeException e) {
                    // The rule service or the graph failed, not the row: the move is tried again.
                    reached = false;
                    unmigrated.add(new Unmigrated(row.getId(), row.getRuleName(), e.getMessage()));
                }
            }
            if (reached) {
                Map<String, Object> details = new LinkedHashMap<>();
                details.put("migrated", migrated);
                details.put("duplicates", duplicates);
                details.put("unmigrated", unmigrated.stream().map(Unmigrated::id).toList());
                // The stamp records the names of the migrated and duplicate rules, but only the
                // ids of the rows left in the table.
                migrations.markDone(MIGRATION_PREFIX + projectId, details);
            }
            return new Report(migrated, duplicates, unmigrated);
        });
    }
}
