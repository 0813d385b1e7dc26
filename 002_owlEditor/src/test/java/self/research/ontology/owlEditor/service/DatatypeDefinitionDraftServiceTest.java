/*
 * Integration tests for per-user datatype drafts layered over the shared, non-draft definition
 * rows of a project. Drafts can add, override or delete rows, and the owner's list shows those
 * drafts in place of the shared rows while other users still see only the shared ones. promote
 * folds a user's drafts into the shared rows, and discard drops them. A helper checks that the
 * user's draft RDF graph follows these changes.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.UUID;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;
import self.research.ontology.owlEditor.repository.DatatypeDefinitionRepository;

@SpringBootTest
class DatatypeDefinitionDraftServiceTest {

    static final String AGE = "http://ex.org/Age";

    @Autowired DatatypeDefinitionDraftService service;
    @Autowired DatatypeDefinitionRepository repository;
    @Autowired SparqlDatasetService dataset;

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh project and user.
     */
    final String project = UUID.randomUUID().toString();
    final String user = "user-" + UUID.randomUUID();

    static OntologyMutationService.MutationOp addOp(String datatypeIri) {
        return new OntologyMutationService.MutationOp("addDatatypeDefinition", datatypeIri, null, null, null,
                "xsd:integer[>= 0]", null, null, null, null, null, null, null, null, null);
    }

    @Test
    void draftsOverTheSharedRowsArePromotedOrDiscarded() {
        DatatypeDefinitionEntity shared = sharedRow("xsd:integer");
        // create returns a before/after pair, and after is the new draft row.
        var mine = service.create(project, user, AGE, "xsd:integer[>= 1]", "restriction").after();
        // The owner sees the new draft first, then the shared row. Someone else sees only the
        // shared row.
        assertThat(service.list(project, AGE, user)).extracting(DatatypeDefinitionEntity::getId)
                .containsExactly(mine.getId(), shared.getId());
        assertThat(service.list(project, AGE, "someone-else")).hasSize(1);
        // Creating the draft also writes the definition into the user's draft graph.
        assertThat(definedInDraft()).isTrue();

        // Editing a shared row makes a new override draft instead of changing that row. The pair
        // has no before, and the draft's replacesId points at the shared row.
        var override = service.update(project, user, shared.getId(), "xsd:integer[<= 150]", null).orElseThrow();
        assertThat(override.before()).isNull();
        assertThat(override.after().getReplacesId()).isEqualTo(shared.getId());
        // Editing the user's own draft returns its old expression as before. The blank definition
        // type leaves restriction in place.
        var edited = service.update(project, user, mine.getId(), "xsd:integer[>= 2]", "").orElseThrow();
        assertThat(edited.before().getExpression()).isEqualTo("xsd:integer[>= 1]");
        assertThat(edited.after().getDefinitionType()).isEqualTo("restriction");
        // The override now shows where the shared row was, after the edited draft.
        assertThat(service.list(project, AGE, user)).extracting(DatatypeDefinitionEntity::getExpression)
                .containsExactly("xsd:integer[>= 2]", "xsd:integer[<= 150]");

        // Deleting the user's own draft removes it outright, so there is no after and the row is
        // no longer visible.
        assertThat(service.delete(project, user, mine.getId()).orElseThrow().after()).isNull();
        assertThat(service.findVisible(project, user, mine.getId())).isEmpty();

        // Promote writes the override's expression onto the shared row, keeping the shared row's
        // id, and removes the override draft row.
        service.promote(project, user);
        assertThat(repository.findById(override.after().getId())).isEmpty();
        assertThat(service.list(project, AGE, "someone-else")).singleElement()
                .satisfies(row -> assertThat(row.getId()).isEqualTo(shared.getId()))
                .satisfies(row -> assertThat(row.getExpression()).isEqualTo("xsd:integer[<= 150]"));

        // Deleting a shared row instead leaves a tombstone draft marked deleted. The tombstone
        // hides the row from the owner's list and from the draft graph.
        var tombstone = service.delete(project, user, shared.getId()).orElseThrow().after();
        assertThat(tombstone.isDeleted()).isTrue();
        assertThat(service.list(project, AGE, user)).isEmpty();
        assertThat(definedInDraft()).isFalse();
        // Discard removes the tombstone, so the shared row is visible to the owner again.
        service.discard(project, user);
        assertThat(repository.findById(tombstone.getId())).isEmpty();
        assertThat(service.list(project, AGE, user)).extracting(DatatypeDefinitionEntity::getId)
                .containsExactly(shared.getId());
    }

    @Test
    void aDeletedSharedRowGoesOnPromote() {
        DatatypeDefinitionEntity shared = sharedRow("xsd:integer");
        service.delete(project, user, shared.getId());
        // Promoting a tombstone deletes the shared row itself and leaves the user with no draft
        // rows.
        service.promote(project, user);
        assertThat(repository.findById(shared.getId())).isEmpty();
        assertThat(repository.findByProjectIdAndOwnerUserIdAndDraftTrue(project, user)).isEmpty();
    }

    private DatatypeDefinitionEntity sharedRow(String expression) {
        DatatypeDefinitionEntity row = new DatatypeDefinitionEntity();
        row.setProjectId(project);
        row.setDatatypeIri(AGE);
        row.setExpression(expression);
        row.setDefinitionType("restriction");
        // Dated one minute back so that it is older than any draft the test creates.
        row.setCreatedAt(new Date(System.currentTimeMillis() - 60_000));
        return repository.save(row);
    }

    /**
     * Looks in the user's draft named graph for any owl:equivalentClass statement about AGE, with
     * inference turned off.
     */
    private boolean definedInDraft() {
        try (RepositoryConnection connection = dataset.getRepository().getConnection()) {
            IRI graph = connection.getValueFactory().createIRI(SparqlDatasetService.draftGraphUri(project, user));
            return connection.hasStatement(connection.getValueFactory().createIRI(AGE), OWL.EQUIVALENTCLASS,
                    null, false, graph);
        }
    }
}
