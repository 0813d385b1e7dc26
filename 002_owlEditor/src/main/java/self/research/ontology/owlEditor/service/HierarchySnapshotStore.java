package self.research.ontology.owlEditor.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.document.HierarchySnapshotDoc;
import self.research.ontology.owlEditor.dto.OntologyDto;
import self.research.ontology.owlEditor.repository.HierarchySnapshotRepository;

/**
 * Stores the hierarchy snapshot of a project. The hierarchy itself is written
 * as a separate JSON payload next to the document.
 */
@Component
public class HierarchySnapshotStore {

    private static final Logger log = LoggerFactory.getLogger(HierarchySnapshotStore.class);

    /** 200 MB. */
    static final int DEFAULT_MAX_PAYLOAD_BYTES = 200 * 1024 * 1024;

    /**
     * ALWAYS writes null fields explicitly, so a null childrenByParent is saved as null rather
     * than omitted.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.ALWAYS);

    private final HierarchySnapshotRepository repository;

    private int maxPayloadBytes = DEFAULT_MAX_PAYLOAD_BYTES;

    public HierarchySnapshotStore(HierarchySnapshotRepository repository) {
        this.repository = repository;
    }

    /** The stored snapshot document as the repository returns it. */
    public Optional<HierarchySnapshotDoc> findRaw(String projectId) {
        // The hierarchy payload is not loaded here.
        return repository.findById(projectId);
    }

    /**
     * The snapshot with its hierarchy loaded when its status is READY or STALE;
     * any other status returns the document as stored. A missing or unreadable
     * hierarchy is treated as no snapshot.
     */
    public Optional<HierarchySnapshotDoc> findById(String projectId) {
        Optional<HierarchySnapshotRepository.Stored> stored = repository.findWithPayload(projectId);
        if (stored.isEmpty()) return Optional.empty();

        HierarchySnapshotDoc doc = stored.get().doc();
        boolean usable = doc.getStatus() == HierarchySnapshotDoc.Status.READY
                || doc.getStatus() == HierarchySnapshotDoc.Status.STALE;
        // Statuses other than READY and STALE are returned without their hierarchy loaded.
        if (!usable) return Optional.of(doc);

        String json = stored.get().payloadJson();
        // A usable status with no payload counts as no snapshot, rather than a snapshot with an
        // empty hierarchy.
        if (json == null) {
            log.warn("[HierarchyIndex] Snapshot for {} has no stored hierarchy; treating as missing", projectId);
            return Optional.empty();
        }
        try {
            Payload payload = MAPPER.readValue(json, Payload.class);
            // The payload's fields replace whatever the document held.
            doc.setTopLevelNodes(payload.topLevelNodes);
            doc.setChildrenByParent(payload.childrenByParent);
            return Optional.of(doc);
        } catch (IOException e) {
            log.warn("[HierarchyIndex] Snapshot for {} unreadable; treating as missing: {}",
                    projectId, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Writes the document together with its hierarchy when one is loaded. A
     * hierarchy above the size limit is rejected.
     */
    public HierarchySnapshotDoc save(HierarchySnapshotDoc doc) {
        String json = null;
        // Either field being non-null counts as a hierarchy. Otherwise json stays null and the
        // document is saved with no payload.
        boolean hasPayload = doc.getTopLevelNodes() != null || doc.getChildrenByParent() != null;
        if (hasPayload) {
            try {
                Payload payload = new Payload();
                payload.topLevelNodes = doc.getTopLevelNodes();
                payload.childrenByParent = doc.getChildrenByParent();
                json = MAPPER.writeValueAsString(payload);
            } catch (IOException e) {
                throw new IllegalStateException("Hierarchy snapshot could not be serialised: " + e.getMessage(), e);
            }
            // The limit is compared with the string's char count. The message rounds down, so
            // 250,000,000 chars reads as 238 MB.
            if (json.length() > maxPayloadBytes) {
                throw new SnapshotTooLargeException(
                        "Hierarchy snapshot is too large to store ("
                                + json.length() / (1024 * 1024) + " MB of hierarchy data)");
            }
        }
        // The size check runs before this write, so an oversized hierarchy leaves the stored
        // snapshot as it was.
        repository.save(doc, json);
        return doc;
    }

    public void deleteById(String projectId) {
        repository.deleteById(projectId);
    }

    /**
     * Thrown when the hierarchy payload exceeds the size limit.
     */
    public static class SnapshotTooLargeException extends RuntimeException {
        public SnapshotTooLargeException(String message) {
            super(message);
        }
    }

    /** The hierarchy fields stored as the snapshot's payload. */
    @SuppressWarnings("unused")
    static class Payload {
        public List<OntologyDto.TreeNode> topLevelNodes;
        /**
         * A payload without this field keeps the empty map, while an explicit null stays null.
         */
        public Map<String, List<OntologyDto.TreeNode>> childrenByParent = new LinkedHashMap<>();
    }
}
