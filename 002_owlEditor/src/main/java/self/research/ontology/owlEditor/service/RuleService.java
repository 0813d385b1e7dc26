/*
 * Reads and edits SWRL rules by loading a whole graph, main or the actor's draft, from the RDF4J
 * dataset into an OWL API ontology on every call. Each call builds a Scope holding the ontology,
 * the draft flag, the draft session id and a namespace-to-prefix map. That map both renders rules
 * as text and tells the external parser which names exist. Create and update parse text through
 * SwrlRuleClient, rebuild the rule with its managed annotations, and hand remove/add ops to write.
 * write applies the ops and records the edit in history.
 */
package self.research.ontology.owlEditor.service;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.FunctionalSyntaxDocumentFormat;
import org.semanticweb.owlapi.formats.TurtleDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedObject;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.SWRLArgument;
import org.semanticweb.owlapi.model.SWRLAtom;
import org.semanticweb.owlapi.model.SWRLDifferentIndividualsAtom;
import org.semanticweb.owlapi.model.SWRLIndividualArgument;
import org.semanticweb.owlapi.model.SWRLLiteralArgument;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.model.SWRLSameIndividualAtom;
import org.semanticweb.owlapi.model.SWRLVariable;
import org.semanticweb.owlapi.vocab.OWL2Datatype;
import org.semanticweb.owlapi.vocab.OWLRDFVocabulary;
import org.springframework.stereotype.Service;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.rules.DisabledRules;
import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;

/**
 * The SWRL rules of a project: the rule axioms of its main graph, or of the acting user's draft
 * graph. A rule carries its id, name ({@code rdfs:label}), comment, category and enabled flag as
 * annotations (see {@link DisabledRules}); its text is the human-readable SWRL syntax, read by
 * the rule service. Names are unique in each graph.
 */
@Service
public class RuleService {

    /** A rule as the client sends it; a null field of an update keeps the rule's value. */
    public record RuleInput(String ruleName, String ruleText, String comment, String category, Boolean enabled) {
    }

    /** One rule as the rules tab shows it. */
    public record Rule(String id, String ruleName, String ruleText, String comment, String category, boolean enabled) {
    }

    /** The rule text does not read as a rule of this ontology. */
    public static class InvalidRuleException extends RuntimeException {
        /**
         * Both lists are fixed copies made in the constructor, so a caller cannot change them
         * afterwards.
         */
        private final List<String> errors;
        private final List<String> suggestions;

        public InvalidRuleException(String message, List<String> errors, List<String> suggestions) {
            super(message);
            // List.copyOf throws on a null list or a null element, so callers must pass empty
            // lists when there is nothing to report.
            this.errors = List.copyOf(errors);
            this.suggestions = List.copyOf(suggestions);
        }

        public List<String> errors() {
            return errors;
        }

        public List<String> suggestions() {
            return suggestions;
        }
    }

    /** Another rule of the graph has the name. */
    public static class RuleNameTakenException extends RuntimeException {
        public RuleNameTakenException(String message) {
            super(message);
        }
    }

    /** Several rules answer to the id, as rules without an id go by their name. */
    public static class RuleAmbiguousException extends RuntimeException {
        public RuleAmbiguousException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by find when no rule of the scope answers to the given id.
     */
    public static class RuleNotFoundException extends RuntimeException {
        public RuleNotFoundException(String message) {
            super(message);
        }
    }

    /** History entity of a rule: this prefix and the rule id. */
    static final String ENTITY_PREFIX = "urn:ontocode:swrl-rule:";
    /**
     * Entity type written on both the mutation ops and the history entries of rules.
     */
    static final String ENTITY_TYPE = "SWRLRule";

    /**
     * One data factory builds every annotation, literal, declaration and rule made here.
     */
    private static final OWLDataFactory DF = OWLManager.getOWLDataFactory();
    /**
     * The annotations this service manages. On update every other annotation of the old rule is
     * carried over, while these five are rebuilt from the input.
     */
    private static final Set<IRI> OWN_ANNOTATIONS = Set.of(DisabledRules.RULE_ID, DisabledRules.CATEGORY,
            DisabledRules.ENABLED, OWLRDFVocabulary.RDFS_LABEL.getIRI(), OWLRDFVocabulary.RDFS_COMMENT.getIRI());
    /** Prefixes the rule text may use besides those the scope gives its entities' namespaces. */
    private static final Map<String, String> PREFIXES = Map.of(
            "xsd:", "http://www.w3.org/2001/XMLSchema#",
            "rdf:", "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
            "rdfs:", "http://www.w3.org/2000/01/rdf-schema#",
            "owl:", "http://www.w3.org/2002/07/owl#",
            "swrlb:", "http://www.w3.org/2003/11/swrlb#",
            "sqwrl:", "http://sqwrl.stanford.edu/ontologies/built-ins/3.4/sqwrl.owl#",
            "swrlm:", "http://swrl.stanford.edu/ontologies/built-ins/3.4/swrlm.owl#",
            "temporal:", "http://swrl.stanford.edu/ontologies/built-ins/3.3/temporal.owl#");

    /** The graph rules are read from and written to. */
    private record Scope(OWLOntology ontology, boolean draft, String sessionId, Map<String, String> prefixes) {
        /**
         * Streams the rule axioms afresh on each call, so one Scope can be searched several times
         * in a row.
         */
        Stream<SWRLRule> rules() {
            return ontology.axioms(AxiomType.SWRL_RULE);
        }
    }

    private final SparqlDatasetService dataset;
    private final OntologyMutationService mutations;
    private final OntologyHistoryService history;
    private final DraftTrackingService drafts;
    private final DraftSessionRepository sessions;
    /**
     * Parses rule text; parse is the only route from text to a SWRLRule here.
     */
    private final SwrlRuleClient client;

    public RuleService(SparqlDatasetService dataset, OntologyMutationService mutations, OntologyHistoryService history,
                       DraftTrackingService drafts, DraftSessionRepository sessions, SwrlRuleClient client) {
        this.dataset = dataset;
        this.mutations = mutations;
        this.history = history;
        this.drafts = drafts;
        this.sessions = sessions;
        this.client = client;
    }

    public List<Rule> list(String projectId, boolean draft, String actor) {
        Scope scope = scope(projectId, draft, actor);
        // Rules are sorted by idOf, so the order is stable across reloads; unlabelled rules sort
        // by their hashed id.
        return scope.rules().map(rule -> view(rule, scope.prefixes())).sorted(Comparator.comparing(Rule::id)).toList();
    }

    /** The rules annotated as disabled, by id and name. */
    public List<Map<String, String>> disabledRules(String projectId, boolean draft, String actor) {
        Scope scope = scope(projectId, draft, actor);
        // The name entry is null when a disabled rule has no label.
        return scope.rules().filter(DisabledRules::isDisabled).map(rule -> {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("id", idOf(rule));
            entry.put("ruleName", text(rule, OWLRDFVocabulary.RDFS_LABEL.getIRI()));
            return entry;
        }).toList();
    }

    public int ruleCount(String projectId, boolean draft, String actor) {
        // Counts every SWRL axiom, disabled ones included.
        return (int) scope(projectId, draft, actor).rules().count();
    }

    public Rule create(String projectId, boolean draft, String actor, String username, RuleInput input,
                       ChangeOrigin origin) {
        // Every create gets a fresh object id and unlessHeld false, so only a blank name,
        // unreadable text or a taken name stops it.
        return add(scope(projectId, draft, actor), projectId, actor, username, Ids.newObjectId(), input, origin, false);
    }

    /**
     * Adds a rule under the given id to the main graph, unless the graph holds it already, under
     * that id or as the same rule apart from its annotations: then null.
     */
    Rule addUnlessHeld(String projectId, String id, String username, RuleInput input, ChangeOrigin origin) {
        // Always the main graph with a null actor, so no draft session is looked up; the migration
        // passes the row id here as the rule id.
        return add(scope(projectId, false, null), projectId, null, username, id, input, origin, true);
    }

    public Rule update(String projectId, String ruleId, boolean draft, String actor, String username,
                       RuleInput input, ChangeOrigin origin) {
        Scope scope = scope(projectId, draft, actor);
        // find throws for an unknown or ambiguous id before any parsing or writing happens.
        SWRLRule old = find(scope, ruleId);
        String oldName = text(old, OWLRDFVocabulary.RDFS_LABEL.getIRI());
        // The old name is kept only when the input name is null and the old rule had a label.
        // Otherwise name() requires a non-blank input, so a null name on a label-less rule throws.
        String name = input.ruleName() == null && oldName != null ? oldName : name(input.ruleName());
        // The uniqueness check is skipped when the name is unchanged, since the rule would
        // otherwise collide with itself.
        if (!name.equals(oldName) && scope.rules().anyMatch(rule -> name.equals(text(rule, OWLRDFVocabulary.RDFS_LABEL.getIRI())))) {
            throw new RuleNameTakenException("A rule named " + name + " already exists");
        }
        // Without new text, the old axiom supplies the atoms; annotated reads only its body and
        // head, so its annotations are not duplicated.
        SWRLRule body = input.ruleText() == null ? old : parse(scope, input.ruleText());
        // The id comes from idOf(old). A rule that had only a label, or no annotations at all, is
        // thus pinned to that derived id, which is now written as its id annotation and survives
        // later renames.
        SWRLRule rule = annotated(body, old, idOf(old), name,
                input.comment() == null ? text(old, OWLRDFVocabulary.RDFS_COMMENT.getIRI()) : input.comment(),
                input.category() == null ? text(old, DisabledRules.CATEGORY) : input.category(),
                input.enabled() == null ? !DisabledRules.isDisabled(old) : input.enabled());
        // The before text is rendered from the old axiom with the same prefixes as the after text,
        // so history compares like with like.
        String before = render(old, scope.prefixes());
        Rule after = view(rule, scope.prefixes());
        // The removal of the old axiom is listed before the addition of the new one, and both ops
        // carry the same entity id.
        write(scope, projectId, actor, username, "UPDATE_SWRL_RULE", after.id(), name, before, after.ruleText(),
                "Changed rule " + name, origin, op("removeAxiom", after.id(), old), op("addAxiom", after.id(), rule));
        return after;
    }

    public void delete(String projectId, String ruleId, boolean draft, String actor, String username,
                       ChangeOrigin origin) {
        Scope scope = scope(projectId, draft, actor);
        SWRLRule old = find(scope, ruleId);
        // The view is taken before the write so the history entry gets the rule's name and
        // rendered text.
        Rule gone = view(old, scope.prefixes());
        write(scope, projectId, actor, username, "DELETE_SWRL_RULE", gone.id(), gone.ruleName(), gone.ruleText(), null,
                "Deleted rule " + gone.ruleName(), origin, op("removeAxiom", gone.id(), old));
    }

    /** The ontology of the scope, as the rules see it. */
    OWLOntology ontology(String projectId, boolean draft, String actor) {
        // Returns a fresh copy built from the graph on each call; changes made to it are never
        // written back.
        return scope(projectId, draft, actor).ontology();
    }

    private Rule add(Scope scope, String projectId, String actor, String username, String id, RuleInput input,
                     ChangeOrigin origin, boolean unlessHeld) {
        // The name is checked first, so a blank name throws even when the rule would otherwise
        // count as already held.
        String name = name(input.ruleName());
        // A rule with the same id annotation means this row was moved before. The check comes
        // before parsing, so it holds even when the saved text would no longer parse.
        if (unlessHeld && scope.rules().anyMatch(rule -> id.equals(text(rule, DisabledRules.RULE_ID)))) {
            return null;
        }
        SWRLRule body = parse(scope, input.ruleText());
        // getAxiomWithoutAnnotations compares atoms only, so the same rule already present under
        // another id or name counts as held.
        if (unlessHeld && scope.rules().anyMatch(rule -> rule.getAxiomWithoutAnnotations().equals(body))) {
            return null;
        }
        // Names are compared only after the held tests, so a duplicate rule is never reported as a
        // name clash.
        if (scope.rules().anyMatch(rule -> name.equals(text(rule, OWLRDFVocabulary.RDFS_LABEL.getIRI())))) {
            throw new RuleNameTakenException("A rule named " + name + " already exists");
        }
        // enabled defaults to true when the input leaves it null.
        SWRLRule rule = annotated(body, null, id, name, input.comment(), input.category(),
                input.enabled() == null || input.enabled());
        Rule added = view(rule, scope.prefixes());
        write(scope, projectId, actor, username, "CREATE_SWRL_RULE", id, name, null, added.ruleText(),
                "Added rule " + name, origin, op("addAxiom", id, rule));
        return added;
    }

    /** Writes the edit to the scope's graph and records it in the history and, in a draft, the draft. */
    private void write(Scope scope, String projectId, String actor, String username, String operationType, String id,
                       String name, String oldText, String newText, String description, ChangeOrigin origin,
                       OntologyMutationService.MutationOp... edits) {
        // The annotation properties of an added rule are declared once, or a reader of the graph
        // cannot tell them from data.
        List<OntologyMutationService.MutationOp> ops = new ArrayList<>(Stream.of(edits)
                .filter(edit -> edit.type().equals("addAxiom"))
                .flatMap(edit -> edit.axiom().annotationPropertiesInSignature())
                .filter(property -> !property.isBuiltIn() && !scope.ontology().isDeclared(property)).distinct()
                .map(property -> new OntologyMutationService.MutationOp("addAxiom", property.getIRI().toString(),
                        "AnnotationProperty", null, null, null, null, null, null, null, null, null,
                        DF.getOWLDeclarationAxiom(property), null, null))
                .toList());
        // The declarations come before the edits in the op list, so each new annotation property
        // precedes the axiom that uses it. distinct keeps one declaration per property even across
        // several edits.
        ops.addAll(List.of(edits));
        // A draft edit goes to the draft graph and is also recorded in draft tracking under the
        // scope's session id; a main edit is only applied.
        if (scope.draft()) {
            mutations.applyDraft(projectId, actor, ops);
            drafts.recordDrafts(projectId, actor, username, ops, scope.sessionId());
        } else {
            mutations.apply(projectId, ops);
        }
        // History is written after the graph change, so an apply that throws leaves no history
        // entry.
        history.recordEdit(projectId, actor, username, operationType, ENTITY_PREFIX + id, name, oldText, newText,
                description, ENTITY_TYPE, null, scope.draft(), origin);
    }

    private static OntologyMutationService.MutationOp op(String type, String id, SWRLRule rule) {
        // The entity id is the history prefix plus the rule id. The label and comment are copied
        // from the given axiom, so a removal op built from the old rule carries the old label.
        return new OntologyMutationService.MutationOp(type, ENTITY_PREFIX + id, ENTITY_TYPE, null, null, null, null,
                null, null, null, text(rule, OWLRDFVocabulary.RDFS_LABEL.getIRI()),
                text(rule, OWLRDFVocabulary.RDFS_COMMENT.getIRI()), rule, null, null);
    }

    /** The rule the id names: its id annotation, else its name, else the id made from its atoms. */
    private static SWRLRule find(Scope scope, String ruleId) {
        // Matching goes through idOf. A rule without an id annotation answers to its label, and
        // one without either answers to the UUID hashed from its atoms. Two such rules sharing a
        // label give the ambiguous case.
        List<SWRLRule> found = scope.rules().filter(rule -> idOf(rule).equals(ruleId)).toList();
        if (found.isEmpty()) {
            throw new RuleNotFoundException("No rule " + ruleId + " in this " + (scope.draft() ? "draft" : "project"));
        }
        if (found.size() > 1) {
            throw new RuleAmbiguousException(found.size() + " rules go by " + ruleId + "; give each its own name");
        }
        return found.get(0);
    }

    private SWRLRule parse(Scope scope, String ruleText) {
        // Blank text is refused here and never sent to the parser.
        if (ruleText == null || ruleText.isBlank()) {
            throw new InvalidRuleException("The rule has no text", List.of("The rule has no text"), List.of());
        }
        SwrlRuleClient.Parsed parsed = client.parse(signature(scope), ruleText);
        if (parsed.rule() == null) {
            // The first parser error becomes the message; this relies on the parser giving at
            // least one error whenever it returns no rule.
            throw new InvalidRuleException(parsed.errors().get(0), parsed.errors(), parsed.suggestions());
        }
        return parsed.rule();
    }

    /** The declarations of the scope's entities, with the prefixes of their namespaces. */
    private static OWLOntology signature(Scope scope) {
        // Only declarations of the scope's non-built-in entities go in, so the parser learns the
        // names without seeing the graph's axioms.
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        try {
            OWLOntology signature = manager.createOntology(scope.ontology().signature()
                    .filter(entity -> !entity.isBuiltIn()).map(DF::getOWLDeclarationAxiom));
            FunctionalSyntaxDocumentFormat format = new FunctionalSyntaxDocumentFormat();
            // The scope map runs from namespace to prefix, so the arguments are swapped for
            // setPrefix; the default namespace, stored as an empty prefix, becomes ":".
            scope.prefixes().forEach((namespace, prefix) -> format.setPrefix(prefix.isEmpty() ? ":" : prefix, namespace));
            manager.setOntologyFormat(signature, format);
            return signature;
        } catch (OWLOntologyCreationException e) {
            throw new IllegalStateException("The rule's ontology could not be made", e);
        }
    }

    private static SWRLRule annotated(SWRLRule body, SWRLRule old, String id, String name, String comment,
                                      String category, boolean enabled) {
        List<OWLAnnotation> annotations = new ArrayList<>();
        // Only an update passes an old rule, and only then are unmanaged annotations carried over.
        if (old != null) {
            old.annotations().filter(a -> !OWN_ANNOTATIONS.contains(a.getProperty().getIRI())).forEach(annotations::add);
        }
        annotations.add(DF.getOWLAnnotation(DF.getOWLAnnotationProperty(DisabledRules.RULE_ID), DF.getOWLLiteral(id)));
        annotations.add(DF.getOWLAnnotation(DF.getRDFSLabel(), DF.getOWLLiteral(name)));
        // A blank comment or category is left out entirely, so an empty string clears it; on
        // update, null keeps the old value instead.
        if (comment != null && !comment.isBlank()) {
            annotations.add(DF.getOWLAnnotation(DF.getRDFSComment(), DF.getOWLLiteral(comment)));
        }
        if (category != null && !category.isBlank()) {
            annotations.add(DF.getOWLAnnotation(DF.getOWLAnnotationProperty(DisabledRules.CATEGORY), DF.getOWLLiteral(category)));
        }
        // The enabled flag is always written, as a boolean literal, even when it is true.
        annotations.add(DF.getOWLAnnotation(DF.getOWLAnnotationProperty(DisabledRules.ENABLED), DF.getOWLLiteral(enabled)));
        // Only the atoms of body are used, so the annotation list built here replaces whatever the
        // parsed or old axiom carried.
        return DF.getSWRLRule(body.body().toList(), body.head().toList(), annotations);
    }

    private static String name(String ruleName) {
        // A null or blank name throws IllegalArgumentException, which the migration treats as a
        // fault of the row.
        if (ruleName == null || ruleName.isBlank()) {
            throw new IllegalArgumentException("The rule needs a name");
        }
        return ruleName.trim();
    }

    private static Rule view(SWRLRule rule, Map<String, String> prefixes) {
        return new Rule(idOf(rule), text(rule, OWLRDFVocabulary.RDFS_LABEL.getIRI()), render(rule, prefixes),
                text(rule, OWLRDFVocabulary.RDFS_COMMENT.getIRI()), text(rule, DisabledRules.CATEGORY),
                !DisabledRules.isDisabled(rule));
    }

    private static String idOf(SWRLRule rule) {
        // Example: a rule with no id annotation but labelled "r1" gets the id "r1". With neither,
        // the UUID is name-based on the text of the annotation-free axiom, so the same atoms give
        // the same id on every load.
        String id = text(rule, DisabledRules.RULE_ID);
        if (id == null) {
            id = text(rule, OWLRDFVocabulary.RDFS_LABEL.getIRI());
        }
        return id != null ? id : UUID.nameUUIDFromBytes(
                rule.getAxiomWithoutAnnotations().toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The first literal the rule is annotated with under the property, or null. */
    private static String text(SWRLRule rule, IRI property) {
        // Annotation values that are IRIs or anonymous individuals are skipped rather than ending
        // the search.
        return rule.annotations().filter(a -> a.getProperty().getIRI().equals(property))
                .map(a -> a.getValue().asLiteral().map(OWLLiteral::getLiteral).orElse(null))
                .filter(value -> value != null).findFirst().orElse(null);
    }

    /** The rule in the human-readable SWRL syntax the rule service reads. */
    static String render(SWRLRule rule, Map<String, String> prefixes) {
        // Example: body Person(?x) and head Adult(?x), both in the default namespace, render as
        // "Person(?x) -> Adult(?x)"; several atoms on one side are joined by " ^ ".
        return atoms(rule.body(), prefixes) + " -> " + atoms(rule.head(), prefixes);
    }

    private static String atoms(Stream<SWRLAtom> atoms, Map<String, String> prefixes) {
        return atoms.map(atom -> {
            Object predicate = atom.getPredicate();
            // sameAs and differentFrom get keywords. An IRI predicate, or a named class or
            // property, is shortened by shortName, and any other predicate falls back to its
            // toString.
            String name = atom instanceof SWRLSameIndividualAtom ? "sameAs"
                    : atom instanceof SWRLDifferentIndividualsAtom ? "differentFrom"
                    : predicate instanceof IRI iri ? shortName(iri, prefixes)
                    : predicate instanceof OWLNamedObject named ? shortName(named.getIRI(), prefixes)
                    : predicate.toString();
            return name + "(" + atom.allArguments().map(arg -> argument(arg, prefixes))
                    .collect(Collectors.joining(", ")) + ")";
        }).collect(Collectors.joining(" ^ "));
    }

    private static String argument(SWRLArgument argument, Map<String, String> prefixes) {
        if (argument instanceof SWRLVariable variable) {
            // Variables print as "?" plus the short form of their IRI, so they read back as
            // variables.
            return "?" + variable.getIRI().getShortForm();
        }
        // An anonymous individual fails this test and falls through to toString.
        if (argument instanceof SWRLIndividualArgument individual && individual.getIndividual().isNamed()) {
            return shortName(individual.getIndividual().asOWLNamedIndividual().getIRI(), prefixes);
        }
        if (argument instanceof SWRLLiteralArgument literalArgument) {
            OWLLiteral literal = literalArgument.getLiteral();
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled.
            String quoted = "\"" + literal.getLiteral().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            // Plain and xsd:string literals print quoted with no datatype.
            if (literal.isRDFPlainLiteral() || literal.getDatatype().isString()) {
                return quoted;
            }
            // Integers, booleans and decimals print bare, such as 18 or true. Other typed values
            // get the quoted form with a datatype, so a double 2.5 becomes "2.5"^^xsd:double
            // through the fixed xsd: prefix.
            if (literal.isInteger() || literal.isBoolean() || OWL2Datatype.XSD_DECIMAL.getIRI().equals(literal.getDatatype().getIRI())) {
                return literal.getLiteral();
            }
            return quoted + "^^" + shortName(literal.getDatatype().getIRI(), prefixes);
        }
        return argument.toString();
    }

    /** The name under the scope's prefix of its namespace (none for the default), else a known prefix. */
    private static String shortName(IRI iri, Map<String, String> prefixes) {
        String text = iri.toString();
        // The scope prefix applies only when the IRI splits into a namespace in the map and a
        // remainder. A namespace N mapped to "ns1:" turns N plus Person into ns1:Person, or plain
        // Person when N is the default namespace.
        if (prefixes.containsKey(iri.getNamespace()) && iri.getRemainder().isPresent()) {
            return prefixes.get(iri.getNamespace()) + iri.getRemainder().get();
        }
        // Map.of has no fixed order, but none of these namespaces starts another, so at most one
        // matches; otherwise the full IRI goes in angle brackets.
        return PREFIXES.entrySet().stream().filter(prefix -> text.startsWith(prefix.getValue()))
                .map(prefix -> prefix.getKey() + text.substring(prefix.getValue().length()))
                .findFirst().orElse("<" + text + ">");
    }

    /** The scope's graph read into an ontology. A draft must belong to a user and be copied. */
    private Scope scope(String projectId, boolean draft, String actor) {
        // The main graph is the default. A draft switches to the actor's draft graph only when a
        // session exists and its copy is ready or has no status.
        String graph = SparqlDatasetService.graphUri(projectId);
        String sessionId = null;
        if (draft) {
            // A null actor fails fast here, which is why RequestActor returns null when no user
            // can be named.
            if (actor == null) {
                throw new IllegalArgumentException("A draft belongs to a user; name the user");
            }
            DraftSession session = sessions.findByProjectIdAndUserId(projectId, actor)
                    .orElseThrow(() -> new DraftNotReadyException("You have no draft of this project yet"));
            // A null copy status counts as ready.
            if (session.getCopyStatus() != null && session.getCopyStatus() != DraftCopyStatus.READY) {
                throw new DraftNotReadyException("Your draft copy of the project is not ready yet");
            }
            graph = SparqlDatasetService.draftGraphUri(projectId, actor);
            sessionId = session.getId();
        }
        Model statements = new LinkedHashModel();
        // Only the explicit statements of that one named graph are read, and the connection is
        // closed before parsing starts.
        try (RepositoryConnection connection = dataset.getRepository().getConnection()) {
            connection.getStatements(null, null, null, false, connection.getValueFactory().createIRI(graph))
                    .forEach(statements::add);
        }
        // Imports are not followed: the rules and names of the project are in its own graph.
        statements.remove(null, OWL.IMPORTS, null);
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        OWLOntology ontology;
        try {
            // An empty graph gives an empty ontology instead of parsing empty Turtle; otherwise
            // the graph URI serves as the document IRI.
            ontology = statements.isEmpty() ? manager.createOntology()
                    : manager.loadOntologyFromOntologyDocument(new StringDocumentSource(turtle(statements),
                            graph, new TurtleDocumentFormat(), null));
        } catch (OWLOntologyCreationException e) {
            throw new IllegalStateException("The project's ontology could not be read", e);
        }
        // The default namespace needs no prefix; each other namespace of the entities gets one.
        Map<String, String> prefixes = new LinkedHashMap<>(Map.of(namespace(ontology), ""));
        ontology.signature().filter(entity -> !entity.isBuiltIn()).map(entity -> entity.getIRI().getNamespace())
                .distinct().sorted().forEach(other -> prefixes.putIfAbsent(other, "ns" + prefixes.size() + ":"));
        return new Scope(ontology, draft, sessionId, prefixes);
    }

    private static String turtle(Model statements) {
        StringWriter text = new StringWriter();
        // The statements are round-tripped through Turtle text to hand them to the OWL API parser.
        Rio.write(statements, text, RDFFormat.TURTLE);
        return text.toString();
    }

    /** The namespace most of the ontology's own entities are in; names in it need no prefix. */
    private static String namespace(OWLOntology ontology) {
        // Counts the namespaces of non-built-in entities, annotation properties excluded, and
        // takes the most used one. Keys compare in reverse order inside max, so a tie goes to the
        // alphabetically smallest. With no such entity, the ontology IRI plus "#" is used, else a
        // fixed fallback.
        return ontology.signature().filter(entity -> !entity.isBuiltIn() && !entity.isOWLAnnotationProperty())
                .map(entity -> entity.getIRI().getNamespace())
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .entrySet().stream()
                .max(Map.Entry.<String, Long>comparingByValue().thenComparing(Map.Entry.comparingByKey(Comparator.reverseOrder())))
                .map(Map.Entry::getKey)
                .orElse(ontology.getOntologyID().getOntologyIRI().map(iri -> iri + "#").orElse("urn:ontocode:rules#"));
    }
}
