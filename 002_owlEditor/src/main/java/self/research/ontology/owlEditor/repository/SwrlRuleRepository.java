package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.SwrlRuleEntity;

/** Data access for SWRL rules. */
public interface SwrlRuleRepository {

    /** Rules of a project, newest first. */
    List<SwrlRuleEntity> findByProjectIdOrderByCreatedAtDesc(String projectId);

    /**
     * Looks up a single rule by its rule id; empty when none exists.
     */
    Optional<SwrlRuleEntity> findById(String ruleId);

    SwrlRuleEntity save(SwrlRuleEntity rule);

    void deleteById(String ruleId);
}
