/*
 * Converts an uploaded workbook into displayed cell text per sheet, which AxiomGenerator reads by
 * 0-based row and column. parse checks the extension and wraps every read failure as
 * IllegalArgumentException. workbook walks each sheet with a formatter and a formula evaluator,
 * padding gaps with empty entries so indexes stay aligned.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.stereotype.Service;

/**
 * Reads an uploaded .xlsx or .xls file into the cell text {@link AxiomGenerator} works on.
 * Each cell is read as the text the spreadsheet shows, formulas evaluated.
 */
@Service
public class SpreadsheetParserService {

    /**
     * One sheet: its name and its rows of cell text, both 0-based. Missing rows and cells are
     * empty lists and empty strings.
     */
    public record ParsedSheet(String name, List<List<String>> rows) {

        /** The text of one cell, or "" when the sheet has nothing there. */
        public String cell(int column, int row) {
            // Out-of-range rows and columns read as "", so fixed references past the data are
            // simply empty.
            if (row < 0 || row >= rows.size()) return "";
            List<String> r = rows.get(row);
            return column < 0 || column >= r.size() ? "" : r.get(column);
        }
    }

    /** The sheets of one file, in workbook order. */
    public record ParsedWorkbook(String fileName, List<ParsedSheet> sheets) {

        /** The sheet of that name, ignoring case; a blank name means the first sheet. Null if none. */
        public ParsedSheet sheet(String name) {
            // An empty workbook has no first sheet and gives null.
            if (name == null || name.isBlank()) return sheets.isEmpty() ? null : sheets.get(0);
            // The name is trimmed; with two sheets differing only in case, the first wins.
            return sheets.stream().filter(s -> s.name().equalsIgnoreCase(name.trim())).findFirst().orElse(null);
        }
    }

    /**
     * @param file     the uploaded bytes
     * @param fileName original file name; its extension must be .xlsx or .xls
     * @throws IllegalArgumentException when the file type is not supported or the file cannot be read
     */
    public ParsedWorkbook parse(InputStream file, String fileName) {
        // A null file name falls through to the unsupported-type error.
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        try {
            if (lower.endsWith(".xlsx") || lower.endsWith(".xls")) {
                return new ParsedWorkbook(fileName, workbook(file));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("The file '" + fileName + "' could not be read as a spreadsheet: "
                    + e.getMessage(), e);
        }
        throw new IllegalArgumentException("Only .xlsx and .xls files can be imported");
    }

    private static List<ParsedSheet> workbook(InputStream file) throws IOException {
        List<ParsedSheet> sheets = new ArrayList<>();
        // WorkbookFactory tells .xls from .xlsx by the file's own header.
        try (Workbook wb = WorkbookFactory.create(file)) {
            // The formatter yields the text a cell shows, with number and date formats applied;
            // the evaluator supplies formula results.
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            for (var sheet : wb) {
                List<List<String>> rows = new ArrayList<>();
                // Absent rows still add an empty list, keeping the list index equal to the sheet
                // row index.
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    List<String> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell index, so the bound is exclusive; a
                    // missing row adds no cells, and absent cells add "".
                    for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                        Cell cell = row.getCell(c);
                        // Trimming makes stray blanks around a value read the same as the bare
                        // value.
                        cells.add(cell == null ? "" : formatter.formatCellValue(cell, evaluator).trim());
                    }
                    rows.add(cells);
                }
                sheets.add(new ParsedSheet(sheet.getSheetName(), rows));
            }
        }
        return sheets;
    }
}
