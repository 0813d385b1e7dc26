/*
 * Builds OWL axioms from spreadsheet cell text by applying text rules row by row. generate makes
 * one Run per call. The Run parses each active rule once (tokenize, then parse into a Frame) and
 * walks the rule's rows. For each row it turns every term into that row's text and every name into
 * an entity through the lookup, creating and labelling the ones that are missing. The name cache,
 * axiom set and row set span all rules of a call, so later rules reuse entities made earlier and
 * repeated axioms are kept once.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.EntityType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.vocab.OWL2Datatype;
import org.semanticweb.owlapi.vocab.XSDVocabulary;

import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetParserService.ParsedSheet;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetParserService.ParsedWorkbook;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/**
 * Turns a workbook into axioms by MappingMaster-style rules. Each active {@link RuleSpec} holds one
 * Manchester-like frame with cell references and is applied to every row of its row range:
 *
 * <pre>
 * Class: @A*  SubClassOf: @B*, Animal
 * Individual: @A*  Types: Person  Facts: hasAge @B*(xsd:integer), knows @C*, knows Bob
 * </pre>
 *
 * {@code @A*} is column A of the current row and {@code @B5} one cell of the rule's sheet. A cell
 * or a plain name means the existing entity with that label or local name, else a new entity
 * labelled with it. A fact's property is of the kind the ontology gives it; a new one is an object
 * property when its value is a plain name, else a data property. An empty cell leaves out what it
 * would fill. Problems come back as issues in the result, never as exceptions.
 */
public final class AxiomGenerator {

    /**
     * One shared factory builds every entity, literal and axiom.
     */
    private static final OWLDataFactory DF = OWLManager.getOWLDataFactory();

    /** The entity kinds a rule names, with the rdf:type that marks each in the ontology. */
    private enum Kind {
        CLASS(EntityType.CLASS, "Class"),
        INDIVIDUAL(EntityType.NAMED_INDIVIDUAL, "NamedIndividual"),
        OBJECT_PROPERTY(EntityType.OBJECT_PROPERTY, "ObjectProperty"),
        DATA_PROPERTY(EntityType.DATA_PROPERTY, "DatatypeProperty");

        final EntityType<?> entityType;
        final String type;

        /**
         * The type is the OWL vocabulary IRI for the name, so "Class" gives owl#Class; lookups
         * match rdf:type against it.
         */
        Kind(EntityType<?> entityType, String name) {
            this.entityType = entityType;
            this.type = "http://www.w3.org/2002/07/owl#" + name;
        }
    }

    private static final Map<String, Kind> FRAMES = Map.of("Class:", Kind.CLASS, "Individual:", Kind.INDIVIDUAL);
    /**
     * The sections each frame accepts, in the order the parse error message lists them.
     */
    private static final Map<Kind, List<String>> SECTIONS = Map.of(
            Kind.CLASS, List.of("SubClassOf:"),
            Kind.INDIVIDUAL, List.of("Types:", "Facts:"));

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:"
            + "(?<kw>[A-Za-z]+:)(?=\\s|$)"
            + "|@(?<col>[A-Za-z]{1,3})(?<row>[1-9]\\d*|\\*)(?:\\((?<dt>xsd:\\w+)\\))?(?=[\\s,]|$)"
            + "|(?<comma>,)"
            + "|(?<name>[^\\s,\"<>()@:]+))");

    private enum TokenType { KEYWORD, COMMA, CELL, NAME }

    /** A token of a rule; for a cell, {@code datatype} holds the xsd datatype in brackets after it. */
    private record Term(TokenType type, String text, String col, String row, String datatype) {
        static Term of(TokenType type, String text) {
            return new Term(type, text, null, null, null);
        }
    }

    /**
     * Each item holds one term for SubClassOf: and Types:, and a property and a value for Facts:.
     */
    private record Section(String keyword, List<List<Term>> items) {}

    private record Frame(Kind kind, Term subject, List<Section> sections) {}

    private AxiomGenerator() {}

    /**
     * Applies the active rules in order.
     *
     * @param workbook the parsed file
     * @param rules    the ordered rules; inactive ones are skipped
     * @param lookup   resolves names the project already holds
     */
    public static GenerationResult generate(ParsedWorkbook workbook, List<RuleSpec> rules,
                                            SparqlOntologyLookup lookup) {
        Run run = new Run(workbook, lookup);
        for (int i = 0; rules != null && i < rules.size(); i++) {
            RuleSpec spec = rules.get(i);
            // Skipped rules still advance i, so issue numbers match each rule's place in the full
            // list: the third rule reports 3 even when the second is inactive.
            if (spec == null || !spec.active()) continue;
            run.rule = i + 1;
            run.apply(spec);
        }
        // Insertion order is kept, and an axiom produced by several rows or rules appears once.
        List<OWLAxiom> axioms = List.copyOf(run.axioms);
        // The ops are built from the same list, one per axiom in the same order; the row count
        // covers distinct sheet rows with a non-empty subject across all rules.
        return new GenerationResult(axioms, ImportTriples.ops(axioms), run.issues, run.rows.size());
    }

    /** The state of one generation. */
    private static final class Run {
        final ParsedWorkbook workbook;
        final SparqlOntologyLookup lookup;
        final Set<OWLAxiom> axioms = new LinkedHashSet<>();
        final List<GenerationResult.Issue> issues = new ArrayList<>();
        /**
         * Keys are the sheet name, '!' and the 0-based row, so two rules on the same row count it
         * once.
         */
        final Set<String> rows = new HashSet<>();
        /** Names resolved so far, keyed by kind and name, so each is looked up and made once. */
        final Map<String, IRI> named = new HashMap<>();
        int rule;
        String at;

        Run(ParsedWorkbook workbook, SparqlOntologyLookup lookup) {
            this.workbook = workbook;
            this.lookup = lookup;
        }

        void issue(String message) {
            issues.add(new GenerationResult.Issue(true, rule, at, message));
        }

        void apply(RuleSpec spec) {
            // Set before the row loop so a missing sheet or a bad rule is reported against the
            // sheet name.
            at = spec.sheetName();
            ParsedSheet sheet = workbook.sheet(spec.sheetName());
            if (sheet == null) {
                issue("There is no sheet named '" + spec.sheetName() + "'");
                return;
            }
            Frame frame;
            try {
                // Parsed once per rule, so a syntax error is reported once and no row of that rule
                // runs.
                frame = parse(spec.rule());
            } catch (IllegalArgumentException e) {
                issue(e.getMessage());
                return;
            }
            int r0 = spec.startRow() == null ? 1 : Math.max(1, spec.startRow());
            // Spec rows count from 1: a missing or low start becomes 1, and a missing or
            // non-positive end means the last row. Start 2, end 4 runs indexes 1 to 3; an end past
            // the sheet reads empty cells, and those rows are skipped.
            int r1 = spec.endRow() == null || spec.endRow() < 1 ? sheet.rows().size() : spec.endRow();
            for (int r = r0 - 1; r < r1; r++) {
                at = sheet.name() + "!" + (r + 1) + ":" + (r + 1);
                // A failing row is reported and the next row still runs; axioms that row added
                // before the failure stay in the set.
                try {
                    apply(frame, sheet, r);
                } catch (IllegalArgumentException e) {
                    issue(e.getMessage());
                }
            }
        }

        void apply(Frame frame, ParsedSheet sheet, int r) {
            String name = text(frame.subject(), sheet, r);
            // A row whose subject text is empty adds nothing and is not counted.
            if (name.isEmpty()) return;
            rows.add(sheet.name() + "!" + r);
            OWLEntity subject = entity(frame.kind(), frame.subject(), name);
            axioms.add(DF.getOWLDeclarationAxiom(subject));
            for (Section section : frame.sections()) {
                for (List<Term> item : section.items()) {
                    String first = text(item.get(0), sheet, r);
                    String second = item.size() > 1 ? text(item.get(1), sheet, r) : "";
                    // A blank cell drops only its own item: "hasAge @B*" with B empty adds no
                    // fact, while the row's other items still apply.
                    if (first.isEmpty() || (item.size() > 1 && second.isEmpty())) continue;
                    // parse admits only these three keywords, so default handles Facts:, whose
                    // items always have two terms.
                    switch (section.keyword()) {
                        case "SubClassOf:" -> axioms.add(DF.getOWLSubClassOfAxiom(subject.asOWLClass(),
                                entity(Kind.CLASS, item.get(0), first).asOWLClass()));
                        case "Types:" -> axioms.add(DF.getOWLClassAssertionAxiom(
                                entity(Kind.CLASS, item.get(0), first).asOWLClass(), subject.asOWLNamedIndividual()));
                        default -> fact(subject.asOWLNamedIndividual(), item.get(0), first, item.get(1), second);
                    }
                }
            }
        }

        /** A fact of an individual: an object property assertion or a data property one, by the property's kind. */
        void fact(OWLNamedIndividual subject, Term property, String name, Term value, String text) {
            var found = lookup.find(name, List.of(Kind.OBJECT_PROPERTY.type, Kind.DATA_PROPERTY.type));
            // An existing property's kind wins. For a new property, "knows Bob" makes an object
            // property while "knows @C*" makes a data property, even when the cell holds an
            // individual's name.
            boolean object = found.isPresent() ? found.get().type().equals(Kind.OBJECT_PROPERTY.type)
                    : value.type() == TokenType.NAME;
            if (object) {
                axioms.add(DF.getOWLObjectPropertyAssertionAxiom(
                        entity(Kind.OBJECT_PROPERTY, property, name).asOWLObjectProperty(), subject,
                        entity(Kind.INDIVIDUAL, value, text).asOWLNamedIndividual()));
            } else {
                axioms.add(DF.getOWLDataPropertyAssertionAxiom(
                        entity(Kind.DATA_PROPERTY, property, name).asOWLDataProperty(), subject, literal(value, text)));
            }
        }

        /**
         * The entity a term names, looked up by label and local name; when the ontology lacks it,
         * it is made here, declared and labelled.
         */
        OWLEntity entity(Kind kind, Term term, String name) {
            // Datatypes reach only literal; any other term with one fails its row.
            if (term.datatype() != null) {
                throw new IllegalArgumentException("Only a fact's value takes a datatype: " + term.text());
            }
            // The cache key joins kind and name, as in "CLASS|Animal", so one name resolves
            // separately as a class and as an individual.
            IRI iri = named.get(kind + "|" + name);
            if (iri == null) {
                // find matches rdfs:label first, then the IRI newIri would give, so entities
                // already in the project are reused.
                var found = lookup.find(name, List.of(kind.type));
                if (found.isPresent()) {
                    iri = IRI.create(found.get().iri());
                } else {
                    // A new entity gets a declaration and an rdfs:label with the exact text, so
                    // "Red wine" keeps its blank in the label while newIri writes Red_wine in the
                    // IRI.
                    iri = IRI.create(lookup.newIri(name));
                    axioms.add(DF.getOWLDeclarationAxiom(DF.getOWLEntity(kind.entityType, iri)));
                    axioms.add(DF.getOWLAnnotationAssertionAxiom(DF.getRDFSLabel(), iri, DF.getOWLLiteral(name)));
                }
                // Found and made IRIs are both cached, so a name repeated over many rows is looked
                // up and created once.
                named.put(kind + "|" + name, iri);
            }
            return DF.getOWLEntity(kind.entityType, iri);
        }

        OWLLiteral literal(Term term, String text) {
            if (term.datatype() == null) return DF.getOWLLiteral(text);
            IRI iri = XSDVocabulary.parseShortName(term.datatype()).getIRI();
            // Only OWL 2 built-in datatypes are checked: "12" passes as xsd:integer, while
            // "twelve" fails the row with "'twelve' is not a valid xsd:integer".
            if (OWL2Datatype.isBuiltIn(iri) && !OWL2Datatype.getDatatype(iri).isInLexicalSpace(text)) {
                throw new IllegalArgumentException("'" + text + "' is not a valid " + term.datatype());
            }
            return DF.getOWLLiteral(text, DF.getOWLDatatype(iri));
        }

        /** The text a term stands for in row {@code r}: a cell's content, or the term's own text. */
        String text(Term term, ParsedSheet sheet, int r) {
            if (term.type() != TokenType.CELL) return term.text();
            // '*' reads the current row; a number is 1-based and fixed, so @B5 reads index 4 on
            // every row.
            return sheet.cell(column(term.col()), term.row().equals("*") ? r : Integer.parseInt(term.row()) - 1);
        }
    }

    /** Reads a rule into its frame, or throws IllegalArgumentException saying what is wrong. */
    private static Frame parse(String rule) {
        List<Term> tokens = tokenize(rule == null ? "" : rule.strip());
        if (tokens.isEmpty()) throw new IllegalArgumentException("The rule is empty");
        Kind kind = tokens.get(0).type() == TokenType.KEYWORD ? FRAMES.get(tokens.get(0).text()) : null;
        if (kind == null) {
            throw new IllegalArgumentException("A rule starts with Class: or Individual:, not '"
                    + tokens.get(0).text() + "'");
        }
        // The subject may be a cell or a fixed name; a keyword or comma in its place, or nothing
        // at all, is refused.
        if (tokens.size() < 2 || tokens.get(1).type() == TokenType.KEYWORD || tokens.get(1).type() == TokenType.COMMA) {
            throw new IllegalArgumentException("Name the entity after " + tokens.get(0).text());
        }
        List<Section> sections = new ArrayList<>();
        int i = 2;
        while (i < tokens.size()) {
            Term keyword = tokens.get(i++);
            // After the subject only allowed section keywords may follow, so "Class: @A* @B*"
            // fails here; a frame with no sections just declares its subject.
            if (keyword.type() != TokenType.KEYWORD || !SECTIONS.get(kind).contains(keyword.text())) {
                throw new IllegalArgumentException("'" + keyword.text() + "' is not supported here; "
                        + tokens.get(0).text() + " takes " + String.join(", ", SECTIONS.get(kind)));
            }
            int width = keyword.text().equals("Facts:") ? 2 : 1;
            List<List<Term>> items = new ArrayList<>();
            List<Term> item = new ArrayList<>();
            // Terms gather until a comma, a keyword or the end closes the item. "Facts: hasAge
            // @B*, knows Bob" gives [hasAge, @B*] and [knows, Bob]; a trailing comma or an empty
            // section yields a zero-length item and fails the width check.
            while (true) {
                Term t = i < tokens.size() ? tokens.get(i) : null;
                if (t != null && t.type() != TokenType.KEYWORD && t.type() != TokenType.COMMA) {
                    item.add(t);
                    i++;
                    continue;
                }
                if (item.size() != width) {
                    throw new IllegalArgumentException(keyword.text() + (width == 1
                            ? " takes named classes, separated by commas"
                            : " takes a property and a value per item, separated by commas"));
                }
                items.add(item);
                item = new ArrayList<>();
                // A keyword is left unread for the outer loop to take as the next section; a comma
                // is consumed and a new item starts.
                if (t == null || t.type() == TokenType.KEYWORD) break;
                i++;
            }
            sections.add(new Section(keyword.text(), items));
        }
        return new Frame(kind, tokens.get(1), sections);
    }

    private static List<Term> tokenize(String s) {
        List<Term> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        int pos = 0;
        while (pos < s.length()) {
            // Anchoring each match at pos means an unreadable character stops the parse instead of
            // being skipped.
            if (!m.region(pos, s.length()).lookingAt()) {
                String rest = s.substring(pos).strip();
                // A failure at '@' reports just the reference up to the next blank or comma, such
                // as "Bad cell reference @A0".
                throw new IllegalArgumentException(rest.startsWith("@")
                        ? "Bad cell reference " + rest.split("[\\s,]")[0]
                        : "Cannot read the rule at '" + rest + "'");
            }
            pos = m.end();
            if (m.group("kw") != null) {
                out.add(Term.of(TokenType.KEYWORD, m.group("kw")));
            } else if (m.group("col") != null) {
                out.add(new Term(TokenType.CELL, m.group().strip(), m.group("col"), m.group("row"), m.group("dt")));
            } else if (m.group("comma") != null) {
                out.add(Term.of(TokenType.COMMA, ","));
            } else {
                out.add(Term.of(TokenType.NAME, m.group("name")));
            }
        }
        return out;
    }

    /** 0-based index of a column given in letters, A being 0. */
    private static int column(String letters) {
        int n = 0;
        // Letters count as base-26 digits with A as 1: "AB" gives 1*26+2 = 28, returned as 27.
        // Lowercase is accepted.
        for (char ch : letters.toUpperCase(Locale.ROOT).toCharArray()) n = n * 26 + (ch - 'A' + 1);
        return n - 1;
    }
}
