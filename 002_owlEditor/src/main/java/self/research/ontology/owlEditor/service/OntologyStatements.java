/*
 * Converts OWL API axioms and ontologies into RDF4J statement models through a Rio Turtle
 * renderer, then writes those statements into one named graph or removes them from it. Writing
 * gives every blank node a new id. Removal deletes triples without blank nodes directly. For each
 * top-level blank-node structure, it finds candidate nodes in the store, either through the named
 * subject that links to the structure or through one of the structure's non-blank properties. It
 * rebuilds each candidate's closure and deletes the first one that is isomorphic to the wanted
 * shape. Both closures are built by the same breadth-first walk, collectBelow, reading either from
 * the model or from the store.
 */
package self.research.ontology.owlEditor.service;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.rio.helpers.StatementCollector;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.RioTurtleDocumentFormat;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.rio.RioRenderer;

/**
 * Turns OWL API axioms and ontologies into RDF statements, the way an RDF/XML or Turtle file
 * holds them, and writes or removes them in one graph of the store.
 */
public final class OntologyStatements {

    /**
     * Triples typing a node as this class are never removed directly, so SWRL variables shared by
     * other rules keep their type.
     */
    private static final IRI SWRL_VARIABLE = Values.iri("http://www.w3.org/2003/11/swrl#Variable");

    /**
     * One manager serves every call, so it is the concurrent variant; each call adds and then
     * removes its own temporary ontology on it.
     */
    private static final OWLOntologyManager MANAGER = OWLManager.createConcurrentOWLOntologyManager();

    private OntologyStatements() {
    }

    /**
     * The triples of one axiom, without an ontology header. No rdf:type is added for the entities
     * it only uses; a declaration axiom writes that.
     */
    public static Model of(OWLAxiom axiom) {
        OWLOntology holder;
        try {
            // A new anonymous ontology is made for every axiom, so two renderings never share a
            // holder.
            holder = MANAGER.createOntology();
        } catch (OWLOntologyCreationException e) {
            throw new IllegalStateException("Could not render the axiom: " + e.getMessage(), e);
        }
        try {
            holder.add(axiom);
            Model rendered = of(holder);
            // The header subject is found by its owl:Ontology type, whatever kind of node it is,
            // and every triple about it is dropped, leaving only the axiom's triples.
            Set<Resource> headers = rendered.filter(null, RDF.TYPE, OWL.ONTOLOGY).subjects();
            headers.forEach(header -> rendered.remove(header, null, null));
            return rendered;
        } finally {
            // Runs even when rendering throws, so the shared manager does not keep temporary
            // ontologies.
            MANAGER.removeOntology(holder);
        }
    }

    /** Every triple of an ontology, its header included. */
    static Model of(OWLOntology ontology) {
        RioTurtleDocumentFormat format = new RioTurtleDocumentFormat();
        // Without this, the renderer would add rdf:type triples for entities the axioms only use,
        // and removing an axiom would then delete those types as well.
        format.setAddMissingTypes(false);
        StatementCollector collector = new StatementCollector();
        new RioRenderer(ontology, collector, format).render();
        // A LinkedHashModel keeps the rendered order.
        return new LinkedHashModel(collector.getStatements());
    }

    /**
     * Adds the statements to the graph. Each blank node gets a new store-wide id, so equal ids of
     * two renderings never join their nodes.
     */
    static void add(RepositoryConnection connection, IRI graph, Model statements) {
        ValueFactory values = connection.getValueFactory();
        // Within one call, the same blank node always maps to the same new node, so the structure
        // stays linked; a later call maps it to other nodes.
        Map<BNode, BNode> fresh = new HashMap<>();
        Model renamed = new LinkedHashModel();
        for (Statement st : statements) {
            // Only subjects and objects are renamed, because a predicate is always an IRI.
            Resource subject = st.getSubject() instanceof BNode b ? fresh.computeIfAbsent(b, k -> values.createBNode()) : st.getSubject();
            Value object = st.getObject() instanceof BNode b ? fresh.computeIfAbsent(b, k -> values.createBNode()) : st.getObject();
            renamed.add(subject, st.getPredicate(), object);
        }
        // All the renamed statements go to the graph in one call.
        connection.add(renamed, graph);
    }

    /**
     * Removes one rendering of an axiom from the graph. Triples without blank nodes are removed as
     * they are. Each blank-node structure (a class expression, a data range, a rule, an annotated
     * axiom) is removed where the graph holds one of the same shape, reached from the same named
     * subject; typing of SWRL variables is kept, since other rules share it.
     */
    static void remove(RepositoryConnection connection, IRI graph, Model statements) {
        // A blank node that is the object of a blank subject is an inner part of a structure, not
        // its root; named subjects do not count here.
        Set<Value> nested = new HashSet<>();
        for (Statement st : statements) {
            if (st.getSubject() instanceof BNode && st.getObject() instanceof BNode) {
                nested.add(st.getObject());
            }
        }
        for (Statement st : statements) {
            boolean ground = !(st.getSubject() instanceof BNode) && !(st.getObject() instanceof BNode);
            // A ground triple such as ":A rdfs:subClassOf :B" is removed exactly; a triple with a
            // blank end is left for the structure step below.
            if (ground && !(RDF.TYPE.equals(st.getPredicate()) && SWRL_VARIABLE.equals(st.getObject()))) {
                connection.remove(st.getSubject(), st.getPredicate(), st.getObject(), graph);
            }
        }
        // statements.subjects() is a set, so each root is handled once, even when it has many
        // triples.
        for (Resource top : statements.subjects()) {
            // Roots are the blank subjects no other blank subject points to; a node reached only
            // from a named subject is still a root.
            if (top instanceof BNode && !nested.contains(top)) {
                removeStructure(connection, graph, statements, (BNode) top);
            }
        }
    }

    /**
     * Removes at most one stored copy of the structure under top, so removing one rendering takes
     * away one copy, not every equal one.
     */
    private static void removeStructure(RepositoryConnection connection, IRI graph, Model statements, BNode top) {
        // The wanted shape includes the triples linking named subjects to its nodes, so a match
        // must also be attached in the same place.
        Model wanted = closure(statements, top);
        Set<Resource> candidates = new HashSet<>();
        // For ":A rdfs:subClassOf _:x", the candidates are every blank object of :A
        // rdfs:subClassOf in the graph.
        Statement link = wanted.stream()
                .filter(st -> !(st.getSubject() instanceof BNode) && top.equals(st.getObject()))
                .findFirst().orElse(null);
        if (link != null) {
            try (RepositoryResult<Statement> found = connection.getStatements(link.getSubject(), link.getPredicate(), null, false, graph)) {
                found.forEach(st -> addIfBlank(candidates, st.getObject()));
            }
        } else {
            // With no named subject pointing in, candidates are found by one non-blank property of
            // top. The min puts non-rdf:type properties first (false sorts before true), because a
            // type such as owl:Restriction is shared by many nodes.
            Statement key = wanted.filter(top, null, null).stream()
                    .filter(st -> !(st.getObject() instanceof BNode))
                    .min((a, b) -> Boolean.compare(RDF.TYPE.equals(a.getPredicate()), RDF.TYPE.equals(b.getPredicate())))
                    .orElse(null);
            // A root whose properties all point to blank nodes cannot be located, so nothing is
            // removed for it.
            if (key == null) {
                return;
            }
            try (RepositoryResult<Statement> found = connection.getStatements(null, key.getPredicate(), key.getObject(), false, graph)) {
                found.forEach(st -> addIfBlank(candidates, st.getSubject()));
            }
        }
        for (Resource candidate : candidates) {
            // Candidates come from a HashSet, so when several stored copies match, which one is
            // removed is not fixed.
            Model held = closure(connection, graph, (BNode) candidate, wanted);
            if (Models.isomorphic(wanted, held)) {
                held.forEach(st -> connection.remove(st.getSubject(), st.getPredicate(), st.getObject(), graph));
                return;
            }
        }
    }

    /**
     * Named values are ignored; only blank nodes can be candidates.
     */
    private static void addIfBlank(Set<Resource> candidates, Value value) {
        if (value instanceof BNode b) {
            candidates.add(b);
        }
    }

    /** The statements below a blank node, and those linking a named subject to one of its nodes. */
    private static Model closure(Model statements, BNode top) {
        // Links are taken from named subjects into any visited node, not only into top.
        Model out = new LinkedHashModel();
        Set<BNode> nodes = collectBelow(node -> statements.filter(node, null, null), top, out);
        for (Statement st : statements) {
            if (!(st.getSubject() instanceof BNode) && nodes.contains(st.getObject())) {
                out.add(st.getSubject(), st.getPredicate(), st.getObject());
            }
        }
        return out;
    }

    /**
     * The same closure read from the graph. Links from named subjects are taken only for the
     * subject and predicate pairs the wanted shape has.
     */
    private static Model closure(RepositoryConnection connection, IRI graph, BNode top, Model wanted) {
        Model out = new LinkedHashModel();
        // Reads the same closure from the store instead of the model.
        Set<BNode> nodes = collectBelow(connection, graph, top, out);
        // Restricting links to the wanted subject and predicate pairs keeps unrelated references
        // to the candidate out of the shape, so they cannot make the comparison fail.
        for (Statement link : wanted) {
            if (link.getSubject() instanceof BNode) {
                continue;
            }
            try (RepositoryResult<Statement> found = connection.getStatements(link.getSubject(), link.getPredicate(), null, false, graph)) {
                for (Statement st : found) {
                    if (nodes.contains(st.getObject())) {
                        out.add(st.getSubject(), st.getPredicate(), st.getObject());
                    }
                }
            }
        }
        return out;
    }

    /**
     * Adds to {@code out} the graph's statements about the blank node and, in turn, about each
     * blank node they point to. Returns the blank nodes visited.
     */
    static Set<BNode> collectBelow(RepositoryConnection connection, IRI graph, BNode top, Model out) {
        // Reads only explicit statements from this graph; QueryResults.asModel reads the whole
        // result into a model.
        return collectBelow(node -> QueryResults.asModel(connection.getStatements(node, null, null, false, graph)), top, out);
    }

    /**
     * A breadth-first walk. Named objects are leaves, and blank objects are visited in turn.
     * Returns every visited node, including top.
     */
    private static Set<BNode> collectBelow(Function<BNode, Model> about, BNode top, Model out) {
        Set<BNode> nodes = new HashSet<>();
        Deque<BNode> queue = new ArrayDeque<>();
        queue.add(top);
        while (!queue.isEmpty()) {
            BNode node = queue.poll();
            // Nodes already visited are skipped, so shared or cyclic blank nodes end the walk
            // instead of looping.
            if (!nodes.add(node)) {
                continue;
            }
            for (Statement st : about.apply(node)) {
                out.add(st.getSubject(), st.getPredicate(), st.getObject());
                if (st.getObject() instanceof BNode b) {
                    queue.add(b);
                }
            }
        }
        return nodes;
    }
}
