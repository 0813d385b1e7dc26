/*
 * Stands up a local HTTP server that plays the rule service for RestRuleStage. The handler counts
 * requests, records the token header and replies with whatever status and body the test last set.
 * stage() points a new RestRuleStage at the server, and the tests read the request count to tell
 * real calls from skipped or cached ones.
 */
package self.research.ontology.common;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;

import com.sun.net.httpserver.HttpServer;

import self.research.ontology.common.rules.RuleExecution;
import self.research.ontology.common.rules.RuleExecutionLimits;
import self.research.ontology.common.rules.RuleExecutionResult.Status;

/** The rule service's answers, played by a local server. */
class RestRuleStageTest {

	private final OWLOntology people = Fixtures.parse(Fixtures.PEOPLE);
	private final List<SWRLRule> rules = people.axioms(AxiomType.SWRL_RULE).toList();
	/**
	 * The handler runs on the server's thread, so these fields are volatile or atomic.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private volatile int status;
	private volatile String answer;
	private volatile String token;
	private HttpServer server;

	@BeforeEach
	void start() throws Exception {
		// Port 0 picks a free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/swrl/infer/ontology-rules", exchange -> {
			requests.incrementAndGet();
			token = exchange.getRequestHeaders().getFirst("X-Ontocode-Internal-Token");
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// The declared length is the byte count of the body encoded as UTF-8.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private RestRuleStage stage() {
		// A 5-second timeout, and a token that the handler should see in the header.
		return new RestRuleStage("http://127.0.0.1:" + server.getAddress().getPort() + "/", Duration.ofSeconds(5), "secret");
	}

	@Test
	void busyAnswerIsDisclosedAndTriedAgainNextTime() {
		status = 429;
		answer = "{\"busy\": true}";
		RestRuleStage stage = stage();

		// A busy answer gives an empty result; the taken message names the 2 rules passed, and a
		// second take returns null because the first one cleared it.
		assertThat(stage.infer(people, rules)).isEmpty();
		assertThat(RestRuleStage.takeBusyLimitation()).isEqualTo("The rule engine is busy. 2 rules were not run. Try again in a moment.");
		assertThat(RestRuleStage.takeBusyLimitation()).isNull();
		// In the run only the swrlb:add rule reaches the engine, because the comparison is
		// translated, so the limitation names 1 rule.
		var result = new RuleExecution(stage, Fixtures::hermit, "HermiT").run(people, "s", RuleExecutionLimits.defaults());
		assertThat(result.status()).isEqualTo(Status.PARTIAL_RULES_SKIPPED);
		assertThat(result.skippedRules().get(0).reason()).isEqualTo("the rule engine was busy");
		assertThat(result.limitations()).containsExactly(RestRuleStage.busyLimitation(1));
		// One request comes from the direct call and one from the run, so a busy answer does not
		// stop the next call; the run itself calls once and then marks the engine down.
		assertThat(requests).hasValue(2);
	}

	@Test
	void failureOpensTheBreakerAndAnswersAreCached() {
		status = 500;
		answer = "boom";
		RestRuleStage broken = stage();
		// After a 500 the second call makes no request, as the request count of 1 shows.
		assertThat(broken.infer(people, rules)).isEmpty();
		assertThat(broken.infer(people, rules)).isEmpty();
		assertThat(requests).hasValue(1);

		status = 200;
		answer = "Prefix(:=<" + Fixtures.T + ">) Prefix(xsd:=<http://www.w3.org/2001/XMLSchema#>)"
				+ " Ontology(DataPropertyAssertion(:ageNextYear :alice \"21\"^^xsd:integer))";
		// A new stage reaches the server again, so the failure of broken does not block it.
		RestRuleStage stage = stage();
		assertThat(stage.infer(people, rules).orElseThrow()).hasSize(1);
		assertThat(stage.infer(people, rules).orElseThrow()).hasSize(1);
		// The total of 2 means the second identical call was answered without a request.
		assertThat(requests).hasValue(2);
		assertThat(token).isEqualTo("secret");
	}
}
