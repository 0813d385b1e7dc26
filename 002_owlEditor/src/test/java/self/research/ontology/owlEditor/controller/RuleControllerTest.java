/*
 * Drives the rules endpoints under /api/ontology/{project}/rules through MockMvc against the full
 * application context. Before each test the project gets declarations for Person, Adult and
 * hasAge, so rule texts that name them can be parsed. The tests cover the create, list, update,
 * disable and delete cycle; export warnings; rules kept in a user's draft; migrating saved rule
 * rows into the ontology; and the HTTP status for each kind of failure. Two tests build a
 * RuleService by hand with a SwrlRuleClient that either throws on parse or points at loopback port
 * 9. This checks that an unreadable or unreachable rule service becomes an unmigrated row or a
 * 503.
 */
package self.research.ontology.owlEditor.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.jayway.jsonpath.JsonPath;

import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.model.SwrlRuleEntity;
import self.research.ontology.owlEditor.repository.AppMigrationRepository;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.repository.SwrlRuleRepository;
import self.research.ontology.owlEditor.service.DraftTrackingService;
import self.research.ontology.owlEditor.service.OntologyHistoryService;
import self.research.ontology.owlEditor.service.OntologyMutationService;
import self.research.ontology.owlEditor.service.OntologyMutationService.MutationOp;
import self.research.ontology.owlEditor.service.ProjectWriteLockRegistry;
import self.research.ontology.owlEditor.service.RuleMigrationService;
import self.research.ontology.owlEditor.service.RuleService;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.SwrlRuleClient;

/** The rules tab over HTTP; the rule service stand-in must run at ONTOCODE_SWRL_URL. */
@SpringBootTest
class RuleControllerTest {

    /**
     * Namespace of every entity that declarations() adds and of the variable used in the
     * hand-built rule.
     */
    private static final String EX = "http://example.org/rules#";
    /**
     * Uses only the entities that declarations() declares, plus a swrlb built-in, so it parses and
     * creates successfully in every test.
     */
    private static final String ADULT = "Person(?p) ^ hasAge(?p, ?a) ^ swrlb:greaterThan(?a, 17) -> Adult(?p)";

    @Autowired WebApplicationContext context;
    @Autowired OntologyMutationService mutations;
    @Autowired DraftSessionRepository sessions;
    @Autowired SwrlRuleRepository saved;

    /**
     * A random project name, made per test instance, keeps rules, sessions and saved rows from
     * different tests apart in the shared database.
     */
    private final String project = "rules-" + UUID.randomUUID();
    private final String base = "/api/ontology/" + project + "/rules";
    private MockMvc mvc;

    /**
     * The declarations must exist before any rule is posted; a rule naming an undeclared predicate
     * is rejected with 400, as failuresGetTheirOwnStatus shows for Persn.
     */
    @BeforeEach
    void declareTheEntities() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        mutations.apply(project, declarations());
    }

    @Test
    void ruleIsCreatedListedUpdatedDisabledAndDeleted() throws Exception {
        // Creating a rule answers with the stored rule; its generated id is read back so that
        // later requests can address it, and a new rule starts enabled.
        String id = id(mvc.perform(json(post(base), "{\"ruleName\":\"adults\",\"ruleText\":\"" + ADULT + "\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.rule.enabled").value(true)).andReturn()
                .getResponse().getContentAsString());
        mvc.perform(get(base)).andExpect(jsonPath("$.rules[0].ruleText").value(ADULT))
                .andExpect(jsonPath("$.rules[0].id").value(id));
        // With the only rule enabled, an OWL export reports no disabled rules and no warning.
        mvc.perform(get(base + "/export-check").param("format", "owl"))
                .andExpect(jsonPath("$.disabledRules").isEmpty()).andExpect(jsonPath("$.warning").isEmpty());

        // The PUT body carries only enabled and comment; the ruleName in the answer shows that
        // fields left out of the body keep their values.
        mvc.perform(json(put(base + "/" + id), "{\"enabled\":false,\"comment\":\"off for now\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.rule.ruleName").value("adults"))
                .andExpect(jsonPath("$.rule.comment").value("off for now"));
        // Once a rule is disabled, the OWL export check lists it and returns DISABLED_WARNING. The
        // Manchester and OBO checks each return their own format warning.
        mvc.perform(get(base + "/export-check").param("format", "owl"))
                .andExpect(jsonPath("$.disabledRules[0].ruleName").value("adults"))
                .andExpect(jsonPath("$.warning").value(RuleController.DISABLED_WARNING));
        mvc.perform(get(base + "/export-check").param("format", "manchester"))
                .andExpect(jsonPath("$.warning").value(RuleController.MANCHESTER_WARNING));
        mvc.perform(get(base + "/export-check").param("format", "obo"))
                .andExpect(jsonPath("$.warning").value(RuleController.OBO_WARNING));

        // After the delete the list is empty, so the rule is gone for good and not just disabled.
        mvc.perform(delete(base + "/" + id)).andExpect(status().isOk());
        mvc.perform(get(base)).andExpect(jsonPath("$.rules").isEmpty());
    }

    @Test
    void draftRulesStayInTheUsersDraft() throws Exception {
        // The draft copy must be READY before draft requests for ann are served; her draft then
        // gets its own declarations.
        sessions.save(session("ann", DraftCopyStatus.READY));
        mutations.applyDraft(project, "ann", declarations());
        // Passing draft=true with the X-User-Id header sends the rule to ann's draft only.
        mvc.perform(json(post(base).param("draft", "true").header("X-User-Id", "ann"),
                "{\"ruleName\":\"adults\",\"ruleText\":\"" + ADULT + "\"}")).andExpect(status().isOk());

        mvc.perform(get(base).param("draft", "true").header("X-User-Id", "ann"))
                .andExpect(jsonPath("$.rules[*].ruleName", contains("adults")));
        // Without the draft flag the main ontology is read, and it has no rules.
        mvc.perform(get(base)).andExpect(jsonPath("$.rules").isEmpty());

        // Bob's draft copy is still COPYING, so his draft read answers 409 with draftCopyNotReady.
        // Here the user comes from the userId parameter and not from the header.
        sessions.save(session("bob", DraftCopyStatus.COPYING));
        mvc.perform(get(base).param("draft", "true").param("userId", "bob"))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.draftCopyNotReady").value(true));
    }

    @Test
    void savedRulesMoveIntoTheOntologyOnMigrate() throws Exception {
        // One row has text that parses, and one misspells the Person predicate, so one migration
        // can be expected to both move a rule and keep one back.
        saved.save(row("adults", ADULT));
        saved.save(row("broken", "Persn(?p) -> Adult(?p)"));

        mvc.perform(post(base + "/migrate").with(remote("10.1.2.3"))).andExpect(status().isForbidden());
        mvc.perform(post(base + "/migrate")).andExpect(status().isOk())
                .andExpect(jsonPath("$.migrated", contains("adults")))
                .andExpect(jsonPath("$.unmigrated[0].ruleName").value("broken"));
        // After the migration the list shows the migrated rule from the ontology, and still
        // reports the broken row under unmigrated.
        mvc.perform(get(base)).andExpect(jsonPath("$.rules[*].ruleText", contains(ADULT)))
                .andExpect(jsonPath("$.unmigrated[*].ruleName", contains("broken")));
        // A saved rule the ontology holds under the same name is a duplicate, not a name clash.
        saved.save(row("adults", ADULT));
        // A second run finds a row whose name and text match a rule already in the ontology, and
        // reports it under duplicates, not migrated.
        mvc.perform(post(base + "/migrate")).andExpect(jsonPath("$.migrated").isEmpty())
                .andExpect(jsonPath("$.duplicates", contains("adults")));
    }

    @Test
    void unreadableRuleServiceAnswerLeavesTheRowAndTheMigrationOpen(@Autowired SparqlDatasetService dataset,
            @Autowired OntologyHistoryService history, @Autowired DraftTrackingService drafts,
            @Autowired AppMigrationRepository migrations, @Autowired ProjectWriteLockRegistry locks) throws Exception {
        // Every parse call on this client throws IllegalStateException, whatever the text.
        RuleService garbled = new RuleService(dataset, mutations, history, drafts, sessions,
                new SwrlRuleClient("http://127.0.0.1:9", "token") {
                    @Override
                    public Parsed parse(OWLOntology ontology, String ruleText) {
                        throw new IllegalStateException("The rule service's answer could not be read");
                    }
                });
        saved.save(row("adults", ADULT));
        // The migration service is built directly around the failing RuleService, and the row that
        // could not be parsed comes back as its only unmigrated entry.
        assertThat(new RuleMigrationService(saved, migrations, garbled, locks).migrate(project).unmigrated())
                .extracting(RuleMigrationService.Unmigrated::ruleName).containsExactly("adults");
        // The listing uses the context's own RuleService, and it still shows the saved row by
        // name.
        mvc.perform(get(base)).andExpect(jsonPath("$.rules[*].ruleName", contains("adults")));
    }

    @Test
    void listedTextOfARuleNamingAnotherNamespaceReadsBack() throws Exception {
        OWLDataFactory df = OWLManager.getOWLDataFactory();
        OWLClass other = df.getOWLClass(IRI.create("http://other.org/o#C"));
        // The rule has no ruleName, only an rdfs:label of "others"; that label is the name used in
        // the PUT path below.
        mutations.apply(project, List.of(add(df.getOWLDeclarationAxiom(other)), add(df.getSWRLRule(
                Set.of(df.getSWRLClassAtom(df.getOWLClass(IRI.create(EX + "Person")), df.getSWRLVariable(IRI.create(EX + "x")))),
                Set.of(df.getSWRLClassAtom(other, df.getSWRLVariable(IRI.create(EX + "x")))),
                Set.of(df.getRDFSLabel("others"))))));
        String text = JsonPath.read(mvc.perform(get(base)).andReturn().getResponse().getContentAsString(), "$.rules[0].ruleText");
        // A 200 here means the listed text parses again, even with a class outside EX.
        mvc.perform(json(put(base + "/others"), "{\"ruleText\":\"" + text + "\"}")).andExpect(status().isOk());
    }

    @Test
    void failuresGetTheirOwnStatus() throws Exception {
        // The misspelled predicate gives 400, with the error text and Person among the
        // suggestions.
        mvc.perform(json(post(base), "{\"ruleName\":\"x\",\"ruleText\":\"Persn(?p) -> Adult(?p)\"}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.errors[0]").value("Invalid SWRL atom predicate 'Persn'"))
                .andExpect(jsonPath("$.suggestions", hasItem("Person")));
        mvc.perform(json(post(base), "{\"ruleName\":\"adults\",\"ruleText\":\"" + ADULT + "\"}")).andExpect(status().isOk());
        // A different text under a name already taken gives 409 with code RULE_NAME_TAKEN, not an
        // overwrite.
        mvc.perform(json(post(base), "{\"ruleName\":\"adults\",\"ruleText\":\"Adult(?p) -> Person(?p)\"}"))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("RULE_NAME_TAKEN"));
        // An unknown rule name gives 404.
        mvc.perform(json(put(base + "/nope"), "{\"enabled\":false}")).andExpect(status().isNotFound());
        // A rulesFingerprint precondition that no longer matches the current rules gives 409, with
        // stale set and a reason.
        mvc.perform(json(put(base + "/adults"), "{\"enabled\":false,\"precondition\":{\"rulesFingerprint\":\"old\"}}"))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.stale").value(true))
                .andExpect(jsonPath("$.reasons[0]").value("The rules changed since the preview"));
    }

    @Test
    void unreachableRuleServiceAnswers503(@Autowired SparqlDatasetService dataset, @Autowired OntologyHistoryService history,
                                          @Autowired DraftTrackingService drafts, @Autowired ProjectWriteLockRegistry locks)
            throws Exception {
        RuleService offline = new RuleService(dataset, mutations, history, drafts, sessions,
                new SwrlRuleClient("http://127.0.0.1:9", "token"));
        MockMvcBuilders.standaloneSetup(new RuleController(offline, locks)).build()
                .perform(json(post(base), "{\"ruleName\":\"adults\",\"ruleText\":\"" + ADULT + "\"}"))
                .andExpect(status().isServiceUnavailable()).andExpect(jsonPath("$.success").value(false));
    }

    /**
     * Returns one addAxiom operation per declaration: classes Person and Adult and data property
     * hasAge, all in EX.
     */
    private static List<MutationOp> declarations() {
        OWLDataFactory df = OWLManager.getOWLDataFactory();
        return List.of(df.getOWLClass(IRI.create(EX + "Person")), df.getOWLClass(IRI.create(EX + "Adult")),
                df.getOWLDataProperty(IRI.create(EX + "hasAge"))).stream()
                .map(entity -> add(df.getOWLDeclarationAxiom(entity))).toList();
    }

    private static MutationOp add(OWLAxiom axiom) {
        // MutationOp takes fifteen positional arguments; only the operation name and the axiom,
        // the thirteenth argument, are set, and the rest are null.
        return new MutationOp("addAxiom", null, null, null, null, null, null, null, null, null, null, null, axiom, null, null);
    }

    private DraftSession session(String user, DraftCopyStatus status) {
        // The two counts are passed as 0; a random id is set by hand, and the copy status decides
        // whether draft requests are served or refused.
        DraftSession session = new DraftSession(project, user, 0, 0);
        session.setId(UUID.randomUUID().toString());
        session.setCopyStatus(status);
        return session;
    }

    private SwrlRuleEntity row(String name, String text) {
        // Builds an enabled saved-rule row for this test's project, in the shape that the
        // migration reads.
        SwrlRuleEntity row = new SwrlRuleEntity();
        row.setProjectId(project);
        row.setRuleName(name);
        row.setRuleText(text);
        row.setEnabled(true);
        row.setCreatedAt(new Date());
        return row;
    }

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Returns a post-processor that overrides the request's remote address, used to check the
     * local-only rule on migrate.
     */
    private static org.springframework.test.web.servlet.request.RequestPostProcessor remote(String address) {
        return request -> {
            request.setRemoteAddr(address);
            return request;
        };
    }

    private static String id(String body) {
        return JsonPath.read(body, "$.rule.id");
    }
}
