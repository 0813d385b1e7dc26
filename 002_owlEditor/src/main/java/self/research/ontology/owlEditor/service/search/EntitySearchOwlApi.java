/*
 * Runs an entity search directly over an OWLAPI ontology and returns the response map. For each
 * requested type, it lists the signature entities and skips hidden built-ins. It reads each
 * entity's annotation assertions as plain values and scores them with the shared matching logic.
 * Non-matching entities are dropped, and so are deprecated ones when asked, before the rest go in
 * sorted order into a builder capped per type. The class hits that survive the cap then seed a
 * breadth-first walk over named parents, whose parent map becomes the ancestor list sent with the
 * groups.
 */
package self.research.ontology.owlEditor.service.search;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotationAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.parameters.Imports;

import self.research.ontology.owlEditor.hierarchy.HierarchySnapshotBuilder;
import self.research.ontology.owlEditor.service.ClassSearchResult;
import self.research.ontology.owlEditor.service.owlapi.OwlApiQuerySupport;

/**
 * OWLAPI-backed entity search: reads entities and their annotation values
 * straight from the ontology model and evaluates them with the shared
 * {@link EntitySearch.EntityMatching} logic.
 */
public final class EntitySearchOwlApi {

    private final HierarchySnapshotBuilder hierarchy;

    public EntitySearchOwlApi(HierarchySnapshotBuilder hierarchy) {
        this.hierarchy = hierarchy;
    }

    public Map<String, Object> search(OWLOntology ont, EntitySearch.SearchRequest request, Imports imports) {
        EntitySearch.EntitySearchResult.Builder out = EntitySearch.EntitySearchResult.builder(request.limitPerType());
        // An empty matcher returns early with empty groups and no ancestors, without touching the
        // model.
        if (request.matcher().isEmpty()) {
            return out.build().toResponse(List.of());
        }
        // The cache is local to this call, so each annotation property's display label is looked
        // up at most once per search, however many entities carry it.
        Map<String, String> propertyLabels = new HashMap<>();
        UnaryOperator<String> propertyLabel = property -> propertyLabels.computeIfAbsent(
                property, p -> OwlApiQuerySupport.getLabel(ont, IRI.create(p)));

        for (EntitySearch.EntityType type : request.types()) {
            List<EntitySearch.EntityMatching.Candidate> candidates = new ArrayList<>();
            for (OWLEntity entity : entities(ont, type, imports)) {
                String iri = entity.getIRI().toString();
                // Built-ins are skipped before evaluation, so their annotations are never read.
                if (request.hideBuiltins() && EntitySearch.BuiltInEntities.isBuiltIn(type, iri)) {
                    continue;
                }
                EntitySearch.EntityMatching.Evaluation evaluation = EntitySearch.EntityMatching.evaluate(
                        iri, annotationValues(ont, entity, imports), request, propertyLabel);
                if (evaluation.matches().isEmpty()) {
                    continue;
                }
                // Deprecation is only known from the evaluation, which is why this check comes
                // after it.
                if (request.hideDeprecated() && evaluation.deprecated()) {
                    continue;
                }
                candidates.add(new EntitySearch.EntityMatching.Candidate(iri, evaluation.label(), evaluation.matches()));
            }
            // The builder keeps the first distinct entities it receives, so the cap applies in
            // sorted order: with a limit of 2 and labels "b", "a", "c", only "a" and "b" are kept
            // and the result is marked truncated.
            EntitySearch.EntityMatching.addSorted(out, type, candidates);
        }
        EntitySearch.EntitySearchResult result = out.build();

        // Ancestors are computed only for class hits that survived the cap.
        List<String> classHits = result.groups().get(EntitySearch.EntityType.CLASS).stream()
                .map(EntitySearch.EntityHit::id).toList();
        return result.toResponse(classAncestors(ont, classHits, imports));
    }

    /** Ancestors of {@code classHits}, collected by walking named parents breadth-first. */
    private List<Map<String, Object>> classAncestors(OWLOntology ont, List<String> classHits, Imports imports) {
        if (classHits.isEmpty()) {
            return List.of();
        }
        OWLDataFactory df = ont.getOWLOntologyManager().getOWLDataFactory();
        Map<String, Set<String>> parentsOf = new HashMap<>();
        ArrayDeque<String> frontier = new ArrayDeque<>(classHits);
        while (!frontier.isEmpty()) {
            String iri = frontier.poll();
            // Skipping visited IRIs means a parent shared by several hits is fetched once, and a
            // cycle in the parent graph cannot loop forever. For example, if hits A and B both
            // have parent C, C is queued twice but queried once.
            if (parentsOf.containsKey(iri)) {
                continue;
            }
            // The hits themselves are also queried, so every hit and every ancestor reached ends
            // up as a key in parentsOf.
            Set<String> parents = hierarchy.namedParentIris(ont, df.getOWLClass(IRI.create(iri)), imports);
            parentsOf.put(iri, parents);
            frontier.addAll(parents);
        }
        return ClassSearchResult.ancestorsOf(classHits, parentsOf);
    }

    /** All signature entities of {@code type}, honouring {@code imports}. */
    private static List<OWLEntity> entities(OWLOntology ont, EntitySearch.EntityType type, Imports imports) {
        return switch (type) {
            // Placeholder and built-in classes and owl:Nothing are excluded here whatever
            // hideBuiltins says.
            case CLASS -> ont.getClassesInSignature(imports).stream()
                    .filter(c -> !HierarchySnapshotBuilder.isBuiltInOrPlaceholder(c) && !c.isOWLNothing())
                    .map(OWLEntity.class::cast).toList();
            case OBJECT_PROPERTY -> new ArrayList<OWLEntity>(ont.getObjectPropertiesInSignature(imports));
            case DATA_PROPERTY -> new ArrayList<OWLEntity>(ont.getDataPropertiesInSignature(imports));
            case ANNOTATION_PROPERTY -> new ArrayList<OWLEntity>(ont.getAnnotationPropertiesInSignature(imports));
            case DATATYPE -> new ArrayList<OWLEntity>(ont.getDatatypesInSignature(imports));
            case INDIVIDUAL -> new ArrayList<OWLEntity>(ont.getIndividualsInSignature(imports));
        };
    }

    /** Annotation values whose subject is {@code entity}'s IRI, honouring {@code imports}. */
    private static List<EntitySearch.AnnotationValue> annotationValues(OWLOntology ont, OWLEntity entity, Imports imports) {
        // Only assertions whose subject is the entity's IRI are read. A value that is neither a
        // literal nor an IRI maps to null and is dropped.
        return ont.annotationAssertionAxioms(entity.getIRI(), imports)
                .map(EntitySearchOwlApi::toValue)
                .filter(Objects::nonNull)
                .toList();
    }

    private static EntitySearch.AnnotationValue toValue(OWLAnnotationAssertionAxiom axiom) {
        String property = axiom.getProperty().getIRI().toString();
        // Literals are flagged true, so only a literal rdfs:label can become the display label.
        // IRI values are flagged false.
        return axiom.getValue().asLiteral()
                .map(literal -> new EntitySearch.AnnotationValue(property, literal.getLiteral(), true))
                .or(() -> axiom.getValue().asIRI()
                        .map(iri -> new EntitySearch.AnnotationValue(property, iri.toString(), false)))
                .orElse(null);
    }
}
