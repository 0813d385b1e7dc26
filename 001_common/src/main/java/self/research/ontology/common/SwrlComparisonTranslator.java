/*
 * Turns a SWRL rule into a single SubClassOf axiom, or returns empty when the rule has a shape it
 * cannot express. translate first checks the head, then sorts the body atoms into named class
 * operands, one data property per value variable, and a list of deferred built-ins. Next it
 * resolves each built-in through operation and flipped into a comparison keyed by its value
 * variable. Finally rangeOf turns each comparison into a data range, and the pieces are
 * intersected. The class holds no mutable state; only constant datatype sets and the built-in
 * namespace string are shared.
 */
package self.research.ontology.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.SWRLAtom;
import org.semanticweb.owlapi.model.SWRLBuiltInAtom;
import org.semanticweb.owlapi.model.SWRLClassAtom;
import org.semanticweb.owlapi.model.SWRLDArgument;
import org.semanticweb.owlapi.model.SWRLDataPropertyAtom;
import org.semanticweb.owlapi.model.SWRLIArgument;
import org.semanticweb.owlapi.model.SWRLLiteralArgument;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.model.SWRLVariable;
import org.semanticweb.owlapi.vocab.OWL2Datatype;
import org.semanticweb.owlapi.vocab.OWLFacet;

/**
 * Rewrites SWRL rules whose body consists of named class atoms, data property atoms and
 * comparison built-ins on the subject variable into a SubClassOf axiom built from data
 * restrictions.
 *
 * <p>Supported shape:
 * <pre>C(?x)  body: T(?x) AND P(?x, ?v) AND op(?v, literal)+
 *   =>  T and (P some (... operator facets ...))  SubClassOf  C</pre>
 * Comparisons on the same value variable are intersected into one data range; comparisons on
 * different value variables become separate existential restrictions joined by intersection.
 * The built-ins {@code greaterThan}, {@code greaterThanOrEqual}, {@code lessThan},
 * {@code lessThanOrEqual}, {@code equal} and {@code notEqual} are recognised; non-numeric
 * literals support only {@code equal} and {@code notEqual}. Anything else leaves the rule
 * untranslated. Stateless and thread-safe.</p>
 */
public final class SwrlComparisonTranslator {

    /**
     * operation matches a built-in by checking that its full IRI string starts with this
     * namespace, then switching on the remaining local name.
     */
    private static final String SWRLB = "http://www.w3.org/2003/11/swrlb#";
    /**
     * Literals typed with any of these datatypes are rebuilt as xsd:decimal in rangeOf, so all
     * integer-family comparisons share one facet base.
     */
    private static final Set<OWL2Datatype> EXACT_NUMBERS = Set.of(
            OWL2Datatype.XSD_INTEGER, OWL2Datatype.XSD_DECIMAL,
            OWL2Datatype.XSD_NON_NEGATIVE_INTEGER, OWL2Datatype.XSD_NON_POSITIVE_INTEGER,
            OWL2Datatype.XSD_POSITIVE_INTEGER, OWL2Datatype.XSD_NEGATIVE_INTEGER,
            OWL2Datatype.XSD_LONG, OWL2Datatype.XSD_INT, OWL2Datatype.XSD_SHORT,
            OWL2Datatype.XSD_BYTE, OWL2Datatype.XSD_UNSIGNED_LONG,
            OWL2Datatype.XSD_UNSIGNED_INT, OWL2Datatype.XSD_UNSIGNED_SHORT,
            OWL2Datatype.XSD_UNSIGNED_BYTE);
    /**
     * Float and double literals keep their own datatype as the restriction base, unlike the exact
     * types.
     */
    private static final Set<OWL2Datatype> FLOATING_NUMBERS = Set.of(
            OWL2Datatype.XSD_DOUBLE, OWL2Datatype.XSD_FLOAT);

    private enum Op { GREATER, GREATER_OR_EQUAL, LESS, LESS_OR_EQUAL, EQUAL, NOT_EQUAL }

    /**
     * The operator is normalised so that it reads with the variable on the left and the constant
     * on the right.
     */
    private record Comparison(Op op, OWLLiteral constant) {
    }

    private SwrlComparisonTranslator() {
    }

    /**
     * @param builtIn SWRL built-in IRI
     * @return whether it is a comparison built-in this class can translate
     */
    public static boolean isComparison(IRI builtIn) {
        // Delegates to the same lookup that translate uses, so the two always agree on which
        // built-ins are accepted.
        return operation(builtIn).isPresent();
    }

    /**
     * @param rule candidate SWRL rule
     * @param df factory
     * @return a subclass axiom, or empty when the rule shape is not supported
     */
    public static Optional<OWLAxiom> translate(SWRLRule rule, OWLDataFactory df) {
        List<SWRLAtom> head = rule.head().toList();
        // The head must be exactly one named class atom on a variable; for example, a head applied
        // to an individual constant yields empty.
        if (head.size() != 1 || !(head.get(0) instanceof SWRLClassAtom headAtom)
                || headAtom.getPredicate().isAnonymous()
                || !(headAtom.getArgument() instanceof SWRLVariable subject)) {
            return Optional.empty();
        }
        OWLClass headClass = headAtom.getPredicate().asOWLClass();
        List<OWLClassExpression> operands = new ArrayList<>();
        // LinkedHashMap keeps body order, so the restrictions come out in the same order as the
        // property atoms and repeated runs build the same axiom.
        Map<IRI, OWLDataProperty> propertyOfValue = new LinkedHashMap<>();
        Map<IRI, List<Comparison>> comparisons = new LinkedHashMap<>();
        // Built-ins are resolved only after the whole body is read, so a comparison may appear
        // before the property atom that binds its variable.
        List<SWRLBuiltInAtom> builtIns = new ArrayList<>();
        for (SWRLAtom atom : rule.body().toList()) {
            if (atom instanceof SWRLClassAtom classAtom) {
                if (classAtom.getPredicate().isAnonymous() || !sameVariable(
                        classAtom.getArgument(), subject)) {
                    return Optional.empty();
                }
                operands.add(classAtom.getPredicate());
            } else if (atom instanceof SWRLDataPropertyAtom propertyAtom) {
                // Rejects a value variable that equals the subject or is already bound by an
                // earlier property atom, so each variable maps to exactly one property.
                if (propertyAtom.getPredicate().isAnonymous()
                        || !sameVariable(propertyAtom.getFirstArgument(), subject)
                        || !(propertyAtom.getSecondArgument() instanceof SWRLVariable value)
                        || value.getIRI().equals(subject.getIRI())
                        || propertyOfValue.containsKey(value.getIRI())) {
                    return Optional.empty();
                }
                propertyOfValue.put(value.getIRI(), propertyAtom.getPredicate().asOWLDataProperty());
            } else if (atom instanceof SWRLBuiltInAtom builtIn) {
                builtIns.add(builtIn);
            } else {
                return Optional.empty();
            }
        }
        // A body with no property atoms or no built-ins gives no data restriction, so such rules
        // stay untranslated.
        if (propertyOfValue.isEmpty() || builtIns.isEmpty()) {
            return Optional.empty();
        }
        for (SWRLBuiltInAtom builtIn : builtIns) {
            Optional<Op> op = operation(builtIn.getPredicate());
            List<SWRLDArgument> arguments = builtIn.getArguments();
            if (op.isEmpty() || arguments.size() != 2) {
                return Optional.empty();
            }
            SWRLVariable variable;
            OWLLiteral constant;
            Op operation = op.get();
            SWRLDArgument first = arguments.get(0);
            SWRLDArgument second = arguments.get(1);
            // Exactly one argument must be a variable and the other a literal; comparisons between
            // two variables or two literals are rejected.
            if (first instanceof SWRLVariable v && second instanceof SWRLLiteralArgument c) {
                variable = v;
                constant = c.getLiteral();
            } else if (first instanceof SWRLLiteralArgument c
                    && second instanceof SWRLVariable v) {
                // operator mirrored because the variable is the second operand
                variable = v;
                constant = c.getLiteral();
                operation = flipped(operation);
            } else {
                return Optional.empty();
            }
            // A comparison on a variable that no property atom binds cannot become a restriction.
            if (!propertyOfValue.containsKey(variable.getIRI())) {
                return Optional.empty();
            }
            comparisons.computeIfAbsent(variable.getIRI(), k -> new ArrayList<>())
                    .add(new Comparison(operation, constant));
        }
        for (Map.Entry<IRI, OWLDataProperty> entry : propertyOfValue.entrySet()) {
            List<Comparison> own = comparisons.get(entry.getKey());
            // A property atom without comparisons adds only an existence test, P some top
            // datatype.
            if (own == null) {
                operands.add(df.getOWLDataSomeValuesFrom(entry.getValue(), df.getTopDatatype()));
                continue;
            }
            List<OWLDataRange> ranges = new ArrayList<>();
            for (Comparison comparison : own) {
                Optional<OWLDataRange> range = rangeOf(comparison, df);
                // One unsupported comparison, such as greaterThan on a string, drops the whole
                // rule rather than producing a partial axiom.
                if (range.isEmpty()) {
                    return Optional.empty();
                }
                ranges.add(range.get());
            }
            // For example, greaterThan(?v, 18) and lessThanOrEqual(?v, 65) on the same variable
            // become an intersection of two facet restrictions.
            OWLDataRange filler = ranges.size() == 1 ? ranges.get(0) : df.getOWLDataIntersectionOf(ranges);
            operands.add(df.getOWLDataSomeValuesFrom(entry.getValue(), filler));
        }
        // With no class atoms and a single property, the body is that restriction alone, without
        // an intersection wrapper.
        OWLClassExpression body = operands.size() == 1 ? operands.get(0) : df.getOWLObjectIntersectionOf(operands);
        return Optional.of(df.getOWLSubClassOfAxiom(body, headClass));
    }

    private static Optional<Op> operation(IRI builtIn) {
        String text = builtIn.toString();
        if (!text.startsWith(SWRLB)) {
            return Optional.empty();
        }
        return switch (text.substring(SWRLB.length())) {
            case "greaterThan" -> Optional.of(Op.GREATER);
            case "greaterThanOrEqual" -> Optional.of(Op.GREATER_OR_EQUAL);
            case "lessThan" -> Optional.of(Op.LESS);
            case "lessThanOrEqual" -> Optional.of(Op.LESS_OR_EQUAL);
            case "equal" -> Optional.of(Op.EQUAL);
            case "notEqual" -> Optional.of(Op.NOT_EQUAL);
            default -> Optional.empty();
        };
    }

    /**
     * Mirrors the operator for a literal on the left; for example, lessThan(5, ?v) means ?v
     * greaterThan 5. equal and notEqual are symmetric and stay unchanged.
     */
    private static Op flipped(Op op) {
        return switch (op) {
            case GREATER -> Op.LESS;
            case GREATER_OR_EQUAL -> Op.LESS_OR_EQUAL;
            case LESS -> Op.GREATER;
            case LESS_OR_EQUAL -> Op.GREATER_OR_EQUAL;
            case EQUAL, NOT_EQUAL -> op;
        };
    }

    /**
     * Matches only variables with the same IRI; an individual argument never matches.
     */
    private static boolean sameVariable(SWRLIArgument argument, SWRLVariable variable) {
        return argument instanceof SWRLVariable other && other.getIRI().equals(variable.getIRI());
    }

    private static Optional<OWLDataRange> rangeOf(Comparison comparison, OWLDataFactory df) {
        OWLLiteral constant = comparison.constant();
        OWLDatatype type = constant.getDatatype();
        // Datatypes are compared by IRI against the constant sets.
        boolean exact = EXACT_NUMBERS.stream().anyMatch(t -> t.getIRI().equals(type.getIRI()));
        boolean floating = FLOATING_NUMBERS.stream().anyMatch(t -> t.getIRI().equals(type.getIRI()));
        // Non-numeric literals have no ordering facets here, so only an enumeration or its
        // complement can express them.
        if (!exact && !floating) {
            return switch (comparison.op()) {
                case EQUAL -> Optional.of(df.getOWLDataOneOf(constant));
                case NOT_EQUAL -> Optional.of(df.getOWLDataComplementOf(df.getOWLDataOneOf(constant)));
                default -> Optional.empty();
            };
        }
        // Integer-family values are rebuilt from their lexical form on xsd:decimal; for example,
        // "18"^^xsd:int with greaterThan becomes xsd:decimal minExclusive "18"^^xsd:decimal.
        OWLDatatype base = exact ? df.getOWLDatatype(OWL2Datatype.XSD_DECIMAL.getIRI()) : type;
        OWLLiteral value = df.getOWLLiteral(constant.getLiteral(), base);
        return switch (comparison.op()) {
            case GREATER -> Optional.of(df.getOWLDatatypeRestriction(base,
                    df.getOWLFacetRestriction(OWLFacet.MIN_EXCLUSIVE, value)));
            case GREATER_OR_EQUAL -> Optional.of(df.getOWLDatatypeRestriction(base,
                    df.getOWLFacetRestriction(OWLFacet.MIN_INCLUSIVE, value)));
            case LESS -> Optional.of(df.getOWLDatatypeRestriction(base,
                    df.getOWLFacetRestriction(OWLFacet.MAX_EXCLUSIVE, value)));
            case LESS_OR_EQUAL -> Optional.of(df.getOWLDatatypeRestriction(base,
                    df.getOWLFacetRestriction(OWLFacet.MAX_INCLUSIVE, value)));
            // equal and notEqual use the retyped value, so the enumeration matches the base used
            // by the ordering facets.
            case EQUAL -> Optional.of(df.getOWLDataOneOf(value));
            case NOT_EQUAL -> Optional.of(df.getOWLDataComplementOf(df.getOWLDataOneOf(value)));
        };
    }
}
