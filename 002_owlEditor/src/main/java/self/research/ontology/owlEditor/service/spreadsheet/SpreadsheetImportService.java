package self.research.ontology.owlEditor.service.spreadsheet;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import self.research.ontology.common.admission.CacheAccount;
import self.research.ontology.common.admission.ReservationLedger;
import self.research.ontology.owlEditor.model.SpreadsheetImportRecord;
import self.research.ontology.owlEditor.repository.SpreadsheetImportRecordRepository;
import self.research.ontology.owlEditor.service.DraftTrackingService;
import self.research.ontology.owlEditor.service.OntologyHistoryService;
import self.research.ontology.owlEditor.service.OntologyIndexService;
import self.research.ontology.owlEditor.service.OntologyMutationService;
import self.research.ontology.owlEditor.service.ProjectImportService;
import self.research.ontology.owlEditor.service.ProjectMetadataService;
import self.research.ontology.owlEditor.service.RetainedMemory;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/**
 * Generates and commits whole-file spreadsheet imports -- the entry point tying the pipeline
 * ({@link SpreadsheetParserService} -> {@link AxiomGenerator} -> {@link OntologyMutationService})
 * to the editor.
 *
 * <p>Every commit is stored as a {@link SpreadsheetImportRecord} holding the triples it added, so
 * it can be rolled back, redone and summarized later.
 */
@Service
public class SpreadsheetImportService {

    private static final Logger log = LoggerFactory.getLogger(SpreadsheetImportService.class);

    /** Operation-type tag stored on the resulting history entry. */
    public static final String OPERATION_TYPE = "SPREADSHEET_IMPORT";

    /** Prefix of the entity IRI under which an import's history entry refers to its record. */
    public static final String ENTITY_IRI_PREFIX = "urn:ontocode:spreadsheet-import:";

    /**
     * Largest number of triples one import may commit. A file needing more than this should be
     * split into parts.
     */
    static final int MAX_COMMIT_TRIPLES = 80_000;

    /** How many candidate triples are tested for presence per SELECT query. */
    private static final int EXISTS_BATCH = 100;

    /** Largest triple count put in one DELETE DATA or INSERT DATA update. */
    private static final int UPDATE_BATCH = 2_000;

    /** The single local user every desktop edit is attributed to. */
    private static final String DESKTOP_USER_ID = "desktop-user-local";

    private final SpreadsheetParserService parser;
    private final SparqlDatasetService dataset;
    private final OntologyMutationService mutationService;
    private final DraftTrackingService draftTrackingService;
    private final OntologyHistoryService historyService;
    private final ProjectMetadataService metadataService;
    private final SpreadsheetImportRecordRepository records;

    @Value("${ontocode.desktop.mode:false}")
    private boolean desktopMode;

    /** Draft-import tracking -- optional. */
    private SpreadsheetImportDraftSupport draftSupport;

    /** Desktop write path -- see {@link #applyOnDesktop}; {@code null} when no writer is present. */
    private SpreadsheetImportDesktopWriter desktopWriter;

    /** Rebuilds the public summary off the request thread after a main-ontology change; optional. */
    private OntologyIndexService indexService;

    public SpreadsheetImportService(
            SpreadsheetParserService parser,
            SparqlDatasetService dataset,
            OntologyMutationService mutationService,
            DraftTrackingService draftTrackingService,
            OntologyHistoryService historyService,
            ProjectMetadataService metadataService,
            SpreadsheetImportRecordRepository records) {
        this.parser = parser;
        this.dataset = dataset;
        this.mutationService = mutationService;
        this.draftTrackingService = draftTrackingService;
        this.historyService = historyService;
        this.metadataService = metadataService;
        this.records = records;
    }

    /** Optional wiring setters -- see the field docs. */
    @Autowired(required = false)
    void setDraftSupport(SpreadsheetImportDraftSupport draftSupport) { this.draftSupport = draftSupport; }

    @Autowired(required = false)
    void setDesktopWriter(SpreadsheetImportDesktopWriter desktopWriter) { this.desktopWriter = desktopWriter; }

    /**
     * Memory account charged for the parsed-items cache. A detached account until Spring wires the
     * real one.
     */
    private volatile CacheAccount parsedItemsAccount = RetainedMemory.detachedAccount("spreadsheetParsedItems");

    @Autowired(required = false)
    void setCapacityLedger(ReservationLedger ledger) {
        // Items cached before this setter runs stay charged to the detached account. Only later
        // misses are charged to the ledger's account.
        this.parsedItemsAccount = ledger.cacheAccount("spreadsheetParsedItems");
    }

    /**
     * Parsed added triples per import record id -- 50 entries, a quarter-hour idle lifetime.
     */
    private final Cache<String, ImportItemsSummary.Parsed> parsedItems =
            Caffeine.newBuilder()
                    .maximumSize(50)
                    .expireAfterAccess(Duration.ofMinutes(15))
                    .build();

    private ObjectProvider<ProjectImportService> projectImports;

    static final String NOTHING_NEW = "Everything this file would add is already in the ontology. Nothing to import.";

    @Autowired(required = false)
    void setIndexService(OntologyIndexService indexService) { this.indexService = indexService; }

    @Autowired(required = false)
    void setProjectImports(ObjectProvider<ProjectImportService> projectImports) {
        this.projectImports = projectImports;
    }

    /**
     * Applies the given SPARQL updates through the desktop writer. Returns {@code false} when no
     * writer is present or it did not apply them, so the caller keeps its
     * {@code applyRawUpdate} path there.
     *
     * @return true when the desktop writer applied the updates
     */
    public boolean applyOnDesktop(String projectId, List<String> updates) {
        // No writer means false without any attempt.
        return desktopWriter != null && desktopWriter.apply(projectId, updates);
    }

    /**
     * Generates the axiom set for one uploaded file without touching the ontology -- the preview.
     *
     * @param projectId target project id
     * @param file      the uploaded spreadsheet bytes
     * @param fileName  original filename
     * @param rules     the ordered rule list
     * @return the generation result
     */
    public GenerationResult generate(String projectId, InputStream file, String fileName,
                                     List<RuleSpec> rules) {
        // let the desktop writer sync before the dataset is read
        if (desktopWriter != null) desktopWriter.syncBeforeRead(projectId);
        long t = System.nanoTime();
        var workbook = parser.parse(file, fileName);
        var result = AxiomGenerator.generate(workbook, rules, new SparqlOntologyLookup(dataset, projectId));
        log.info("[SpreadsheetImport] Generated {} axioms ({} ops, {} issues) from '{}' for project {} in {} ms",
                result.axioms().size(), result.ops().size(), result.issues().size(), fileName, projectId,
                (System.nanoTime() - t) / 1_000_000);
        return result;
    }

    /**
     * The commit was declined before anything was applied. Carries the generation result so the caller
     * can show why; nothing is written, so the ontology is untouched.
     */
    public static class ImportRejectedException extends RuntimeException {
        public ImportRejectedException(String message, GenerationResult result) {
            super(message);
            this.result = result;
        }
        private final GenerationResult result;
        public GenerationResult result() { return result; }
    }

    /**
     * @param importId      durable id of the import record
     * @param axiomCount    axioms the file generated
     * @param triplesAdded  triples actually added to the ontology
     * @param alreadyPresent triples the file carried that were already there, left untouched
     * @param draft         true if applied to the user's draft, not the main ontology
     */
    public record CommitResult(String importId, int axiomCount, int triplesAdded, int alreadyPresent,
                               boolean draft) {}

    /**
     * Applies the file's whole axiom set as one undoable unit.
     *
     * @param projectId target project id
     * @param file      the uploaded spreadsheet bytes
     * @param fileName  original filename
     * @param rules     the ordered rule list
     * @param draft     true to stage in the user's draft; false to apply straight to the main ontology.
     *                  {@code requireDraftForMembers} overrides a false here for anyone but the owner.
     * @param userId    acting user id (stored on draft changes)
     * @param username  acting user display name (stored on the history record and draft changes)
     * @return commit summary
     * @throws ImportRejectedException when the file has errors or yields nothing to add
     */
    public CommitResult commit(String projectId, InputStream file, String fileName,
                               List<RuleSpec> rules, boolean draft,
                               String userId, String username) {
        // re-derived from the file bytes now, not taken from the preview
        var result = generate(projectId, file, fileName, rules);

        if (result.hasErrors()) {
            throw new ImportRejectedException(
                    "The import has errors. Fix them and preview again before importing.", result);
        }
        // Empty ops are rejected here. Ops that produce only triples already present are rejected
        // further down with NOTHING_NEW.
        if (result.ops().isEmpty()) {
            throw new ImportRejectedException(
                    "The rules did not produce anything to import.", result);
        }

        // Attribution: the explicit principal id, never the mutable human-facing label.
        String userIdActual = (userId != null && !userId.isBlank()) ? userId : "anonymous";
        // On the desktop every edit is attributed to the single local user.
        if (desktopMode) userIdActual = DESKTOP_USER_ID;
        String userNameActual = (username != null && !username.isBlank()) ? username : "Anonymous";

        // requireDraftForMembers is enforced server-side: anyone but the project owner imports into
        // a draft even when the caller asked for the main ontology.
        boolean intoDraft = draft;
        // The desktop skips the members-draft rule entirely, so a desktop import stays in the main
        // ontology unless the caller asked for a draft.
        if (!intoDraft && !desktopMode && metadataService.isRequireDraftForMembers(projectId)) {
            String ownerEmail = metadataService.getOwnerEmail(projectId).orElse(null);
            String ownerId = metadataService.getOwnerId(projectId).orElse(null);
            // The owner is known by user id, or by an id that is the owner's email. With neither
            // known, every import is forced into a draft. An "anonymous" caller is always forced too.
            if (!userIdActual.equals(ownerId) && !userIdActual.equals(ownerEmail)) {
                intoDraft = true;
            }
        }

        // Size limit: one import may not add more than MAX_COMMIT_TRIPLES triples.
        var rawTriples = triplesOf(result);
        // The limit counts distinct generated triples, including ones already present, and is
        // checked before existing() runs. That caps the presence check at 80_000 / 100 = 800
        // SELECT queries.
        if (rawTriples.size() > MAX_COMMIT_TRIPLES) {
            throw new ImportRejectedException(
                    "This import would add " + rawTriples.size() + " triples; the limit for one import "
                            + "is " + MAX_COMMIT_TRIPLES + ". Split the file and import it in parts.", result);
        }

        // '+' counts what is actually added, not generated: triples already present are left untouched
        var alreadyPresent = existing(projectId, rawTriples);
        // Triples are matched as the same text strings that existing() returns. The filter keeps
        // the first-seen order of the LinkedHashSet, and the record and its rollback batches
        // follow that order.
        var addedTriples = rawTriples.stream().filter(triple -> !alreadyPresent.contains(triple)).toList();

        // A commit that would add nothing is rejected rather than recorded as an entry that undoes
        // to nothing.
        if (addedTriples.isEmpty()) {
            throw new ImportRejectedException(NOTHING_NEW, result);
        }

        long t = System.nanoTime();

        // ── 1. Apply to triplestore ───────────────────────────────────────
        String draftSessionId = null;
        if (intoDraft) {
            mutationService.applyDraft(projectId, userIdActual, result.ops());
            // The prefix lets SpreadsheetImportDraftSupport.isImportSession recognise this session
            // later when undoing, redoing or taking back.
            draftSessionId = SpreadsheetImportDraftSupport.SESSION_PREFIX + UUID.randomUUID();
        } else {
            mutationService.apply(projectId, result.ops());
        }

        // ── 2. Save durable record ────────────────────────────────────────
        var record = new SpreadsheetImportRecord();
        record.setProjectId(projectId);
        record.setUserId(userIdActual);
        record.setUsername(userNameActual);
        record.setFileName(fileName);
        // Stores the effective scope, which can be draft even when the caller asked for main.
        record.setDraft(intoDraft);
        record.setDraftSessionId(draftSessionId);
        record.setCreatedAt(Instant.now());
        record.setAxiomCount(result.axioms().size());
        record.setAlreadyPresentCount(alreadyPresent.size());
        record.setAddedTriples(new ArrayList<>(addedTriples));

        // Record the draft changes, the import record and its history entry. Should any of these
        // writes fail, the import is taken back rather than left holding triples no user could find
        // or undo.
        String recordId = null;
        // recordId stays null until save succeeds, so takeBack deletes a record only when one was
        // actually stored.
        try {
            if (intoDraft) {
                draftTrackingService.recordDrafts(
                        projectId, userIdActual, userNameActual, result.ops(), draftSessionId);
            }
            // The history entry's IRI is built from the saved id, so the save must come before
            // recordEdit.
            record = records.save(record);
            recordId = record.getId();

            String description = "Imported " + result.axioms().size() + " axiom"
                    + (result.axioms().size() == 1 ? "" : "s") + " from " + fileName
                    + " (" + result.rowsProcessed() + " row" + (result.rowsProcessed() == 1 ? "" : "s") + ")";
            historyService.recordEdit(
                    projectId, userIdActual, userNameActual, OPERATION_TYPE,
                    ENTITY_IRI_PREFIX + record.getId(),
                    fileName, null, null, description, null, null,
                    intoDraft
            );
        } catch (RuntimeException persistError) {
            // takeBack never throws. A takeback failure is only logged, and the caller always sees
            // the original persistence error, wrapped.
            takeBack(projectId, addedTriples, intoDraft, userIdActual, draftSessionId, recordId);
            throw new IllegalStateException("The import could not be recorded, so it was taken back "
                    + "and nothing was changed (" + persistError.getMessage() + ")", persistError);
        }

        log.info("[SpreadsheetImport] Committed import {} to project {} ({}): {} axioms, {} triples added, {} already present, {} ms",
                record.getId(), projectId, intoDraft ? "draft" : "main",
                result.axioms().size(), addedTriples.size(), alreadyPresent.size(),
                (System.nanoTime() - t) / 1_000_000);

        // A main-ontology commit changes the public summary, so rebuild it off the request thread.
        if (!intoDraft) refreshPublicSummary(projectId);

        return new CommitResult(
                record.getId(), result.axioms().size(), addedTriples.size(), alreadyPresent.size(), intoDraft);
    }

    /**
     * How much of a file's output the ontology already carries.
     *
     * @param triples        distinct triples the file would assert
     * @param alreadyPresent how many of those are already in the ontology
     */
    public record Novelty(int triples, int alreadyPresent) {
        /** Every generated triple is already asserted -- committing adds nothing. */
        public boolean nothingNew() { return triples > 0 && alreadyPresent >= triples; }
    }

    /**
     * Counts how many of the plan's generated triples the ontology already asserts. Runs one SELECT
     * query per {@code EXISTS_BATCH} triples.
     *
     * @param projectId target project id
     * @param result    a completed generation result
     * @return the novelty counts; {@code alreadyPresent} is zero when there is nothing to count or
     *         the plan exceeds {@code MAX_COMMIT_TRIPLES}
     */
    public Novelty novelty(String projectId, GenerationResult result) {
        var rawTriples = triplesOf(result);
        // An oversized plan reports alreadyPresent 0, so nothingNew() is false for it. commit
        // would reject such a plan on size anyway.
        if (rawTriples.isEmpty() || rawTriples.size() > MAX_COMMIT_TRIPLES) {
            // nothing to count, or too large to count
            return new Novelty(rawTriples.size(), 0);
        }
        return new Novelty(rawTriples.size(), existing(projectId, rawTriples).size());
    }

    /**
     * The triples a generation would add, distinct, in first-seen order, read via
     * {@link ImportTriples}.
     *
     * @param result generation result
     * @return the distinct triples
     */
    private static Set<String> triplesOf(GenerationResult result) {
        // Triples shared by several ops are kept once, in the order they first appear.
        Set<String> out = new LinkedHashSet<>();
        for (var op : result.ops()) {
            out.addAll(ImportTriples.of(op));
        }
        return out;
    }

    /**
     * Of the given triples, returns the subset already asserted in the project graph. One SELECT per
     * {@code EXISTS_BATCH} candidates keeps one large file from building a single enormous query.
     *
     * @param projectId project id
     * @param triples triples to test
     * @return the subset present in the dataset
     */
    private Set<String> existing(String projectId, Set<String> triples) {
        Set<String> present = new HashSet<>();
        var list = new ArrayList<>(triples);
        // For example, 250 triples run as three queries of 100, 100 and 50.
        for (int i = 0; i < list.size(); i += EXISTS_BATCH) {
            List<String> batch = list.subList(i, Math.min(i + EXISTS_BATCH, list.size()));
            StringBuilder q = new StringBuilder("SELECT DISTINCT ?i WHERE {\n");
            for (int j = 0; j < batch.size(); j++) {
                if (j > 0) q.append("  UNION\n");
                // Each triple's text becomes a graph pattern as-is. BIND tags its UNION branch
                // with the triple's index within this batch, not within the whole list.
                q.append("  { ").append(batch.get(j)).append(" . BIND(").append(j).append(" AS ?i) }\n");
            }
            q.append("}");
            try (var rs = dataset.execSelect(projectId, q.toString())) {
                while (rs.hasNext()) {
                    // The returned ?i is an index into this batch, which maps a result row back to
                    // the exact triple string.
                    present.add(batch.get(Integer.parseInt(rs.next().getValue("i").stringValue())));
                }
            }
        }
        return present;
    }

    /**
     * What rolling an import back removed.
     */
    public record RollbackResult(String fileName, int triplesRemoved, int axiomCount) {}

    /**
     * Whether a history entry's operation type marks a whole-file spreadsheet import.
     */
    public static boolean isImportEntry(String operationType) {
        return OPERATION_TYPE.equals(operationType);
    }

    /**
     * Builds the ordered updates for the given entry -- DELETE DATA batches when {@code undo} is true,
     * INSERT DATA batches that bring the import back otherwise, up to {@value #UPDATE_BATCH} triples
     * each -- without applying or marking anything.
     *
     * @return statements in application order, or {@code null} when no record maps to this entry
     */
    public List<String> rollbackUpdates(String projectId, String entityIri, boolean undo) {
        var found = findRecord(projectId, entityIri);
        // null means no record, while an empty list means a record with no added triples. Callers
        // must tell the two apart.
        if (found.isEmpty()) return null;
        return updates(found.get().getAddedTriples(), undo);
    }

    private static List<String> updates(List<String> rawTriples, boolean delete) {
        List<String> out = new ArrayList<>();
        // For example, 4_500 triples give three statements of 2_000, 2_000 and 500. An empty list
        // gives no statements.
        for (int i = 0; i < rawTriples.size(); i += UPDATE_BATCH) {
            List<String> batch = rawTriples.subList(i, Math.min(i + UPDATE_BATCH, rawTriples.size()));
            // Each triple gets its terminating " ." here, so stored triples must not carry one.
            String body = String.join(" .\n", batch);
            out.add((delete ? "DELETE DATA {\n" : "INSERT DATA {\n") + body + " .\n}");
        }
        return out;
    }

    /**
     * Best-effort, asynchronous rebuild of the public project summary after the main ontology
     * changed. Skipped on the desktop and when no index service is present. Errors are logged here,
     * never thrown.
     *
     * @param projectId project whose summary is rebuilt
     */
    private void refreshPublicSummary(String projectId) {
        if (desktopMode || indexService == null) return;
        // The lambda uses the index service captured now, not whatever the field holds when the
        // task runs.
        var index = indexService;
        CompletableFuture.runAsync(() -> {
            long t = System.nanoTime();
            try {
                var meta = index.computeMetadata(projectId);
                metadataService.writeMeta(projectId, meta);
                log.info("[SpreadsheetImport] Refreshed the ontology summary for project {} in {} ms",
                        projectId, (System.nanoTime() - t) / 1_000_000);
                // tell the project import service, when present, that the metadata is ready
                var notifier = projectImports == null ? null : projectImports.getIfAvailable();
                if (notifier != null) notifier.notifyMetadataReady(projectId);
            } catch (RuntimeException e) {
                log.warn("[SpreadsheetImport] Could not refresh the ontology summary for project {}: {}",
                        projectId, e.getMessage());
            }
        });
    }

    /**
     * Best-effort takeback of a committed import whose record could not be persisted: deletes its
     * added triples, its draft changes and its saved record, if any.
     */
    private void takeBack(String projectId, List<String> addedTriples, boolean intoDraft,
                          String userId, String draftSessionId, String recordId) {
        try {
            List<String> deletes = updates(addedTriples, true);
            // Draft imports, or main imports the desktop writer is missing for or did not apply,
            // are deleted through the raw update path.
            if (intoDraft || desktopWriter == null
                    || !desktopWriter.apply(projectId, deletes)) {
                for (String sparql : deletes) {
                    mutationService.applyRawUpdate(projectId, sparql, intoDraft, userId);
                }
            }
            // A draft commit's changes are stored under the import's own session id; remove them too.
            if (draftSessionId != null && draftSupport != null) {
                draftSupport.removeDraftChanges(projectId, userId, draftSessionId);
            }
            // The record is deleted last, so a failure in an earlier step leaves it behind and the
            // error is logged below.
            if (recordId != null) records.deleteById(recordId);
            log.warn("[SpreadsheetImport] Import into project {} could not be recorded; its {} triples were taken back",
                    projectId, addedTriples.size());
        } catch (RuntimeException takebackError) {
            // Log loudly: triples may now be unattributed. The original failure is what the caller sees.
            log.error("[SpreadsheetImport] Import into project {} could not be recorded and taking it back failed",
                    projectId, takebackError);
        }
    }

    /**
     * Marks an import record undone or redone without touching its triples. {@code undone} false is
     * the redo outcome.
     */
    public void markUndone(String projectId, String entityIri, boolean undone, String actingUser) {
        findRecord(projectId, entityIri).ifPresent(record -> {
            // A redo clears the time and user of the earlier undo.
            record.setRolledBack(undone);
            record.setRolledBackAt(undone ? Instant.now() : null);
            record.setRolledBackBy(undone ? actingUser : null);
            records.save(record);
            log.info("[SpreadsheetImport] Import {} in project {} marked {}",
                    record.getId(), projectId, undone ? "undone" : "redone");

            // A draft import's draft changes are parked on undo and restored on redo.
            if (record.isDraft() && draftSupport != null) {
                if (undone) {
                    draftSupport.discardDraftChanges(
                        projectId, record.getUserId(), record.getDraftSessionId());
                } else {
                    draftSupport.restoreDraftChanges(
                        projectId, record.getUserId(), record.getDraftSessionId());
                }
            }
            // A main-ontology import changes the public summary on both undo and redo.
            if (!record.isDraft()) refreshPublicSummary(projectId);
        });
    }

    /**
     * Reverses an import by deleting exactly its recorded triples -- from the main ontology for a
     * main-scope import, from the author's draft for a draft-scope one. An import already rolled back
     * removes nothing.
     *
     * @param projectId     project id
     * @param entityIri     the changed-entity IRI the caller resolved to an import
     * @param actingUser    user performing the rollback
     * @return what was removed
     * @throws IllegalArgumentException when no import record matches
     */
    public RollbackResult rollback(String projectId, String entityIri, String actingUser) {
        var record = findRecord(projectId, entityIri)
                .orElseThrow(() -> new IllegalArgumentException(
                        "The record of this import was not found, so it cannot be rolled back"));

        // Rolling back twice removes nothing the second time and does not run markUndone again.
        if (record.isRolledBack()) {
            // nothing to remove
            return new RollbackResult(record.getFileName(), 0, record.getAxiomCount());
        }

        // Deletes run in the import's own scope and under its author's id, not the acting user's.
        for (String sparql : rollbackUpdates(projectId, entityIri, true)) {
            mutationService.applyRawUpdate(projectId, sparql, record.isDraft(), record.getUserId());
        }

        // This looks the record up again, marks it undone, parks draft changes or refreshes the
        // public summary.
        markUndone(projectId, entityIri, true, actingUser);
        // Reports the recorded triple count, not how many were still present when deleted.
        return new RollbackResult(record.getFileName(), record.getAddedTriples().size(), record.getAxiomCount());
    }

    /** What an import introduced, grouped, for the summary panel. */
    public record ImportedItems(String fileName, int axiomCount, boolean draft, boolean rolledBack,
                                Map<String, ImportItemsSummary.Group> groups) {}

    /**
     * One group of an import's items, paged, with the same owner gate as the summary.
     *
     * @param callerUserId caller's account id; a draft import is visible only to its owner
     * @param group group key
     * @param offset first item index
     * @param limit page size
     * @return the group page, or empty when unknown/not visible
     */
    public Optional<ImportItemsSummary.Group> importedItemsPage(
            String projectId, String importId, String callerUserId, String group, int offset, int limit) {
        // A null caller id never sees a draft import. A main-ontology import is visible to any
        // caller.
        return findRecord(projectId, SpreadsheetImportService.ENTITY_IRI_PREFIX + importId)
                .filter(r -> !r.isDraft()
                        || (callerUserId != null && callerUserId.equals(r.getUserId())))
                .map(r -> parsedItems(r).pageOf(group, offset, limit));
    }

    /**
     * Classifies an import's added triples into grouped items for the summary panel.
     *
     * @param callerUserId caller's account id; a draft import is visible only to its owner, so a
     *        collaborator cannot summarize another user's unpromoted draft work
     * @param limit max items per group
     * @return grouped items, or empty when unknown or not visible
     */
    public Optional<ImportedItems> importedItems(String projectId, String importId,
                                                 String callerUserId, int limit) {
        return findRecord(projectId, SpreadsheetImportService.ENTITY_IRI_PREFIX + importId)
                .filter(r -> !r.isDraft()
                        || (callerUserId != null && callerUserId.equals(r.getUserId())))
                .map(r -> new ImportedItems(r.getFileName(), r.getAxiomCount(),
                        r.isDraft(), r.isRolledBack(), parsedItems(r).summary(limit)));
    }

    /**
     * The parsed added triples of one record, through the bounded cache keyed by record id.
     */
    private ImportItemsSummary.Parsed parsedItems(SpreadsheetImportRecord record) {
        // Keyed by record id only. Undo and redo do not change the triples, so the cached parse
        // stays valid across them.
        return parsedItems.get(record.getId(), id -> {
            var triples = record.getAddedTriples();
            var parsed = ImportItemsSummary.parse(triples);
            // charge the memory account an estimated 200 bytes per triple line
            int lines = triples == null ? 0 : triples.size();
            // For example, 1_000 lines charge 200_000 bytes. The long multiplication cannot
            // overflow int.
            RetainedMemory.retainUntilCollected(parsedItemsAccount, parsed, lines * 200L);
            return parsed;
        });
    }

    /**
     * Resolves a changed-entity IRI to the import record that introduced it, scoped to a project.
     *
     * @return the record, or empty when the IRI names no import in this project
     */
    private Optional<SpreadsheetImportRecord> findRecord(String projectId, String changedIri) {
        // An IRI without the prefix yields empty without a repository lookup.
        String id = (changedIri != null && changedIri.startsWith(ENTITY_IRI_PREFIX))
                ? changedIri.substring(ENTITY_IRI_PREFIX.length()) : null;
        var found = (id == null) ? Optional.<SpreadsheetImportRecord>empty() : records.findById(id);
        // A record from another project is treated as absent. projectId must be non-null here.
        return found.filter(r -> projectId.equals(r.getProjectId()));
    }
}
