// Stands in for the product's SWRL rule service: it runs the rules for real with SWRLAPI and its Drools engine.
package stub.swrl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.FunctionalSyntaxDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.io.StringDocumentTarget;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.SWRLRule;
import org.swrlapi.core.SWRLRuleEngine;
import org.swrlapi.factory.SWRLAPIFactory;
import org.swrlapi.parser.SWRLParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * {@code POST /api/swrl/infer/ontology-rules}: the body is an ontology in OWL functional syntax; the answer is an
 * ontology document holding the axioms its SWRL rules infer. The X-Ontocode-Internal-Token header must match
 * ONTOCODE_INTERNAL_TOKEN (default "ontocode-internal"). Listens on 127.0.0.1 at the port of ONTOCODE_SWRL_URL
 * (default 18085). Requests are served one at a time. {@code POST /api/swrl/parse/rule} reads rule text (see
 * {@link #parseRule}).
 */
public final class SwrlRuleService {

	private SwrlRuleService() {
	}

	public static void main(String[] args) throws Exception {
		String url = System.getenv("ONTOCODE_SWRL_URL");
		int port = url == null || url.isBlank() ? -1 : URI.create(url).getPort();
		String token = System.getenv("ONTOCODE_INTERNAL_TOKEN");
		String expected = token == null || token.isBlank() ? "ontocode-internal" : token;
		// The first run compiles the engine's rule base; doing it here keeps the first request fast.
		infer(new ByteArrayInputStream("Ontology()".getBytes(StandardCharsets.UTF_8)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port > 0 ? port : 18085), 16);
		server.createContext("/api/swrl/infer/ontology-rules", exchange -> {
			if (!refused(exchange, expected)) {
				String inferred;
				try {
					inferred = infer(exchange.getRequestBody());
				}
				catch (Exception e) {
					answer(exchange, 400, String.valueOf(e));
					return;
				}
				answer(exchange, 200, inferred);
			}
		});
		server.createContext("/api/swrl/parse/rule", exchange -> {
			if (!refused(exchange, expected)) {
				// The body's own length counts, whatever Content-Length claims.
				byte[] body = exchange.getRequestBody().readNBytes((int) MAX_ONTOLOGY_BYTES + 1);
				if (body.length > MAX_ONTOLOGY_BYTES) {
					answer(exchange, 413, "ontology too large");
				}
				else {
					parseRule(exchange, body);
				}
			}
		});
		server.start();
		System.out.println("SWRL rule service stand-in listening on " + server.getAddress());
	}

	/** Runs every SWRL rule of the ontology with the Drools engine and returns what they infer. */
	static String infer(InputStream body) throws Exception {
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLOntology ontology = manager.loadOntologyFromOntologyDocument(new StringDocumentSource(
				new String(body.readAllBytes(), StandardCharsets.UTF_8)));
		SWRLRuleEngine engine = SWRLAPIFactory.createSWRLRuleEngine(ontology);
		engine.run();
		// A rule head concludes assertions about individuals; the rest the engine reports are OWL 2 RL tautologies.
		Set<OWLAxiom> inferred = engine.getInferredOWLAxioms().stream()
				.filter(axiom -> axiom.isOfType(AxiomType.ABoxAxiomTypes)).collect(Collectors.toSet());
		return functional(inferred);
	}

	/** The axioms as an ontology document in OWL functional syntax. */
	private static String functional(Set<OWLAxiom> axioms) throws Exception {
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		StringDocumentTarget target = new StringDocumentTarget();
		manager.saveOntology(manager.createOntology(axioms), new FunctionalSyntaxDocumentFormat(), target);
		return target.toString();
	}

	/** Answers 405 to anything but POST and 401 without the internal token; true when it did. */
	private static boolean refused(HttpExchange exchange, String expected) throws IOException {
		String presented = exchange.getRequestHeaders().getFirst("X-Ontocode-Internal-Token");
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "POST only");
			return true;
		}
		if (presented == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				presented.getBytes(StandardCharsets.UTF_8))) {
			answer(exchange, 401, "internal token required");
			return true;
		}
		return false;
	}

	/** The largest ontology the parse endpoint reads. */
	static final long MAX_ONTOLOGY_BYTES = 32L << 20;

	/**
	 * {@code POST /api/swrl/parse/rule?rule=...}: parses the rule text (human-readable SWRL syntax) against the
	 * ontology of the body, in OWL functional syntax, whose default prefix names need no prefix. The answer is an
	 * ontology document holding the rule; or 422 with the error on the first line and suggested names on the others.
	 */
	static void parseRule(HttpExchange exchange, byte[] body) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String rule = query == null || !query.startsWith("rule=") ? ""
				: URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
		SWRLRuleEngine engine;
		try {
			OWLOntology ontology = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(
					new StringDocumentSource(new String(body, StandardCharsets.UTF_8)));
			engine = SWRLAPIFactory.createSWRLRuleEngine(ontology);
		}
		catch (Exception e) {
			answer(exchange, 400, String.valueOf(e));
			return;
		}
		SWRLRule parsed;
		try {
			parsed = engine.createSWRLParser().parseSWRLRule(rule, false, "rule", "")
					.orElseThrow(() -> new SWRLParseException("Incomplete rule"));
		}
		catch (SWRLParseException e) {
			StringBuilder text = new StringBuilder(String.valueOf(e.getMessage()));
			// An unknown name is quoted in the message: suggest the names that share its longest known start.
			Matcher name = Pattern.compile("'([^']+)'").matcher(String.valueOf(e.getMessage()));
			if (name.find()) {
				for (int end = name.group(1).length(); end > 0; end--) {
					List<String> names = engine.createSWRLAutoCompleter().getCompletions(name.group(1).substring(0, end));
					if (!names.isEmpty()) {
						names.stream().limit(5).forEach(n -> text.append('\n').append(n));
						break;
					}
				}
			}
			answer(exchange, 422, text.toString());
			return;
		}
		try {
			answer(exchange, 200, functional(Set.of(parsed)));
		}
		catch (Exception e) {
			answer(exchange, 500, String.valueOf(e));
		}
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
