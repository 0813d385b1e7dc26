package self.research.ontology.common;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.FunctionalSyntaxDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.io.StringDocumentTarget;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.SWRLRule;

import self.research.ontology.common.security.InternalToken;
import self.research.ontology.common.security.StrictSecurity;

/**
 * Runs the rules through a remote rule service over a tiny REST boundary: this class only ships it the ontology
 * (rules included) as functional-syntax text and gets back the inferred axioms.
 *
 * <p>Failure is treated as normal: any connection problem answers empty, and the caller then decides how to
 * disclose that honestly.
 */
public final class RestRuleStage implements RuleStage {

	private static final System.Logger LOG = System.getLogger(RestRuleStage.class.getName());
	private static final int CACHE_ENTRIES = 8;
	private static final long RETRY_AFTER_MS = 60_000;

	/** How long to keep retrying while the rule service answers 502 or 503 without being busy. */
	private static final long STARTUP_WAIT_MS = 45_000;

	/**
	 * The busy note set by the most recent {@link #infer} call on this thread, if the engine was busy. Cleared at
	 * every call so it never carries a stale reason.
	 */
	private static final ThreadLocal<String> BUSY_NOTE = new ThreadLocal<>();

	/**
	 * For example, 1 gives "1 rule was not run" and 3 gives "3 rules were not run".
	 */
	public static String busyLimitation(int ruleCount) {
		return "The rule engine is busy. " + ruleCount + " rule" + (ruleCount == 1 ? " was" : "s were")
				+ " not run. Try again in a moment.";
	}

	/** Reason captured during the last {@link #infer}, if any; reading clears it. */
	public static String takeBusyLimitation() {
		// Take-and-clear: a second call without an infer in between returns null.
		String note = BUSY_NOTE.get();
		BUSY_NOTE.remove();
		return note;
	}

	/** BUSY is disclosed to the user, never treated as "no engine present". */
	private static boolean isBusy(HttpResponse<String> response) {
		// Only a 429 or 503 whose body carries a busy flag counts. Whitespace is stripped first so
		// that both "busy":true and "busy": true match.
		if ((response.statusCode() != 429 && response.statusCode() != 503) || response.body() == null) {
			return false;
		}
		String body = response.body().replaceAll("\\s", "");
		return body.contains("\"busy\":true");
	}

	private final String baseUrl;
	private final Duration timeout;
	private final HttpClient client;
	/**
	 * Access order plus removeEldestEntry keeps at most 8 entries and evicts the least recently
	 * read one. A get reorders this map, so every access, reads included, must hold the cache
	 * lock.
	 */
	private final Map<String, Set<OWLAxiom>> cache = new LinkedHashMap<>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Set<OWLAxiom>> eldest) {
			return size() > CACHE_ENTRIES;
		}
	};
	/**
	 * Circuit breaker: until this time, infer answers empty without a request. It is volatile
	 * because any thread may trip it without a lock. Concurrent trips just restart the 60 s
	 * window.
	 */
	private volatile long downUntil;
	/** Shared internal token sent with every request to the rule service. */
	private final String internalToken;

	public RestRuleStage(String baseUrl, Duration timeout) {
		this(baseUrl, timeout, StrictSecurity.PUBLIC_INTERNAL_TOKEN);
	}

	public RestRuleStage(String baseUrl, Duration timeout, String internalToken) {
		// Trailing slashes are removed so the path appended in infer never produces "//". A null
		// URL becomes empty, which makes every infer answer empty.
		this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
		this.timeout = timeout;
		this.internalToken = internalToken == null || internalToken.isBlank()
				? StrictSecurity.PUBLIC_INTERNAL_TOKEN : internalToken;
		this.client = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_1_1)
				.connectTimeout(Duration.ofSeconds(3))
				.build();
	}

	@Override
	public Optional<Set<OWLAxiom>> infer(OWLOntology ontology, Collection<SWRLRule> rules) {
		// Cleared on entry so an early return can never leave the note from an earlier call on
		// this thread.
		BUSY_NOTE.remove();
		if (baseUrl.isEmpty() || System.currentTimeMillis() < downUntil) {
			return Optional.empty();
		}
		try {
			// Only hand over the rules we actually want run; all other axioms go along unchanged.
			Set<SWRLRule> wanted = Set.copyOf(rules);
			OWLOntologyManager copyManager = OWLManager.createOWLOntologyManager();
			OWLOntology forEngine = copyManager.createOntology();
			// Every non-SWRL axiom is kept, those of the imported ontologies included. Only the SWRL
			// rules the caller asked for survive, so the engine cannot fire any others.
			copyManager.addAxioms(forEngine, ontology.importsClosure().flatMap(OWLOntology::axioms).filter(axiom ->
					!(axiom instanceof SWRLRule) || wanted.contains(axiom)));
			StringDocumentTarget target = new StringDocumentTarget();
			copyManager.saveOntology(forEngine, new FunctionalSyntaxDocumentFormat(), target);
			String text = target.toString();
			// The key is the SHA-256 hex of the exact serialized text, so only a byte-identical
			// ontology and rule set hits the cache.
			String key = digest(text);
			synchronized (cache) {
				Set<OWLAxiom> hit = cache.get(key);
				if (hit != null) {
					return Optional.of(hit);
				}
			}
			HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/swrl/infer/ontology-rules"))
					.timeout(timeout)
					.header("Content-Type", "text/plain; charset=UTF-8")
					.header(InternalToken.HEADER, internalToken)
					.POST(HttpRequest.BodyPublishers.ofString(text, StandardCharsets.UTF_8))
					.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// The deadline is fixed after the first answer. Retrying every 3 s gives at most about
			// 15 extra attempts in 45 s, plus the time each request takes.
			long deadline = System.currentTimeMillis() + STARTUP_WAIT_MS;
			// A 502 or 503 without the busy flag is treated as the service still starting. A busy
			// answer leaves the loop at once.
			while ((response.statusCode() == 502 || response.statusCode() == 503)
					&& !isBusy(response)
					&& System.currentTimeMillis() < deadline) {
				Thread.sleep(3_000);
				response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			}
			// Busy does not trip the breaker, so the next call tries again straight away.
			if (isBusy(response)) {
				// The engine declined this time: the rules were not run.
				BUSY_NOTE.set(busyLimitation(rules.size()));
				LOG.log(System.Logger.Level.INFO, "SWRL rule engine is busy (HTTP {0}), {1} rules not run",
						response.statusCode(), rules.size());
				return Optional.empty();
			}
			// Any other non-200 answer opens the breaker for 60 s.
			if (response.statusCode() != 200) {
				LOG.log(System.Logger.Level.WARNING, "SWRL rule engine answered HTTP {0}: {1}", response.statusCode(), abbreviate(response.body()));
				downUntil = System.currentTimeMillis() + RETRY_AFTER_MS;
				return Optional.empty();
			}
			OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
			OWLOntology inferred = manager.loadOntologyFromOntologyDocument(new StringDocumentSource(response.body()));
			// The set is unmodifiable because the same cached instance is handed to every caller
			// that hits this key.
			Set<OWLAxiom> axioms = inferred.axioms().collect(Collectors.toUnmodifiableSet());
			synchronized (cache) {
				cache.put(key, axioms);
			}
			return Optional.of(axioms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Optional.empty();
		} catch (Exception e) {
			LOG.log(System.Logger.Level.WARNING, "SWRL rule engine call failed: {0}", String.valueOf(e));
			downUntil = System.currentTimeMillis() + RETRY_AFTER_MS;
			return Optional.empty();
		}
	}

	@Override
	public String describe() {
		return "SWRLAPI 2.1.3 with Drools 7.74.1 (remote rule service)";
	}

	/** Process-wide instance: one cache, one circuit breaker. */
	private static volatile RestRuleStage shared;

	/**
	 * Double-checked locking; it relies on the field being volatile. The environment is read once,
	 * so later changes to it are ignored by this instance.
	 */
	public static RuleStage shared() {
		if (shared == null) {
			synchronized (RestRuleStage.class) {
				if (shared == null) {
					String url = System.getenv("ONTOCODE_SWRL_URL");
					shared = new RestRuleStage(
							url == null || url.isBlank() ? "http://127.0.0.1:18085" : url,
							Duration.ofSeconds(25),
							System.getenv("ONTOCODE_INTERNAL_TOKEN"));
				}
				return shared;
			}
		}
		return shared;
	}

	private static String abbreviate(String text) {
		// Caps the logged body at 300 characters.
		return text == null ? "" : text.substring(0, Math.min(text.length(), 300));
	}

	private static String digest(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
