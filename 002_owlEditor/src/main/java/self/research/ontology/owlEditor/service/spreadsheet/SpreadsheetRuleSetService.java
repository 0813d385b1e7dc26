/*
 * Manages named spreadsheet rule sets scoped to a project and stores them through the repository.
 * Single-record reads, updates and deletes look the record up by id, then treat it as absent
 * unless its project matches. Create and update share validate, which trims the name and bounds
 * name length and rule count, then check for a same-named set in the project before saving. A name
 * clash surfaces as DuplicateNameException, whether found by that check or by a duplicate-key
 * rejection at save time.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.SpreadsheetRuleSetEntity;
import self.research.ontology.owlEditor.repository.SpreadsheetRuleSetRepository;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/**
 * Saved spreadsheet rule sets per project — CRUD plus name and rule-count
 * checks.
 */
@Service
public class SpreadsheetRuleSetService {

    /**
     * Compared against the trimmed name, so surrounding spaces don't count toward the limit.
     */
    static final int MAX_NAME_LENGTH = 120;
    static final int MAX_RULES = 500;

    private final SpreadsheetRuleSetRepository repository;

    public SpreadsheetRuleSetService(SpreadsheetRuleSetRepository repository) {
        this.repository = repository;
    }

    /** One unique name per project. */
    public static class DuplicateNameException extends RuntimeException {
        public DuplicateNameException(String name) {
            super("A rule set named '" + name + "' already exists in this project");
        }
    }

    public List<SpreadsheetRuleSetEntity> list(String projectId) {
        return repository.findByProjectIdOrderByUpdatedAtDesc(projectId);
    }

    /**
     * A set from another project comes back empty, exactly as if the id did not exist.
     */
    public Optional<SpreadsheetRuleSetEntity> get(String projectId, String id) {
        return repository.findById(id)
                .filter(r -> projectId.equals(r.getProjectId()));
    }

    public SpreadsheetRuleSetEntity create(String projectId, String name, String description,
                                           List<RuleSpec> rules, String user) {
        return create(projectId, name, description, rules, user, null);
    }

    /**
     * The stored user id wins when both it and the caller's id are present; otherwise the
     * usernames are matched ignoring case, and any null on that path yields false.
     */
    public boolean isCreatedBy(SpreadsheetRuleSetEntity ruleSet, String userId, String username) {
        if (ruleSet.getCreatedByUserId() != null && userId != null) {
            return ruleSet.getCreatedByUserId().equals(userId);
        }
        return ruleSet.getCreatedBy() != null && username != null
                && ruleSet.getCreatedBy().equalsIgnoreCase(username);
    }

    public SpreadsheetRuleSetEntity create(String projectId, String name, String description,
                                           List<RuleSpec> rules, String user, String userId) {
        String clean = validate(name, rules);
        if (repository.findByProjectIdAndName(projectId, clean).isPresent()) {
            throw new DuplicateNameException(clean);
        }
        SpreadsheetRuleSetEntity e = new SpreadsheetRuleSetEntity();
        e.setProjectId(projectId);
        e.setName(clean);
        e.setDescription(description);
        // List.copyOf stores an unmodifiable snapshot, so later changes to the caller's list don't
        // leak in, and it throws if any rule is null.
        e.setRules(List.copyOf(rules));
        e.setCreatedBy(user);
        e.setCreatedByUserId(userId);
        e.setUpdatedBy(user);
        // The lookup above and this save are separate steps, so a duplicate-key rejection from the
        // store is reported as the same name clash.
        try {
            return repository.save(e);
        } catch (DuplicateKeyException ex) {
            throw new DuplicateNameException(clean);
        }
    }

    public Optional<SpreadsheetRuleSetEntity> update(String projectId, String id, String name,
                                                     String description, List<RuleSpec> rules, String user) {
        // Validation runs before the existence check, so bad input throws even when the id is
        // unknown.
        String clean = validate(name, rules);
        Optional<SpreadsheetRuleSetEntity> existing = get(projectId, id);
        if (existing.isEmpty()) {
            return Optional.empty();
        }
        // Excluding the set's own id lets a set keep or re-save its current name without clashing
        // with itself.
        repository.findByProjectIdAndName(projectId, clean)
                .filter(other -> !other.getId().equals(id))
                .ifPresent(other -> { throw new DuplicateNameException(clean); });
        SpreadsheetRuleSetEntity e = existing.get();
        e.setName(clean);
        e.setDescription(description);
        e.setRules(List.copyOf(rules));
        e.setUpdatedBy(user);
        e.setUpdatedAt(new Date());
        try {
            return Optional.of(repository.save(e));
        } catch (DuplicateKeyException ex) {
            throw new DuplicateNameException(clean);
        }
    }

    /**
     * Returns false both for an unknown id and for a set owned by another project.
     */
    public boolean delete(String projectId, String id) {
        Optional<SpreadsheetRuleSetEntity> existing = get(projectId, id);
        existing.ifPresent(repository::delete);
        return existing.isPresent();
    }

    private static String validate(String name, List<RuleSpec> rules) {
        // A null name becomes empty and fails the first check; for example "  Sales  " becomes
        // "Sales", and a name of only spaces is rejected.
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) {
            throw new IllegalArgumentException("Give the rule set a name");
        }
        if (clean.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException(
                    "The name is too long (at most " + MAX_NAME_LENGTH + " characters)");
        }
        if (rules == null || rules.isEmpty()) {
            throw new IllegalArgumentException("A rule set needs at least one rule");
        }
        if (rules.size() > MAX_RULES) {
            throw new IllegalArgumentException("A rule set can hold at most " + MAX_RULES + " rules");
        }
        return clean;
    }
}
