/*
 * Integration tests for rollback actions that write a stored document snapshot back or delete it,
 * and for the holds check that says whether an action can still take effect. Each action names a
 * store, an optional document to write and an optional expected copy to delete. The tests also
 * check that actions are refused for another project's document, for a legacy snapshot format, for
 * an unknown store and for the store of saved rules that have moved.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;
import self.research.ontology.owlEditor.model.FuzzyRuleEntity;
import self.research.ontology.owlEditor.repository.DatatypeDefinitionRepository;
import self.research.ontology.owlEditor.repository.FuzzyRuleRepository;

@SpringBootTest
class DocumentRollbackActionsTest {

    @Autowired
    DocumentRollbackActions actions;
    @Autowired
    DocumentSnapshots snapshots;
    @Autowired
    DatatypeDefinitionRepository datatypes;
    @Autowired
    FuzzyRuleRepository fuzzyRules;

    final String project = "p-" + UUID.randomUUID();

    @Test
    void writesAndDeletesDocumentsAndTellsWhetherTheyHold() {
        DatatypeDefinitionEntity definition = definition(project);
        // The snapshot string serves both as the document to write and as the expected copy to
        // delete.
        String copy = snapshots.snapshot(definition);
        RollbackAction create = action("datatypeDefinition", copy, null);
        // An action that writes a document holds while the row is absent. It stops holding once it
        // has run.
        assertThat(actions.holds(project, create, false, null)).isTrue();

        actions.run(project, create, false, null);
        assertThat(datatypes.findById(definition.getId()).orElseThrow().getExpression()).isEqualTo("xsd:int[>= 0]");
        assertThat(actions.holds(project, create, false, null)).isFalse();
        // An action that deletes holds only while the stored row still equals the expected copy. A
        // snapshot taken after changing the expression does not match, so it does not hold.
        assertThat(actions.holds(project, action("datatypeDefinition", null, copy), false, null)).isTrue();
        definition.setExpression("xsd:int[> 0]");
        assertThat(actions.holds(project, action("datatypeDefinition", null, snapshots.snapshot(definition)), false, null))
                .isFalse();

        // Running the delete with the matching copy removes the row.
        actions.run(project, action("datatypeDefinition", null, copy), false, null);
        assertThat(datatypes.findById(definition.getId())).isEmpty();

        FuzzyRuleEntity rule = new FuzzyRuleEntity();
        rule.setId(UUID.randomUUID().toString());
        rule.setProjectId(project);
        rule.setName("warm");
        rule.setCreatedAt(new Date());
        // The same write path works for the fuzzy rule store. The restored rule then matches its
        // own snapshot as an expected copy.
        RollbackAction restoreRule = action("fuzzyRule", snapshots.snapshot(rule), null);
        actions.run(project, restoreRule, false, null);
        assertThat(fuzzyRules.findById(rule.getId()).orElseThrow().getName()).isEqualTo("warm");
        assertThat(actions.holds(project, action("fuzzyRule", null, snapshots.snapshot(rule)), false, null)).isTrue();

        // Actions for the swrlRule store always fail with SAVED_RULES_MOVED and never hold.
        RollbackAction retired = action("swrlRule", "{\"id\":\"r1\",\"projectId\":\"" + project + "\"}", null);
        assertThatThrownBy(() -> actions.run(project, retired, false, null))
                .isInstanceOf(IllegalStateException.class).hasMessage(DocumentRollbackActions.SAVED_RULES_MOVED);
        assertThat(actions.holds(project, retired, false, null)).isFalse();
    }

    @Test
    void refusesAnotherProjectsDocumentALegacyCopyAndAnUnknownStore() {
        DatatypeDefinitionEntity foreign = definition("other-" + project);
        // A document from another project is refused and nothing is written. Once that row exists,
        // deleting it through this project is refused too, and the row stays in place.
        assertThatThrownBy(() -> actions.run(project, action("datatypeDefinition", snapshots.snapshot(foreign), null),
                false, null)).isInstanceOf(IllegalArgumentException.class);
        assertThat(datatypes.findById(foreign.getId())).isEmpty();
        datatypes.save(foreign);
        assertThatThrownBy(() -> actions.run(project, action("datatypeDefinition", null, snapshots.snapshot(foreign)),
                false, null)).isInstanceOf(IllegalArgumentException.class);
        assertThat(datatypes.findById(foreign.getId())).isPresent();

        // A snapshot keyed by _id rather than id is refused as LEGACY_FORMAT and does not hold.
        RollbackAction legacy = action("fuzzyRule", "{\"_id\":\"x\",\"projectId\":\"" + project + "\"}", null);
        assertThatThrownBy(() -> actions.run(project, legacy, false, null))
                .isInstanceOf(IllegalStateException.class).hasMessage(DocumentRollbackActions.LEGACY_FORMAT);
        assertThat(actions.holds(project, legacy, false, null)).isFalse();
        // A store name with no handler is refused with IllegalArgumentException.
        assertThatThrownBy(() -> actions.run(project, action("nothing", "{\"id\":\"x\"}", null), false, null))
                .isInstanceOf(IllegalArgumentException.class);
    }

    private static DatatypeDefinitionEntity definition(String projectId) {
        DatatypeDefinitionEntity definition = new DatatypeDefinitionEntity();
        definition.setId(UUID.randomUUID().toString());
        definition.setProjectId(projectId);
        definition.setDatatypeIri("http://example.org/age");
        definition.setExpression("xsd:int[>= 0]");
        definition.setCreatedAt(new Date());
        return definition;
    }

    /**
     * Builds an action with the second constructor argument left null. document is what to write
     * and expected is what must match before a delete.
     */
    private static RollbackAction action(String store, String document, String expected) {
        return new RollbackAction(store, null, document, expected);
    }
}
