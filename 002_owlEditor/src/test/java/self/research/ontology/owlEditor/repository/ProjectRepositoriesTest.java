package self.research.ontology.owlEditor.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.document.ProjectShare;

@SpringBootTest
class ProjectRepositoriesTest {

    @Autowired ProjectRepository projects;
    @Autowired ProjectAccessRepository access;
    @Autowired ProjectShareRepository shares;
    @Autowired WorkspaceRepository workspaces;
    @Autowired UserProjectPreferencesRepository preferences;
    @Autowired JdbcTemplate jdbc;

    @Test
    void projectIsStoredOverwrittenAndCounted() {
        ProjectDocument doc = new ProjectDocument();
        doc.setName("Pizza");
        doc.setOwnerEmail("a@x.org");
        doc.setMetadata(Map.of("imports", List.of("http://example.org/base")));
        doc.setCreatedAt(Instant.parse("2024-01-01T10:00:00Z"));
        String id = projects.save(doc).getId();

        ProjectDocument read = projects.findById(id).orElseThrow();
        assertThat(read.getName()).isEqualTo("Pizza");
        assertThat(read.getCreatedAt()).isEqualTo(doc.getCreatedAt());
        assertThat(projects.findIdsByImportedIri("http://example.org/base")).contains(id);

        // Saving again overwrites every column, nulls included.
        read.setName(null);
        projects.save(read);
        assertThat(projects.findById(id).orElseThrow().getName()).isNull();

        assertThat(projects.incrementMutationVersion(id, Instant.now())).isEqualTo(1);
        assertThat(projects.incrementMutationVersion(id, Instant.now())).isEqualTo(2);
    }

    @Test
    void requireDraftFlagSurvivesMetadataReplacement() {
        String parent = Ids.newObjectId();
        String file = parent + "--main";
        projects.upsertStatus(file, "UPLOADED", "ok", "main.owl", Instant.now());
        projects.setRequireDraftForMembers(file, parent, true, Instant.now());
        assertThat(projects.isRequireDraftForMembers(parent)).isTrue();

        projects.upsertMetadata(file, Map.of("requireDraftForMembers", false, "k", "v"), "UPLOADED", Instant.now());
        assertThat(projects.isRequireDraftForMembers(parent)).isTrue();
        assertThat(projects.findById(file).orElseThrow().getMetadata()).containsEntry("k", "v");

        projects.setRequireDraftForMembers(file, parent, false, Instant.now());
        assertThat(projects.isRequireDraftForMembers(parent)).isFalse();
    }

    @Test
    void accessFollowsOwnershipAndMembership() {
        String row = Ids.newObjectId();
        String project = Ids.newObjectId();
        String ws = Ids.newObjectId();
        jdbc.update("insert into app_user (id, email) values (?, ?)", "u-" + row, row + "@x.org");
        jdbc.update("insert into project (id, project_id, owner_id, workspace_id) values (?, ?, ?, ?)",
                row, project, "u-" + row, ws);
        jdbc.update("insert into project_member (project_row_id, user_id, email, role, position) values (?, ?, ?, ?, 0)",
                row, "m-" + row, "Member@X.org", "EDITOR");
        jdbc.update("insert into workspace (id, workspace_id, owner_id, subscription_plan) values (?, ?, ?, 'team')",
                ws, ws, "u-" + row);
        jdbc.update("insert into workspace_member (workspace_row_id, user_id, role) values (?, ?, 'admin')", ws, "u-" + row);

        assertThat(access.hasAccess("f", project, null, "member@x.org")).isTrue();
        assertThat(access.hasAccess("f", project, "someone", "other@x.org")).isFalse();
        assertThat(access.hasMemberRole(project, "m-" + row, List.of("editor"))).isTrue();
        assertThat(access.accessibleProjects("m-" + row, null).parentIds()).containsExactly(project);
        assertThat(access.findWorkspaceProject(project).orElseThrow())
                .extracting(p -> p.ownerEmail(), p -> p.memberCount()).containsExactly(row + "@x.org", 1);
        assertThat(access.isWorkspaceAdmin(ws, "u-" + row)).isTrue();
        assertThat(workspaces.findByWorkspaceId(ws).orElseThrow().subscriptionPlan()).isEqualTo("team");
    }

    @Test
    void sharedEmailsAreAnArray() {
        ProjectShare share = new ProjectShare();
        share.setProjectId(Ids.newObjectId());
        share.setSharedWithEmails(List.of("a@x.org"));
        share.setPermission("read");
        shares.save(share);

        shares.addSharedEmail(share.getProjectId(), "b@x.org", "", Instant.now());
        ProjectShare added = shares.addSharedEmail(share.getProjectId(), "b@x.org", "write", Instant.now()).orElseThrow();
        assertThat(added.getSharedWithEmails()).containsExactly("a@x.org", "b@x.org");
        assertThat(added.getPermission()).isEqualTo("write");
        assertThat(shares.findBySharedWithEmailsContaining("b@x.org")).extracting(ProjectShare::getId).contains(share.getId());

        assertThat(shares.removeSharedEmail(share.getProjectId(), "a@x.org", Instant.now()).orElseThrow()
                .getSharedWithEmails()).containsExactly("b@x.org");
    }

    @Test
    void preferenceIsOneRowPerUserAndProject() {
        String project = Ids.newObjectId();
        preferences.saveSyncMode("a@x.org", project, "auto", Instant.now());
        String id = preferences.findByUserEmailAndProjectId("a@x.org", project).orElseThrow().id();
        preferences.saveSyncMode("a@x.org", project, "manual", Instant.now());
        assertThat(preferences.findByUserEmailAndProjectId("a@x.org", project).orElseThrow())
                .extracting(p -> p.id(), p -> p.syncMode()).containsExactly(id, "manual");
    }
}
