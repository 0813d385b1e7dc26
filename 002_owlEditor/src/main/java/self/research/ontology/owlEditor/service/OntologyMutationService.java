/*
 * Applies typed edits or raw SPARQL updates to a project's main graph, or to one user's draft
 * graph, in the shared RDF store. Every write runs inside locks.exclusive for the project. Typed
 * edits go through write, which opens one transaction and turns each op into statements in apply.
 * Raw updates run with a dataset scoped to the target graph. Main graph writes then call
 * mainChanged to move the project's revision on, and the history variant records a raw update
 * under the same lock.
 */
package self.research.ontology.owlEditor.service;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.expression.OWLEntityChecker;
import org.semanticweb.owlapi.io.OWLParserException;
import org.semanticweb.owlapi.model.OWLAnnotationProperty;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.util.mansyntax.ManchesterOWLSyntaxParser;
import org.semanticweb.owlapi.vocab.OWL2Datatype;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.ProjectRepository;

/**
 * Writes edits into a project's main graph or into one user's draft graph. Each call is one
 * store transaction held under the project's write lock, so a failed change leaves the graph as
 * it was.
 */
@Service
public class OntologyMutationService {

    /**
     * One shared OWL API data factory builds every datatype and axiom this class writes.
     */
    private static final OWLDataFactory FACTORY = OWLManager.getOWLDataFactory();

    /**
     * One edit. What is written depends on the type:
     * <ul>
     *   <li>{@code addDatatypeDefinition}: declares the datatype {@code iri} and defines it as the
     *       data range {@code expression} (Manchester syntax, e.g. {@code xsd:integer[>= 0]});</li>
     *   <li>{@code deleteDatatypeDefinition}: removes every definition of the datatype
     *       {@code iri}, keeping its declaration;</li>
     *   <li>{@code addAxiom} / {@code removeAxiom}: adds or removes {@code axiom}.</li>
     * </ul>
     * The other components describe the edit for the draft list and history: the entity type, the
     * property, value, datatype and language of a value, the value replaced, a parent, a label, a
     * comment, the change sets the edit belongs to and any further details.
     */
    public record MutationOp(String type,
                             String iri,
                             String entityType,
                             String propertyIri,
                             String value,
                             String expression,
                             String datatype,
                             String lang,
                             String oldValue,
                             String parentIri,
                             String label,
                             String comment,
                             OWLAxiom axiom,
                             List<String> changeSetIds,
                             Map<String, Object> details) {
    }

    /** Operation type of the history entry of a raw update. */
    static final String SPARQL_UPDATE = "SPARQL_UPDATE";

    private final SparqlDatasetService dataset;
    private final ProjectWriteLockRegistry locks;
    private final OntologyHistoryService history;
    private final ProjectRepository projects;

    public OntologyMutationService(SparqlDatasetService dataset, ProjectWriteLockRegistry locks,
                                   OntologyHistoryService history, ProjectRepository projects) {
        this.dataset = dataset;
        this.locks = locks;
        this.history = history;
        this.projects = projects;
    }

    /** Applies the edits to the project's main graph. */
    public void apply(String projectId, List<MutationOp> ops) {
        write(projectId, SparqlDatasetService.graphUri(projectId), ops);
        // The revision moves only when there were edits, and only after write has released the
        // lock. An empty or null list leaves both the graph and the revision untouched.
        if (ops != null && !ops.isEmpty()) {
            mainChanged(projectId);
        }
    }

    /** Applies the edits to the user's draft graph of the project. */
    public void applyDraft(String projectId, String userId, List<MutationOp> ops) {
        // Draft writes never move the main graph revision; a null or blank userId fails in
        // draftGraph before the lock is taken.
        write(projectId, draftGraph(projectId, userId), ops);
    }

    /**
     * Runs a SPARQL update on the main graph, or on the user's draft graph when {@code draft} is
     * true. The update sees that graph as its default graph; data it inserts or deletes without a
     * GRAPH clause goes there.
     */
    public void applyRawUpdate(String projectId, String sparqlUpdate, boolean draft, String userId) {
        // The graph is chosen before locking, so a draft update with no user fails without taking
        // the lock.
        String graphUri = draft ? draftGraph(projectId, userId) : SparqlDatasetService.graphUri(projectId);
        locks.exclusive(projectId, () -> {
            try (RepositoryConnection connection = dataset.getRepository().getConnection()) {
                IRI graph = connection.getValueFactory().createIRI(graphUri);
                SimpleDataset scope = new SimpleDataset();
                // The default graph for reads, the only named graph, and the default delete and
                // insert graphs are all this one graph. For example, INSERT DATA { <a> <b> <c> }
                // run on a draft lands in that user's draft graph.
                scope.addDefaultGraph(graph);
                scope.addNamedGraph(graph);
                scope.addDefaultRemoveGraph(graph);
                scope.setDefaultInsertGraph(graph);
                Update update = connection.prepareUpdate(QueryLanguage.SPARQL, sparqlUpdate);
                update.setDataset(scope);
                // No begin is called here, so the update runs as a single auto-committed operation
                // of the connection.
                update.execute();
            }
            // Unlike apply, the revision moves inside the lock. It moves on every main update once
            // execute returns, even when no triples changed.
            if (!draft) {
                mainChanged(projectId);
            }
            return null;
        });
    }

    /**
     * Runs the update as applyRawUpdate does and records it in the history, attributed to the
     * given user, with the update text as the new value.
     */
    public HistoryChange applyRawUpdateWithHistory(String projectId, String sparqlUpdate, boolean draft,
                                                   String userId, String username) {
        // The outer lock spans the update and its history entry, so no other write to the project
        // falls between them. The inner applyRawUpdate takes the same project lock again while
        // this one is held.
        return locks.exclusive(projectId, () -> {
            applyRawUpdate(projectId, sparqlUpdate, draft, userId);
            // The history row gets no entity, change set or origin, so its source is MANUAL.
            return history.recordEdit(projectId, userId, username, SPARQL_UPDATE, null, null, null,
                    sparqlUpdate, "SPARQL update", null, null, draft);
        });
    }

    /** A write to the main graph moves the project's main graph revision on. */
    private void mainChanged(String projectId) {
        projects.incrementMainGraphRevision(projectId, Instant.now());
    }

    private void write(String projectId, String graphUri, List<MutationOp> ops) {
        // An empty list returns before locking or opening a connection.
        if (ops == null || ops.isEmpty()) {
            return;
        }
        locks.exclusive(projectId, () -> {
            try (RepositoryConnection connection = dataset.getRepository().getConnection()) {
                IRI graph = connection.getValueFactory().createIRI(graphUri);
                // All ops share this transaction, so a bad third op also undoes the first two.
                connection.begin();
                try {
                    for (MutationOp op : ops) {
                        apply(connection, graph, op);
                    }
                    connection.commit();
                } catch (RuntimeException fault) {
                    connection.rollback();
                    throw fault;
                }
            }
            return null;
        });
    }

    private static void apply(RepositoryConnection connection, IRI graph, MutationOp op) {
        // A null type becomes empty text, because a switch on a null string would throw. It then
        // lands in default with the message "Unknown change type: null".
        String type = op.type() == null ? "" : op.type();
        switch (type) {
            case "addDatatypeDefinition" -> {
                // The IRI is checked before anything is written, but the declaration is added
                // before the expression is parsed. A bad expression therefore leaves the
                // declaration in place only until write rolls back.
                OWLDatatype datatype = FACTORY.getOWLDatatype(org.semanticweb.owlapi.model.IRI.create(required(op.iri(), "datatype IRI")));
                OntologyStatements.add(connection, graph, OntologyStatements.of(FACTORY.getOWLDeclarationAxiom(datatype)));
                OntologyStatements.add(connection, graph, OntologyStatements.of(FACTORY.getOWLDatatypeDefinitionAxiom(
                        datatype, dataRange(required(op.expression(), "definition")))));
            }
            // Uses the store's own IRI, because deleteDefinitions matches triples directly rather
            // than going through OWL API objects.
            case "deleteDatatypeDefinition" -> deleteDefinitions(connection, graph,
                    connection.getValueFactory().createIRI(required(op.iri(), "datatype IRI")));
            // Axiom ops need only the axiom component; iri and expression are not read.
            case "addAxiom" -> OntologyStatements.add(connection, graph, OntologyStatements.of(required(op.axiom(), "axiom")));
            case "removeAxiom" -> OntologyStatements.remove(connection, graph, OntologyStatements.of(required(op.axiom(), "axiom")));
            default -> throw new IllegalArgumentException("Unknown change type: " + op.type());
        }
    }

    /** Removes {@code datatype owl:equivalentClass X} and, when X is a data range, all of it. */
    private static void deleteDefinitions(RepositoryConnection connection, IRI graph, IRI datatype) {
        // Definitions are copied out, and the result closed, before anything is removed, so
        // removal never runs while the query result is open. Only explicit triples in this graph
        // are matched.
        LinkedHashModel definitions = new LinkedHashModel();
        try (RepositoryResult<Statement> found = connection.getStatements(datatype, OWL.EQUIVALENTCLASS, null, false, graph)) {
            found.forEach(definitions::add);
        }
        for (Statement definition : definitions) {
            // A blank-node object is a data range, and the statements that
            // OntologyStatements.collectBelow gathers under it are removed with it. A named
            // object, such as equivalence to xsd:integer, loses only the linking triple.
            if (definition.getObject() instanceof BNode range) {
                LinkedHashModel below = new LinkedHashModel();
                OntologyStatements.collectBelow(connection, graph, range, below);
                below.forEach(st -> connection.remove(st.getSubject(), st.getPredicate(), st.getObject(), graph));
            }
            connection.remove(definition.getSubject(), definition.getPredicate(), definition.getObject(), graph);
        }
    }

    /**
     * Parses a data range in Manchester syntax. Datatypes are written as {@code <full IRI>}, with
     * an xsd:, rdf:, rdfs: or owl: prefix, or as a bare XML Schema name such as {@code integer}.
     */
    private static OWLDataRange dataRange(String expression) {
        // A fresh parser is made per call, with entity lookup limited to DatatypeChecker, so class
        // or property names in the expression cannot resolve.
        ManchesterOWLSyntaxParser parser = OWLManager.createManchesterParser();
        parser.setOWLEntityChecker(new DatatypeChecker());
        parser.setStringToParse(expression);
        try {
            return parser.parseDataRange();
        } catch (OWLParserException invalid) {
            // Rethrown as IllegalArgumentException carrying the expression text, like the other
            // bad-input failures of an op.
            throw new IllegalArgumentException("The definition is not a valid data range: " + expression, invalid);
        }
    }

    /** Resolves datatype names only; a data range names nothing else. */
    private static final class DatatypeChecker implements OWLEntityChecker {

        /**
         * No key is a prefix of another, since rdf: and rdfs: differ at the fourth character. The
         * unordered iteration of Map.of therefore cannot pick the wrong namespace.
         */
        private static final Map<String, String> PREFIXES = Map.of(
                "xsd:", "http://www.w3.org/2001/XMLSchema#",
                "rdf:", "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
                "rdfs:", "http://www.w3.org/2000/01/rdf-schema#",
                "owl:", "http://www.w3.org/2002/07/owl#");

        @Override
        public OWLDatatype getOWLDatatype(String name) {
            // Angle brackets mark a full IRI, taken exactly as written between them.
            if (name.startsWith("<") && name.endsWith(">")) {
                return FACTORY.getOWLDatatype(org.semanticweb.owlapi.model.IRI.create(name.substring(1, name.length() - 1)));
            }
            for (Map.Entry<String, String> prefix : PREFIXES.entrySet()) {
                if (name.startsWith(prefix.getKey())) {
                    return FACTORY.getOWLDatatype(org.semanticweb.owlapi.model.IRI.create(
                            prefix.getValue() + name.substring(prefix.getKey().length())));
                }
            }
            // A bare name resolves only when it is a built-in datatype in the XML Schema
            // namespace. "integer" gives xsd:integer, while "foo" gives null, which the parser
            // treats as no datatype.
            org.semanticweb.owlapi.model.IRI xsd = org.semanticweb.owlapi.model.IRI.create(PREFIXES.get("xsd:") + name);
            return OWL2Datatype.isBuiltIn(xsd) ? FACTORY.getOWLDatatype(xsd) : null;
        }

        @Override
        public OWLClass getOWLClass(String name) {
            // Returning null for every kind other than datatypes means such names never resolve
            // inside a definition.
            return null;
        }

        @Override
        public OWLObjectProperty getOWLObjectProperty(String name) {
            return null;
        }

        @Override
        public OWLDataProperty getOWLDataProperty(String name) {
            return null;
        }

        @Override
        public OWLNamedIndividual getOWLIndividual(String name) {
            return null;
        }

        @Override
        public OWLAnnotationProperty getOWLAnnotationProperty(String name) {
            return null;
        }
    }

    private static String draftGraph(String projectId, String userId) {
        // A draft graph always needs a user; a null or blank one fails here with "The change has
        // no user of the draft".
        return SparqlDatasetService.draftGraphUri(projectId, required(userId, "user of the draft"));
    }

    private static <T> T required(T value, String what) {
        // Null fails for every type, but only strings are checked for blankness. "  " as an IRI
        // fails, while any non-null axiom passes.
        if (value == null || value instanceof String text && text.isBlank()) {
            throw new IllegalArgumentException("The change has no " + what);
        }
        return value;
    }
}
