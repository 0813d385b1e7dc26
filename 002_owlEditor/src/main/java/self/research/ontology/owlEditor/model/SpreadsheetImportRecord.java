/*
 * Records who imported which file, into the main graph or a draft session, with the triples it
 * added, the counts of added and already-present axioms, and when and by whom the import was
 * rolled back.
 */
package self.research.ontology.owlEditor.model;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One spreadsheet import and the triples it added, kept so the import can be rolled back. */
@Data
@NoArgsConstructor
public class SpreadsheetImportRecord {

    private String id;
    private String projectId;
    private String userId;
    private String username;
    private String fileName;
    private boolean draft;
    private String draftSessionId;
    private Instant createdAt;
    private int axiomCount;
    private int alreadyPresentCount;
    private List<String> addedTriples;
    private boolean rolledBack;
    private Instant rolledBackAt;
    private String rolledBackBy;
}
