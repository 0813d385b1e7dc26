package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/**
 * Finds history changes recorded against a draft the user no longer has,
 * and marks them discarded unless run as a dry run. Also reports usernames
 * recorded under several user ids.
 */
@Service
@Slf4j
public class DraftHistoryOrphanCleaner {

    private final HistoryChangeRepository history;
    private final DraftSessionRepository sessions;
    private final DraftTrackingService drafts;
    private final HistorySyncService historySync;

    public DraftHistoryOrphanCleaner(HistoryChangeRepository history,
                                     DraftSessionRepository sessions,
                                     DraftTrackingService drafts,
                                     HistorySyncService historySync) {
        this.history = history;
        this.sessions = sessions;
        this.drafts = drafts;
        this.historySync = historySync;
    }

    /**
     * A dry run still counts and reports every group but writes nothing, so marked stays 0.
     */
    public Map<String, Object> run(boolean dryRun) {
        List<Map<String, Object>> orphans = new ArrayList<>();
        long orphanRows = 0;
        long marked = 0;

        // One liveness check per project and user group, not per row.
        for (HistoryChangeRepository.DraftGroup group : history.countLiveDraftGroups()) {
            String projectId = group.projectId();
            String userId = group.userId();
            // Groups missing a project or user id are skipped and not counted. Map.of below would
            // reject the nulls anyway.
            if (projectId == null || userId == null) continue;
            if (hasLiveDraft(projectId, userId)) continue;

            orphanRows += group.rows();
            orphans.add(Map.of(
                    "projectId", projectId,
                    "userId", userId,
                    "rows", group.rows()));

            if (!dryRun) {
                // marked adds up whatever markDraftsDiscarded reports for each group.
                marked += historySync.markDraftsDiscarded(projectId, userId);
            }
        }

        log.info("[DRAFT-CLEANUP] dryRun={} orphanGroups={} orphanRows={} marked={}",
                dryRun, orphans.size(), orphanRows, marked);

        // The keys come out in insertion order in the returned map.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("dryRun", dryRun);
        result.put("orphanGroups", orphans.size());
        result.put("orphanRows", orphanRows);
        result.put("marked", marked);
        result.put("orphans", orphans);
        // The name report is read-only and runs in dry runs too.
        result.put("sameNameUnderSeveralIds", sameNameUnderSeveralIds());
        return result;
    }

    /**
     * A draft is live while a session row exists for the user on the project,
     * or while unapplied drafts remain for them.
     */
    private boolean hasLiveDraft(String projectId, String userId) {
        // The cheaper session lookup runs first, and unapplied drafts are only fetched when no
        // session exists.
        if (sessions.findByProjectIdAndUserId(projectId, userId).isPresent()) return true;
        return !drafts.getUnappliedDraftsForUser(projectId, userId).isEmpty();
    }

    /**
     * Usernames recorded under more than one user id in a project. They are
     * reported, not merged.
     */
    private List<Map<String, Object>> sameNameUnderSeveralIds() {
        List<Map<String, Object>> found = new ArrayList<>();
        for (HistoryChangeRepository.SameNameGroup group : history.findNamesUnderSeveralUserIds()) {
            // Count distinct ids; repeats of one id are not an anomaly.
            Set<String> ids = new LinkedHashSet<>(group.userIds());
            if (ids.size() <= 1) continue;
            found.add(Map.of(
                    "projectId", String.valueOf(group.projectId()),
                    "username", String.valueOf(group.username()),
                    "userIds", new ArrayList<>(ids)));
        }
        return found;
    }
}
