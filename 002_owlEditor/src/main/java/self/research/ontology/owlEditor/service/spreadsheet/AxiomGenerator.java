package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.EntityType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotationValue;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.vocab.OWL2Datatype;

import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetParserService.ParsedSheet;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetParserService.ParsedWorkbook;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/**
 * Turns a workbook into axioms by MappingMaster-style rules. Each active {@link RuleSpec} holds one
 * Manchester-like frame with cell references and is applied to every cell of its column and row
 * range:
 *
 * <pre>
 * Class: @A*  SubClassOf: @B*, Animal  Annotations: rdfs:comment @C*
 * Individual: @A*  Types: Person  Facts: hasAge @B*(xsd:integer), knows @C*, nickname "Bo"@en
 * ObjectProperty: @A*            DataProperty: @A*
 * </pre>
 *
 * {@code @A*} is column A of the current row, {@code @*5} the current column of row 5, {@code @B5}
 * one cell and {@code @Other!A*} a cell of another sheet. A cell or a plain name means the existing
 * entity with that label or local name, else a new entity labelled with it. {@code rdfs:label},
 * {@code :Name} and {@code <iri>} name an IRI outright. An empty cell leaves out what it would
 * fill. Problems come back as issues in the result, never as exceptions.
 */
public final class AxiomGenerator {

    private static final OWLDataFactory DF = OWLManager.getOWLDataFactory();
    private static final String OWL = "http://www.w3.org/2002/07/owl#";
    private static final Map<String, String> PREFIXES = Map.of(
            "rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
            "rdfs", "http://www.w3.org/2000/01/rdf-schema#",
            "owl", OWL,
            "xsd", "http://www.w3.org/2001/XMLSchema#");

    /** The entity kinds a rule names, with the rdf:type that marks each in the ontology. */
    private enum Kind {
        CLASS(EntityType.CLASS, "Class"),
        INDIVIDUAL(EntityType.NAMED_INDIVIDUAL, "NamedIndividual"),
        OBJECT_PROPERTY(EntityType.OBJECT_PROPERTY, "ObjectProperty"),
        DATA_PROPERTY(EntityType.DATA_PROPERTY, "DatatypeProperty"),
        ANNOTATION_PROPERTY(EntityType.ANNOTATION_PROPERTY, "AnnotationProperty");

        final EntityType<?> entityType;
        final String type;

        Kind(EntityType<?> entityType, String name) {
            this.entityType = entityType;
            this.type = OWL + name;
        }
    }

    private static final Map<String, Kind> FRAMES = Map.of("Class:", Kind.CLASS, "Individual:", Kind.INDIVIDUAL,
            "ObjectProperty:", Kind.OBJECT_PROPERTY, "DataProperty:", Kind.DATA_PROPERTY);
    private static final Map<Kind, List<String>> SECTIONS = Map.of(
            Kind.CLASS, List.of("SubClassOf:", "Annotations:"),
            Kind.INDIVIDUAL, List.of("Types:", "Facts:", "Annotations:"),
            Kind.OBJECT_PROPERTY, List.of("Annotations:"),
            Kind.DATA_PROPERTY, List.of("Annotations:"));
    private static final List<String> PROPERTY_TYPES = List.of(Kind.OBJECT_PROPERTY.type,
            Kind.DATA_PROPERTY.type, Kind.ANNOTATION_PROPERTY.type);

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:"
            + "(?<kw>[A-Za-z]+:)(?=\\s|$)"
            + "|@(?:(?<sheet>'[^']*'|\\w+)!)?(?<col>[A-Za-z]+|\\*)(?<row>\\d+|\\*)(?:\\((?<dir>[^)]*)\\))?(?=[\\s,]|$)"
            + "|\"(?<str>(?:[^\"\\\\]|\\\\.)*)\"(?:\\^\\^(?<dt><[^>]*>|[\\w-]*:[\\w-]+)|@(?<lang>[A-Za-z]+(?:-[A-Za-z0-9]+)*))?"
            + "|<(?<iri>[^>\\s]*)>"
            + "|(?<comma>,)"
            + "|(?<name>[^\\s,\"<>()@]+))");
    private static final Pattern SAFE_IRI = Pattern.compile("[A-Za-z][\\w+.-]*:[^\\s<>\"{}|^`\\\\]*");

    private enum T { KEYWORD, COMMA, CELL, NAME, IRI, LITERAL }

    /** A token of a rule; for a cell, {@code datatype} holds the directive in brackets after it. */
    private record Term(T type, String text, String sheet, String col, String row, String datatype, String lang) {
        static Term of(T type, String text) {
            return new Term(type, text, null, null, null, null, null);
        }
    }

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
            if (spec == null || !spec.active()) continue;
            run.rule = i + 1;
            run.apply(spec);
        }
        List<OWLAxiom> axioms = List.copyOf(run.axioms);
        return new GenerationResult(axioms, ImportTriples.ops(axioms), run.issues, run.rows.size());
    }

    /** The state of one generation. */
    private static final class Run {
        final ParsedWorkbook workbook;
        final SparqlOntologyLookup lookup;
        final Set<OWLAxiom> axioms = new LinkedHashSet<>();
        final List<GenerationResult.Issue> issues = new ArrayList<>();
        final Set<String> rows = new HashSet<>();
        /** Names resolved so far, keyed by kind and name, so each is looked up and made once. */
        final Map<String, IRI> named = new HashMap<>();
        int rule;
        String at;

        Run(ParsedWorkbook workbook, SparqlOntologyLookup lookup) {
            this.workbook = workbook;
            this.lookup = lookup;
        }

        void issue(boolean error, String message) {
            issues.add(new GenerationResult.Issue(error, rule, at, message));
        }

        void apply(RuleSpec spec) {
            at = spec.sheetName();
            ParsedSheet sheet = workbook.sheet(spec.sheetName());
            if (sheet == null) {
                issue(true, "There is no sheet named '" + spec.sheetName() + "'");
                return;
            }
            Frame frame;
            int c0;
            int c1;
            try {
                frame = parse(spec.rule());
                c0 = blank(spec.startColumn()) ? 0 : column(spec.startColumn());
                c1 = blank(spec.endColumn()) ? c0 : column(spec.endColumn());
            } catch (IllegalArgumentException e) {
                issue(true, e.getMessage());
                return;
            }
            int r0 = spec.startRow() == null ? 1 : Math.max(1, spec.startRow());
            int r1 = spec.endRow() == null || spec.endRow() < 1 ? sheet.rows().size() : spec.endRow();
            for (int r = r0 - 1; r < r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    at = sheet.name() + "!" + letters(c) + (r + 1);
                    try {
                        apply(frame, sheet, c, r);
                    } catch (IllegalArgumentException e) {
                        issue(true, e.getMessage());
                    }
                }
            }
        }

        void apply(Frame frame, ParsedSheet sheet, int c, int r) {
            String name = text(frame.subject(), sheet, c, r);
            if (name.isEmpty()) return;
            rows.add(sheet.name() + "!" + r);
            OWLEntity subject = entity(frame.kind(), frame.subject(), name);
            axioms.add(DF.getOWLDeclarationAxiom(subject));
            for (Section section : frame.sections()) {
                for (List<Term> item : section.items()) {
                    String first = text(item.get(0), sheet, c, r);
                    String second = item.size() > 1 ? text(item.get(1), sheet, c, r) : "";
                    if (first.isEmpty() || (item.size() > 1 && second.isEmpty())) continue;
                    switch (section.keyword()) {
                        case "SubClassOf:" -> axioms.add(DF.getOWLSubClassOfAxiom(subject.asOWLClass(),
                                entity(Kind.CLASS, item.get(0), first).asOWLClass()));
                        case "Types:" -> axioms.add(DF.getOWLClassAssertionAxiom(
                                entity(Kind.CLASS, item.get(0), first).asOWLClass(), subject.asOWLNamedIndividual()));
                        case "Facts:" -> fact(subject, item.get(0), first, item.get(1), second);
                        default -> {
                            OWLEntity property = entity(Kind.ANNOTATION_PROPERTY, item.get(0), first);
                            OWLAnnotationValue value = item.get(1).type() == T.IRI
                                    ? iri(second) : literal(item.get(1), second);
                            axioms.add(DF.getOWLAnnotationAssertionAxiom(
                                    property.asOWLAnnotationProperty(), subject.getIRI(), value));
                        }
                    }
                }
            }
        }

        /**
         * A fact of an individual. The property's kind comes from this run or the ontology; a new
         * property is an object property when its value is a name, otherwise a data property.
         */
        void fact(OWLEntity subject, Term property, String name, Term value, String text) {
            Kind kind = null;
            String fixed = fixedIri(property, name);
            if (fixed == null && named.containsKey(Kind.OBJECT_PROPERTY + "|" + name)) {
                kind = Kind.OBJECT_PROPERTY;
            } else if (fixed == null && named.containsKey(Kind.DATA_PROPERTY + "|" + name)) {
                kind = Kind.DATA_PROPERTY;
            } else {
                var found = fixed != null ? lookup.typeOf(fixed, PROPERTY_TYPES) : lookup.find(name, PROPERTY_TYPES);
                for (Kind k : Kind.values()) if (found.isPresent() && k.type.equals(found.get().type())) kind = k;
            }
            if (kind == null) {
                kind = value.type() == T.NAME || value.type() == T.IRI ? Kind.OBJECT_PROPERTY : Kind.DATA_PROPERTY;
                issue(false, "'" + name + "' is not in the ontology; it is added as "
                        + (kind == Kind.OBJECT_PROPERTY ? "an object" : "a data") + " property");
            }
            OWLEntity p = entity(kind, property, name);
            if (kind == Kind.OBJECT_PROPERTY) {
                if (value.type() == T.LITERAL) {
                    throw new IllegalArgumentException("'" + name + "' is an object property; its value must name an individual");
                }
                axioms.add(DF.getOWLObjectPropertyAssertionAxiom(p.asOWLObjectProperty(),
                        subject.asOWLNamedIndividual(), entity(Kind.INDIVIDUAL, value, text).asOWLNamedIndividual()));
            } else if (kind == Kind.DATA_PROPERTY) {
                axioms.add(DF.getOWLDataPropertyAssertionAxiom(p.asOWLDataProperty(),
                        subject.asOWLNamedIndividual(), literal(value, text)));
            } else {
                axioms.add(DF.getOWLAnnotationAssertionAxiom(p.asOWLAnnotationProperty(), subject.getIRI(),
                        literal(value, text)));
            }
        }

        /**
         * The entity a term names. A cell or plain name is looked up by label and local name; when
         * the ontology lacks it, it is made here, declared and labelled.
         */
        OWLEntity entity(Kind kind, Term term, String name) {
            if (term.type() == T.LITERAL) {
                throw new IllegalArgumentException("A quoted literal cannot name an entity: \"" + name + "\"");
            }
            if (term.type() == T.CELL && term.datatype() != null && !term.datatype().equals("rdfs:label")) {
                throw new IllegalArgumentException("Only a cell used as a value takes a datatype: " + term.text());
            }
            String fixed = fixedIri(term, name);
            if (fixed != null) return DF.getOWLEntity(kind.entityType, iri(fixed));
            IRI iri = named.get(kind + "|" + name);
            if (iri == null) {
                var found = lookup.find(name, List.of(kind.type));
                if (found.isPresent()) {
                    iri = iri(found.get().iri());
                } else {
                    iri = iri(lookup.newIri(name));
                    OWLEntity made = DF.getOWLEntity(kind.entityType, iri);
                    axioms.add(DF.getOWLDeclarationAxiom(made));
                    axioms.add(DF.getOWLAnnotationAssertionAxiom(DF.getRDFSLabel(), iri, DF.getOWLLiteral(name)));
                }
                named.put(kind + "|" + name, iri);
            }
            return DF.getOWLEntity(kind.entityType, iri);
        }

        /** The IRI an {@code <iri>} or prefixed name gives outright; null for a cell or plain name. */
        String fixedIri(Term term, String name) {
            if (term.type() == T.IRI) return name;
            if (term.type() != T.NAME || !name.contains(":")) return null;
            String prefix = name.substring(0, name.indexOf(':'));
            String ns = prefix.isEmpty() ? lookup.namespace() : PREFIXES.get(prefix);
            if (ns == null) throw new IllegalArgumentException("Unknown prefix '" + prefix + ":' in " + name);
            return ns + name.substring(prefix.length() + 1);
        }

        OWLLiteral literal(Term term, String text) {
            if (term.lang() != null) return DF.getOWLLiteral(text, term.lang());
            if (term.datatype() == null) return DF.getOWLLiteral(text);
            String dt = term.datatype().startsWith("<")
                    ? term.datatype().substring(1, term.datatype().length() - 1)
                    : fixedIri(Term.of(T.NAME, term.datatype()), term.datatype());
            if (dt == null) throw new IllegalArgumentException("Not a datatype: " + term.datatype());
            IRI iri = iri(dt);
            if (OWL2Datatype.isBuiltIn(iri) && !OWL2Datatype.getDatatype(iri).isInLexicalSpace(text)) {
                throw new IllegalArgumentException("'" + text + "' is not a valid " + term.datatype());
            }
            return DF.getOWLLiteral(text, DF.getOWLDatatype(iri));
        }

        /** The text a term stands for here: a cell's content, or the term's own text. */
        String text(Term term, ParsedSheet sheet, int c, int r) {
            if (term.type() != T.CELL) return term.text();
            ParsedSheet in = sheet;
            if (term.sheet() != null) {
                in = workbook.sheet(term.sheet().replaceAll("^'|'$", ""));
                if (in == null) throw new IllegalArgumentException("There is no sheet named " + term.sheet()
                        + " (in " + term.text() + ")");
            }
            int row = term.row().equals("*") ? r : Integer.parseInt(term.row()) - 1;
            if (row < 0) throw new IllegalArgumentException("Bad cell reference " + term.text() + ": rows start at 1");
            return in.cell(term.col().equals("*") ? c : column(term.col()), row);
        }
    }

    private static IRI iri(String text) {
        if (!SAFE_IRI.matcher(text).matches()) throw new IllegalArgumentException("Not a valid IRI: " + text);
        return IRI.create(text);
    }

    /** Reads a rule into its frame, or throws IllegalArgumentException saying what is wrong. */
    private static Frame parse(String rule) {
        List<Term> tokens = tokenize(rule == null ? "" : rule.strip());
        if (tokens.isEmpty()) throw new IllegalArgumentException("The rule is empty");
        Kind kind = tokens.get(0).type() == T.KEYWORD ? FRAMES.get(tokens.get(0).text()) : null;
        if (kind == null) {
            throw new IllegalArgumentException("A rule starts with Class:, Individual:, ObjectProperty: or DataProperty:, not '"
                    + tokens.get(0).text() + "'");
        }
        if (tokens.size() < 2 || tokens.get(1).type() == T.KEYWORD || tokens.get(1).type() == T.COMMA) {
            throw new IllegalArgumentException("Name the entity after " + tokens.get(0).text());
        }
        List<Section> sections = new ArrayList<>();
        int i = 2;
        while (i < tokens.size()) {
            Term keyword = tokens.get(i++);
            if (keyword.type() != T.KEYWORD || !SECTIONS.get(kind).contains(keyword.text())) {
                throw new IllegalArgumentException("'" + keyword.text() + "' is not supported here; "
                        + tokens.get(0).text() + " takes " + String.join(", ", SECTIONS.get(kind)));
            }
            int width = keyword.text().equals("SubClassOf:") || keyword.text().equals("Types:") ? 1 : 2;
            List<List<Term>> items = new ArrayList<>();
            List<Term> item = new ArrayList<>();
            while (true) {
                Term t = i < tokens.size() ? tokens.get(i) : null;
                if (t != null && t.type() != T.KEYWORD && t.type() != T.COMMA) {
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
                if (t == null || t.type() == T.KEYWORD) break;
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
            if (!m.region(pos, s.length()).lookingAt()) {
                String rest = s.substring(pos).strip();
                throw new IllegalArgumentException(rest.startsWith("@")
                        ? "Bad cell reference " + rest.split("[\\s,]")[0]
                        : "Cannot read the rule at '" + rest + "'");
            }
            pos = m.end();
            if (m.group("kw") != null) {
                out.add(Term.of(T.KEYWORD, m.group("kw")));
            } else if (m.group("col") != null) {
                out.add(new Term(T.CELL, m.group().strip(), m.group("sheet"), m.group("col"), m.group("row"),
                        m.group("dir") == null ? null : m.group("dir").strip(), null));
            } else if (m.group("str") != null) {
                out.add(new Term(T.LITERAL, m.group("str").replaceAll("\\\\(.)", "$1"), null, null, null,
                        m.group("dt"), m.group("lang")));
            } else if (m.group("iri") != null) {
                out.add(Term.of(T.IRI, m.group("iri")));
            } else if (m.group("comma") != null) {
                out.add(Term.of(T.COMMA, ","));
            } else {
                out.add(Term.of(T.NAME, m.group("name")));
            }
        }
        return out;
    }

    /** 0-based index of a column given in letters, A being 0. */
    private static int column(String letters) {
        String s = letters.strip().toUpperCase();
        if (!s.matches("[A-Z]{1,3}")) throw new IllegalArgumentException("Bad column '" + letters + "'");
        int n = 0;
        for (char ch : s.toCharArray()) n = n * 26 + (ch - 'A' + 1);
        return n - 1;
    }

    private static String letters(int column) {
        StringBuilder out = new StringBuilder();
        for (int n = column + 1; n > 0; n = (n - 1) / 26) out.insert(0, (char) ('A' + (n - 1) % 26));
        return out.toString();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
