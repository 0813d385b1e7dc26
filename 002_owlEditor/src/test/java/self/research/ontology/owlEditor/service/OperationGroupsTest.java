/*
 * Checks two things. tag stamps a group id on one user's history rows in a project written since a
 * given time. warning, given tagged rows, names another project in the same group whose change is
 * still in place. Rows are saved straight through the repository with chosen timestamps, so the
 * time cut can be tested.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

@SpringBootTest
class OperationGroupsTest {

    @Autowired OperationGroups groups;
    @Autowired HistoryChangeRepository history;

    @Test
    void tagsTheUsersRecentChangesAndWarnsOfTheOtherProjects() {
        String user = "user-" + UUID.randomUUID();
        String source = UUID.randomUUID().toString();
        String importer = UUID.randomUUID().toString();
        String group = UUID.randomUUID().toString();
        // The cut is one minute back. The old row an hour before it must stay untagged, while rows
        // stamped now get the group.
        LocalDateTime since = LocalDateTime.now().minusMinutes(1);
        HistoryChange old = row(source, user, since.minusHours(1));
        HistoryChange renamed = row(source, user, LocalDateTime.now());
        HistoryChange updated = row(importer, user, LocalDateTime.now());

        groups.tag(source, user, since, group);
        // Tagging the importer project with the same group links the two projects, which is what
        // warning looks for.
        groups.tag(importer, user, since, group);

        HistoryChange tagged = history.findById(renamed.getId()).orElseThrow();
        assertThat(tagged.getOperationGroupId()).isEqualTo(group);
        assertThat(history.findById(updated.getId()).orElseThrow().getOperationGroupId()).isEqualTo(group);
        assertThat(history.findById(old.getId()).orElseThrow().getOperationGroupId()).isNull();
        assertThat(groups.warning(List.of(tagged))).isEqualTo("Project " + importer
                + " was changed together with this edit and still has its own change in place");
        // The old row carries no group, so there is nothing to warn about.
        assertThat(groups.warning(List.of(old))).isNull();

        // Once the importer's row is marked reverted, its change no longer counts and the warning
        // goes away.
        history.setEntryReverted(updated.getId(), true, null);
        assertThat(groups.warning(List.of(tagged))).isNull();
    }

    /**
     * Saves a history row for the project and user at the given time and returns it with its id.
     */
    private HistoryChange row(String project, String user, LocalDateTime at) {
        HistoryChange row = new HistoryChange();
        row.setProjectId(project);
        row.setUserId(user);
        row.setTimestamp(at);
        return history.save(row);
    }
}
