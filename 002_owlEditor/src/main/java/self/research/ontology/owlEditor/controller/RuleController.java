/*
 * Serves the rules of one project under /api/ontology/{projectId}/rules. The reads (list and
 * export-check) resolve an actor only in draft scope and send any RuntimeException through
 * failure. The writes (create, update and delete) all pass through write, which checks the
 * public-edit gate and resolves the actor, display name and change origin. It then runs the
 * precondition check and the change together inside the project's exclusive lock. The optional
 * collaborators are field-injected with required=false, and each step that needs one is skipped
 * when its bean is absent; migration of older rules runs before list and create.
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.common.preview.PreviewStamp;
import self.research.ontology.owlEditor.service.ChangeOrigin;
import self.research.ontology.owlEditor.service.DraftNotReadyException;
import self.research.ontology.owlEditor.service.MutationPreconditionGuard;
import self.research.ontology.owlEditor.service.ProjectWriteLockRegistry;
import self.research.ontology.owlEditor.service.PublicEditGate;
import self.research.ontology.owlEditor.service.RequestActor;
import self.research.ontology.owlEditor.service.RuleMigrationService;
import self.research.ontology.owlEditor.service.RuleService;
import self.research.ontology.owlEditor.service.RuleWriteAccess;
import self.research.ontology.owlEditor.service.StalePreviewException;
import self.research.ontology.owlEditor.service.SwrlRuleClient;

/**
 * The SWRL rules tab: list, create, edit, and delete rules, either in the draft
 * or in the project itself. Every change runs under the project write lock and
 * the precondition guard.
 *
 * <p>The export check warns when an export would drop rules or run disabled ones.
 */
@RestController
@RequestMapping("/api/ontology/{projectId}/rules")
@CrossOrigin
public class RuleController {

    /**
     * May be null; it is handed to PublicEditGate.refuse as it is, and that call decides what a
     * missing gate means.
     */
    @Autowired(required = false)
    private PublicEditGate publicEditGate;

    private static final Logger log = LoggerFactory.getLogger(RuleController.class);

    /**
     * Required collaborators arrive through the constructor; the optional ones below are injected
     * into fields and may stay null.
     */
    private final RuleService ruleService;
    private final ProjectWriteLockRegistry lockRegistry;
    /**
     * Each null here turns a step off: no precondition check on writes, no migration (list then
     * reports an empty unmigrated list and migrate answers 503), and no write gate on migrate.
     */
    @Autowired(required = false) private MutationPreconditionGuard preconditionGuard;
    @Autowired(required = false) private RuleMigrationService migrationService;
    @Autowired(required = false) private RuleWriteAccess writeAccess;

    public RuleController(RuleService ruleService, ProjectWriteLockRegistry lockRegistry) {
        this.ruleService = ruleService;
        this.lockRegistry = lockRegistry;
    }

    /** A create or update. The delete shares this type with everything but the
     *  user left null. */
    public record RuleRequest(String ruleName, String ruleText, String comment,
                              String category, Boolean enabled, String userId, String username,
                              PreviewStamp precondition, OntologyCrudController.MutationOrigin origin) {}

    /**
     * The change a handler wants made, run inside the lock after the precondition check with the
     * actor, display name and origin already resolved; returning null leaves "rule" out of the
     * response, as delete does.
     */
    private interface Write { Object run(String actor, String username, ChangeOrigin origin) throws Exception; }

    /** The warning the export check shows when disabled rules exist. */
    public static final String DISABLED_WARNING =
            "Other tools ignore the disabled flag and will run these rules.";

    /**
     * Chosen when the format is manchester or omn and the scope holds at least one rule, in place
     * of the disabled-rule warning.
     */
    public static final String MANCHESTER_WARNING =
            "The Manchester export does not include rule names or comments, and disabled rules would run as normal rules in other tools.";

    /** The warning for an OBO export of a project that has rules. */
    public static final String OBO_WARNING =
            "The OBO format does not support rules, so the rules are not included.";

    /**
     * Lists rules from the draft or from the project itself, depending on the draft flag.
     */
    @GetMapping
    public ResponseEntity<?> list(@PathVariable String projectId,
                                  @RequestParam(defaultValue = "false") boolean draft,
                                  @RequestParam(required = false) String userId,
                                  HttpServletRequest http) {
        try {
            // Only a draft list needs an actor; a project-scope list passes null.
            String actor = draft ? RequestActor.forScope(http, userId, true) : null;
            // Rules not yet migrated are moved before listing; those that could not
            // be moved are reported back.
            List<RuleMigrationService.Unmigrated> unmigrated =
                    migrationService == null ? List.of() : migrationService.ensureMigrated(projectId);
            // A LinkedHashMap keeps the keys in this order in the JSON: success, rules,
            // unmigrated.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("success", true);
            body.put("rules", ruleService.list(projectId, draft, actor));
            body.put("unmigrated", unmigrated);
            return ResponseEntity.ok(body);
        } catch (RuntimeException e) {
            return failure(e);
        }
    }

    /**
     * Moves a project's saved rules into the rule table. It sits behind the rule
     * write gate. The result names what was migrated, the duplicates, and what
     * could not be migrated.
     */
    @PostMapping("/migrate")
    public ResponseEntity<?> migrate(@PathVariable String projectId, HttpServletRequest http) {
        // Checked before the write gate, so a server without migration answers 503 even to callers
        // the gate would refuse.
        if (migrationService == null) {
            return ResponseEntity.status(503).body(Map.of("success", false,
                    "error", "Rule migration is not available"));
        }
        // The write gate decides from the Authorization header and the caller's address.
        if (writeAccess != null && http != null) {
            RuleWriteAccess.Decision decision = writeAccess.decide(
                    http.getHeader("Authorization"), http.getRemoteAddr(), projectId);
            if (!decision.allowed()) {
                return ResponseEntity.status(403).body(Map.of("success", false, "error", decision.reason()));
            }
        }
        try {
            // migrate can throw checked exceptions: runtime ones go through failure, and any other
            // is logged and answered with a fixed 500 message.
            RuleMigrationService.Report report = migrationService.migrate(projectId);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("success", true);
            body.put("migrated", report.migrated());
            body.put("duplicates", report.duplicates());
            body.put("unmigrated", report.unmigrated());
            return ResponseEntity.ok(body);
        } catch (RuntimeException e) {
            return failure(e);
        } catch (Exception e) {
            log.error("[RULES] Migration failed for project {}: {}", projectId, e.getMessage(), e);
            return ResponseEntity.status(500).body(Map.of("success", false,
                    "error", "The saved rules could not be moved"));
        }
    }

    /**
     * The export check: lists the disabled rules and the warning, if any, for the
     * chosen format.
     */
    @GetMapping("/export-check")
    public ResponseEntity<?> exportCheck(@PathVariable String projectId,
                                         @RequestParam(defaultValue = "false") boolean draft,
                                         @RequestParam(required = false) String userId,
                                         @RequestParam(required = false) String format,
                                         HttpServletRequest http) {
        try {
            String actor = draft ? RequestActor.forScope(http, userId, true) : null;
            List<Map<String, String>> disabled =
                    ruleService.disabledRules(projectId, draft, actor);
            // A LinkedHashMap is needed because the warning may be null, and Map.of rejects null
            // values.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("disabledRules", disabled);
            // Passed as a supplier so the rules are counted only when exportWarning needs the
            // number.
            body.put("warning", exportWarning(format, disabled,
                    () -> ruleService.ruleCount(projectId, draft, actor)));
            return ResponseEntity.ok(body);
        } catch (RuntimeException e) {
            return failure(e);
        }
    }

    /**
     * Chooses the export warning, or {@code null} when the export is clean. The rule
     * count is asked for only for Manchester and OBO exports.
     */
    static String exportWarning(String format, List<Map<String, String>> disabled,
                                IntSupplier ruleCount) {
        // Format matching ignores case and surrounding spaces, so " OMN " becomes "omn" and counts
        // as Manchester; a null format becomes "" and matches nothing.
        String f = format == null ? "" : format.trim().toLowerCase(Locale.ROOT);
        boolean manchester = f.equals("manchester") || f.equals("omn");
        boolean obo = f.equals("obo");
        // For any other format the count is never read because of short-circuiting. Example:
        // format "obo" with a count of 0 falls through to the disabled check and yields null if no
        // rules are disabled. With a count of 3, OBO_WARNING is returned even when disabled rules
        // exist.
        if ((!manchester && !obo) || ruleCount.getAsInt() <= 0) {
            return disabled.isEmpty() ? null : DISABLED_WARNING;
        }
        // Format warnings take the place of DISABLED_WARNING; they are not combined with it.
        return manchester ? MANCHESTER_WARNING : OBO_WARNING;
    }

    /**
     * Creates a rule in the draft or in the project, through the shared write path.
     */
    @PostMapping
    public ResponseEntity<?> create(@PathVariable String projectId,
                                    @RequestParam(defaultValue = "false") boolean draft,
                                    @RequestBody RuleRequest req,
                                    HttpServletRequest http) {
        // Older rules are migrated before the first create so none are left behind.
        if (migrationService != null) migrationService.ensureMigrated(projectId);
        // The migration above runs before write, so it is outside the project lock and before the
        // public-edit gate, and its list of unmigrated rules is dropped.
        return write(projectId, draft, req, http, (actor, username, origin) ->
                ruleService.create(projectId, draft, actor, username, input(req), origin));
    }

    @PutMapping("/{ruleId}")
    public ResponseEntity<?> update(@PathVariable String projectId,
                                    @PathVariable String ruleId,
                                    @RequestParam(defaultValue = "false") boolean draft,
                                    @RequestBody RuleRequest req,
                                    HttpServletRequest http) {
        // The rule id from the path is passed through unchanged; a rule that cannot be found comes
        // back as 404 through failure.
        return write(projectId, draft, req, http, (actor, username, origin) ->
                ruleService.update(projectId, ruleId, draft, actor, username, input(req), origin));
    }

    /** Deletes a rule through the same write path as an edit. */
    @DeleteMapping("/{ruleId}")
    public ResponseEntity<?> delete(@PathVariable String projectId,
                                    @PathVariable String ruleId,
                                    @RequestParam(defaultValue = "false") boolean draft,
                                    @RequestParam(required = false) String userId,
                                    @RequestParam(required = false) String username,
                                    HttpServletRequest http) {
        // A delete carries only the user fields, so the guard receives a null precondition and the
        // origin resolves to manual.
        RuleRequest req = new RuleRequest(null, null, null, null, null, userId, username, null, null);
        return write(projectId, draft, req, http, (actor, name, origin) -> {
            ruleService.delete(projectId, ruleId, draft, actor, name, origin);
            return null;
        });
    }

    /**
     * The single path for every rule change. It returns early when the public-edit gate refuses,
     * then runs the guard and the change under the project lock, and maps each failure to a
     * status.
     */
    private ResponseEntity<?> write(String projectId, boolean draft, RuleRequest req,
                                    HttpServletRequest http, Write op) {
        // A refusal is returned before the actor is resolved or the lock is taken.
        ResponseEntity<Map<String, Object>> publicEditOff =
                PublicEditGate.refuse(publicEditGate, projectId, draft);
        if (publicEditOff != null) return publicEditOff;

        // The draft flag picks the scope the actor is resolved for, so the same userId can resolve
        // differently in draft and project writes.
        String actor = RequestActor.forScope(http, req.userId(), draft);
        String username = RequestActor.displayName(http, req.username());
        // A tool write names itself through the origin in the body; without one the
        // edit counts as manual.
        ChangeOrigin origin = req.origin() == null
                ? ChangeOrigin.manual()
                : ChangeOrigin.fromTool(req.origin().source(), req.origin().label());
        try {
            // The precondition check sits inside the callable so it runs while the lock is held. A
            // check made before taking the lock would let another write change the project between
            // the check and this change.
            Callable<Object> work = () -> {
                if (preconditionGuard != null) {
                    preconditionGuard.check(projectId, draft, actor, req.precondition());
                }
                return op.run(actor, username, origin);
            };
            // Whatever the Write returns becomes the response's "rule". Exceptions coming out of
            // the lock are matched by the catches below in order, so the two specific 409 cases
            // are tried before the general RuntimeException.
            Object result = lockRegistry.runExclusive(projectId, work);
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("success", true);
            resp.put("draft", draft);
            // Delete returns null, so its response has only success and draft.
            if (result != null) resp.put("rule", result);
            return ResponseEntity.ok(resp);
        } catch (StalePreviewException e) {
            // The stale flag and the reasons let the editor see that the preview the change was
            // based on no longer matches.
            return ResponseEntity.status(409).body(Map.of("success", false, "draft", draft,
                    "stale", true, "error", e.getMessage(), "reasons", e.reasons()));
        } catch (DraftNotReadyException e) {
            // Unlike the same case in failure, this response also echoes the draft flag.
            return ResponseEntity.status(409).body(Map.of("success", false, "draft", draft,
                    "error", e.getMessage(), "draftCopyNotReady", true));
        } catch (RuntimeException e) {
            return failure(e);
        } catch (Exception e) {
            log.error("[RULES] Rule change failed for project {}: {}", projectId, e.getMessage(), e);
            return ResponseEntity.status(500).body(Map.of("success", false,
                    "error", "The rule could not be saved"));
        }
    }

    /**
     * Only the rule fields are copied into RuleInput; enabled is a Boolean and stays null when the
     * body leaves it out.
     */
    private static RuleService.RuleInput input(RuleRequest req) {
        return new RuleService.RuleInput(req.ruleName(), req.ruleText(), req.comment(),
                req.category(), req.enabled());
    }

    /** A validation problem returns its errors and suggestions; a name clash, an
     *  ambiguous name, a missing rule, and an unavailable rule engine each get their
     *  own status. All carry a message the editor can show. */
    private static ResponseEntity<?> failure(RuntimeException e) {
        // The checks run top to bottom and the first match wins, so a type placed after a broader
        // type it belongs to would never be reached.
        if (e instanceof RuleService.InvalidRuleException ire) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("success", false);
            body.put("error", ire.getMessage());
            body.put("errors", ire.errors());
            body.put("suggestions", ire.suggestions());
            // An invalid rule is the only case that answers with a LinkedHashMap carrying both
            // errors and suggestions.
            return ResponseEntity.badRequest().body(body);
        }
        // Name clashes and ambiguous names share 409 and are told apart only by the code field.
        if (e instanceof RuleService.RuleNameTakenException) {
            return ResponseEntity.status(409).body(Map.of("success", false,
                    "error", e.getMessage(), "code", "RULE_NAME_TAKEN"));
        }
        if (e instanceof RuleService.RuleAmbiguousException) {
            return ResponseEntity.status(409).body(Map.of("success", false,
                    "error", e.getMessage(), "code", "RULE_AMBIGUOUS"));
        }
        if (e instanceof RuleService.RuleNotFoundException) {
            return ResponseEntity.status(404).body(Map.of("success", false, "error", e.getMessage()));
        }
        // The single message is also wrapped in an errors list, so the client reads the same field
        // it reads for an invalid rule.
        if (e instanceof IllegalArgumentException) {
            return ResponseEntity.badRequest().body(Map.of("success", false,
                    "error", e.getMessage(), "errors", List.of(e.getMessage())));
        }
        // Reached from list, export-check and migrate; write catches this type itself before
        // calling failure.
        if (e instanceof DraftNotReadyException) {
            return ResponseEntity.status(409).body(Map.of("success", false,
                    "error", e.getMessage(), "draftCopyNotReady", true));
        }
        if (e instanceof SwrlRuleClient.UnavailableException) {
            // TooLargeException gets 413 only when it is also an UnavailableException, because it
            // is tested inside this branch; any other unavailability is 503.
            return ResponseEntity.status(e instanceof SwrlRuleClient.TooLargeException ? 413 : 503)
                    .body(Map.of("success", false, "error", e.getMessage()));
        }
        // Anything unmatched is logged with its stack trace, and the client gets a fixed message
        // rather than the exception's own.
        log.error("[RULES] Rule request failed: {}", e.getMessage(), e);
        return ResponseEntity.status(500).body(Map.of("success", false, "error", "The rule request failed"));
    }
}
