/*
 * Stores one named SWRL rule of a project as rule text with a comment, a category, an enabled flag
 * and timestamps.
 */
package self.research.ontology.owlEditor.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A SWRL rule of a project. */
@Data
@NoArgsConstructor
public class SwrlRuleEntity {

    private String id;
    private String projectId;
    private String ruleName;
    private String ruleText;
    private String comment;
    private String category;
    private boolean enabled;
    private Date createdAt;
    private Date updatedAt;
}
