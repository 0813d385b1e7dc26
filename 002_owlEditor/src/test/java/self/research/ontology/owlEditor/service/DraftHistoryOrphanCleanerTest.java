/*
 * Checks that the orphan cleaner reports draft history rows whose user has no draft session, marks
 * them as discarded only when the dry-run flag is false, and flags a username that appears under
 * several user ids. Rows are seeded through the history repository under a fresh project id. Every
 * result list is filtered to that project, because the cleaner scans the whole database that other
 * tests also write to.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

@SpringBootTest
class DraftHistoryOrphanCleanerTest {

    @Autowired DraftHistoryOrphanCleaner cleaner;
    @Autowired HistoryChangeRepository history;
    @Autowired DraftSessionRepository sessions;

    /**
     * Random for each test instance, so the rows seeded here can be picked out of results that
     * cover every project in the database.
     */
    final String project = UUID.randomUUID().toString();

    @Test
    @SuppressWarnings("unchecked")
    void marksTheDraftRowsOfUsersWithoutADraftUnlessDryRun() {
        draftRow("gone-user", "Ann");
        draftRow("gone-user", "Ann");
        draftRow("live-user", "Ann");
        // Only live-user gets a session, so gone-user's two rows are orphans and live-user's row
        // is not.
        sessions.save(new DraftSession(project, "live-user", 0, 0));

        Map<String, Object> dry = cleaner.run(true);
        // The dry run counts gone-user's two rows (the count is a Long, hence 2L) but marks none
        // of them.
        assertThat(mine((List<Map<String, Object>>) dry.get("orphans")))
                .containsExactly(Map.of("projectId", project, "userId", "gone-user", "rows", 2L));
        assertThat(dry.get("marked")).isEqualTo(0L);
        // Both users were saved with the username Ann, so one entry lists both ids.
        assertThat(mine((List<Map<String, Object>>) dry.get("sameNameUnderSeveralIds"))).singleElement()
                .satisfies(found -> assertThat((List<String>) found.get("userIds"))
                        .containsExactlyInAnyOrder("gone-user", "live-user"));
        assertThat(history.findDraftRowsOfUser(project, "gone-user")).noneMatch(HistoryChange::isDraftDiscarded);

        Map<String, Object> real = cleaner.run(false);
        // At least two rather than exactly two, because a real run also marks orphans that other
        // tests left in the same database.
        assertThat((long) real.get("marked")).isGreaterThanOrEqualTo(2L);
        assertThat(history.findDraftRowsOfUser(project, "gone-user")).allMatch(HistoryChange::isDraftDiscarded);
        assertThat(history.findDraftRowsOfUser(project, "live-user")).noneMatch(HistoryChange::isDraftDiscarded);
        // Marked rows stop counting as orphans, so a later dry run finds none for this project.
        assertThat(mine((List<Map<String, Object>>) cleaner.run(true).get("orphans"))).isEmpty();
    }

    /**
     * Keeps only the entries whose projectId is this instance's project.
     */
    private List<Map<String, Object>> mine(List<Map<String, Object>> found) {
        return found.stream().filter(entry -> project.equals(entry.get("projectId"))).toList();
    }

    private void draftRow(String user, String username) {
        HistoryChange row = new HistoryChange();
        row.setProjectId(project);
        row.setUserId(user);
        row.setUsername(username);
        row.setDraft(true);
        history.save(row);
    }
}
