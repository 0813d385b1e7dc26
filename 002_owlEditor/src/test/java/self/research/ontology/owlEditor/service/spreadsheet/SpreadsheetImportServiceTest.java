/*
 * Drives SpreadsheetImportService end to end on a project whose members must work in drafts. It
 * previews an import of a small people sheet, then commits it once as a member into a draft and
 * once as the owner into the main graph. It lists what the import added, refuses a repeat that
 * adds nothing, and rolls the import back and redoes it. An import is addressed by
 * ENTITY_IRI_PREFIX plus its import id, and draft rows and ASK queries on the graph check each
 * step. A second test covers creating, listing, renaming and deleting rule sets with
 * SpreadsheetRuleSetService.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.repository.DraftChangeRepository;
import self.research.ontology.owlEditor.repository.ProjectRepository;
import self.research.ontology.owlEditor.service.OntologyMutationService;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

@SpringBootTest
class SpreadsheetImportServiceTest {

    private static final String NS = "http://example.org/people#";
    /**
     * The first rule starts at row 2 to skip the header and has no end row, so it runs to the last
     * row. The second has text that is not a rule, but with its last flag false it raises no issue
     * below.
     */
    private static final List<RuleSpec> RULES = List.of(
            new RuleSpec("People", "A", "A", 2, null,
                    "Individual: @A* Types: @B* Facts: age @C*(xsd:integer), knows @D*", "people", true),
            new RuleSpec("People", "A", "A", 2, null, "not a rule", "off", false));

    @Autowired SpreadsheetImportService imports;
    @Autowired SpreadsheetRuleSetService ruleSets;
    @Autowired OntologyMutationService mutations;
    @Autowired SparqlDatasetService dataset;
    @Autowired ProjectRepository projects;
    @Autowired DraftChangeRepository drafts;

    @Test
    void previewsCommitsToDraftAndMainRollsBackAndRedoes() throws Exception {
        String pid = "sheet-" + UUID.randomUUID();
        ProjectDocument project = new ProjectDocument();
        project.setId(pid);
        project.setOwnerId("u-owner");
        project.setOwnerEmail("owner@example.org");
        projects.save(project);
        // Turns on the draft requirement, which is what sends the member's commit below into a
        // draft.
        projects.setRequireDraftForMembers(pid, pid, true, Instant.now());
        // Alice, Person and knows exist before the import, so the sheet's only new items are Bob,
        // Carol and the age property.
        mutations.applyRawUpdate(pid, "INSERT DATA { <http://example.org/people> a <http://www.w3.org/2002/07/owl#Ontology> ."
                + " <" + NS + "Person> a <http://www.w3.org/2002/07/owl#Class> ; <http://www.w3.org/2000/01/rdf-schema#label> \"Person\" ."
                + " <" + NS + "knows> a <http://www.w3.org/2002/07/owl#ObjectProperty> ."
                + " <" + NS + "Alice> a <http://www.w3.org/2002/07/owl#NamedIndividual> }", false, null);
        byte[] file = workbook();

        var preview = imports.generate(pid, in(file), "people.xlsx", RULES);
        assertThat(preview.issues()).isEmpty();
        // The three data rows are Alice, Bob and Carol.
        assertThat(preview.rowsProcessed()).isEqualTo(3);
        assertThat(imports.novelty(pid, preview)).isEqualTo(new SpreadsheetImportService.Novelty(15, 1));

        // a member is forced into a draft though main was asked for
        var draft = imports.commit(pid, in(file), "people.xlsx", RULES, false, "u-member", "Member");
        assertThat(draft.draft()).isTrue();
        // The owner's main commit and the rollback also report 14 triples, so the count is stable
        // for this sheet and seed.
        assertThat(draft.triplesAdded()).isEqualTo(14);
        assertThat(inMain(pid)).isFalse();
        // The triple is stored, only outside the main graph.
        assertThat(inAnyGraph()).isTrue();
        String draftIri = SpreadsheetImportService.ENTITY_IRI_PREFIX + draft.importId();
        // There is one unapplied draft row for each generation op.
        assertThat(drafts.findByProjectIdAndUserIdAndAppliedFalseOrderByTimestampAsc(pid, "u-member"))
                .hasSize(preview.ops().size());
        // With true, the member's draft rows drop out of the unapplied list, and with false they
        // come back, so the flag undoes and redoes a draft import.
        imports.markUndone(pid, draftIri, true, "u-member");
        assertThat(drafts.findByProjectIdAndUserIdAndAppliedFalseOrderByTimestampAsc(pid, "u-member")).isEmpty();
        imports.markUndone(pid, draftIri, false, "u-member");
        assertThat(drafts.findByProjectIdAndUserIdAndAppliedFalseOrderByTimestampAsc(pid, "u-member"))
                .hasSize(preview.ops().size());
        // Asked for as the owner, the draft import gives an empty Optional.
        assertThat(imports.importedItems(pid, draft.importId(), "u-owner", 10)).isEmpty();

        // the owner, known by user id, imports into main
        var main = imports.commit(pid, in(file), "people.xlsx", RULES, false, "u-owner", "Owner");
        assertThat(main).isEqualTo(new SpreadsheetImportService.CommitResult(
                main.importId(), preview.axioms().size(), 14, 1, false));
        assertThat(inMain(pid)).isTrue();
        // The summary of the main import is returned even for an unknown user id.
        var items = imports.importedItems(pid, main.importId(), "someone", 10).orElseThrow();
        // Groups appear only for kinds with new items; Person and knows already existed, so there
        // is no class or object property group.
        assertThat(items.groups()).containsOnlyKeys("individuals", "dataProperties");
        assertThat(items.groups().get("individuals").items()).extracting(ImportItemsSummary.Item::label)
                .containsExactly("Bob", "Carol");
        // Starting past the first item with room for five, only Carol comes back, while the group
        // total stays 2.
        assertThat(imports.importedItemsPage(pid, main.importId(), null, "individuals", 1, 5).orElseThrow())
                .isEqualTo(new ImportItemsSummary.Group("individuals", 2, 1,
                        List.of(new ImportItemsSummary.Item(NS + "Carol", "Carol"))));

        // Once the import is committed, a fresh preview adds nothing, and committing it again
        // fails with NOTHING_NEW.
        assertThat(imports.novelty(pid, imports.generate(pid, in(file), "people.xlsx", RULES)).nothingNew()).isTrue();
        assertThatThrownBy(() -> imports.commit(pid, in(file), "people.xlsx", RULES, false, "u-owner", "Owner"))
                .hasMessage(SpreadsheetImportService.NOTHING_NEW);

        String mainIri = SpreadsheetImportService.ENTITY_IRI_PREFIX + main.importId();
        // Rollback removes the 14 added triples but keeps Alice's seeded type, and a second
        // rollback finds nothing left, so it removes 0.
        assertThat(imports.rollback(pid, mainIri, "u-owner").triplesRemoved()).isEqualTo(14);
        assertThat(inMain(pid)).isFalse();
        assertThat(dataset.execAsk(pid, "ASK { <" + NS + "Alice> a ?t }")).isTrue();
        assertThat(imports.rollback(pid, mainIri, "u-owner").triplesRemoved()).isZero();

        // With false, rollbackUpdates yields updates that restore what the rollback removed.
        // Applying them, then calling markUndone with false, brings the triple back and clears the
        // rolled-back state.
        for (String update : imports.rollbackUpdates(pid, mainIri, false)) {
            mutations.applyRawUpdate(pid, update, false, "u-owner");
        }
        imports.markUndone(pid, mainIri, false, "u-owner");
        assertThat(inMain(pid)).isTrue();
        assertThat(imports.importedItems(pid, main.importId(), null, 1).orElseThrow().rolledBack()).isFalse();
    }

    @Test
    void ruleSetsAreCreatedListedRenamedAndDeleted() {
        String pid = "sheet-" + UUID.randomUUID();
        // The name is stored trimmed, so " People " becomes "People", and a later "People" clashes
        // with it.
        var created = ruleSets.create(pid, " People ", "rows to people", RULES, "Owner", "u-owner");
        assertThat(ruleSets.list(pid)).singleElement().satisfies(r -> {
            assertThat(r.getName()).isEqualTo("People");
            assertThat(r.getRules()).isEqualTo(RULES);
            assertThat(r.getCreatedAt()).isNotNull();
        });
        assertThatThrownBy(() -> ruleSets.create(pid, "People", null, RULES, "Other"))
                .isInstanceOf(SpreadsheetRuleSetService.DuplicateNameException.class);
        // A name made only of spaces is refused.
        assertThatThrownBy(() -> ruleSets.create(pid, "  ", null, RULES, "Other"))
                .isInstanceOf(IllegalArgumentException.class);
        // update renames by id and returns the saved set, and get then shows the new name was
        // kept.
        assertThat(ruleSets.update(pid, created.getId(), "Staff", null, RULES, "Owner").orElseThrow().getName())
                .isEqualTo("Staff");
        assertThat(ruleSets.get(pid, created.getId()).orElseThrow().getName()).isEqualTo("Staff");
        assertThat(ruleSets.delete(pid, created.getId())).isTrue();
        assertThat(ruleSets.list(pid)).isEmpty();
    }

    /** Whether Alice knows Bob in the project's main graph. */
    private boolean inMain(String pid) {
        return dataset.execAsk(pid, "ASK { <" + NS + "Alice> <" + NS + "knows> <" + NS + "Bob> }");
    }

    /**
     * No context is given, so the check spans every graph in the repository and finds the triple
     * wherever the draft put it; inferred statements are left out.
     */
    private boolean inAnyGraph() {
        try (var c = dataset.getRepository().getConnection()) {
            var v = c.getValueFactory();
            return c.hasStatement(v.createIRI(NS + "Alice"), v.createIRI(NS + "knows"), v.createIRI(NS + "Bob"), false);
        }
    }

    private static InputStream in(byte[] file) {
        return new ByteArrayInputStream(file);
    }

    /**
     * Builds an .xlsx People sheet with a header row and three people, in which Bob's Knows cell
     * is empty.
     */
    private static byte[] workbook() throws Exception {
        try (var wb = new XSSFWorkbook(); var out = new ByteArrayOutputStream()) {
            var sheet = wb.createSheet("People");
            String[][] rows = {{"Name", "Kind", "Age", "Knows"}, {"Alice", "Person", "30", "Bob"},
                    {"Bob", "Person", "25", ""}, {"Carol", "Person", "41", "Alice"}};
            for (int r = 0; r < rows.length; r++) {
                var row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Age cells after the header are written as numbers, so the xsd:integer fact
                    // is read from numeric cells, while the header stays text.
                    if (r > 0 && c == 2) row.createCell(c).setCellValue(Integer.parseInt(rows[r][c]));
                    else row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }
}
