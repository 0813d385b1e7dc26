package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.service.delta.DeltaCapture;
import self.research.ontology.owlEditor.service.delta.ExactDelta;
import self.research.ontology.owlEditor.service.delta.ExactReversal;

/**
 * Reconciles a user's recorded drafts with what a publish just wrote to the
 * public graph.
 *
 * <ul>
 *   <li>if any open draft row carries no exact delta, nothing is reconciled;</li>
 *   <li>drafts whose exact delta is covered by the committed delta are
 *       accounted for;</li>
 *   <li>every other draft is blocked from exact undo, since it was published in
 *       a changed form;</li>
 *   <li>the committed remainder no draft accounts for is recorded as one
 *       manual entry.</li>
 * </ul>
 *
 * <p>A capture failure never blocks the caller; it only logs a warning.
 */
@Component
public class PublishedHistory {

    /** Block reason stored on drafts that were published in a changed form. */
    public static final String CHANGED_IN_PUBLISH = "This edit was published in a changed form, "
            + "so it can't be undone exactly";

    private static final Logger log = LoggerFactory.getLogger(PublishedHistory.class);

    private final HistoryChangeRepository history;
    private final SparqlDatasetService datasetService;
    private final OntologyHistoryService historyService;

    public PublishedHistory(HistoryChangeRepository history, SparqlDatasetService datasetService,
                            OntologyHistoryService historyService) {
        this.history = history;
        this.datasetService = datasetService;
        this.historyService = historyService;
    }

    /** Capture the public graph before the publish writes it. */
    public Optional<DeltaCapture> begin(String projectId) {
        // Any runtime failure yields an empty capture, so the publish still goes ahead and
        // `reconcile` then changes nothing.
        try {
            SparqlDatasetService.ProjectGraphTarget target = datasetService.graphTarget(projectId);
            return DeltaCapture.beginWholeGraph(target.repository(), target.graphUri());
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not read the public graph before publishing for project {}: {}",
                    projectId, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Compare the just-written public graph with the user's recorded drafts and
     * reconcile the two (see class doc). A finish failure leaves every draft
     * untouched.
     */
    public void reconcile(String projectId, String userId, Optional<DeltaCapture> capture) {
        // Without a before-publish capture there is nothing to compare against, so every draft
        // stays as it was.
        if (capture.isEmpty()) {
            return;
        }
        try {
            DeltaCapture.Finish finished = capture.get().finishDetailed();
            ExactDelta committed = finished.unchanged()
                    // an unchanged graph compares as an empty delta
                    ? new ExactDelta(new LinkedHashModel(), new LinkedHashModel())
                    : finished.delta().orElse(null);
            // A changed graph that produced no delta is skipped, leaving every draft untouched.
            if (committed != null) {
                apply(projectId, userId, committed);
            }
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not compare the published change with the drafts of project {}: {}",
                    projectId, e.getMessage());
        }
    }

    /**
     * Reconcile the user's draft rows against the committed delta.
     */
    private void apply(String projectId, String userId, ExactDelta committed) {
        List<HistoryChange> rows = history.findDraftRowsOfUser(projectId, userId);
        // open draft rows only; give up entirely when one has no exact delta
        List<HistoryChange> carriers = new ArrayList<>();
        for (HistoryChange row : rows) {
            // Rows stored in a document, already covered, reverted, discarded or belonging to a
            // rollback are not open drafts and take no part.
            if (row.getDocumentStore() != null || row.getCoveredBy() != null || row.isReverted()
                    || row.isDraftDiscarded() || RollbackWorkSupport.isRollbackEntry(row)) {
                continue;
            }
            if (!row.carriesExactDelta()) {
                // Returns before anything is blocked or recorded. A single open row without an
                // exact delta leaves every row and the history unchanged.
                return;
            }
            carriers.add(row);
        }
        // account for each carrier whose delta the committed delta covers; the
        // rest were published in a changed form
        Model accountedDeleted = new LinkedHashModel();
        Model accountedInserted = new LinkedHashModel();
        List<HistoryChange> changed = new ArrayList<>();
        for (HistoryChange carrier : carriers) {
            // A carrier whose delta cannot be derived counts as changed and gets blocked.
            ExactDelta delta = ExactReversal.deltaOf(carrier).orElse(null);
            // The coverage test uses the checked delta when one exists. The plain delta is what
            // gets added to the accounted totals.
            if (delta != null
                    && ExactReversal.checkedDeltaOf(carrier).orElse(delta).coveredBy(committed)) {
                accountedDeleted.addAll(delta.deleted());
                accountedInserted.addAll(delta.inserted());
            } else {
                changed.add(carrier);
            }
        }
        // Blocking runs before the residual is recorded. If a block throws, `reconcile` catches it
        // and no residual entry is written.
        for (HistoryChange row : changed) {
            block(row);
        }
        // the remainder of the committed delta no recorded change accounts for
        ExactDelta residual = committed.without(accountedDeleted, accountedInserted);
        // An empty residual means the drafts explain the whole publish. A residual that is too
        // large is not recorded at all.
        if (!residual.isEmpty() && !residual.isTooLarge()) {
            recordResidual(projectId, userId, carriers, residual);
        }
    }

    private void block(HistoryChange row) {
        history.blockExact(row.getId(), row.getEditId(), row.getProjectId(), CHANGED_IN_PUBLISH);
    }

    /**
     * Record the unaccounted remainder as a manual entry carrying it as its
     * exact delta.
     */
    private void recordResidual(String projectId, String userId, List<HistoryChange> carriers,
                                ExactDelta residual) {
        // The name is taken from the first carrier. With no carriers, the user id stands in for
        // it.
        String username = carriers.isEmpty() ? userId : carriers.get(0).getUsername();
        ChangeOrigin origin = ChangeOrigin.manual().withExact(new ExactCarrier(residual));
        // For example, 3 inserted and 1 deleted statement give "Published draft: 3 added, 1
        // removed beyond your recorded edits".
        int added = residual.inserted().size();
        int removed = residual.deleted().size();
        historyService.recordEdit(projectId, userId, username, "publishDraft", null,
                "Published draft", null, null,
                "Published draft: " + added + " added, "
                        + removed + " removed beyond your recorded edits",
                null, null, false, origin);
    }
}
