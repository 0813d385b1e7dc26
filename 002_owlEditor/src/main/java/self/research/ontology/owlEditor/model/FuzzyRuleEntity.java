/*
 * Stores one named fuzzy rule of a project as condition and action text with an enabled flag and
 * timestamps, and enabled starts false.
 */
package self.research.ontology.owlEditor.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A fuzzy rule of a project. */
@Data
@NoArgsConstructor
public class FuzzyRuleEntity {

    private String id;
    private String projectId;
    private String name;
    private String condition;
    private String action;
    private boolean enabled;
    private Date createdAt;
    private Date updatedAt;
}
