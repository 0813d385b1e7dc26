/*
 * Runs the cache repositories against the database: per-class detail documents written only when
 * missing, entity usage replaced on each rebuild, and a top-level class cache entry that finders
 * hide once its expiry passes. Each test uses a fresh project id so that rows do not collide.
 */
package self.research.ontology.owlEditor.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.owlEditor.document.ClassDetailDocument;
import self.research.ontology.owlEditor.document.EntityUsageDocument;
import self.research.ontology.owlEditor.document.TopLevelClassCacheDoc;
import self.research.ontology.owlEditor.dto.OntologyDto;

@SpringBootTest
class CacheRepositoriesTest {

    @Autowired ClassDetailRepository classDetails;
    @Autowired EntityUsageRepository usages;
    @Autowired TopLevelClassCacheRepository topLevel;

    @Test
    void classDetailsAreWrittenOnlyWhenAbsent() {
        String project = Ids.newObjectId();
        List<ClassDetailDocument> docs = new ArrayList<>();
        // Every one of the 1001 documents is new, so the returned count must cover them all.
        for (int i = 0; i < 1001; i++) docs.add(new ClassDetailDocument(project, "c" + i, Map.of("i", i), false, i));
        assertThat(classDetails.saveAllIfAbsent(docs)).isEqualTo(1001);

        // c1 already exists and new does not, so only one row is written, and c1 keeps its
        // original details {i=1}.
        assertThat(classDetails.saveAllIfAbsent(List.of(new ClassDetailDocument(project, "c1", Map.of(), true, 0),
                new ClassDetailDocument(project, "new", Map.of(), true, 0)))).isEqualTo(1);
        assertThat(classDetails.findByProjectIdAndClassIri(project, "c1").orElseThrow().getDetails()).isEqualTo(Map.of("i", 1));

        // Plain save overwrites every field of an existing class, unlike saveAllIfAbsent.
        classDetails.save(new ClassDetailDocument(project, "c1", Map.of("x", "y"), true, 9));
        assertThat(classDetails.findByProjectIdAndClassIri(project, "c1").orElseThrow())
                .isEqualTo(new ClassDetailDocument(project, "c1", Map.of("x", "y"), true, 9));
    }

    @Test
    void entityUsageIsOverwrittenOnRebuild() {
        String project = Ids.newObjectId();
        usages.saveAll(List.of(new EntityUsageDocument(project, "e", 1, 10, List.of(Map.of("k", "v")))));
        // A second save for the same project and entity replaces the first in full, including the
        // now empty list.
        usages.saveAll(List.of(new EntityUsageDocument(project, "e", 2, 20, List.of())));
        assertThat(usages.findByProjectIdAndEntityIri(project, "e").orElseThrow())
                .isEqualTo(new EntityUsageDocument(project, "e", 2, 20, List.of()));
    }

    @Test
    void topLevelEntryIsHiddenOnceExpired() {
        String project = Ids.newObjectId();
        TopLevelClassCacheDoc doc = new TopLevelClassCacheDoc();
        doc.setProjectId(project);
        doc.setNodes(List.of(new OntologyDto.TreeNode("http://x/A", "A", false)));
        doc.setComputedWithLimit(50);
        doc.setExpiresAt(new Date(System.currentTimeMillis() + 60_000));
        topLevel.save(doc);
        assertThat(topLevel.findById(project).orElseThrow()).isEqualTo(doc);

        // Moving the expiry one millisecond into the past is enough for the finder to return
        // nothing, without deleting anything.
        doc.setExpiresAt(new Date(System.currentTimeMillis() - 1));
        topLevel.save(doc);
        assertThat(topLevel.findById(project)).isEmpty();
    }
}
