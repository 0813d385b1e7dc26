package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.IssueReport;

/** Issue reports filed by users; lists come newest first. */
public interface IssueReportRepository {

    IssueReport save(IssueReport report);

    Optional<IssueReport> findById(String id);

    List<IssueReport> findByUserEmailOrderByCreatedAtDesc(String userEmail);

    List<IssueReport> findByProjectIdOrderByCreatedAtDesc(String projectId);

    List<IssueReport> findByStatusOrderByCreatedAtDesc(IssueReport.IssueStatus status);

    /** Returns the number of reports deleted. */
    long deleteAllByCreatedAtBefore(Instant cutoff);

    /** Returns the number of reports deleted. */
    long deleteAllByUserEmailOrReporterEmail(String userEmail, String reporterEmail);
}
