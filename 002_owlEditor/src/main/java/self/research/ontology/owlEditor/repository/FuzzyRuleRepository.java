package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.FuzzyRuleEntity;

/**
 * Storage for project-scoped fuzzy rules.
 */
public interface FuzzyRuleRepository {

    /** All rules of a project. */
    List<FuzzyRuleEntity> findByProjectId(String projectId);

    /** Reads one rule by id; the caller handles absence. */
    Optional<FuzzyRuleEntity> findById(String id);

    /** Inserts or replaces the rule. */
    FuzzyRuleEntity save(FuzzyRuleEntity rule);

    /**
     * Removes the rule; findByProjectId no longer lists it afterwards.
     */
    void deleteById(String id);
}
