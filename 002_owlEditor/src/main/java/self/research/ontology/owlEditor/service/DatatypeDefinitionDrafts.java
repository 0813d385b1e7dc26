/*
 * Merges the shared datatype definition rows with one user's draft rows into the single list that
 * user sees.
 */
package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;

/** How a user's draft datatype definitions show over the shared ones. */
public final class DatatypeDefinitionDrafts {

    private DatatypeDefinitionDrafts() {
    }

    /**
     * An override stands in place of the shared row it replaces, and a deleted
     * override hides it. The user's other drafts are added, deleted ones left
     * out. Newest first by createdAt; an override keeps its shared row's.
     */
    public static List<DatatypeDefinitionEntity> visible(List<DatatypeDefinitionEntity> shared,
                                                         List<DatatypeDefinitionEntity> mine) {
        // Keyed by the id of the shared row each override replaces; a second override of the same
        // row replaces the first one in the map.
        Map<String, DatatypeDefinitionEntity> overrides = new HashMap<>();
        List<DatatypeDefinitionEntity> result = new ArrayList<>();
        for (DatatypeDefinitionEntity row : mine) {
            if (row.getReplacesId() != null) {
                overrides.put(row.getReplacesId(), row);
            } else if (!row.isDeleted()) {
                result.add(row);
            }
        }
        // Example: shared rows 1 and 2 with drafts X replacing 1, a deleted Z replacing 2, and a
        // plain Y give Y and X, and nothing for row 2. Removing each match leaves in the map only
        // the overrides that have no shared row.
        for (DatatypeDefinitionEntity row : shared) {
            DatatypeDefinitionEntity override = overrides.remove(row.getId());
            DatatypeDefinitionEntity shown = override == null ? row : override;
            if (!shown.isDeleted()) {
                result.add(shown);
            }
        }
        // An override whose shared row is gone shows as a plain draft, as promote treats it.
        overrides.values().stream().filter(row -> !row.isDeleted()).forEach(result::add);
        // Rows with no createdAt go last rather than failing the sort.
        result.sort(Comparator.comparing(DatatypeDefinitionEntity::getCreatedAt,
                Comparator.nullsLast(Comparator.<Date>reverseOrder())));
        return result;
    }
}
