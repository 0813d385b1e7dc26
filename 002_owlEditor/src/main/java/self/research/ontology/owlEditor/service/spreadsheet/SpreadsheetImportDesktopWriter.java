package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.List;

/**
 * The desktop write path of spreadsheet imports: keeps the desktop's in-memory copy of a project in
 * step with its dataset. Only the desktop provides one.
 */
public interface SpreadsheetImportDesktopWriter {

    /** Applies SPARQL updates through the desktop copy; false when it did not apply them. */
    boolean apply(String projectId, List<String> updates);

    /** Writes pending desktop edits to the dataset before it is read. */
    void syncBeforeRead(String projectId);
}
