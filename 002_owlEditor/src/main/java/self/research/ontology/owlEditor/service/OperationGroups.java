/*
 * Links history entries from one multi-project operation through a shared group id, and warns when
 * undoing one of them leaves the others in place. tag hands the grouping to the history
 * repository. warning looks up the open entries of each grouped entry's group and writes a note
 * for every other project among them. Both methods log repository failures and carry on, so
 * grouping problems never abort the caller.
 */
package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

@Component
public class OperationGroups {

    private static final Logger log = LoggerFactory.getLogger(OperationGroups.class);

    private final HistoryChangeRepository history;

    public OperationGroups(HistoryChangeRepository history) {
        this.history = history;
    }

    public void tag(String projectId, String userId, LocalDateTime since, String groupId) {
        try {
            history.tagOperationGroup(projectId, userId, since, groupId);
        } catch (RuntimeException fault) {
            log.warn("[UNDO] Could not group the changes of project {}: {}",
                    projectId, fault.getMessage());
        }
    }

    /**
     * Entries without a group id are ignored. Notes are joined with ". ", a project named by
     * several entries appears once, and the result is null when there is nothing to report.
     */
    public String warning(List<HistoryChange> entries) {
        Set<String> notes = new LinkedHashSet<>();
        for (HistoryChange entry : entries) {
            if (entry.getOperationGroupId() == null) {
                continue;
            }
            try {
                notes.addAll(notesFor(entry));
            } catch (RuntimeException fault) {
                log.debug("[UNDO] Could not look up the related changes of {}: {}",
                        entry.getId(), fault.getMessage());
            }
        }
        return notes.isEmpty() ? null : String.join(". ", notes);
    }

    private Set<String> notesFor(HistoryChange entry) {
        Set<String> notes = new LinkedHashSet<>();
        for (HistoryChange sibling : history.findOpenByOperationGroupId(entry.getOperationGroupId())) {
            // The entry itself and siblings without an id are skipped. Siblings in the same
            // project produce no note.
            if (sibling.getId() == null || sibling.getId().equals(entry.getId())) {
                continue;
            }
            if (!entry.getProjectId().equals(sibling.getProjectId())) {
                notes.add("Project " + sibling.getProjectId()
                        + " was changed together with this edit and still has its own change in place");
            }
        }
        return notes;
    }
}
