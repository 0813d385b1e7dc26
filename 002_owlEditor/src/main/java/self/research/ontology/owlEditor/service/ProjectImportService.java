/*
 * Imports an ontology file into a project. The file is stored and the project is marked IMPORTING
 * right away. The rest runs on one background thread in submission order: parse with the OWL API,
 * render with OntologyStatements, replace the main graph under the project's exclusive lock, bump
 * its revision, write the computed summary, and mark it READY. Any failure marks it FAILED and
 * fails the returned future. A per-project counter of unfinished imports lets notifyMetadataReady
 * leave the status alone while an import is pending.
 */
package self.research.ontology.owlEditor.service;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jakarta.annotation.PreDestroy;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.repository.ProjectRepository;

/**
 * Loads ontology files into projects. An import stores the file as the project's current
 * ontology, then, on one background worker in the order submitted, parses it with the OWL API
 * (any format it reads), replaces the project's main graph with its triples and writes the
 * project's summary. The project's status tells how far it got.
 */
@Service
public class ProjectImportService {

    private static final Logger log = LoggerFactory.getLogger(ProjectImportService.class);

    /**
     * Status values written to the project row by this service.
     */
    static final String IMPORTING = "IMPORTING";
    static final String READY = "READY";
    static final String FAILED = "FAILED";

    /**
     * Imported ontologies are never fetched: each import IRI is mapped to this missing document,
     * so it fails at once and is left out silently. The owl:imports triples stay in the graph.
     */
    private static final org.semanticweb.owlapi.model.IRI NO_DOCUMENT =
            org.semanticweb.owlapi.model.IRI.create("file:/nonexistent/imported-ontology.owl");

    private final SparqlDatasetService dataset;
    private final ProjectWriteLockRegistry locks;
    private final StorageManager storage;
    private final ProjectRepository projects;
    private final ProjectMetadataService metadata;
    private final OntologyIndexService index;

    /**
     * One thread for all projects, so imports never overlap. It is a daemon thread, so it does not
     * keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "project-import");
        thread.setDaemon(true);
        return thread;
    });

    /** Imports submitted and not finished, per project. */
    private final Map<String, Integer> pending = new ConcurrentHashMap<>();

    public ProjectImportService(SparqlDatasetService dataset, ProjectWriteLockRegistry locks,
                                StorageManager storage, ProjectRepository projects,
                                ProjectMetadataService metadata, OntologyIndexService index) {
        this.dataset = dataset;
        this.locks = locks;
        this.storage = storage;
        this.projects = projects;
        this.metadata = metadata;
        this.index = index;
    }

    @PreDestroy
    public void close() {
        // Interrupts a running import and drops queued ones.
        worker.shutdownNow();
    }

    /**
     * Queues the import of the file. The returned future ends when the main graph holds the
     * file's triples, or fails with the reason the import failed.
     */
    public CompletableFuture<Void> submitImport(String projectId, Path file) {
        // The file is copied before anything is queued, and the stored copy is what the worker
        // parses.
        Path current = storage.storeCurrentOntology(projectId, file);
        String filename = current.getFileName().toString();
        projects.upsertStatus(projectId, IMPORTING, "Waiting to import", filename, Instant.now());
        // Counted before the task is queued, so isImportActiveOrQueued is true from this point
        // until the task ends.
        pending.merge(projectId, 1, Integer::sum);
        CompletableFuture<Void> done = new CompletableFuture<>();
        worker.execute(() -> {
            Throwable failure = null;
            try {
                load(projectId, current, filename);
            } catch (Throwable fault) {
                failure = fault;
                log.warn("[IMPORT] Could not import {} into project {}: {}", filename, projectId, fault.getMessage());
                projects.upsertStatus(projectId, FAILED, "The file could not be imported: " + fault.getMessage(),
                        filename, Instant.now());
            } finally {
                // The import stops counting before its future ends, so a caller that waited sees it done.
                pending.computeIfPresent(projectId, (id, count) -> count > 1 ? count - 1 : null);
                if (failure == null) {
                    done.complete(null);
                } else {
                    done.completeExceptionally(failure);
                }
            }
        });
        return done;
    }

    public boolean isImportActiveOrQueued(String projectId) {
        return pending.containsKey(projectId);
    }

    /**
     * The project's summary was written again: the project is ready unless an import of it is
     * still waiting or running, which marks it ready itself.
     */
    public void notifyMetadataReady(String projectId) {
        // While an import is pending, its own final step sets READY, so this call does not.
        if (!isImportActiveOrQueued(projectId)) {
            projects.updateStatus(projectId, READY, "Ready", Instant.now());
        }
    }

    private void load(String projectId, Path file, String filename) throws OWLOntologyCreationException {
        projects.upsertStatus(projectId, IMPORTING, "Importing", filename, Instant.now());
        // A new manager for each import, so parsed ontologies are not kept between imports.
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        manager.setOntologyLoaderConfiguration(manager.getOntologyLoaderConfiguration()
                .setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT));
        // Every IRI the manager looks up maps to NO_DOCUMENT.
        manager.getIRIMappers().add(iri -> NO_DOCUMENT);
        OWLOntology ontology = manager.loadOntologyFromOntologyDocument(file.toFile());
        // Rendering happens before the lock is taken, so the lock is held only for the store
        // write.
        Model statements = OntologyStatements.of(ontology);
        locks.exclusive(projectId, () -> {
            try (RepositoryConnection connection = dataset.getRepository().getConnection()) {
                IRI graph = connection.getValueFactory().createIRI(SparqlDatasetService.graphUri(projectId));
                // The clear and the add are committed together; if either throws, commit is never
                // reached.
                connection.begin();
                connection.clear(graph);
                OntologyStatements.add(connection, graph, statements);
                connection.commit();
            }
            // The revision is bumped after the commit and still inside the lock.
            projects.incrementMainGraphRevision(projectId, Instant.now());
            return null;
        });
        // The summary is computed from the stored graph after the lock is released. READY is
        // written while the import still counts as pending.
        metadata.writeMeta(projectId, index.computeMetadata(projectId));
        projects.updateStatus(projectId, READY, "Ready", Instant.now());
        log.info("[IMPORT] Imported {} into project {} ({} triples)", filename, projectId, statements.size());
    }
}
