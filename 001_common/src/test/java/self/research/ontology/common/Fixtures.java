/*
 * Gives the tests small ontologies: parse wraps a list of axioms in fixed prefixes and one
 * ontology IRI, PEOPLE is the shared rule scenario, and hermit creates a HermiT reasoner over a
 * given ontology.
 */
package self.research.ontology.common;

import org.semanticweb.HermiT.ReasonerFactory;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.reasoner.OWLReasoner;

/** Small ontologies in functional syntax for the tests. */
public final class Fixtures {

	/**
	 * The namespace that ":" maps to in parse; tests build IRIs as T plus a local name.
	 */
	public static final String T = "http://example.org/t#";

	/** alice is a Person aged 20; a comparison rule makes adults, an engine rule adds one to the age. */
	public static final String PEOPLE = """
			Declaration(Class(:Person)) Declaration(Class(:Adult)) Declaration(Class(:Aged))
			Declaration(DataProperty(:age)) Declaration(DataProperty(:ageNextYear))
			Declaration(NamedIndividual(:alice))
			ClassAssertion(:Person :alice)
			DataPropertyAssertion(:age :alice "20"^^xsd:integer)
			DataPropertyDomain(:ageNextYear :Aged)
			DLSafeRule(Annotation(rdfs:label "adult") Body(ClassAtom(:Person Variable(:x))
			  DataPropertyAtom(:age Variable(:x) Variable(:a))
			  BuiltInAtom(swrlb:greaterThanOrEqual Variable(:a) "18"^^xsd:integer)) Head(ClassAtom(:Adult Variable(:x))))
			DLSafeRule(Annotation(rdfs:label "next year") Annotation(<http://ontocode.org/ns#ruleId> "r-next")
			  Body(ClassAtom(:Person Variable(:x)) DataPropertyAtom(:age Variable(:x) Variable(:a))
			  BuiltInAtom(swrlb:add Variable(:n) Variable(:a) "1"^^xsd:integer))
			  Head(DataPropertyAtom(:ageNextYear Variable(:x) Variable(:n))))
			""";

	private Fixtures() {
	}

	/**
	 * Each call uses a new manager, so the parsed ontologies never share one.
	 */
	public static OWLOntology parse(String axioms) {
		try {
			return OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(new StringDocumentSource(
					"Prefix(:=<" + T + ">) Prefix(xsd:=<http://www.w3.org/2001/XMLSchema#>)"
							+ " Prefix(rdfs:=<http://www.w3.org/2000/01/rdf-schema#>)"
							+ " Prefix(swrlb:=<http://www.w3.org/2003/11/swrlb#>)"
							+ " Ontology(<http://example.org/t> " + axioms + ")"));
		}
		catch (OWLOntologyCreationException e) {
			// The failure is rethrown unchecked, so field initializers can call parse.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Its shape fits Fixtures::hermit where a function from ontology to reasoner is expected; the
	 * caller disposes the reasoner.
	 */
	public static OWLReasoner hermit(OWLOntology ontology) {
		return new ReasonerFactory().createReasoner(ontology);
	}
}
