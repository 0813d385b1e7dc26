// Example of the library's calls: prepares an ontology with SWRL built-in rules for HermiT.
// Needs the SWRL rule service (see the README) at ONTOCODE_SWRL_URL.
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.OWLOntology;

import self.research.ontology.common.PreparedOntology;
import self.research.ontology.common.RestRuleStage;
import self.research.ontology.common.SwrlBuiltIns;

/**
 * Loads a small inline ontology, prepares it for HermiT and prints the note and whatever the
 * preparation added.
 */
public class PrepareForHermit {

	/**
	 * Throws on a parse failure; whether the rule service answers shows only in the printed note.
	 */
	public static void main(String[] args) throws Exception {
		// The ontology is parsed from a string in functional syntax: alice is a Person aged 20,
		// and it has one comparison rule and one rule using swrlb:add.
		OWLOntology ontology = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(
				new StringDocumentSource("""
						Prefix(:=<http://example.org/people#>)
						Prefix(xsd:=<http://www.w3.org/2001/XMLSchema#>)
						Prefix(swrlb:=<http://www.w3.org/2003/11/swrlb#>)
						Ontology(<http://example.org/people>
						ClassAssertion(:Person :alice)
						DataPropertyAssertion(:age :alice "20"^^xsd:integer)
						DLSafeRule(Body(ClassAtom(:Person Variable(:x)) DataPropertyAtom(:age Variable(:x) Variable(:a))
						  BuiltInAtom(swrlb:greaterThanOrEqual Variable(:a) "18"^^xsd:integer))
						  Head(ClassAtom(:Adult Variable(:x))))
						DLSafeRule(Body(ClassAtom(:Person Variable(:x)) DataPropertyAtom(:age Variable(:x) Variable(:a))
						  BuiltInAtom(swrlb:add Variable(:n) Variable(:a) "1"^^xsd:integer))
						  Head(DataPropertyAtom(:ageNextYear Variable(:x) Variable(:n)))))
						"""));
		// One rule is a comparison and becomes OWL; the other needs the rule engine.
		PreparedOntology prepared = SwrlBuiltIns.prepareForHermit(ontology, RestRuleStage.shared());
		// The note says how many built-in rules were turned into OWL and how many went to the rule
		// engine.
		System.out.println(prepared.note());
		// Prints only the logical axioms absent from the source, since the source is left
		// unchanged; with the service up these include the fact that alice's ageNextYear is 21 (20
		// plus 1).
		prepared.forHermit().logicalAxioms().filter(axiom -> !ontology.containsAxiom(axiom)).forEach(System.out::println);
	}
}
