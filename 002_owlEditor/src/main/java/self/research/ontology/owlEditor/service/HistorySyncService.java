/*
 * Marks the history entries of a user's draft as discarded, through a single repository call, when
 * the draft is thrown away.
 */
package self.research.ontology.owlEditor.service;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/** Keeps history entries in step with what happens to the drafts they record. */
@Service
public class HistorySyncService {

    private final HistoryChangeRepository history;

    public HistorySyncService(HistoryChangeRepository history) {
        this.history = history;
    }

    /** Marks every live draft entry of the user discarded; returns how many were marked. */
    public long markDraftsDiscarded(String projectId, String userId) {
        return history.markDraftsDiscarded(projectId, userId, null);
    }
}
