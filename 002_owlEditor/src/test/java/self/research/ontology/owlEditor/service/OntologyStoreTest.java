/*
 * Integration tests of the RDF store behind a project. Importing a file makes it queryable and
 * records the file name, the stored path and the IRIs it imports. A broken file fails the import
 * future and sets the status to FAILED. Mutations go either to the main graph or to a per-user
 * draft graph, and a batch with one bad op changes nothing. Raw updates and recorded drafts write
 * history and draft rows. mainSubjects reads through SPARQL on the project, while draftSubjects
 * reads the graph named by draftGraphUri directly.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.repository.ProjectRepository;
import self.research.ontology.owlEditor.service.OntologyMutationService.MutationOp;

@SpringBootTest
class OntologyStoreTest {

    /**
     * Namespace of the test IRIs; the imported file's Pizza class uses it as well.
     */
    private static final String EX = "http://example.org/onto#";
    private static final OWLDataFactory DF = OWLManager.getOWLDataFactory();

    @Autowired SparqlDatasetService dataset;
    @Autowired OntologyMutationService mutations;
    @Autowired ProjectImportService imports;
    @Autowired ProjectMetadataService metadata;
    @Autowired StorageManager storage;
    @Autowired DraftTrackingService drafts;
    @Autowired HistoryChangeRepository history;
    @Autowired ProjectRepository projects;

    private final String project = "p-" + UUID.randomUUID();

    @Test
    void importedFileIsQueryableInTheMainGraph(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("pizza.ttl"), """
                @prefix owl: <http://www.w3.org/2002/07/owl#> .
                @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
                <http://example.org/onto> a owl:Ontology ; owl:imports <http://example.org/base> .
                <http://example.org/onto#Pizza> a owl:Class ; rdfs:label "Pizza" .
                """);
        // Waits up to 60 seconds for the import future. Once it completes, the project is no
        // longer active or queued.
        imports.submitImport(project, file).get(60, TimeUnit.SECONDS);

        assertThat(dataset.execAsk(project, "ASK { <" + EX + "Pizza> a <http://www.w3.org/2002/07/owl#Class> }")).isTrue();
        assertThat(imports.isImportActiveOrQueued(project)).isFalse();
        assertThat(metadata.readStatus(project)).get().extracting(ProjectMetadataService.ProjectStatus::filename)
                .isEqualTo("pizza.ttl");
        assertThat(storage.findCurrentOntology(project)).get().extracting(p -> p.getFileName().toString())
                .isEqualTo("pizza.ttl");
        assertThat(projects.findIdsByImportedIri("http://example.org/base")).contains(project);

        // Truncated RDF/XML, so parsing fails. The import future then ends in ExecutionException
        // and the status becomes FAILED.
        Path broken = Files.writeString(dir.resolve("broken.owl"),
                "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><broken");
        assertThatThrownBy(() -> imports.submitImport(project, broken).get(60, TimeUnit.SECONDS))
                .isInstanceOf(ExecutionException.class);
        assertThat(metadata.readStatus(project)).get().extracting(ProjectMetadataService.ProjectStatus::status)
                .isEqualTo(ProjectImportService.FAILED);
        // notifyMetadataReady moves the status from FAILED back to READY.
        imports.notifyMetadataReady(project);
        assertThat(metadata.readStatus(project)).get().extracting(ProjectMetadataService.ProjectStatus::status)
                .isEqualTo(ProjectImportService.READY);
    }

    @Test
    void editsReachOnlyTheGraphTheyAreAppliedTo() {
        // An existential restriction is stored as blank nodes, and mainSubjects keeps only IRI
        // subjects, so only A shows up from this axiom.
        OWLAxiom sub = DF.getOWLSubClassOfAxiom(DF.getOWLClass(IRI.create(EX + "A")),
                DF.getOWLObjectSomeValuesFrom(DF.getOWLObjectProperty(IRI.create(EX + "p")), DF.getOWLClass(IRI.create(EX + "B"))));
        mutations.apply(project, List.of(op("addAxiom", null, null, sub)));
        // The draft op goes to u1's draft graph only; the assertions below check that neither
        // graph sees the other's change.
        mutations.applyDraft(project, "u1", List.of(op("addDatatypeDefinition", EX + "age", "xsd:integer[>= 0]", null)));

        assertThat(mainSubjects()).contains(EX + "A").doesNotContain(EX + "age");
        assertThat(draftSubjects("u1")).contains(EX + "age").doesNotContain(EX + "A");

        // A change that fails takes the whole call back.
        OWLAxiom other = DF.getOWLDeclarationAxiom(DF.getOWLClass(IRI.create(EX + "C")));
        // The second op's range expression is cut off and throws. C from the first op is not kept
        // either, so the batch is all or nothing.
        assertThatIllegalArgumentException().isThrownBy(() -> mutations.apply(project,
                List.of(op("addAxiom", null, null, other), op("addDatatypeDefinition", EX + "bad", "xsd:integer[>= ", null))));
        assertThat(mainSubjects()).doesNotContain(EX + "C", EX + "bad");

        // Removing the same axiom leaves the main graph with no IRI subjects at all.
        mutations.apply(project, List.of(op("removeAxiom", null, null, sub)));
        mutations.applyDraft(project, "u1", List.of(op("deleteDatatypeDefinition", EX + "age", null, null)));
        assertThat(mainSubjects()).isEmpty();
        // The declaration stays, the definition and its data range are gone.
        assertThat(draftSubjects("u1")).containsExactly(EX + "age");
    }

    @Test
    void historyAndDraftChangesAreRecorded() {
        // The false flag, user id and name are passed straight through. The row is stored with the
        // email as userId and MANUAL as its source.
        HistoryChange raw = mutations.applyRawUpdateWithHistory(project,
                "INSERT DATA { <" + EX + "x> <" + EX + "p> \"y\" }", false, "ann@example.org", "Ann");
        assertThat(mainSubjects()).containsExactly(EX + "x");
        assertThat(history.findById(raw.getId())).get().satisfies(row -> {
            assertThat(row.getUserId()).isEqualTo("ann@example.org");
            assertThat(row.getSource()).isEqualTo(ChangeOrigin.MANUAL);
        });

        // The draft is recorded under session s-1, and its change-set ids end up in the operation
        // data under changeSetIds.
        drafts.recordDrafts(project, "u1", "Ann", List.of(
                new MutationOp("addAxiom", EX + "A", "class", null, null, null, null, null, null, null, "A", null,
                        DF.getOWLDeclarationAxiom(DF.getOWLClass(IRI.create(EX + "A"))), List.of("cs-1"), null)), "s-1");
        assertThat(drafts.getUnappliedDraftsForUser(project, "u1")).singleElement().satisfies(change -> {
            assertThat(change.getSessionId()).isEqualTo("s-1");
            assertThat(change.getOperationData()).containsEntry("changeSetIds", List.of("cs-1"));
        });
    }

    /**
     * Builds a MutationOp with only the type, IRI, expression and axiom set; every other argument
     * is null.
     */
    private static MutationOp op(String type, String iri, String expression, OWLAxiom axiom) {
        return new MutationOp(type, iri, null, null, null, expression, null, null, null, null, null, null,
                axiom, null, null);
    }

    /**
     * Collects the IRI subjects of the project's graph. The LinkedHashSet drops repeats and keeps
     * query order, and the result is closed by the try.
     */
    private Set<String> mainSubjects() {
        Set<String> subjects = new LinkedHashSet<>();
        try (TupleQueryResult rows = dataset.execSelect(project, "SELECT ?s WHERE { ?s ?p ?o FILTER isIRI(?s) }")) {
            rows.forEach(row -> subjects.add(row.getValue("s").stringValue()));
        }
        return subjects;
    }

    /**
     * Reads the user's draft graph statement by statement, leaving out inferred ones, and keeps
     * only IRI subjects.
     */
    private Set<String> draftSubjects(String user) {
        Set<String> subjects = new LinkedHashSet<>();
        try (RepositoryConnection connection = dataset.getRepository().getConnection()) {
            connection.getStatements(null, null, null, false, Values.iri(SparqlDatasetService.draftGraphUri(project, user)))
                    .forEach(st -> {
                        if (st.getSubject().isIRI()) {
                            subjects.add(st.getSubject().stringValue());
                        }
                    });
        }
        return subjects;
    }
}
