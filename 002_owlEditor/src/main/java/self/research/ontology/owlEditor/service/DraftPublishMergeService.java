/*
 * Records and locates the file a draft was started from. writeBaselineFor copies a given file into
 * the baseline folder under the project and key. baselineOf returns the path a user's draft
 * session points at, but only while that file still exists.
 */
package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;

/**
 * The saved starting version (baseline) of a draft: a file copy of the main
 * graph taken when the draft began, kept under the baseline folder.
 */
@Service
public class DraftPublishMergeService {

    private final DraftSessionRepository sessions;
    private final Path baselineDir;

    public DraftPublishMergeService(DraftSessionRepository sessions,
                                    @Value("${ontocode.drafts.baseline-dir}") String baselineDir) {
        this.sessions = sessions;
        // Read once from configuration; every copy made by writeBaselineFor goes under this
        // folder.
        this.baselineDir = Path.of(baselineDir);
    }

    /** The path of the user's saved baseline; empty without a session or a file. */
    public Optional<String> baselineOf(String projectId, String userId) {
        // A session whose baseline path is null maps to empty, and a path whose file was removed
        // is filtered out. Callers therefore never get a path that was not a regular file at the
        // time of the check.
        return sessions.findByProjectIdAndUserId(projectId, userId)
                .map(DraftSession::getBaselineSnapshotPath)
                .filter(path -> Files.isRegularFile(Path.of(path)));
    }

    /** Copies the baseline file for the session under key and returns the copy's path. */
    public String writeBaselineFor(String projectId, String key, String baseline) throws IOException {
        // Example: project p and key k give <baselineDir>/p/k.baseline; a second copy for the same
        // key overwrites the first.
        Path target = baselineDir.resolve(projectId).resolve(key + ".baseline");
        Files.createDirectories(target.getParent());
        Files.copy(Path.of(baseline), target, StandardCopyOption.REPLACE_EXISTING);
        return target.toString();
    }
}
