package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.SpreadsheetRuleSetEntity;

/** Data access for spreadsheet import rule sets. */
public interface SpreadsheetRuleSetRepository {

    /** Rule sets of a project, most recently updated first. */
    List<SpreadsheetRuleSetEntity> findByProjectIdOrderByUpdatedAtDesc(String projectId);

    /** The rule set named {@code name} within a project. */
    Optional<SpreadsheetRuleSetEntity> findByProjectIdAndName(String projectId, String name);

    Optional<SpreadsheetRuleSetEntity> findById(String ruleSetId);

    SpreadsheetRuleSetEntity save(SpreadsheetRuleSetEntity ruleSet);

    /**
     * Deletes by entity rather than id, so the caller needs the loaded rule set, for example from
     * findById.
     */
    void delete(SpreadsheetRuleSetEntity ruleSet);
}
