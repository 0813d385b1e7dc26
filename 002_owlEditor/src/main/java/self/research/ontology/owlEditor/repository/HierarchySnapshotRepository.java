package self.research.ontology.owlEditor.repository;

import java.util.Optional;

import self.research.ontology.owlEditor.document.HierarchySnapshotDoc;

/**
 * Storage for hierarchy snapshots: a metadata document plus the serialized
 * payload.
 */
public interface HierarchySnapshotRepository {

    /** Reads the snapshot metadata; the caller handles absence. */
    Optional<HierarchySnapshotDoc> findById(String id);

    /** Reads the metadata together with the full serialized payload. */
    Optional<Stored> findWithPayload(String id);

    /** Stores the snapshot metadata and payload together. */
    void save(HierarchySnapshotDoc doc, String payloadJson);

    /**
     * Removes the snapshot with this id. findById and findWithPayload return empty for it
     * afterwards.
     */
    void deleteById(String id);

    /** The metadata plus its full serialized payload. */
    record Stored(HierarchySnapshotDoc doc, String payloadJson) {}
}
