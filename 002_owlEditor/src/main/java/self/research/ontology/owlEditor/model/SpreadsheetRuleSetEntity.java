/*
 * Holds a named and described list of spreadsheet import rules for a project, with who created it
 * and who last updated it.
 */
package self.research.ontology.owlEditor.model;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/** A named set of spreadsheet import rules of a project. */
@Data
@NoArgsConstructor
public class SpreadsheetRuleSetEntity {

    private String id;
    private String projectId;
    private String name;
    private String description;
    private List<RuleSpec> rules;
    private String createdBy;
    private String createdByUserId;
    private String updatedBy;
    /**
     * Both dates default to construction time, so a new set has timestamps before any setter runs,
     * and setting other fields does not change updatedAt.
     */
    private Date createdAt = new Date();
    private Date updatedAt = new Date();
}
