/*
 * Freezes an author's draft into a separate draft session keyed by a pull request, so the request
 * keeps a fixed copy while the author goes on editing. freeze works under the project's exclusive
 * lock. It clears any leftover copy under the chosen key, copies the author's draft graph, writes
 * the baseline, saves a READY session whose user id is the key, and collects the change ids and
 * change-set ids. Keys alternate between "pr-snapshot-<prId>" and the same key with "-b", so a
 * refreeze builds its copy beside the previous one. dropKey, drop, dropAllForProject and a startup
 * sweep remove copies.
 */
package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftPullRequest;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftPullRequestRepository;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;

@Service
public class PrSnapshotService {

    private static final Logger log = LoggerFactory.getLogger(PrSnapshotService.class);

    public static final String KEY_PREFIX = "pr-snapshot-";

    private final DraftSessionRepository sessions;
    private final SparqlDatasetService datasetService;
    private final DraftPublishMergeService mergeService;
    private final DraftPublishService publishService;
    private final ProjectWriteLockRegistry locks;
    private final DraftTrackingService draftTracking;
    private final DraftPullRequestRepository pullRequests;

    /**
     * Marks the second of the two alternating keys. prIdOfKey strips it off again.
     */
    static final String ALTERNATE_SUFFIX = "-b";

    /**
     * Holds the key, the ids of the author's unapplied draft changes, the change-set ids gathered
     * from operation data and history, and the changes themselves. The three-argument constructor
     * leaves changes empty.
     */
    public record Frozen(String key,
                         List<String> changeIds,
                         List<String> changeSetIds,
                         List<DraftChange> changes) {
        public Frozen(String key, List<String> changeIds, List<String> changeSetIds) {
            this(key, changeIds, changeSetIds, List.of());
        }
    }

    public PrSnapshotService(DraftSessionRepository sessions,
                             SparqlDatasetService datasetService,
                             DraftPublishMergeService mergeService,
                             DraftPublishService publishService,
                             ProjectWriteLockRegistry locks,
                             DraftTrackingService draftTracking,
                             DraftPullRequestRepository pullRequests) {
        this.sessions = sessions;
        this.datasetService = datasetService;
        this.mergeService = mergeService;
        this.publishService = publishService;
        this.locks = locks;
        this.draftTracking = draftTracking;
        this.pullRequests = pullRequests;
    }

    public static String keyFor(String prId) {
        return KEY_PREFIX + prId;
    }

    /**
     * The result always differs from previousKey. For prId "42", a previousKey of null or
     * "pr-snapshot-42-b" gives "pr-snapshot-42", and a previousKey of "pr-snapshot-42" gives
     * "pr-snapshot-42-b".
     */
    static String alternateKey(String prId, String previousKey) {
        return previousKey != null && previousKey.equals(keyFor(prId))
                ? keyFor(prId) + ALTERNATE_SUFFIX
                : keyFor(prId);
    }

    /**
     * Expects a key that starts with KEY_PREFIX. For example, "pr-snapshot-42-b" gives "42", and
     * so does "pr-snapshot-42".
     */
    public static String prIdOfKey(String key) {
        String id = key.substring(KEY_PREFIX.length());
        return id.endsWith(ALTERNATE_SUFFIX)
                ? id.substring(0, id.length() - ALTERNATE_SUFFIX.length())
                : id;
    }

    public Frozen freeze(String projectId, String authorId, String prId) {
        return freeze(projectId, authorId, prId, null);
    }

    public Frozen freeze(String projectId, String authorId, String prId, String previousKey) {
        String key = alternateKey(prId, previousKey);
        return locks.exclusive(projectId, () -> {
            DraftSession author = sessions.findByProjectIdAndUserId(projectId, authorId)
                    .orElseThrow(() -> new IllegalStateException(
                            "Your draft is not ready. Switch to Draft mode and wait for it to load, "
                                    + "then raise the pull request again"));
            // A draft without a saved baseline cannot be frozen. This and the missing-session
            // error are thrown before the try, so they reach the caller unwrapped.
            Optional<String> baseline = mergeService.baselineOf(projectId, authorId);
            if (baseline.isEmpty()) {
                throw new IllegalStateException(
                        "Your draft has no saved starting version, so it cannot be frozen for a pull request");
            }

            // Any leftover copy under the same key is removed first, so the graph copy and session
            // start fresh.
            dropKey(projectId, key);
            try {
                datasetService.copyDraftGraph(projectId, authorId, key);
                String path = mergeService.writeBaselineFor(projectId, key, baseline.get());

                // The snapshot session copies the author's baseline revision and triple count.
                // baselineAt falls back to the current time, and prefixes go into a new HashMap,
                // so later changes to the author's map do not reach the snapshot.
                DraftSession snapshot = new DraftSession(projectId, key,
                        author.getBaselineMainRevision(), author.getBaselineMainTripleCount());
                snapshot.setBaselineAt(author.getBaselineAt() == null
                        ? LocalDateTime.now() : author.getBaselineAt());
                snapshot.setBaselineSnapshotPath(path);
                snapshot.setCopyStatus(DraftCopyStatus.READY);
                snapshot.setPrefixes(author.getPrefixes() == null
                        ? null : new HashMap<>(author.getPrefixes()));
                sessions.save(snapshot);

                // The change list is read inside the same lock as the graph copy, so the ids match
                // the copied graph.
                List<DraftChange> changes =
                        draftTracking.getUnappliedDraftsForUser(projectId, authorId);
                List<String> changeIds = changes.stream().map(DraftChange::getId).toList();
                // Change-set ids from the changes' own operation data come first, then those from
                // history. The LinkedHashSet keeps first-seen order and drops duplicates.
                Set<String> changeSetIds = new LinkedHashSet<>(ownChangeSetIds(changes));
                List<String> fromHistory = draftTracking.draftChangeSetIds(projectId, authorId);
                if (fromHistory != null) {
                    changeSetIds.addAll(fromHistory);
                }
                log.info("[PR-SNAPSHOT] Froze the draft of {} for PR {} in project {} ({} changes)",
                        authorId, prId, projectId, changeIds.size());
                return new Frozen(key, changeIds, List.copyOf(changeSetIds), List.copyOf(changes));
            } catch (Exception fault) {
                dropKey(projectId, key);
                throw new IllegalStateException("Could not freeze your draft for the pull request: "
                        + fault.getMessage(), fault);
            }
        });
    }

    /**
     * Only Collection values under "changeSetIds" count. Null elements are skipped and the rest
     * are turned into strings, with duplicates across changes kept once.
     */
    static List<String> ownChangeSetIds(List<DraftChange> changes) {
        Set<String> ids = new LinkedHashSet<>();
        for (DraftChange change : changes) {
            Object listed = change.getOperationData() == null
                    ? null : change.getOperationData().get("changeSetIds");
            if (listed instanceof Collection<?> collection) {
                collection.stream().filter(Objects::nonNull).map(Object::toString).forEach(ids::add);
            }
        }
        return List.copyOf(ids);
    }

    /**
     * Both alternating keys are cleared, so callers need not know which one is current.
     */
    public void drop(String projectId, String prId) {
        dropKey(projectId, keyFor(prId));
        dropKey(projectId, keyFor(prId) + ALTERNATE_SUFFIX);
    }

    /**
     * A null key does nothing. Baseline and graph removal fail independently and are only logged.
     * The session delete runs last, and its failures propagate.
     */
    public void dropKey(String projectId, String key) {
        if (key == null) {
            return;
        }
        try {
            publishService.clearBaseline(projectId, key);
        } catch (Exception fault) {
            log.warn("[PR-SNAPSHOT] Could not remove the saved starting version of copy {}: {}",
                    key, fault.getMessage());
        }
        try {
            datasetService.clearDraftGraph(projectId, key);
        } catch (Exception fault) {
            log.warn("[PR-SNAPSHOT] Could not clear the frozen graph of copy {}: {}",
                    key, fault.getMessage());
        }
        sessions.findByProjectIdAndUserId(projectId, key).ifPresent(sessions::delete);
    }

    /**
     * A failed sweep is logged and does not stop startup.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        try {
            sweepOrphans();
        } catch (RuntimeException fault) {
            log.warn("[PR-SNAPSHOT] Could not sweep leftover copies: {}", fault.getMessage());
        }
    }

    /**
     * A copy survives only when its pull request exists, is OPEN and names this exact key as its
     * snapshot key. The unused key of an alternating pair is therefore removed. Returns the number
     * of copies dropped.
     */
    int sweepOrphans() {
        int dropped = 0;
        for (DraftSession session : sessions.findByUserIdStartingWith(KEY_PREFIX)) {
            String key = session.getUserId();
            DraftPullRequest pr = pullRequests.findById(prIdOfKey(key)).orElse(null);
            boolean live = pr != null
                    && pr.getStatus() == DraftPullRequest.Status.OPEN
                    && key.equals(pr.getSnapshotKey());
            if (!live) {
                dropKey(session.getProjectId(), key);
                dropped++;
            }
        }
        if (dropped > 0) {
            log.info("[PR-SNAPSHOT] Removed {} leftover pull request copies", dropped);
        }
        return dropped;
    }

    /**
     * Every pull request of the project that has a snapshot key has both of its keys cleared,
     * whatever its status.
     */
    public void dropAllForProject(String projectId) {
        for (DraftPullRequest pr : pullRequests.findByProjectIdOrderByCreatedAtDesc(projectId)) {
            if (pr.getSnapshotKey() != null) {
                drop(projectId, pr.getId());
            }
        }
    }
}
