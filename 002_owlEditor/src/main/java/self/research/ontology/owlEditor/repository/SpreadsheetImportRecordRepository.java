package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.SpreadsheetImportRecord;

/** Data access for spreadsheet import records. */
public interface SpreadsheetImportRecordRepository {

    /** Import drafts of a user in a project. */
    List<SpreadsheetImportRecord> findByProjectIdAndUserIdAndDraftTrue(String projectId, String userId);

    /**
     * Keyed by the record id, which is the same id deleteById takes.
     */
    Optional<SpreadsheetImportRecord> findById(String id);

    SpreadsheetImportRecord save(SpreadsheetImportRecord record);

    void deleteById(String id);
}
