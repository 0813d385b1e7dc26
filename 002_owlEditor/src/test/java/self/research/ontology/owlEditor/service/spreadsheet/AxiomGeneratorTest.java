package self.research.ontology.owlEditor.service.spreadsheet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.vocab.OWL2Datatype;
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

    private static final ParsedWorkbook BOOK = new ParsedWorkbook("t.xlsx", List.of(new ParsedSheet("S", List.of(
            List.of("Cat", "Dog", ""),
            List.of("Tom", "Rex", "old"),
            List.of("Kitten", "Cat", "a young cat"),
            List.of("Ann", "abc", "Tom")))));

    private GenerationResult run(RuleSpec... rules) {
        return AxiomGenerator.generate(BOOK, Arrays.asList(rules),
                new SparqlOntologyLookup(dataset, "gen-" + UUID.randomUUID()));
    }

    private static RuleSpec rule(String cols, int row, String text) {
        return new RuleSpec("S", cols.substring(0, 1), cols.substring(cols.length() - 1), row, row, text, null, true);
    }

    private static IRI iri(GenerationResult r, String name) {
        return r.axioms().stream().flatMap(a -> a.signature()).map(e -> e.getIRI())
                .filter(i -> i.getRemainder().orElse("").equals(name)).findFirst().orElseThrow();
    }

    @Test
    void declaresClassesAndIndividualsWithLabelsSubclassesTypesAndFacts() {
        var r = run(rule("A", 3, "Class: @A* SubClassOf: @B3, :Animal Annotations: rdfs:comment @C*"),
                rule("AB", 2, "Individual: @*2 Types: @*1"),
                rule("A", 4, "ObjectProperty: knows"),
                rule("A", 4, "Individual: @A* Facts: knows @C*, nick \"Annie\"@en, size \"3\"^^xsd:int"));

        // nick and size are new: each is added as a data property, with a warning
        assertThat(r.issues()).hasSize(2).noneMatch(GenerationResult.Issue::error);
        assertThat(r.rowsProcessed()).isEqualTo(3);
        IRI cat = iri(r, "Cat");
        IRI ann = iri(r, "Ann");
        assertThat(r.axioms()).contains(
                DF.getOWLSubClassOfAxiom(DF.getOWLClass(iri(r, "Kitten")), DF.getOWLClass(cat)),
                DF.getOWLSubClassOfAxiom(DF.getOWLClass(iri(r, "Kitten")), DF.getOWLClass(iri(r, "Animal"))),
                DF.getOWLAnnotationAssertionAxiom(DF.getRDFSComment(), iri(r, "Kitten"), DF.getOWLLiteral("a young cat")),
                DF.getOWLAnnotationAssertionAxiom(DF.getRDFSLabel(), cat, DF.getOWLLiteral("Cat")),
                DF.getOWLClassAssertionAxiom(DF.getOWLClass(cat), DF.getOWLNamedIndividual(iri(r, "Tom"))),
                DF.getOWLClassAssertionAxiom(DF.getOWLClass(iri(r, "Dog")), DF.getOWLNamedIndividual(iri(r, "Rex"))),
                DF.getOWLObjectPropertyAssertionAxiom(DF.getOWLObjectProperty(iri(r, "knows")),
                        DF.getOWLNamedIndividual(ann), DF.getOWLNamedIndividual(iri(r, "Tom"))),
                DF.getOWLDataPropertyAssertionAxiom(DF.getOWLDataProperty(iri(r, "nick")),
                        DF.getOWLNamedIndividual(ann), DF.getOWLLiteral("Annie", "en")),
                DF.getOWLDataPropertyAssertionAxiom(DF.getOWLDataProperty(iri(r, "size")),
                        DF.getOWLNamedIndividual(ann), DF.getOWLLiteral("3", DF.getOWLDatatype(OWL2Datatype.XSD_INT.getIRI()))));
        // Tom of row 2 and @C4 of row 4 are the same new individual
        assertThat(r.axioms().stream().filter(a -> a.signature().anyMatch(e -> e.getIRI().getRemainder()
                .orElse("").equals("Tom")) && a.isOfType(org.semanticweb.owlapi.model.AxiomType.DECLARATION)))
                .hasSize(1);
        assertThat(r.ops()).hasSameSizeAs(r.axioms());
    }

    @Test
    void badInputIsAnIssueNotAThrow() {
        var r = run(rule("A", 2, "Class: @A*"),
                rule("A", 2, "Class: @5A"),
                rule("A", 2, "Class: @A* EquivalentTo: @B*"),
                rule("A", 2, "Class: @A* SubClassOf: hasPart some Thing"),
                rule("A", 4, "Individual: @A* Facts: age @B*(xsd:integer)"),
                rule("A", 2, "Thing: @A*"),
                new RuleSpec("Nope", "A", "A", 1, 1, "Class: @A*", null, true),
                rule("A", 2, "Class: @A0"),
                new RuleSpec("S", "1", "A", 1, 1, "Class: @A*", null, true),
                new RuleSpec("S", "A", "A", 1, 1, "Thing: @A*", null, false));

        assertThat(r.hasErrors()).isTrue();
        var errors = r.issues().stream().filter(GenerationResult.Issue::error).toList();
        assertThat(errors).extracting(GenerationResult.Issue::rule).containsExactly(2, 3, 4, 5, 6, 7, 8, 9);
        assertThat(errors).extracting(GenerationResult.Issue::message).satisfiesExactly(
                m -> assertThat(m).contains("Bad cell reference @5A"),
                m -> assertThat(m).contains("'EquivalentTo:' is not supported"),
                m -> assertThat(m).contains("takes named classes"),
                m -> assertThat(m).contains("'abc' is not a valid xsd:integer"),
                m -> assertThat(m).contains("A rule starts with"),
                m -> assertThat(m).contains("no sheet named 'Nope'"),
                m -> assertThat(m).contains("rows start at 1"),
                m -> assertThat(m).contains("Bad column '1'"));
        assertThat(errors.get(3).location()).isEqualTo("S!A4");
        assertThat(r.axioms()).contains(DF.getOWLDeclarationAxiom(DF.getOWLClass(iri(r, "Tom"))));
    }

    @Test
    void parsesCsvAndXlsAndRefusesOtherFiles() throws Exception {
        String csv = "\uFEFFname,note\r\n\"Smith, Jo\",\"said \"\"hi\"\"\nthen left\"\nLee,";
        var book = parser.parse(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "people.csv");
        assertThat(book.sheet("people").rows()).containsExactly(List.of("name", "note"),
                List.of("Smith, Jo", "said \"hi\"\nthen left"), List.of("Lee", ""));

        try (var wb = new HSSFWorkbook(); var out = new ByteArrayOutputStream()) {
            var row = wb.createSheet("Old").createRow(1);
            row.createCell(0).setCellValue(2.5);
            row.createCell(1).setCellFormula("A2*2");
            wb.write(out);
            var sheet = parser.parse(new ByteArrayInputStream(out.toByteArray()), "old.XLS").sheet(null);
            assertThat(sheet.name()).isEqualTo("Old");
            assertThat(sheet.cell(0, 1) + " " + sheet.cell(1, 1) + " " + sheet.cell(0, 0)).isEqualTo("2.5 5 ");
        }
        assertThatThrownBy(() -> parser.parse(new ByteArrayInputStream(new byte[0]), "a.txt"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> parser.parse(new ByteArrayInputStream(new byte[]{1, 2}), "a.xlsx"))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
