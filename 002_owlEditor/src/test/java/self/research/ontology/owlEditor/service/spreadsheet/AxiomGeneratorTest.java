/*
 * Tests AxiomGenerator turning rows of a parsed workbook into OWL axioms by rule texts, and
 * SpreadsheetParserService reading an .xls file. Each rule names a sheet, a row range and a text
 * whose @ references pick cells of the current row. Entities are resolved through a
 * SparqlOntologyLookup on a fresh project. Bad rules and bad cells come back as issues tied to the
 * rule's position and a sheet location, not as exceptions, so the good rules still produce their
 * axioms.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetParserService.ParsedSheet;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetParserService.ParsedWorkbook;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

@SpringBootTest
class AxiomGeneratorTest {

    private static final OWLDataFactory DF = OWLManager.getOWLDataFactory();

    @Autowired SparqlDatasetService dataset;
    @Autowired SpreadsheetParserService parser;

    /**
     * The rules number rows from 1: row 1 is Animal with an empty B cell, row 2 is Cat under
     * Animal, row 3 is Tom with "3" in C and "Tommy" in D, and row 4 is Ann.
     */
    private static final ParsedWorkbook BOOK = new ParsedWorkbook("t.xlsx", List.of(new ParsedSheet("S", List.of(
            List.of("Animal", ""),
            List.of("Cat", "Animal"),
            List.of("Tom", "Cat", "3", "Tommy"),
            List.of("Ann", "Cat")))));

    /**
     * Each call uses a new random project, so no earlier test's entities are in the lookup's
     * project.
     */
    private GenerationResult run(RuleSpec... rules) {
        return AxiomGenerator.generate(BOOK, Arrays.asList(rules),
                new SparqlOntologyLookup(dataset, "gen-" + UUID.randomUUID()));
    }

    /**
     * Builds a rule over column A of sheet S for rows from through to, with no name and the last
     * flag true.
     */
    private static RuleSpec rule(int from, int to, String text) {
        return new RuleSpec("S", "A", "A", from, to, text, null, true);
    }

    /**
     * The test does not fix the generated IRIs, so this returns the first IRI in any axiom's
     * signature whose remainder equals name, and throws if there is none.
     */
    private static IRI iri(GenerationResult r, String name) {
        return r.axioms().stream().flatMap(a -> a.signature()).map(e -> e.getIRI())
                .filter(i -> i.getRemainder().orElse("").equals(name)).findFirst().orElseThrow();
    }

    @Test
    void declaresLabelledClassesWithSuperclasses() {
        // Rows 1 and 2 run; @B* in row 1 is empty, and the fixed Pet is added as a superclass for
        // both rows.
        var r = run(rule(1, 2, "Class: @A* SubClassOf: @B*, Pet"));

        assertThat(r.issues()).isEmpty();
        assertThat(r.rowsProcessed()).isEqualTo(2);
        var cat = DF.getOWLClass(iri(r, "Cat"));
        assertThat(r.axioms()).contains(DF.getOWLDeclarationAxiom(cat),
                DF.getOWLAnnotationAssertionAxiom(DF.getRDFSLabel(), cat.getIRI(), DF.getOWLLiteral("Cat")),
                DF.getOWLSubClassOfAxiom(cat, DF.getOWLClass(iri(r, "Animal"))),
                DF.getOWLSubClassOfAxiom(cat, DF.getOWLClass(iri(r, "Pet"))),
                DF.getOWLSubClassOfAxiom(DF.getOWLClass(iri(r, "Animal")), DF.getOWLClass(iri(r, "Pet"))));
        // the empty B1 leaves out Animal's subclass of it
        assertThat(r.axioms().stream().filter(a -> a.isOfType(AxiomType.SUBCLASS_OF))).hasSize(3);
        // There is one op for each axiom.
        assertThat(r.ops()).hasSameSizeAs(r.axioms());
    }

    @Test
    void badInputIsAnIssueNotAThrow() {
        // Only rule 1 is valid, and it declares Animal from row 1. The others fail in turn on the
        // keyword, an unsupported frame, a row number of 0, and reading "Tommy" from D3 as an
        // integer.
        var r = run(rule(1, 1, "Class: @A*"),
                rule(1, 1, "Thing: @A*"),
                rule(1, 1, "Class: @A* EquivalentTo: @B*"),
                rule(1, 1, "Class: @A0"),
                rule(3, 3, "Individual: @A* Facts: age @D*(xsd:integer)"),
                new RuleSpec("S", "A", "A", 1, 1, "Thing: @A*", null, false));

        // Issue rule numbers count from 1 by position in the list. The sixth rule has the same bad
        // text as the second, but its last argument is false, and it reports no issue.
        assertThat(r.issues()).extracting(GenerationResult.Issue::rule).containsExactly(2, 3, 4, 5);
        assertThat(r.issues()).extracting(GenerationResult.Issue::message).satisfiesExactly(
                m -> assertThat(m).contains("A rule starts with"),
                m -> assertThat(m).contains("'EquivalentTo:' is not supported"),
                m -> assertThat(m).contains("Bad cell reference @A0"),
                m -> assertThat(m).contains("'Tommy' is not a valid xsd:integer"));
        // The location points at sheet S and row 3, the row that holds Tommy.
        assertThat(r.issues().get(3).location()).isEqualTo("S!3:3");
        assertThat(r.hasErrors()).isTrue();
        // Errors in the other rules do not stop the axioms from rule 1.
        assertThat(r.axioms()).contains(DF.getOWLDeclarationAxiom(DF.getOWLClass(iri(r, "Animal"))));
    }

    @Test
    void parsesXlsAndRefusesOtherFiles() throws Exception {
        try (var wb = new HSSFWorkbook(); var out = new ByteArrayOutputStream()) {
            // POI rows are 0-based, so createRow(1) is the sheet's second row, and A2 in the
            // formula refers to the 2.5 cell.
            var row = wb.createSheet("Old").createRow(1);
            row.createCell(0).setCellValue(2.5);
            row.createCell(1).setCellFormula("A2*2");
            wb.write(out);
            // The upper-case extension is still read as .xls, and cell(column, row) is 0-based,
            // unlike the rule rows above.
            var sheet = parser.parse(new ByteArrayInputStream(out.toByteArray()), "old.XLS").sheet(null);
            // The formula cell gives its computed value, and a whole number prints without ".0".
            assertThat(sheet.cell(0, 1) + " " + sheet.cell(1, 1)).isEqualTo("2.5 5");
        }
        // A .txt name is refused with IllegalArgumentException, here on an empty stream.
        assertThatThrownBy(() -> parser.parse(new ByteArrayInputStream(new byte[0]), "a.txt"))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
