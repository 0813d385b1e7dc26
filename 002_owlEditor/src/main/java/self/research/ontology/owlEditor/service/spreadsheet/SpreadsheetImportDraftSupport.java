package self.research.ontology.owlEditor.service.spreadsheet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.SpreadsheetImportRecord;
import self.research.ontology.owlEditor.repository.DraftChangeRepository;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.repository.SpreadsheetImportRecordRepository;

/**
 * Keeps a spreadsheet import's own draft changes and history entries in step with the draft state
 * of its import record.
 *
 * @see SpreadsheetImportService
 * @see self.research.ontology.owlEditor.model.SpreadsheetImportRecord
 */
@Component
public class SpreadsheetImportDraftSupport {

    private static final Logger log = LoggerFactory.getLogger(SpreadsheetImportDraftSupport.class);

    /**
     * A {@code DraftChange.sessionId} beginning with this prefix identifies a spreadsheet import
     * (every generated draft session id of an import does).
     */
    public static final String SESSION_PREFIX = "spreadsheet-import-";

    private final SpreadsheetImportRecordRepository records;
    private final HistoryChangeRepository history;
    private final DraftChangeRepository drafts;

    public SpreadsheetImportDraftSupport(SpreadsheetImportRecordRepository records,
                                         HistoryChangeRepository history,
                                         DraftChangeRepository drafts) {
        this.records = records;
        this.history = history;
        this.drafts = drafts;
    }

    /**
     * A null session id is never an import session, so every method below does nothing for it and
     * other draft sessions are left alone.
     */
    public static boolean isImportSession(String sessionId) {
        return sessionId != null && sessionId.startsWith(SESSION_PREFIX);
    }

    /**
     * Turns every draft spreadsheet import of one user into a main-ontology import and marks the
     * matching draft history entries as shared.
     *
     * @param projectId project id
     * @param userId    user publishing their drafts
     */
    public void promoteDraftImports(String projectId, String userId) {
        // Only this user's draft records in this project are promoted. An empty result changes
        // nothing and logs nothing.
        var draftImports = records.findByProjectIdAndUserIdAndDraftTrue(projectId, userId);
        for (var record : draftImports) {
            record.setDraft(false);
            // The history IRI is built the same way commit builds it, so only this import's
            // entries are marked shared.
            records.save(record);
            // The import's history entries follow the record out of the draft.
            history.markDraftEntriesShared(
                projectId, SpreadsheetImportService.ENTITY_IRI_PREFIX + record.getId());
        }
        if (!draftImports.isEmpty()) {
            log.info("[SpreadsheetImport] Published {} draft import(s) for user {} in project {}",
                draftImports.size(), userId, projectId);
        }
    }

    /**
     * Parks the pending draft changes of an undone import session; other sessions are ignored.
     */
    public void discardDraftChanges(String projectId, String userId, String sessionId) {
        // Parking can be reversed by restoreDraftChanges. removeDraftChanges deletes instead.
        if (!isImportSession(sessionId)) return;
        int parked = drafts.parkPending(projectId, userId, sessionId);
        log.info("[SpreadsheetImport] Parked {} pending draft changes of undone import session {}",
            parked, sessionId);
    }

    /**
     * Deletes the pending draft changes of an import session; other sessions are ignored.
     */
    public void removeDraftChanges(String projectId, String userId, String sessionId) {
        if (isImportSession(sessionId)) {
            // Deleted outright rather than parked, since a taken-back import has nothing to redo.
            drafts.deletePending(projectId, userId, sessionId);
        }
    }

    /**
     * Restores the parked draft changes of a redone import session; other sessions are ignored.
     */
    public void restoreDraftChanges(String projectId, String userId, String sessionId) {
        if (!isImportSession(sessionId)) return;
        int restored = drafts.restoreParked(projectId, userId, sessionId);
        log.info("[SpreadsheetImport] Restored {} draft changes of redone import session {}",
            restored, sessionId);
    }
}
