/*
 * Renders import axioms as SPARQL triple text so an import can record exactly what it wrote. ops
 * wraps each axiom in an addAxiom op. of turns an op's axiom into statements and formats each as
 * three terms joined by single spaces, the form ImportItemsSummary parses back.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.semanticweb.owlapi.model.OWLAxiom;

import self.research.ontology.owlEditor.service.OntologyMutationService;
import self.research.ontology.owlEditor.service.OntologyStatements;

/**
 * The triples an import's ops write, as SPARQL text {@code <s> <p> <o>} without the closing
 * " ." -- the form an import record stores and its rollback deletes.
 */
public final class ImportTriples {

    private ImportTriples() {}

    /** One {@code addAxiom} op per axiom, in order. */
    static List<OntologyMutationService.MutationOp> ops(List<OWLAxiom> axioms) {
        List<OntologyMutationService.MutationOp> ops = new ArrayList<>();
        for (OWLAxiom axiom : axioms) {
            // Only the op name and the axiom are set.
            ops.add(new OntologyMutationService.MutationOp("addAxiom", null, null, null, null, null, null, null,
                    null, null, null, null, axiom, null, null));
        }
        return ops;
    }

    /** The triples the op's axiom renders to, the way the mutation service writes them. */
    public static Collection<String> of(OntologyMutationService.MutationOp op) {
        List<String> out = new ArrayList<>();
        // An op without an axiom writes nothing.
        if (op.axiom() == null) return out;
        for (var st : OntologyStatements.of(op.axiom())) {
            out.add(term(st.getSubject()) + " " + term(st.getPredicate()) + " " + term(st.getObject()));
        }
        return out;
    }

    private static String term(Value value) {
        if (value instanceof IRI iri) return "<" + iri.stringValue() + ">";
        // Blank nodes come out as _:id, which ImportItemsSummary's pattern does not read as a
        // subject.
        if (value instanceof BNode node) return "_:" + node.getID();
        // Any other value is treated as a literal.
        Literal lit = (Literal) value;
        return literal(lit.getLabel(), lit.getDatatype().stringValue(), lit.getLanguage().orElse(null));
    }

    /** A SPARQL literal; a datatype of xsd:string or a language tag leave the datatype out. */
    static String literal(String label, String datatype, String lang) {
        // Backslashes are doubled first so the ones added for quotes and line breaks stay single:
        // a"b becomes "a\"b".
        String quoted = "\"" + label.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r") + "\"";
        // A language tag wins over the datatype.
        if (lang != null) return quoted + "@" + lang;
        // Also quotes names for SparqlOntologyLookup's label filter, which passes no datatype.
        return datatype == null || datatype.equals(XSD.STRING.stringValue()) ? quoted : quoted + "^^<" + datatype + ">";
    }
}
