/*
 * Turns a flat entailment descriptor (a type string plus subject, target and property IRIs and an
 * optional literal) into the matching OWL-API axiom, so an entailment stored as strings can be
 * rebuilt and compared with reasoner output. Each case of one switch decides what kind of entity
 * (class, individual, object or data property, datatype) each IRI names and passes them to a
 * single shared data factory. Object cardinality restrictions take a second step, where a helper
 * parses the literal into a restriction kind and count. The class keeps no state besides the
 * factory, so calls can come in any order.
 */
package self.research.ontology.common;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataPropertyExpression;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;

/**
 * Shared factory for building the {@link OWLAxiom} an entailment refers to,
 * from its string descriptor.
 * <p>
 * Pure OWL-API; throws {@link IllegalArgumentException} on an
 * unsupported type.
 */
public final class EntailmentAxiomBuilder {

    /**
     * Built once when the class loads, from a manager that is not kept; every case in the switch
     * builds its entities and axioms with this one factory.
     */
    private static final OWLDataFactory DATA_FACTORY =
            OWLManager.createOWLOntologyManager().getOWLDataFactory();

    private EntailmentAxiomBuilder() {
        // Utility class
    }

    /**
     * Creates an OWL axiom corresponding to a specified entailment.
     *
     * @param type       The type of entailment
     * @param subjectIri The IRI of the entailment subject
     * @param targetIri  The IRI of the entailment object or filler
     * @param propertyIri The IRI of the entailment property; may be null
     * @param literalValue The literal value; may be null
     * @return The created OWL axiom
     */
    public static OWLAxiom buildEntailmentAxiom(String type, String subjectIri, String targetIri,
                                          String propertyIri, String literalValue) {
        // Switching on a String throws NullPointerException when type is null, and any unknown
        // name reaches the default case. Each case reads only the arguments it needs and ignores
        // the rest, so for example propertyIri and literalValue may be null for SUBCLASS_OF.
        switch (type) {
            case "SUBCLASS_OF": {
                OWLClass subClass = DATA_FACTORY.getOWLClass(IRI.create(subjectIri));
                OWLClass superClass = DATA_FACTORY.getOWLClass(IRI.create(targetIri));
                // The subject is the sub-class and the target the super-class, so subject A and
                // target B give A SubClassOf B.
                return DATA_FACTORY.getOWLSubClassOfAxiom(subClass, superClass);
            }
            case "INTERSECTION_SUBCLASS_OF": {
                OWLClass firstClass = DATA_FACTORY.getOWLClass(IRI.create(subjectIri));
                // Here propertyIri carries the IRI of the second conjunct class, not a property:
                // subject A, property B and target C give (A and B) SubClassOf C.
                OWLClass secondClass = DATA_FACTORY.getOWLClass(IRI.create(propertyIri));
                OWLClass superClass = DATA_FACTORY.getOWLClass(IRI.create(targetIri));
                OWLClassExpression intersection = DATA_FACTORY.getOWLObjectIntersectionOf(firstClass, secondClass);
                return DATA_FACTORY.getOWLSubClassOfAxiom(intersection, superClass);
            }
            case "SUBCLASS_OF_OBJECT_RESTRICTION": {
                OWLClass subject = DATA_FACTORY.getOWLClass(IRI.create(subjectIri));
                OWLObjectPropertyExpression property =
                        DATA_FACTORY.getOWLObjectProperty(IRI.create(propertyIri));
                OWLClassExpression filler = DATA_FACTORY.getOWLClass(IRI.create(targetIri));
                // Only the exact, case-sensitive literal "only" gives a universal restriction;
                // null, "some", "Only" or anything else gives an existential one.
                OWLClassExpression restriction = "only".equals(literalValue)
                        ? DATA_FACTORY.getOWLObjectAllValuesFrom(property, filler)
                        : DATA_FACTORY.getOWLObjectSomeValuesFrom(property, filler);
                return DATA_FACTORY.getOWLSubClassOfAxiom(subject, restriction);
            }
            case "SUBCLASS_OF_OBJECT_CARDINALITY": {
                OWLClass objectSubject = DATA_FACTORY.getOWLClass(IRI.create(subjectIri));
                OWLObjectProperty objectProperty =
                        DATA_FACTORY.getOWLObjectProperty(IRI.create(propertyIri));
                OWLClass objectTarget = DATA_FACTORY.getOWLClass(IRI.create(targetIri));
                // The literal holds the restriction kind and count, for example "max:2", and is
                // parsed by buildObjectCardinalityRestriction.
                return DATA_FACTORY.getOWLSubClassOfAxiom(
                        objectSubject, buildObjectCardinalityRestriction(objectProperty, objectTarget, literalValue));
            }
            case "SUBCLASS_OF_DATA_RESTRICTION": {
                OWLClass dataSubject = DATA_FACTORY.getOWLClass(IRI.create(subjectIri));
                OWLDataPropertyExpression dataProperty =
                        DATA_FACTORY.getOWLDataProperty(IRI.create(propertyIri));
                // In this case targetIri names a datatype, not a class, and literalValue picks
                // universal or existential as in the object restriction case.
                OWLDatatype datatype = DATA_FACTORY.getOWLDatatype(IRI.create(targetIri));
                OWLClassExpression dataRestriction = "only".equals(literalValue)
                        ? DATA_FACTORY.getOWLDataAllValuesFrom(dataProperty, datatype)
                        : DATA_FACTORY.getOWLDataSomeValuesFrom(dataProperty, datatype);
                return DATA_FACTORY.getOWLSubClassOfAxiom(dataSubject, dataRestriction);
            }
            case "UNSATISFIABLE_CLASS": {
                OWLClass unsatisfiable = DATA_FACTORY.getOWLClass(IRI.create(subjectIri));
                // Unsatisfiability is encoded as the subject being a sub-class of owl:Nothing, so
                // targetIri is ignored; this fits describeEntailment, which leaves targetIri out
                // for this type.
                return DATA_FACTORY.getOWLSubClassOfAxiom(unsatisfiable, DATA_FACTORY.getOWLNothing());
            }
            case "CLASS_ASSERTION": {
                OWLNamedIndividual individual = DATA_FACTORY.getOWLNamedIndividual(IRI.create(subjectIri));
                OWLClass clazz = DATA_FACTORY.getOWLClass(IRI.create(targetIri));
                // The factory takes the class first and the individual second, the reverse of the
                // descriptor's subject and target order.
                return DATA_FACTORY.getOWLClassAssertionAxiom(clazz, individual);
            }
            case "OBJECT_PROPERTY_ASSERTION": {
                OWLNamedIndividual subjectIndividual = DATA_FACTORY.getOWLNamedIndividual(IRI.create(subjectIri));
                OWLNamedIndividual objectIndividual = DATA_FACTORY.getOWLNamedIndividual(IRI.create(targetIri));
                OWLObjectPropertyExpression objectProperty =
                        DATA_FACTORY.getOWLObjectProperty(IRI.create(propertyIri));
                // The property comes first, then subject and object, so the assertion reads
                // subject property target.
                return DATA_FACTORY.getOWLObjectPropertyAssertionAxiom(objectProperty, subjectIndividual, objectIndividual);
            }
            case "DATA_PROPERTY_ASSERTION": {
                OWLNamedIndividual dataIndividual = DATA_FACTORY.getOWLNamedIndividual(IRI.create(subjectIri));
                OWLDataPropertyExpression dataProperty =
                        DATA_FACTORY.getOWLDataProperty(IRI.create(propertyIri));
                // The literal is built from the string alone, so no datatype or language tag from
                // the descriptor is carried into it; a null literalValue is passed straight to the
                // factory.
                OWLLiteral literal = DATA_FACTORY.getOWLLiteral(literalValue);
                return DATA_FACTORY.getOWLDataPropertyAssertionAxiom(dataProperty, dataIndividual, literal);
            }
            case "DISJOINT_CLASSES": {
                OWLClass first = DATA_FACTORY.getOWLClass(IRI.create(subjectIri));
                OWLClass second = DATA_FACTORY.getOWLClass(IRI.create(targetIri));
                // The remaining pairwise cases all take exactly two entities, subject and target,
                // and ignore propertyIri and literalValue.
                return DATA_FACTORY.getOWLDisjointClassesAxiom(first, second);
            }
            case "SUB_OBJECT_PROPERTY_OF": {
                OWLObjectProperty subProperty = DATA_FACTORY.getOWLObjectProperty(IRI.create(subjectIri));
                OWLObjectProperty superProperty = DATA_FACTORY.getOWLObjectProperty(IRI.create(targetIri));
                return DATA_FACTORY.getOWLSubObjectPropertyOfAxiom(subProperty, superProperty);
            }
            case "SUB_DATA_PROPERTY_OF": {
                OWLDataProperty subDataProperty = DATA_FACTORY.getOWLDataProperty(IRI.create(subjectIri));
                OWLDataProperty superDataProperty = DATA_FACTORY.getOWLDataProperty(IRI.create(targetIri));
                return DATA_FACTORY.getOWLSubDataPropertyOfAxiom(subDataProperty, superDataProperty);
            }
            case "INVERSE_OBJECT_PROPERTIES": {
                OWLObjectProperty propertyA = DATA_FACTORY.getOWLObjectProperty(IRI.create(subjectIri));
                OWLObjectProperty propertyB = DATA_FACTORY.getOWLObjectProperty(IRI.create(targetIri));
                // The two properties are declared inverses of each other; swapping subject and
                // target names the same pair.
                return DATA_FACTORY.getOWLInverseObjectPropertiesAxiom(propertyA, propertyB);
            }
            case "OBJECT_PROPERTY_DOMAIN": {
                OWLObjectProperty objectProperty = DATA_FACTORY.getOWLObjectProperty(IRI.create(subjectIri));
                OWLClass domain = DATA_FACTORY.getOWLClass(IRI.create(targetIri));
                // For domain and range cases the subject is the property itself and the target is
                // the class it is restricted to.
                return DATA_FACTORY.getOWLObjectPropertyDomainAxiom(objectProperty, domain);
            }
            case "OBJECT_PROPERTY_RANGE": {
                OWLObjectProperty rangeProperty = DATA_FACTORY.getOWLObjectProperty(IRI.create(subjectIri));
                OWLClass range = DATA_FACTORY.getOWLClass(IRI.create(targetIri));
                return DATA_FACTORY.getOWLObjectPropertyRangeAxiom(rangeProperty, range);
            }
            case "DATA_PROPERTY_DOMAIN": {
                OWLDataProperty dataProperty = DATA_FACTORY.getOWLDataProperty(IRI.create(subjectIri));
                OWLClass dataDomain = DATA_FACTORY.getOWLClass(IRI.create(targetIri));
                return DATA_FACTORY.getOWLDataPropertyDomainAxiom(dataProperty, dataDomain);
            }
            case "DATA_PROPERTY_RANGE": {
                OWLDataProperty rangeDataProperty = DATA_FACTORY.getOWLDataProperty(IRI.create(subjectIri));
                OWLDatatype datatypeRange = DATA_FACTORY.getOWLDatatype(IRI.create(targetIri));
                // Unlike the object range case, the target here is looked up as a datatype.
                return DATA_FACTORY.getOWLDataPropertyRangeAxiom(rangeDataProperty, datatypeRange);
            }
            case "SAME_INDIVIDUAL": {
                OWLNamedIndividual ind1 = DATA_FACTORY.getOWLNamedIndividual(IRI.create(subjectIri));
                OWLNamedIndividual ind2 = DATA_FACTORY.getOWLNamedIndividual(IRI.create(targetIri));
                return DATA_FACTORY.getOWLSameIndividualAxiom(ind1, ind2);
            }
            case "DIFFERENT_INDIVIDUALS": {
                OWLNamedIndividual differentInd1 = DATA_FACTORY.getOWLNamedIndividual(IRI.create(subjectIri));
                OWLNamedIndividual differentInd2 = DATA_FACTORY.getOWLNamedIndividual(IRI.create(targetIri));
                return DATA_FACTORY.getOWLDifferentIndividualsAxiom(differentInd1, differentInd2);
            }
            case "EQUIVALENT_OBJECT_PROPERTIES": {
                OWLObjectProperty equivProperty1 = DATA_FACTORY.getOWLObjectProperty(IRI.create(subjectIri));
                OWLObjectProperty equivProperty2 = DATA_FACTORY.getOWLObjectProperty(IRI.create(targetIri));
                return DATA_FACTORY.getOWLEquivalentObjectPropertiesAxiom(equivProperty1, equivProperty2);
            }
            case "EQUIVALENT_DATA_PROPERTIES": {
                OWLDataProperty equivDataProperty1 = DATA_FACTORY.getOWLDataProperty(IRI.create(subjectIri));
                OWLDataProperty equivDataProperty2 = DATA_FACTORY.getOWLDataProperty(IRI.create(targetIri));
                return DATA_FACTORY.getOWLEquivalentDataPropertiesAxiom(equivDataProperty1, equivDataProperty2);
            }
            case "DISJOINT_OBJECT_PROPERTIES": {
                OWLObjectProperty disjointProp1 = DATA_FACTORY.getOWLObjectProperty(IRI.create(subjectIri));
                OWLObjectProperty disjointProp2 = DATA_FACTORY.getOWLObjectProperty(IRI.create(targetIri));
                return DATA_FACTORY.getOWLDisjointObjectPropertiesAxiom(disjointProp1, disjointProp2);
            }
            case "DISJOINT_DATA_PROPERTIES": {
                OWLDataProperty disjointDataProp1 = DATA_FACTORY.getOWLDataProperty(IRI.create(subjectIri));
                OWLDataProperty disjointDataProp2 = DATA_FACTORY.getOWLDataProperty(IRI.create(targetIri));
                return DATA_FACTORY.getOWLDisjointDataPropertiesAxiom(disjointDataProp1, disjointDataProp2);
            }
            default:
                // The message repeats the unmatched type so a caller can see which descriptor was
                // rejected.
                throw new IllegalArgumentException("Unsupported entailment type: " + type);
        }
    }

    /**
     * Builds an object cardinality restriction from a {@code kind:count} literal
     * (e.g. {@code max:2}); defaults to {@code min} and a count of 1.
     */
    private static OWLClassExpression buildObjectCardinalityRestriction(OWLObjectProperty property, OWLClass filler,
                                                                        String literalValue) {
        // Splitting with a limit of 2 keeps any further colons in the count: "exactly:3" gives
        // kind "exactly" and count 3, while "max:2:x" leaves "2:x", which Integer.parseInt rejects
        // with NumberFormatException. A null literal gives an empty array and so min with a count
        // of 1.
        String[] parts = literalValue != null ? literalValue.split(":", 2) : new String[0];
        // A literal with no colon, such as "max", gives kind "max" and count 1; an empty literal
        // gives kind "" and falls to the default branch.
        String type = parts.length > 0 ? parts[0] : "min";
        int count = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;

        // The default branch matches min, so an unknown kind such as "atleast:2" still yields a
        // minimum cardinality of 2 rather than an error.
        return switch (type) {
            case "max" -> DATA_FACTORY.getOWLObjectMaxCardinality(count, property, filler);
            case "exactly" -> DATA_FACTORY.getOWLObjectExactCardinality(count, property, filler);
            case "min" -> DATA_FACTORY.getOWLObjectMinCardinality(count, property, filler);
            default -> DATA_FACTORY.getOWLObjectMinCardinality(count, property, filler);
        };
    }
}
