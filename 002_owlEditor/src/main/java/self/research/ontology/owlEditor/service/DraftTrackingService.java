/*
 * Records the edits applied to a user's draft as pending change rows and returns the unapplied
 * ones oldest first. It also asks the history store for the change sets of the user's live draft
 * entries. Each row carries a copy of the edit's descriptive parts, built by dataOf.
 */
package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.repository.DraftChangeRepository;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/**
 * Keeps the list of each user's pending draft changes: one {@link DraftChange} per edit applied
 * to the user's draft graph, until the draft is published or dropped.
 */
@Service
public class DraftTrackingService {

    private final DraftChangeRepository drafts;
    private final HistoryChangeRepository history;

    public DraftTrackingService(DraftChangeRepository drafts, HistoryChangeRepository history) {
        this.drafts = drafts;
        this.history = history;
    }

    /**
     * Stores one unapplied change per edit, under the given draft session. The edit's described
     * components go into the change's operation data; an axiom is kept as its functional syntax.
     */
    public List<DraftChange> recordDrafts(String projectId, String userId, String username,
                                          List<OntologyMutationService.MutationOp> ops, String sessionId) {
        List<DraftChange> changes = new ArrayList<>();
        // One timestamp serves the whole batch, so the changes from one call tie in the
        // oldest-first order that getUnappliedDraftsForUser uses.
        LocalDateTime now = LocalDateTime.now();
        for (OntologyMutationService.MutationOp op : ops) {
            DraftChange change = new DraftChange();
            change.setProjectId(projectId);
            change.setUserId(userId);
            change.setUsername(username);
            change.setOperationType(op.type());
            change.setOperationData(dataOf(op));
            change.setTimestamp(now);
            change.setSessionId(sessionId);
            changes.add(change);
        }
        // The rows are saved together and the repository's result is returned; an empty ops list
        // saves nothing.
        return drafts.saveAll(changes);
    }

    /** The user's changes not yet published, oldest first. */
    public List<DraftChange> getUnappliedDraftsForUser(String projectId, String userId) {
        return drafts.findByProjectIdAndUserIdAndAppliedFalseOrderByTimestampAsc(projectId, userId);
    }

    /** The change sets that hold the user's live draft history entries. */
    public List<String> draftChangeSetIds(String projectId, String userId) {
        return history.findLiveDraftChangeSetIds(projectId, userId);
    }

    private static Map<String, Object> dataOf(OntologyMutationService.MutationOp op) {
        // Insertion order fixes the key order of the stored map. Null components are left out
        // rather than stored as null, so an edit with only iri and axiom set yields just those two
        // keys.
        Map<String, Object> data = new LinkedHashMap<>();
        put(data, "iri", op.iri());
        put(data, "entityType", op.entityType());
        put(data, "propertyIri", op.propertyIri());
        put(data, "value", op.value());
        put(data, "expression", op.expression());
        put(data, "datatype", op.datatype());
        put(data, "lang", op.lang());
        put(data, "oldValue", op.oldValue());
        put(data, "parentIri", op.parentIri());
        put(data, "label", op.label());
        put(data, "comment", op.comment());
        // Stored as the axiom's string form, not as the OWL API object.
        put(data, "axiom", op.axiom() == null ? null : op.axiom().toString());
        put(data, "changeSetIds", op.changeSetIds());
        put(data, "details", op.details());
        return data;
    }

    /**
     * Skips null only; empty strings and empty lists are still stored.
     */
    private static void put(Map<String, Object> data, String key, Object value) {
        if (value != null) {
            data.put(key, value);
        }
    }
}
