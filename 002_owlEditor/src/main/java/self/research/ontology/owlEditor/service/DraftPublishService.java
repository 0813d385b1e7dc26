/*
 * Removes the baseline file of a user's draft session and clears the session's reference to it.
 */
package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;

/** Publishing side of a draft session. */
@Service
public class DraftPublishService {

    private final DraftSessionRepository sessions;

    public DraftPublishService(DraftSessionRepository sessions) {
        this.sessions = sessions;
    }

    /** Deletes the session's baseline file and forgets its path; nothing without a session. */
    public void clearBaseline(String projectId, String userIdOrKey) throws IOException {
        // The file is deleted before the path is cleared, so a failed delete throws with the path
        // still saved. A file that is already gone is no error, and in that case the path is still
        // cleared and saved.
        DraftSession session = sessions.findByProjectIdAndUserId(projectId, userIdOrKey).orElse(null);
        if (session == null || session.getBaselineSnapshotPath() == null) {
            return;
        }
        Files.deleteIfExists(Path.of(session.getBaselineSnapshotPath()));
        session.setBaselineSnapshotPath(null);
        sessions.save(session);
    }
}
