/*
 * Models one datatype definition row of a project as a Lombok data class. Draft rows carry an
 * owner and may point through replacesId at the shared row they stand in for, and deleted flags a
 * row. copy gives an independent instance of a row.
 */
package self.research.ontology.owlEditor.model;

import java.util.Date;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A datatype definition of a project. A shared row has no owner; a draft row belongs to its
 * owner and may replace a shared row.
 */
@Data
@NoArgsConstructor
public class DatatypeDefinitionEntity {

    private String id;
    private String projectId;
    private String datatypeIri;
    private String expression;
    private String definitionType;
    private Date createdAt;
    private Date updatedAt;
    private boolean draft;
    private String ownerUserId;
    /** The shared row this draft row replaces. */
    private String replacesId;
    private boolean deleted;

    public boolean isOwnedBy(String userId) {
        // A row with no owner is owned by nobody, so isOwnedBy(null) is false for it instead of
        // matching null to null.
        return ownerUserId != null && Objects.equals(ownerUserId, userId);
    }

    /** A detached copy of every field. */
    public DatatypeDefinitionEntity copy() {
        // The copy is field by field, so a field added to the class must be added here too or the
        // copy will lose it.
        DatatypeDefinitionEntity c = new DatatypeDefinitionEntity();
        c.id = id;
        c.projectId = projectId;
        c.datatypeIri = datatypeIri;
        c.expression = expression;
        c.definitionType = definitionType;
        // Date is mutable, so each timestamp gets a new instance, and setting the time on the
        // copy's date leaves the original unchanged.
        c.createdAt = createdAt == null ? null : new Date(createdAt.getTime());
        c.updatedAt = updatedAt == null ? null : new Date(updatedAt.getTime());
        c.draft = draft;
        c.ownerUserId = ownerUserId;
        c.replacesId = replacesId;
        c.deleted = deleted;
        return c;
    }
}
