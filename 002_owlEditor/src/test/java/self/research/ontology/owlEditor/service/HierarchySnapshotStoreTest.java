/*
 * Exercises how the snapshot store keeps the hierarchy payload apart from its record. save writes
 * both parts, findRaw returns the record without top-level nodes, and findById loads the nodes
 * back. A payload over the size limit, lowered here by reflection, makes save throw and leaves the
 * earlier payload in place. Saving a raw record changes only the metadata, and findById loads the
 * stored payload only when the status is READY or STALE.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

import self.research.ontology.owlEditor.document.HierarchySnapshotDoc;
import self.research.ontology.owlEditor.dto.OntologyDto.TreeNode;

@SpringBootTest
class HierarchySnapshotStoreTest {

    @Autowired
    HierarchySnapshotStore store;

    @Test
    void savesReadsAndRefusesATooLargeHierarchy() {
        String project = "snap-" + UUID.randomUUID();
        HierarchySnapshotDoc doc = new HierarchySnapshotDoc();
        doc.setProjectId(project);
        doc.setStatus(HierarchySnapshotDoc.Status.READY);
        doc.setTopLevelNodes(List.of(new TreeNode("urn:a", "Animal", true)));
        doc.setChildrenByParent(Map.of("urn:a", List.of(new TreeNode("urn:d", "Dog", false))));
        store.save(doc);

        // The raw read has null top-level nodes even though they were just saved, which shows the
        // hierarchy is stored outside the record.
        assertThat(store.findRaw(project).orElseThrow().getTopLevelNodes()).isNull();
        HierarchySnapshotDoc read = store.findById(project).orElseThrow();
        assertThat(read.getTopLevelNodes()).containsExactly(new TreeNode("urn:a", "Animal", true));
        assertThat(read.getChildrenByParent()).isEqualTo(doc.getChildrenByParent());

        // The IRI alone is over 100 characters, so the payload is bound to exceed the 100-byte
        // limit set next.
        doc.setTopLevelNodes(List.of(new TreeNode("urn:" + "x".repeat(100), "Big", false)));
        ReflectionTestUtils.setField(store, "maxPayloadBytes", 100);
        try {
            assertThatThrownBy(() -> store.save(doc)).isInstanceOf(HierarchySnapshotStore.SnapshotTooLargeException.class);
        } finally {
            ReflectionTestUtils.setField(store, "maxPayloadBytes", HierarchySnapshotStore.DEFAULT_MAX_PAYLOAD_BYTES);
        }
        // The refused save did not overwrite anything: the Animal hierarchy from the first save is
        // still returned.
        assertThat(store.findById(project).orElseThrow().getTopLevelNodes()).extracting(TreeNode::getLabel)
                .containsExactly("Animal");

        // A metadata-only save keeps the stored hierarchy; only READY and STALE load it.
        HierarchySnapshotDoc meta = store.findRaw(project).orElseThrow();
        meta.setStatus(HierarchySnapshotDoc.Status.BUILDING);
        store.save(meta);
        // Under BUILDING, findById leaves the nodes null. The STALE step below shows they were
        // still stored the whole time.
        assertThat(store.findById(project).orElseThrow().getTopLevelNodes()).isNull();
        meta.setStatus(HierarchySnapshotDoc.Status.STALE);
        store.save(meta);
        assertThat(store.findById(project).orElseThrow().getTopLevelNodes()).extracting(TreeNode::getLabel)
                .containsExactly("Animal");
    }
}
