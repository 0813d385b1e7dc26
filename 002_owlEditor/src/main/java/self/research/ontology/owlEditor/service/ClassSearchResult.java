/*
 * Derives every ancestor of the matched class IRIs from a child-to-parents map, each with its
 * depth below owl:Thing, as id/depth maps sorted shallowest first. ancestorsOf starts a
 * depth-first walk from each match's parents. collect shares its depth memo across all matches, so
 * a shared ancestor is computed once. The matches themselves appear only when they are also
 * another match's ancestor.
 */
package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure derivation of ancestor entries for class search matches. */
public final class ClassSearchResult {

    private static final String OWL_THING = "http://www.w3.org/2002/07/owl#Thing";

    private ClassSearchResult() {
    }

    public static List<Map<String, Object>> ancestorsOf(Collection<String> matchIris,
                                                        Map<String, Set<String>> parentsOf) {
        Map<String, Integer> depth = new HashMap<>();
        Map<String, Boolean> visiting = new HashMap<>();
        Map<String, Integer> ancestorDepth = new LinkedHashMap<>();

        for (String match : matchIris) {
            for (String parent : parentsOf.getOrDefault(match, Set.of())) {
                collect(parent, parentsOf, depth, visiting, ancestorDepth);
            }
        }

        List<Map<String, Object>> ancestors = new ArrayList<>();
        ancestorDepth.forEach((iri, d) -> {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("id", iri);
            a.put("depth", d);
            ancestors.add(a);
        });
        ancestors.sort((x, y) -> Integer.compare((int) x.get("depth"), (int) y.get("depth")));
        return ancestors;
    }

    private static int collect(String iri,
                               Map<String, Set<String>> parentsOf,
                               Map<String, Integer> depth,
                               Map<String, Boolean> visiting,
                               Map<String, Integer> out) {
        if (OWL_THING.equals(iri)) return -1; // top class; not emitted
        Integer known = depth.get(iri);
        if (known != null) return known;
        // A class already on the current path closes a cycle; the large sentinel fails the check
        // below, so that path adds no depth.
        if (visiting.putIfAbsent(iri, Boolean.TRUE) != null) return Integer.MAX_VALUE / 2; // cycle guard
        // Depth is one more than the shallowest parent's depth. owl:Thing returns -1, so its
        // direct child gets 0, and a class with no usable parents also ends at 0 through the max.
        // For example, A under Thing is 0 and B under A is 1.
        int best = -1;
        for (String p : parentsOf.getOrDefault(iri, Set.of())) {
            if (p.equals(iri)) continue;
            int pd = collect(p, parentsOf, depth, visiting, out);
            if (pd < Integer.MAX_VALUE / 2 && (best == -1 || pd + 1 < best)) best = pd + 1;
        }
        int d = Math.max(best, 0);
        depth.put(iri, d);
        visiting.remove(iri);
        out.put(iri, d);
        return d;
    }
}
