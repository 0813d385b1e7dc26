/*
 * Checks that renaming an imported IRI rewrites owl:imports in every other project that imports
 * it, where the acting user is owner or EDITOR. A project where the user is only a VIEWER is
 * reported as skipped, together with its owner's email. Projects are created with
 * ProjectAuthorizationTest.project. Each one gets the old import through a raw SPARQL update. The
 * outcome is then read back with ASK queries and from the history_change table.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class ImportReferenceUpdaterTest {

    @Autowired
    ImportReferenceUpdater updater;
    @Autowired
    OntologyMutationService mutations;
    @Autowired
    SparqlDatasetService dataset;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void renamesTheImportWhereTheUserMayPublishAndSkipsTheRest() {
        // An eight-character random suffix keeps the project ids, user ids and emails of each run
        // distinct in the shared database.
        String s = UUID.randomUUID().toString().substring(0, 8);
        String oldIri = "http://example.org/old-" + s;
        String newIri = "http://example.org/new-" + s;
        // "me" owns source and own, while "other" owns edited and viewed; the member rows below
        // give "me" a role on the last two.
        String source = ProjectAuthorizationTest.project(jdbc, s, "S", "me");
        String own = ProjectAuthorizationTest.project(jdbc, s, "A", "me");
        String edited = ProjectAuthorizationTest.project(jdbc, s, "E", "other");
        String viewed = ProjectAuthorizationTest.project(jdbc, s, "V", "other");
        member(s, "E", "EDITOR");
        member(s, "V", "VIEWER");
        for (String project : new String[]{source, own, edited, viewed}) {
            mutations.applyRawUpdate(project, "INSERT DATA { <urn:onto:" + project
                    + "> <http://www.w3.org/2002/07/owl#imports> <" + oldIri + "> }", false, "me" + s);
        }

        // The source project is the one whose IRI changed. It is left out of the results, and it
        // still imports the old IRI afterwards.
        ImportReferenceUpdater.Result result = updater.update(source, oldIri, newIri,
                new ImportReferenceUpdater.Actor("me" + s, "me" + s + "@example.org", "Me"), "group-" + s);

        assertThat(result.updated()).extracting(ImportReferenceUpdater.Updated::projectId)
                .containsExactlyInAnyOrder(own, edited);
        assertThat(result.skipped()).singleElement().satisfies(skip -> {
            assertThat(skip.projectId()).isEqualTo(viewed);
            // The owner is reported by email, built as the project helper builds it: "other" plus
            // the suffix plus "@example.org".
            assertThat(skip.owner()).isEqualTo("other" + s + "@example.org");
        });
        assertThat(imports(own, newIri)).isTrue();
        assertThat(imports(own, oldIri)).isFalse();
        assertThat(imports(viewed, oldIri)).isTrue();
        assertThat(imports(source, oldIri)).isTrue();
        // The project holds exactly one history row, carrying the group id passed to update. So
        // the seeding update above left no row of its own.
        assertThat(jdbc.queryForList("select operation_group_id from history_change where project_id = ?",
                String.class, own)).containsExactly("group-" + s);
    }

    /**
     * Adds "me" with the given role to the project row "row-" + project + s, the row id that
     * ProjectAuthorizationTest.project gives that project.
     */
    private void member(String s, String project, String role) {
        jdbc.update("insert into project_member (project_row_id, user_id, email, role, position) values"
                + " (?, ?, ?, ?, 1)", "row-" + project + s, "me" + s, "me" + s + "@example.org", role);
    }

    /**
     * True if any subject in the project's data imports the given IRI.
     */
    private boolean imports(String project, String iri) {
        return dataset.execAsk(project, "ASK { ?o <http://www.w3.org/2002/07/owl#imports> <" + iri + "> }");
    }
}
