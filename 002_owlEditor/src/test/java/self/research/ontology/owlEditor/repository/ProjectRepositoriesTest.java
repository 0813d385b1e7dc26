/*
 * Integration tests for the project, share and user-preference repositories, run in the Spring
 * Boot context. They cover full-row saves and the targeted upserts that change one part of a row
 * while keeping the rest, such as the draft flag, the owner fields, the shared email array and the
 * per-user sync mode.
 */
package self.research.ontology.owlEditor.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.document.ProjectShare;

@SpringBootTest
class ProjectRepositoriesTest {

    @Autowired ProjectRepository projects;
    @Autowired ProjectShareRepository shares;
    @Autowired UserProjectPreferencesRepository preferences;

    @Test
    void projectIsStoredOverwrittenAndCounted() {
        ProjectDocument doc = new ProjectDocument();
        doc.setName("Pizza");
        doc.setOwnerEmail("a@x.org");
        doc.setMetadata(Map.of("imports", List.of("http://example.org/base")));
        doc.setCreatedAt(Instant.parse("2024-01-01T10:00:00Z"));
        // The id is taken from the saved document, because the entity is created without one.
        String id = projects.save(doc).getId();

        ProjectDocument read = projects.findById(id).orElseThrow();
        assertThat(read.getName()).isEqualTo("Pizza");
        // createdAt must round-trip exactly, at whole-second precision here.
        assertThat(read.getCreatedAt()).isEqualTo(doc.getCreatedAt());
        // The project is found through the IRI listed under imports in its metadata map.
        assertThat(projects.findIdsByImportedIri("http://example.org/base")).contains(id);

        // Saving again overwrites every column, nulls included.
        read.setName(null);
        projects.save(read);
        assertThat(projects.findById(id).orElseThrow().getName()).isNull();

        // The mutation version of a newly saved project starts at zero, so the increments return 1
        // and then 2.
        assertThat(projects.incrementMutationVersion(id, Instant.now())).isEqualTo(1);
        assertThat(projects.incrementMutationVersion(id, Instant.now())).isEqualTo(2);
    }

    @Test
    void requireDraftFlagSurvivesMetadataReplacement() {
        String parent = Ids.newObjectId();
        // The file row id is built from the parent id. setRequireDraftForMembers is given both
        // ids, but the flag is read back by parent id alone.
        String file = parent + "--main";
        projects.upsertStatus(file, "UPLOADED", "ok", "main.owl", Instant.now());
        projects.setRequireDraftForMembers(file, parent, true, Instant.now());
        assertThat(projects.isRequireDraftForMembers(parent)).isTrue();

        // A metadata replacement that includes requireDraftForMembers set to false must leave the
        // flag true, while the other keys are still stored. Only setRequireDraftForMembers may
        // change the flag.
        projects.upsertMetadata(file, Map.of("requireDraftForMembers", false, "k", "v"), "UPLOADED", Instant.now());
        assertThat(projects.isRequireDraftForMembers(parent)).isTrue();
        assertThat(projects.findById(file).orElseThrow().getMetadata()).containsEntry("k", "v");

        projects.setRequireDraftForMembers(file, parent, false, Instant.now());
        assertThat(projects.isRequireDraftForMembers(parent)).isFalse();
    }

    @Test
    void ownerGivenToAnExistingRowIsKept() {
        String id = Ids.newObjectId();
        projects.upsertStatus(id, "IMPORTING", "Importing", "main.owl", Instant.now());
        // Upserting onto a row made by upsertStatus must still write the owner email and the owner
        // id.
        projects.upsertProjectMetadata(id, "READY", "Ready", "main.owl", null, "a@x.org", "u1", null, null, Instant.now());
        assertThat(projects.findById(id).orElseThrow())
                .extracting(ProjectDocument::getOwnerEmail, ProjectDocument::getOwnerId).containsExactly("a@x.org", "u1");
    }

    @Test
    void sharedEmailsAreAnArray() {
        ProjectShare share = new ProjectShare();
        share.setProjectId(Ids.newObjectId());
        share.setSharedWithEmails(List.of("a@x.org"));
        share.setPermission("read");
        shares.save(share);

        // b is added twice, first with a blank permission and then with write. The list still
        // holds b only once, and the second call's write permission is the one kept.
        shares.addSharedEmail(share.getProjectId(), "b@x.org", "", Instant.now());
        ProjectShare added = shares.addSharedEmail(share.getProjectId(), "b@x.org", "write", Instant.now()).orElseThrow();
        assertThat(added.getSharedWithEmails()).containsExactly("a@x.org", "b@x.org");
        assertThat(added.getPermission()).isEqualTo("write");
        assertThat(shares.findBySharedWithEmailsContaining("b@x.org")).extracting(ProjectShare::getId).contains(share.getId());

        // Removal returns the updated share, with only b left in the array.
        assertThat(shares.removeSharedEmail(share.getProjectId(), "a@x.org", Instant.now()).orElseThrow()
                .getSharedWithEmails()).containsExactly("b@x.org");
    }

    @Test
    void preferenceIsOneRowPerUserAndProject() {
        String project = Ids.newObjectId();
        preferences.saveSyncMode("a@x.org", project, "auto", Instant.now());
        String id = preferences.findByUserEmailAndProjectId("a@x.org", project).orElseThrow().id();
        // The second save updates the same row: the id stays the same and only the sync mode
        // changes to manual.
        preferences.saveSyncMode("a@x.org", project, "manual", Instant.now());
        assertThat(preferences.findByUserEmailAndProjectId("a@x.org", project).orElseThrow())
                .extracting(p -> p.id(), p -> p.syncMode()).containsExactly(id, "manual");
    }
}
