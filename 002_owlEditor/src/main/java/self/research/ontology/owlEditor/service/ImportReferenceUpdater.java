/*
 * Rewrites owl:imports references in other projects when an ontology's IRI changes from an old
 * value to a new one. update checks both IRIs and asks importersOf which projects import the old
 * IRI. For each one, it checks edit rights and then runs a SPARQL DELETE/INSERT through the
 * mutation service under that project's write lock, tagging the change with an operation group
 * when one is given. Candidates come from the shared store's project graphs and from project
 * metadata, and each is confirmed with an ASK before it is touched. Per-project failures become
 * Skipped entries instead of stopping the loop.
 */
package self.research.ontology.owlEditor.service;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.repository.ProjectRepository;
import self.research.ontology.owlEditor.util.SparqlSafety;

@Slf4j
@Service
public class ImportReferenceUpdater {

    /**
     * Named project graphs start with this prefix. The rest of the graph IRI is the URL-encoded
     * project id, which importersInSharedStore decodes.
     */
    private static final String PROJECT_GRAPH_PREFIX = "http://ontocode.org/project/";

    private static final String OWL_IMPORTS = "http://www.w3.org/2002/07/owl#imports";

    private final SparqlDatasetService datasetService;
    private final ProjectRepository projectRepository;
    private final WorkspaceOwnershipService ownership;
    private final OntologyMutationService mutationService;
    private final ProjectWriteLockRegistry locks;
    private final boolean desktopMode;

    /**
     * Optional bean. Without it, updates are still applied but never tagged with a group.
     */
    @Autowired(required = false)
    private OperationGroups groups;

    /**
     * userId is checked against workspace publish rights. email is compared with the project owner
     * and is passed as the author of the history entry.
     */
    public record Actor(String userId, String email, String username) { }

    public record Updated(String projectId, String name) { }

    public record Skipped(String projectId, String name, String owner, String reason) { }

    public record Result(List<Updated> updated, List<Skipped> skipped) {
        public static Result none() {
            return new Result(List.of(), List.of());
        }
    }

    public ImportReferenceUpdater(SparqlDatasetService datasetService,
                                  ProjectRepository projectRepository,
                                  WorkspaceOwnershipService ownership,
                                  OntologyMutationService mutationService,
                                  ProjectWriteLockRegistry locks,
                                  @Value("${ontocode.desktop.mode:false}") boolean desktopMode) {
        this.datasetService = datasetService;
        this.projectRepository = projectRepository;
        this.ownership = ownership;
        this.mutationService = mutationService;
        this.locks = locks;
        this.desktopMode = desktopMode;
    }

    public Result update(String sourceProjectId, String oldIri, String newIri,
                         Actor actor, String groupId) {
        // Blank or identical IRIs end in an empty result. An identical pair would only delete and
        // reinsert the same triple.
        if (blank(oldIri) || blank(newIri) || oldIri.equals(newIri)) {
            return Result.none();
        }
        String safeOld;
        String safeNew;
        // The checked IRIs are pasted straight into query text. If either IRI is rejected, the
        // whole update ends with an empty result rather than an exception.
        try {
            safeOld = SparqlSafety.safeIri(oldIri);
            safeNew = SparqlSafety.safeIri(newIri);
        } catch (IllegalArgumentException invalid) {
            return Result.none();
        }

        List<Updated> updated = new ArrayList<>();
        List<Skipped> skipped = new ArrayList<>();
        for (String importer : importersOf(sourceProjectId, safeOld)) {
            // The name falls back to the project id and the owner to null when no project document
            // is found. These values only label the Updated and Skipped entries.
            String name = projectRepository.findById(importer)
                    .map(ProjectDocument::getName).orElse(importer);
            String owner = projectRepository.findById(importer)
                    .map(ProjectDocument::getOwnerEmail).orElse(null);
            if (!mayEdit(actor, importer)) {
                skipped.add(new Skipped(importer, name, owner,
                        "You don't have edit rights in this project"));
                continue;
            }
            try {
                // The WHERE clause binds every subject that imports the old IRI, so every such
                // import statement in the project is rewritten in one update.
                String sparql = "PREFIX owl: <http://www.w3.org/2002/07/owl#>\n"
                        + "DELETE { ?o owl:imports <" + safeOld + "> } "
                        + "INSERT { ?o owl:imports <" + safeNew + "> } "
                        + "WHERE { ?o owl:imports <" + safeOld + "> }";
                // Taken one second before the update runs. It is handed to groups.tag with the
                // actor's email, which OperationGroups passes on to the history repository as the
                // start time for grouping.
                LocalDateTime since = LocalDateTime.now().minusSeconds(1);
                // The update and the group tagging run inside one runExclusive call keyed by the
                // importer id, so the tag is applied before the lock is released.
                locks.runExclusive(importer, () -> {
                    mutationService.applyRawUpdateWithHistory(
                            importer, sparql, false, actor.email(), actor.username());
                    if (groups != null && groupId != null) {
                        groups.tag(importer, actor.email(), since, groupId);
                    }
                    return null;
                });
                updated.add(new Updated(importer, name));
            } catch (Exception fault) {
                log.warn("[IMPORTS] Could not update the import of {} in project {}: {}",
                        oldIri, importer, fault.getMessage());
                skipped.add(new Skipped(importer, name, owner, "The update failed"));
            }
        }
        return new Result(updated, skipped);
    }

    private boolean mayEdit(Actor actor, String projectId) {
        if (desktopMode) {
            return true;
        }
        if (actor == null) {
            return false;
        }
        if (!blank(actor.userId())
                && ownership.canPublishToProject(actor.userId(), projectId)) {
            return true;
        }
        return !blank(actor.email()) && projectRepository.findById(projectId)
                .map(ProjectDocument::getOwnerEmail)
                .filter(owner -> owner.equalsIgnoreCase(actor.email()))
                .isPresent();
    }

    /**
     * Both sources are merged in insertion order, and duplicates collapse. The source project is
     * removed so the project whose IRI changed is never rewritten.
     */
    private Set<String> importersOf(String sourceProjectId, String safeOld) {
        Set<String> candidates = new LinkedHashSet<>();
        candidates.addAll(importersInSharedStore(safeOld));
        candidates.addAll(importersListedInMetadata(safeOld));
        candidates.remove(sourceProjectId);

        Set<String> verified = new LinkedHashSet<>();
        for (String projectId : candidates) {
            try {
                // Shared-store and metadata hits are only leads, so each project's own dataset is
                // asked directly. A project whose check throws is left out with a debug log.
                if (datasetService.execAsk(projectId,
                        "ASK { ?o <" + OWL_IMPORTS + "> <" + safeOld + "> }")) {
                    verified.add(projectId);
                }
            } catch (RuntimeException skipProject) {
                log.debug("[IMPORTS] Could not check project {} for imports of {}: {}",
                        projectId, safeOld, skipProject.getMessage());
            }
        }
        return verified;
    }

    private Set<String> importersInSharedStore(String safeOld) {
        Set<String> projects = new LinkedHashSet<>();
        // Only graphs under the project prefix count. For example, the graph IRI for a project
        // named my proj, encoded as my%20proj after the prefix, has the prefix cut off, leaving
        // my%20proj, which decodes to the id "my proj".
        String query = "SELECT DISTINCT ?g WHERE { GRAPH ?g { ?o <" + OWL_IMPORTS + "> <" + safeOld + "> } "
                + "FILTER(STRSTARTS(STR(?g), \"" + PROJECT_GRAPH_PREFIX + "\")) }";
        try (RepositoryConnection connection = datasetService.getRepository().getConnection();
             TupleQueryResult rows = connection.prepareTupleQuery(query).evaluate()) {
            while (rows.hasNext()) {
                BindingSet row = rows.next();
                String graph = row.getValue("g").stringValue();
                projects.add(URLDecoder.decode(
                        graph.substring(PROJECT_GRAPH_PREFIX.length()),
                        StandardCharsets.UTF_8));
            }
        } catch (RuntimeException skipLookup) {
            log.warn("[IMPORTS] Could not search the shared store for imports of {}: {}",
                    safeOld, skipLookup.getMessage());
        }
        return projects;
    }

    private Set<String> importersListedInMetadata(String safeOld) {
        Set<String> projects = new LinkedHashSet<>();
        try {
            // The metadata lookup is keyed by the checked IRI string. Failures here are logged
            // only at debug level and yield an empty set.
            projects.addAll(projectRepository.findIdsByImportedIri(safeOld));
        } catch (RuntimeException skipLookup) {
            log.debug("[IMPORTS] Could not read imports from the project metadata: {}",
                    skipLookup.getMessage());
        }
        return projects;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
