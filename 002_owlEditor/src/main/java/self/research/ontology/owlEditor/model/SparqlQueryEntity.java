/*
 * Stores one named, saved SPARQL query text of a project with its creation and update dates.
 */
package self.research.ontology.owlEditor.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A saved SPARQL query of a project. */
@Data
@NoArgsConstructor
public class SparqlQueryEntity {

    private String id;
    private String projectId;
    private String name;
    private String queryText;
    private Date createdAt;
    private Date updatedAt;
}
