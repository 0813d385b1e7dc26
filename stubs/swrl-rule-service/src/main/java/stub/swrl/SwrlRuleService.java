// Stands in for the product's SWRL rule service: it runs the rules for real with SWRLAPI and its Drools engine.
package stub.swrl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.FunctionalSyntaxDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.io.StringDocumentTarget;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.swrlapi.core.SWRLRuleEngine;
import org.swrlapi.factory.SWRLAPIFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * {@code POST /api/swrl/infer/ontology-rules}: the body is an ontology in OWL functional syntax; the answer is an
 * ontology document holding the axioms its SWRL rules infer. The X-Ontocode-Internal-Token header must match
 * ONTOCODE_INTERNAL_TOKEN (default "ontocode-internal"). Listens on 127.0.0.1 at the port of ONTOCODE_SWRL_URL
 * (default 18085). Requests are served one at a time.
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
			String presented = exchange.getRequestHeaders().getFirst("X-Ontocode-Internal-Token");
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405, "POST only");
			}
			else if (presented == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
					presented.getBytes(StandardCharsets.UTF_8))) {
				answer(exchange, 401, "internal token required");
			}
			else {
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
		OWLOntologyManager outManager = OWLManager.createOWLOntologyManager();
		OWLOntology out = outManager.createOntology(inferred);
		StringDocumentTarget target = new StringDocumentTarget();
		outManager.saveOntology(out, new FunctionalSyntaxDocumentFormat(), target);
		return target.toString();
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
