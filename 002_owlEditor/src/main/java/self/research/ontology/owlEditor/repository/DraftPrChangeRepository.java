package self.research.ontology.owlEditor.repository;

import java.util.List;

import self.research.ontology.owlEditor.model.DraftPrChange;

/**
 * Change rows of the PR-centric draft. All operations are scoped to the
 * owning PR.
 */
public interface DraftPrChangeRepository {

    List<DraftPrChange> saveAll(List<DraftPrChange> changes);

    /** All rows of the PR, whatever their snapshot key. */
    List<DraftPrChange> findByPrId(String prId);

    /** Rows of the PR at the given snapshot key. */
    List<DraftPrChange> findByPrIdAndSnapshotKey(String prId, String snapshotKey);

    /**
     * Removes only the PR's rows at that snapshot key; rows at other keys stay.
     */
    void deleteByPrIdAndSnapshotKey(String prId, String snapshotKey);

    /**
     * Removes every row of the PR, whatever its snapshot key.
     */
    void deleteByPrId(String prId);
}
