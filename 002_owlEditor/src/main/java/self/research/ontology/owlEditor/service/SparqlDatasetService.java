/*
 * Owns the single on-disk RDF4J native store that holds every project's graphs, and gives the rest
 * of the service scoped ways to read, copy and clear them. Graph IRIs are built from fixed
 * prefixes and URL-encoded ids, so an id holding "/" or spaces still maps to one graph segment.
 * SELECT and ASK go through scope, which limits them to the project's main graph. Draft copies and
 * clears act directly on draft graphs by IRI. The store is opened in the constructor and shut down
 * when the bean is destroyed, so every method here expects to run between the two.
 */
package self.research.ontology.owlEditor.service;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.annotation.PreDestroy;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.Operation;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.MutableTupleQueryResult;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.nativerdf.NativeStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The triple store of all projects: one RDF4J repository on disk holding a named graph per
 * project (its main graph), one per user draft of a project, and copies kept under a key (such as
 * a pull request's frozen draft). Queries run against one project's main graph.
 */
@Service
public class SparqlDatasetService {

    private static final Logger log = LoggerFactory.getLogger(SparqlDatasetService.class);

    /** Main graph of a project: this prefix and the URL-encoded project id. */
    static final String PROJECT_GRAPH_PREFIX = "http://ontocode.org/project/";

    /** Draft graph: this prefix, the URL-encoded project id, "/" and the URL-encoded user or key. */
    static final String DRAFT_GRAPH_PREFIX = "http://ontocode.org/draft/";

    /** The repository and graph of one project's main graph. */
    public record ProjectGraphTarget(Repository repository, String graphUri) { }

    private final SailRepository repository;

    public SparqlDatasetService(@Value("${ontocode.sparql.data-dir}") String dataDir) {
        File dir = new File(dataDir);
        // The index string asks the native store for subject-first, predicate-first and
        // context-first indexes. The context-first one serves lookups by named graph, such as the
        // whole-graph reads and clears below.
        this.repository = new SailRepository(new NativeStore(dir, "spoc,posc,cspo"));
        // The repository is initialised once here and shared by every caller for the bean's
        // lifetime.
        repository.init();
        log.info("[SPARQL] Triple store opened in {}", dir.getAbsolutePath());
    }

    @PreDestroy
    public void close() {
        repository.shutDown();
    }

    /**
     * Hands out the shared repository itself. Shutting it down from outside would end the store
     * for every method here as well.
     */
    public Repository getRepository() {
        return repository;
    }

    /**
     * Pairs the repository with the project's main graph IRI, so a caller can read or watch that
     * graph directly, for example through DeltaCapture.beginWholeGraph.
     */
    public ProjectGraphTarget graphTarget(String projectId) {
        return new ProjectGraphTarget(repository, graphUri(projectId));
    }

    public TupleQueryResult execSelect(String projectId, String query) {
        // Explicit statements only, with no time limit.
        return execSelect(projectId, query, false, 0);
    }

    /**
     * Runs a SELECT on the project's main graph. The rows are read in full before the connection
     * closes, so the caller only has to close the result. A timeout of 0 or less means none.
     */
    public TupleQueryResult execSelect(String projectId, String query, boolean includeInferred,
                                       int timeoutSeconds) {
        try (RepositoryConnection connection = repository.getConnection()) {
            TupleQuery prepared = connection.prepareTupleQuery(QueryLanguage.SPARQL, query);
            scope(prepared, projectId, includeInferred, timeoutSeconds);
            try (TupleQueryResult rows = prepared.evaluate()) {
                // MutableTupleQueryResult takes every row into memory while the source is still
                // open, so a large answer is held whole in memory after the connection closes.
                return new MutableTupleQueryResult(rows);
            }
        }
    }

    /** Runs an ASK on the project's main graph. */
    public boolean execAsk(String projectId, String query) {
        try (RepositoryConnection connection = repository.getConnection()) {
            BooleanQuery prepared = connection.prepareBooleanQuery(QueryLanguage.SPARQL, query);
            scope(prepared, projectId, false, 0);
            // The boolean is produced before the connection closes, so nothing stays open for the
            // caller.
            return prepared.evaluate();
        }
    }

    /**
     * Replaces the draft graph under {@code toUserKey} with a copy of the draft graph of
     * {@code fromUserId}.
     */
    public void copyDraftGraph(String projectId, String fromUserId, String toUserKey) {
        ValueFactory values = repository.getValueFactory();
        IRI from = values.createIRI(draftGraphUri(projectId, fromUserId));
        IRI to = values.createIRI(draftGraphUri(projectId, toUserKey));
        try (RepositoryConnection connection = repository.getConnection()) {
            // Clearing and re-adding inside one transaction keeps the replacement all or nothing:
            // nothing is committed unless both steps finish.
            connection.begin();
            connection.clear(to);
            // Only explicit statements are copied. A source draft that is empty or was never
            // written leaves the target empty.
            connection.add(connection.getStatements(null, null, null, false, from), to);
            connection.commit();
        }
    }

    /** Empties the draft graph of a user or key. */
    public void clearDraftGraph(String projectId, String userIdOrKey) {
        try (RepositoryConnection connection = repository.getConnection()) {
            // No explicit transaction is opened here, so the clear takes effect on its own. A
            // graph that holds nothing is simply left empty.
            connection.clear(repository.getValueFactory().createIRI(draftGraphUri(projectId, userIdOrKey)));
        }
    }

    static String graphUri(String projectId) {
        return PROJECT_GRAPH_PREFIX + encode(projectId);
    }

    static String draftGraphUri(String projectId, String userIdOrKey) {
        return DRAFT_GRAPH_PREFIX + encode(projectId) + "/" + encode(userIdOrKey);
    }

    /** The main graph is both the default graph and the only named graph the query sees. */
    private void scope(Operation operation, String projectId, boolean includeInferred, int timeoutSeconds) {
        IRI graph = repository.getValueFactory().createIRI(graphUri(projectId));
        SimpleDataset dataset = new SimpleDataset();
        // As the only default graph, the main graph is all that triple patterns outside GRAPH can
        // match. As the only named graph, it is all that GRAPH ?g can bind to. So a scoped query
        // sees no other project's graph and no draft.
        dataset.addDefaultGraph(graph);
        dataset.addNamedGraph(graph);
        operation.setDataset(dataset);
        operation.setIncludeInferred(includeInferred);
        if (timeoutSeconds > 0) {
            // The limit is given in seconds. When it is not set, the query has no per-query time
            // limit.
            operation.setMaxExecutionTime(timeoutSeconds);
        }
    }

    private static String encode(String value) {
        // A null id makes URLEncoder.encode throw NullPointerException, so every graph IRI needs a
        // non-null id.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
