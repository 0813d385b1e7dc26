package self.research.ontology.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDifferentIndividualsAxiom;
import org.semanticweb.owlapi.model.OWLDisjointClassesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointUnionAxiom;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLInverseFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

/**
 * Shared justification axiom classification, entity extraction, entailment
 * descriptor construction, SWRL-stripping, and axiom rendering.
 * <p>
 * Labels are supplied by the caller through a pluggable
 * {@code labelResolver}. Pure OWL-API; no repository dependency.
 */
public final class JustificationRendering {

    private JustificationRendering() {
        // Utility class
    }

    /**
     * OWL-API axiom types treated as "conflict" axioms.
     */
    private static final Set<AxiomType<?>> CONFLICT_AXIOM_TYPES = Set.of(
            AxiomType.DISJOINT_CLASSES,
            AxiomType.DISJOINT_UNION,
            AxiomType.DISJOINT_OBJECT_PROPERTIES,
            AxiomType.DISJOINT_DATA_PROPERTIES,
            AxiomType.IRREFLEXIVE_OBJECT_PROPERTY,
            AxiomType.ASYMMETRIC_OBJECT_PROPERTY
    );

    /**
     * Whether the axiom is a conflict axiom: a disjointness / irreflexivity /
     * asymmetry type, or it contains an {@link OWLObjectComplementOf} nested
     * class expression.
     *
     * @param axiom the axiom
     * @return {@code true} when this is a conflict axiom
     */
    public static boolean isConflictAxiom(OWLAxiom axiom) {
        if (CONFLICT_AXIOM_TYPES.contains(axiom.getAxiomType())) {
            return true;
        }
        // getNestedClassExpressions reaches expressions at any depth. A complement inside a
        // restriction or intersection still counts, e.g. A SubClassOf (r some (not B)).
        for (OWLClassExpression ce : axiom.getNestedClassExpressions()) {
            if (ce instanceof OWLObjectComplementOf) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps an OWL entity to its descriptive kind ({@code class},
     * {@code individual}, {@code objectProperty}, {@code dataProperty},
     * {@code annotationProperty}, {@code datatype}, or {@code entity}).
     *
     * @param entity the OWL entity
     * @return the kind string
     */
    public static String entityKind(OWLEntity entity) {
        // Checks run in order and the first match wins. An entity that matches none is reported as
        // "entity".
        if (entity.isOWLClass()) {
            return "class";
        }
        if (entity.isOWLNamedIndividual()) {
            return "individual";
        }
        if (entity.isOWLObjectProperty()) {
            return "objectProperty";
        }
        if (entity.isOWLDataProperty()) {
            return "dataProperty";
        }
        if (entity.isOWLAnnotationProperty()) {
            return "annotationProperty";
        }
        if (entity.isOWLDatatype()) {
            return "datatype";
        }
        return "entity";
    }

    /**
     * Extracts the named, non-top/bottom entities of an axiom as
     * {@code {iri, label, kind}} maps, labelled via the injected
     * {@code labelResolver}.
     *
     * @param axiom         the axiom
     * @param ontology      the ontology (for label lookup)
     * @param labelResolver resolves an entity to a human-readable label
     * @return the entity descriptors
     */
    public static List<Map<String, Object>> extractEntities(
            OWLAxiom axiom,
            OWLOntology ontology,
            BiFunction<OWLEntity, OWLOntology, String> labelResolver) {
        List<Map<String, Object>> entities = new ArrayList<>();
        for (OWLEntity entity : axiom.getSignature()) {
            // owl:Thing, owl:Nothing and the top and bottom properties are left out of the result.
            if (entity.isTopEntity() || entity.isBottomEntity()) {
                continue;
            }
            // A null label from the resolver is stored as is, since HashMap accepts null values.
            // Entry order follows the signature set, not the axiom text.
            Map<String, Object> entry = new HashMap<>();
            entry.put("iri", entity.getIRI().toString());
            entry.put("label", labelResolver.apply(entity, ontology));
            entry.put("kind", entityKind(entity));
            entities.add(entry);
        }
        return entities;
    }

    /**
     * Builds an entailment-report descriptor from an axiom, or {@code null} when
     * the axiom type is unsupported or involves anonymous parts (not a simple
     * IRI-describable entailment).
     * <p>
     * Supports: SubClassOf (→ {@code UNSATISFIABLE_CLASS} when the super-class
     * is owl:Nothing, else {@code SUBCLASS_OF}), ClassAssertion,
     * ObjectPropertyAssertion, DataPropertyAssertion.
     *
     * @param axiom the axiom
     * @return the descriptor map, or {@code null}
     */
    public static Map<String, Object> describeEntailment(OWLAxiom axiom) {
        if (axiom instanceof OWLSubClassOfAxiom subClassAxiom) {
            // asOWLClass is only valid on a named class, so both sides are checked before any
            // conversion. A class expression on either side yields null.
            if (subClassAxiom.getSubClass().isAnonymous()
                    || subClassAxiom.getSuperClass().isAnonymous()) {
                return null;
            }
            Map<String, Object> descriptor = new HashMap<>();
            boolean isNothing = subClassAxiom.getSuperClass().asOWLClass().isOWLNothing();
            descriptor.put("entailmentType", isNothing ? "UNSATISFIABLE_CLASS" : "SUBCLASS_OF");
            descriptor.put("subjectIri", subClassAxiom.getSubClass().asOWLClass().getIRI().toString());
            // targetIri is omitted for UNSATISFIABLE_CLASS, and buildEntailmentAxiom reads only
            // subjectIri for that type.
            if (!isNothing) {
                descriptor.put("targetIri", subClassAxiom.getSuperClass().asOWLClass().getIRI().toString());
            }
            return descriptor;
        } else if (axiom instanceof OWLClassAssertionAxiom classAssertion) {
            if (classAssertion.getIndividual().isAnonymous()
                    || classAssertion.getClassExpression().isAnonymous()) {
                return null;
            }
            Map<String, Object> descriptor = new HashMap<>();
            descriptor.put("entailmentType", "CLASS_ASSERTION");
            descriptor.put("subjectIri", classAssertion.getIndividual().asOWLNamedIndividual().getIRI().toString());
            descriptor.put("targetIri", classAssertion.getClassExpression().asOWLClass().getIRI().toString());
            return descriptor;
        } else if (axiom instanceof OWLObjectPropertyAssertionAxiom objectAssertion) {
            // An inverse property expression counts as anonymous and yields null. getNamedProperty
            // below therefore returns the asserted property itself.
            if (objectAssertion.getSubject().isAnonymous()
                    || objectAssertion.getObject().isAnonymous()
                    || objectAssertion.getProperty().isAnonymous()) {
                return null;
            }
            Map<String, Object> descriptor = new HashMap<>();
            descriptor.put("entailmentType", "OBJECT_PROPERTY_ASSERTION");
            descriptor.put("subjectIri", objectAssertion.getSubject().asOWLNamedIndividual().getIRI().toString());
            descriptor.put("targetIri", objectAssertion.getObject().asOWLNamedIndividual().getIRI().toString());
            descriptor.put("propertyIri",
                    objectAssertion.getProperty().getNamedProperty().getIRI().toString());
            return descriptor;
        } else if (axiom instanceof OWLDataPropertyAssertionAxiom dataAssertion) {
            // The object is a literal and never anonymous, so only subject and property are
            // checked.
            if (dataAssertion.getSubject().isAnonymous()
                    || dataAssertion.getProperty().isAnonymous()) {
                return null;
            }
            Map<String, Object> descriptor = new HashMap<>();
            descriptor.put("entailmentType", "DATA_PROPERTY_ASSERTION");
            descriptor.put("subjectIri", dataAssertion.getSubject().asOWLNamedIndividual().getIRI().toString());
            descriptor.put("propertyIri",
                    dataAssertion.getProperty().asOWLDataProperty().getIRI().toString());
            // Only the lexical form is stored, and datatype and language tag are dropped.
            // "5"^^xsd:int and "5" therefore give the same descriptor.
            descriptor.put("literalValue", dataAssertion.getObject().getLiteral());
            return descriptor;
        }
        return null;
    }

    /**
     * Returns a copy of the ontology with SWRL rules removed; falls back to the
     * original ontology on creation failure.
     *
     * @param ontology the source ontology
     * @return the ontology with SWRL rules stripped
     */
    public static OWLOntology stripSwrlRules(OWLOntology ontology) {
        // Only SWRL rule axioms are removed. Declarations, annotation axioms and every other axiom
        // type are kept.
        Set<OWLAxiom> axioms = ontology.getAxioms().stream()
                .filter(ax -> ax.getAxiomType() != AxiomType.SWRL_RULE)
                .collect(Collectors.toSet());
        try {
            // A fresh manager keeps the copy apart from the source's manager. The copy holds only
            // the filtered axioms, not the source's ontology IRI or imports.
            OWLOntologyManager mgr = OWLManager.createOWLOntologyManager();
            return mgr.createOntology(axioms);
        } catch (OWLOntologyCreationException e) {
            // On failure the original is returned with its SWRL rules still present, so the result
            // is not guaranteed rule-free.
            return ontology;
        }
    }

    /**
     * Renders an axiom as a human-readable string, replacing IRIs with labels
     * via the injected resolver. Delegates to a special-case per axiom type and
     * falls back to {@code axiom.toString()} (with every child-entity IRI
     * swapped for its resolved label) for the long tail.
     *
     * @param axiom         the axiom
     * @param ontology      the ontology (for label lookup)
     * @param labelResolver resolves an entity to a human-readable label
     * @return the rendered axiom string
     */
    public static String renderAxiom(
            OWLAxiom axiom,
            OWLOntology ontology,
            BiFunction<OWLEntity, OWLOntology, String> labelResolver) {
        // The special cases run before the generic fallback. An assertion or subclass axiom with
        // an anonymous side skips its case and is rendered by the fallback at the end.
        if (axiom instanceof OWLClassAssertionAxiom classAssertion) {
            if (classAssertion.getIndividual().isAnonymous()
                    || classAssertion.getClassExpression().isAnonymous()) {
                // fall through to render below
            } else {
                String individual = labelResolver.apply(
                        classAssertion.getIndividual().asOWLNamedIndividual(), ontology);
                String clazz = labelResolver.apply(
                        classAssertion.getClassExpression().asOWLClass(), ontology);
                return individual + " Type " + clazz;
            }
        }

        if (axiom instanceof OWLSubClassOfAxiom subClassAxiom) {
            if (subClassAxiom.getSubClass().isAnonymous()
                    || subClassAxiom.getSuperClass().isAnonymous()) {
                // fall through to render below
            } else {
                String subClass = labelResolver.apply(subClassAxiom.getSubClass().asOWLClass(), ontology);
                String superClass = labelResolver.apply(subClassAxiom.getSuperClass().asOWLClass(), ontology);
                return subClass + " SubClassOf " + superClass;
            }
        }

        if (axiom instanceof OWLDisjointClassesAxiom) {
            // getClassesInSignature collects named classes at any depth, including inside nested
            // expressions. Ordering follows the set rather than the axiom, and anonymous operands
            // appear only through their named parts.
            String classes = ((OWLDisjointClassesAxiom) axiom).getClassesInSignature().stream()
                    .map(c -> labelResolver.apply(c, ontology))
                    .collect(Collectors.joining(", "));
            return "DisjointClasses: " + classes;
        }

        if (axiom instanceof OWLDisjointUnionAxiom disjointUnion) {
            // Anonymous operands are dropped from the listing, so a union of A and (not B) renders
            // as just A.
            String classes = disjointUnion.getClassExpressions().stream()
                    .filter(ce -> !ce.isAnonymous())
                    .map(ce -> labelResolver.apply(ce.asOWLClass(), ontology))
                    .collect(Collectors.joining(", "));
            return labelResolver.apply(disjointUnion.getOWLClass(), ontology)
                    + " DisjointUnionOf " + classes;
        }

        if (axiom instanceof OWLEquivalentClassesAxiom) {
            // Only named operands are listed. With one named class and one expression, the output
            // names just that class.
            String classes = ((OWLEquivalentClassesAxiom) axiom).getClassExpressions().stream()
                    .filter(ce -> !ce.isAnonymous())
                    .map(ce -> labelResolver.apply(ce.asOWLClass(), ontology))
                    .collect(Collectors.joining(" ≡ "));
            return "EquivalentClasses: " + classes;
        }

        if (axiom instanceof OWLObjectPropertyAssertionAxiom objectAssertion) {
            if (objectAssertion.getSubject().isAnonymous()
                    || objectAssertion.getObject().isAnonymous()
                    || objectAssertion.getProperty().isAnonymous()) {
                // fall through to render below
            } else {
                String subject = labelResolver.apply(
                        objectAssertion.getSubject().asOWLNamedIndividual(), ontology);
                String property = labelResolver.apply(
                        objectAssertion.getProperty().getNamedProperty(), ontology);
                String object = labelResolver.apply(
                        objectAssertion.getObject().asOWLNamedIndividual(), ontology);
                return subject + " " + property + " " + object;
            }
        }

        if (axiom instanceof OWLDifferentIndividualsAxiom) {
            // Individuals come from the signature set, so their order need not match the axiom's.
            String individuals = ((OWLDifferentIndividualsAxiom) axiom).getIndividualsInSignature().stream()
                    .map(i -> labelResolver.apply(i, ontology))
                    .collect(Collectors.joining(", "));
            return "DifferentIndividuals: " + individuals;
        }

        if (axiom instanceof OWLSameIndividualAxiom) {
            String individuals = ((OWLSameIndividualAxiom) axiom).getIndividualsInSignature().stream()
                    .map(i -> labelResolver.apply(i, ontology))
                    .collect(Collectors.joining(" = "));
            return "SameIndividual: " + individuals;
        }

        if (axiom instanceof OWLFunctionalObjectPropertyAxiom) {
            String property = labelResolver.apply(
                    ((OWLFunctionalObjectPropertyAxiom) axiom).getProperty().getNamedProperty(), ontology);
            return "FunctionalObjectProperty: " + property;
        }

        if (axiom instanceof OWLInverseFunctionalObjectPropertyAxiom) {
            String property = labelResolver.apply(
                    ((OWLInverseFunctionalObjectPropertyAxiom) axiom).getProperty().getNamedProperty(), ontology);
            return "InverseFunctionalObjectProperty: " + property;
        }

        String rendered = axiom.toString();
        // Every "<iri>" occurrence is replaced by the entity's label. For example, if A is
        // labelled Dog and B is unlabelled, SubClassOf(<A-iri> <B-iri>) becomes SubClassOf(Dog
        // <B-iri>). A null, blank or IRI-equal label leaves the bracketed IRI in place.
        for (OWLEntity entity : axiom.getSignature()) {
            String label = labelResolver.apply(entity, ontology);
            String iri = entity.getIRI().toString();
            if (label != null && !label.isBlank() && !label.equals(iri)) {
                rendered = rendered.replace("<" + iri + ">", label);
            }
        }
        return rendered;
    }
}
