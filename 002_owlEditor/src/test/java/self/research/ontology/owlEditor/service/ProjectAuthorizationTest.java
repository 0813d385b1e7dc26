/*
 * Tests how project access is decided from the X-User-Id and X-User-Email headers. Owners and
 * members pass; a known user who is not a member gets 403, and a caller with no identity gets 401.
 * Only the owner passes the owner check. The static project and caller helpers seed project,
 * member and file rows with plain SQL and build the requests; ImportReferenceUpdaterTest reuses
 * them.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

import self.research.ontology.owlEditor.config.CallerIdentity;

@SpringBootTest
class ProjectAuthorizationTest {

    @Autowired
    ProjectAuthorization authorization;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void ownerMemberAndStrangerAreToldApart() {
        // An eight-character random suffix keeps every id and email of the run distinct.
        String s = UUID.randomUUID().toString().substring(0, 8);
        String shared = project(jdbc, s, "P", "owner");
        // This member row has no user id and an email starting with a capital G. The guest caller
        // sends it in lower case and is still let in, so the email match ignores case.
        jdbc.update("insert into project_member (project_row_id, user_id, email, role, position) values"
                + " (?, null, ?, 'EDITOR', 1)", "row-P" + s, "Guest-" + s + "@example.org");
        String alone = project(jdbc, s, "Q", "owner");
        // A known user with no membership in either project.
        jdbc.update("insert into app_user (id, email) values (?, ?)", "stranger" + s, "stranger" + s + "@example.org");

        MockHttpServletRequest owner = caller("owner" + s, null);
        MockHttpServletRequest guest = caller(null, "guest-" + s + "@example.org");
        MockHttpServletRequest stranger = caller("stranger" + s, "stranger" + s + "@example.org");

        assertThat(authorization.noAccessTo(owner, shared)).isEmpty();
        assertThat(authorization.noAccessTo(guest, shared)).isEmpty();
        assertThat(status(authorization.noAccessTo(stranger, shared))).isEqualTo(HttpStatus.FORBIDDEN);
        // A request with no identity headers gets UNAUTHORIZED rather than FORBIDDEN.
        assertThat(status(authorization.noAccessTo(new MockHttpServletRequest(), shared)))
                .isEqualTo(HttpStatus.UNAUTHORIZED);

        assertThat(authorization.notOwnerOf(owner, shared)).isEmpty();
        // The guest is only an EDITOR, so the owner check refuses it.
        assertThat(status(authorization.notOwnerOf(guest, shared))).isEqualTo(HttpStatus.FORBIDDEN);

        // A file of P whose id does not start with "P--" is P's by its project_id in the single check;
        // the list filter goes by the "--" convention and the caller's own files only.
        String other = "other" + s;
        // The file belongs to project P by its project_id column, but its id lacks the "P" + s +
        // "--" prefix.
        jdbc.update("insert into ontology_file (id, name, project_id, owner_id) values (?, ?, ?, ?)",
                other, "other " + s, "P" + s, "owner" + s);
        assertThat(authorization.noAccessTo(guest, other)).isEmpty();
        assertThat(authorization.accessibleAmong(
                CallerIdentity.of(guest), List.of(alone, shared, other)))
                .containsExactly(shared);
        // Shared because P has a member besides its owner, while Q has only its owner row.
        assertThat(authorization.isShared(shared)).isTrue();
        assertThat(authorization.isShared(alone)).isFalse();
    }

    /** A project {@code name + s} owned by {@code owner + s}, with one file row; returns the file id. */
    static String project(JdbcTemplate jdbc, String s, String name, String owner) {
        // "on conflict do nothing" lets one owner have several projects;
        // ImportReferenceUpdaterTest creates two for each owner.
        jdbc.update("insert into app_user (id, email) values (?, ?) on conflict do nothing",
                owner + s, owner + s + "@example.org");
        // The row id "row-" + name + s is what project_member rows refer to, while the project id
        // is name + s.
        jdbc.update("insert into project (id, project_id, owner_id, workspace_id) values (?, ?, ?, ?)",
                "row-" + name + s, name + s, owner + s, "W" + s);
        jdbc.update("insert into project_member (project_row_id, user_id, email, role, position) values"
                + " (?, ?, ?, 'OWNER', 0)", "row-" + name + s, owner + s, owner + s + "@example.org");
        // The file id follows the project-id-plus-"--" pattern that the list filter relies on.
        String file = name + s + "--main";
        jdbc.update("insert into ontology_file (id, name, project_id, owner_id, owner_email) values (?, ?, ?, ?, ?)",
                file, name + " " + s, name + s, owner + s, owner + s + "@example.org");
        return file;
    }

    /**
     * Adds a header only for a non-null argument, so a caller can carry an id, an email, both or
     * neither.
     */
    static MockHttpServletRequest caller(String userId, String email) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (userId != null) {
            request.addHeader("X-User-Id", userId);
        }
        if (email != null) {
            request.addHeader("X-User-Email", email);
        }
        return request;
    }

    /**
     * Null when access is granted, otherwise the status of the denial.
     */
    private static HttpStatus status(Optional<AccessDenial> denial) {
        return denial.map(AccessDenial::status).orElse(null);
    }
}
