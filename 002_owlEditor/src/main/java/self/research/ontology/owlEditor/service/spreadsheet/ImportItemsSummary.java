/*
 * Parses stored triple lines back into the entities an import declared, for a summary view. parse
 * keeps only rdfs:label and rdf:type triples with IRI subjects, groups typed IRIs by OWL kind,
 * names each by its label or local name and sorts by name. Parsed then pages each group, and
 * summary takes the first page of every group in a fixed order.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Sorts the triples an import added (as {@link ImportTriples} writes them) into the entities it
 * declared -- classes, individuals and properties -- for the summary panel.
 */
public final class ImportItemsSummary {

    private static final String OWL = "http://www.w3.org/2002/07/owl#";
    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    private static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
    /**
     * rdf:type values outside this map, such as owl:Ontology, are ignored.
     */
    private static final Map<String, String> GROUPS = Map.of(
            OWL + "Class", "classes",
            OWL + "NamedIndividual", "individuals",
            OWL + "ObjectProperty", "objectProperties",
            OWL + "DatatypeProperty", "dataProperties",
            OWL + "AnnotationProperty", "annotationProperties");
    private static final List<String> ORDER = List.of("classes", "individuals", "objectProperties",
            "dataProperties", "annotationProperties");
    /**
     * The subject must be an IRI, so blank-node lines do not match; the object is kept raw.
     */
    private static final Pattern TRIPLE = Pattern.compile("<([^>]*)> <([^>]*)> (.*)");
    /**
     * Captures the quoted text of a literal, stepping over escaped characters; a trailing datatype
     * or language tag is ignored.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\".*");

    private ImportItemsSummary() {}

    /** One declared entity: its IRI and the label the import gave it, else its local name. */
    public record Item(String iri, String label) {}

    /** Part of one group: how many items it has in all, and those from {@code offset} on. */
    public record Group(String name, int total, int offset, List<Item> items) {}

    /** The parsed items of one import, by group key. */
    public record Parsed(Map<String, List<Item>> groups) {

        /** The first {@code limit} items of every non-empty group, in a fixed group order. */
        public Map<String, Group> summary(int limit) {
            Map<String, Group> out = new LinkedHashMap<>();
            for (String name : ORDER) {
                // Only groups the import produced are keyed, each with at least one item.
                if (groups.containsKey(name)) out.put(name, pageOf(name, 0, limit));
            }
            return out;
        }

        /** One page of a group, or null when the import has no such group. */
        public Group pageOf(String group, int offset, int limit) {
            List<Item> items = groups.get(group);
            if (items == null) return null;
            // Bounds are clamped. With 12 items, offset 10 and limit 5 give items 10 and 11 and a
            // total of 12. A negative offset starts at 0, and an offset past the end gives an
            // empty page.
            int from = Math.min(Math.max(0, offset), items.size());
            int to = Math.min(items.size(), from + Math.max(0, limit));
            return new Group(group, items.size(), from, List.copyOf(items.subList(from, to)));
        }
    }

    /** @param triples stored triple lines; null reads as none */
    public static Parsed parse(List<String> triples) {
        Map<String, String> labels = new HashMap<>();
        Map<String, List<String>> iris = new HashMap<>();
        for (String line : triples == null ? List.<String>of() : triples) {
            var m = TRIPLE.matcher(line);
            if (!m.matches()) continue;
            String object = m.group(3);
            if (m.group(2).equals(RDFS_LABEL)) {
                var lit = LITERAL.matcher(object);
                // The first label seen for an IRI wins, and each backslash escape is undone by
                // keeping the escaped character.
                if (lit.matches()) labels.putIfAbsent(m.group(1), lit.group(1).replaceAll("\\\\(.)", "$1"));
            } else if (m.group(2).equals(RDF_TYPE) && object.startsWith("<")) {
                String group = GROUPS.get(object.substring(1, object.length() - 1));
                // An IRI typed twice lands in each matching group.
                if (group != null) iris.computeIfAbsent(group, k -> new ArrayList<>()).add(m.group(1));
            }
        }
        Map<String, List<Item>> groups = new HashMap<>();
        iris.forEach((group, list) -> {
            List<Item> items = new ArrayList<>();
            for (String iri : list) {
                // Without a label the local name after the last '#' or '/' is used, so an IRI
                // ending in '#Wine' gives "Wine".
                items.add(new Item(iri, labels.getOrDefault(iri, iri.substring(Math.max(iri.lastIndexOf('#'),
                        iri.lastIndexOf('/')) + 1))));
            }
            // Items sort by label, ignoring case.
            items.sort((a, b) -> a.label().compareToIgnoreCase(b.label()));
            groups.put(group, items);
        });
        return new Parsed(groups);
    }
}
