package self.research.ontology.owlEditor.service.spreadsheet.rule;

/**
 * One spreadsheet import rule: the rule applied to a range of cells of a sheet. Columns are
 * letters; rows count from 1.
 */
public record RuleSpec(String sheetName, String startColumn, String endColumn, Integer startRow,
                       Integer endRow, String rule, String comment, boolean active) {}
