/*
 * Holds one user-filed issue report: the description and reproduction steps, the project context,
 * the reporter's environment, attachment names and logs. It also holds the key, URL, status and
 * failure reason of its submission to the issue tracker. It can be made through the Lombok builder
 * or the constructors.
 */
package self.research.ontology.owlEditor.model;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A problem a user reported, and what became of its submission to the issue tracker. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IssueReport {

    private String id;
    private String title;
    private String description;
    private String stepsToReproduce;
    private String userEmail;
    private String reporterUsername;
    private String reporterEmail;
    private String projectId;
    private String projectName;
    private String ontologyFilePath;
    private SystemInfo systemInfo;
    private List<String> attachmentFileNames;
    private String errorLogs;
    private String issueType;
    private String priority;
    private Instant createdAt;
    private String issueKey;
    private String issueUrl;
    private IssueStatus status;
    private String failureReason;

    /**
     * The only states a submission can take; a new report's status is null until one is set.
     */
    public enum IssueStatus { PENDING, SUBMITTED, FAILED }

    /** The reporter's environment. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SystemInfo {
        private String browser;
        private String os;
        private String appVersion;
    }
}
