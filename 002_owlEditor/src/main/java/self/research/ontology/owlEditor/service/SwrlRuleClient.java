/*
 * Sends rule text and an ontology to a remote SWRL parsing service, and turns the answer into an
 * OWL API SWRL rule or a list of parse errors. parse writes the ontology in OWL functional syntax,
 * keeping its prefixes. It posts that document as the body, with the rule text in the query string
 * and the internal token header. A 422 answer becomes a Parsed holding errors. A 200 answer is
 * loaded as an ontology, and its first SWRL rule is returned. Any other outcome is thrown as
 * UnavailableException, its TooLargeException subtype, or IllegalStateException.
 */
package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.FunctionalSyntaxDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.io.StringDocumentTarget;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLDocumentFormat;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.model.SWRLRule;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.common.security.InternalToken;
import self.research.ontology.common.security.StrictSecurity;

/**
 * The client of the SWRL rule service for reading rule text: the service parses the
 * human-readable SWRL syntax against the entities and prefixes of an ontology. It is found and
 * called as {@link self.research.ontology.common.RestRuleStage} calls it (ONTOCODE_SWRL_URL, the
 * internal token header).
 */
@Component
public class SwrlRuleClient {

    /** The rule service could not be reached or did not answer. */
    public static class UnavailableException extends RuntimeException {
        public UnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The rule service refused the ontology as too large. */
    public static class TooLargeException extends UnavailableException {
        /**
         * As a subtype of UnavailableException, this is also caught by any handler for that type.
         * It carries no cause.
         */
        public TooLargeException(String message) {
            super(message, null);
        }
    }

    /** The rule read from the text, without annotations; or, when the text is no rule, why. */
    public record Parsed(SWRLRule rule, List<String> errors, List<String> suggestions) {
    }

    private final String baseUrl;
    private final String internalToken;
    /**
     * One client serves every call. It forces HTTP/1.1 and gives up connecting after 3 seconds,
     * which is separate from the 25-second timeout on each request in parse.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(3))
            .build();

    public SwrlRuleClient(@Value("${ONTOCODE_SWRL_URL:http://127.0.0.1:18085}") String baseUrl,
                          @Value("${ONTOCODE_INTERNAL_TOKEN:" + StrictSecurity.PUBLIC_INTERNAL_TOKEN + "}") String internalToken) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.internalToken = internalToken;
    }

    /**
     * Parses the rule text against the ontology, which needs to hold only the declarations of the
     * entities the text may name and the prefixes it may use.
     */
    public Parsed parse(OWLOntology ontology, String ruleText) {
        HttpResponse<String> response;
        try {
            FunctionalSyntaxDocumentFormat format = new FunctionalSyntaxDocumentFormat();
            OWLDocumentFormat own = ontology.getFormat();
            // Copying the ontology's own prefixes lets the service resolve prefixed names in the
            // rule text. An ontology whose format has no prefixes is sent without them.
            if (own != null && own.isPrefixOWLDocumentFormat()) {
                format.copyPrefixesFrom(own.asPrefixOWLDocumentFormat());
            }
            StringDocumentTarget document = new StringDocumentTarget();
            ontology.getOWLOntologyManager().saveOntology(ontology, format, document);
            // The rule text travels URL-encoded in the query string, while the ontology document
            // is the request body.
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/swrl/parse/rule?rule="
                            + URLEncoder.encode(ruleText, StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(25))
                    .header("Content-Type", "text/plain; charset=UTF-8")
                    .header(InternalToken.HEADER, internalToken)
                    .POST(HttpRequest.BodyPublishers.ofString(document.toString(), StandardCharsets.UTF_8))
                    .build();
            response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (OWLOntologyStorageException e) {
            // A failure to write the ontology is a local error, not the service being unavailable,
            // so it is thrown as IllegalStateException.
            throw new IllegalStateException("The ontology could not be written for the rule service", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code further up the stack can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new UnavailableException("The rule service call was interrupted", e);
        } catch (IOException e) {
            throw new UnavailableException("The rule service is not available", e);
        }
        // 422: the first line is the error, the others are suggestions.
        if (response.statusCode() == 422) {
            // Blank lines are dropped first. For the body "Bad atom", "", "Try foo(?x)", "Try
            // bar(?x)", errors is ["Bad atom"] and suggestions are the two Try lines. A body with
            // no non-blank lines gives a fixed message and no suggestions.
            List<String> lines = response.body().lines().filter(line -> !line.isBlank()).toList();
            return new Parsed(null, lines.isEmpty() ? List.of("The rule text is not valid") : lines.subList(0, 1),
                    lines.isEmpty() ? List.of() : lines.subList(1, lines.size()));
        }
        if (response.statusCode() == 413) {
            throw new TooLargeException("The ontology is too large for the rule service");
        }
        if (response.statusCode() != 200) {
            // Any status other than 200, 413 and 422 counts as the service being unavailable, with
            // no cause attached.
            throw new UnavailableException("The rule service answered HTTP " + response.statusCode(), null);
        }
        try {
            // A fresh manager loads the answer, apart from the caller's ontology and its manager.
            OWLOntology answer = OWLManager.createOWLOntologyManager()
                    .loadOntologyFromOntologyDocument(new StringDocumentSource(response.body()));
            SWRLRule rule = answer.axioms(AxiomType.SWRL_RULE).findFirst()
                    .orElseThrow(() -> new IllegalStateException("The rule service answered no rule"));
            // Annotations are dropped from the returned rule. When the answer holds several rules,
            // only the first one found is used.
            return new Parsed(rule.getAxiomWithoutAnnotations(), List.of(), List.of());
        } catch (OWLOntologyCreationException e) {
            throw new IllegalStateException("The rule service's answer could not be read", e);
        }
    }
}
