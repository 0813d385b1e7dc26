/*
 * Moves a datatype definition or fuzzy rule to a recorded state. It writes the recorded JSON copy
 * back through that store's repository, or deletes the row when the recorded state had none. run()
 * performs the write once the store, the document id and the project have been checked. holds()
 * tells whether an entry still applies by comparing the live row with the expected copy. Entries
 * on the saved-rule store and copies carrying _id are refused by run() and reported by holds() as
 * not holding.
 */
package self.research.ontology.owlEditor.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;
import self.research.ontology.owlEditor.model.FuzzyRuleEntity;
import self.research.ontology.owlEditor.repository.DatatypeDefinitionRepository;
import self.research.ontology.owlEditor.repository.FuzzyRuleRepository;

/**
 * Rolls datatype definitions and fuzzy rules back and forward by writing the
 * stored document straight in.
 */
@Component
@Slf4j
public class DocumentRollbackActions implements RollbackActionRunner {

    /** A saved rule is now an ontology edit; its history entry is retired. */
    public static final String SAVED_RULES_MOVED =
            "Saved rules moved into the ontology; undo from the rule list";

    /** A saved copy recorded in the document format used before PostgreSQL. */
    public static final String LEGACY_FORMAT =
            "This change was recorded before the move to PostgreSQL and its saved copy cannot be restored";

    /** True for an action on the retired saved-rule store. */
    public static boolean isRetired(RollbackAction action) {
        // Compares by key, so a store name that is null or unknown gives false.
        return action != null && DocumentStore.SWRL_RULE.key().equals(action.store());
    }

    /** The single-table access a store exposes. */
    private record Access(Class<?> type, Function<String, Object> find,
                          Consumer<Object> save, Consumer<String> delete) {
    }

    /**
     * Only two stores get an Access. SWRL_RULE has none, which is why the retired check has to
     * come before any lookup.
     */
    private final Map<DocumentStore, Access> stores = new EnumMap<>(DocumentStore.class);

    /**
     * A missing row is found as null. save casts to the store's entity class.
     */
    public DocumentRollbackActions(DatatypeDefinitionRepository datatypes, FuzzyRuleRepository fuzzyRules) {
        stores.put(DocumentStore.DATATYPE_DEFINITION, new Access(
                DatatypeDefinitionEntity.class,
                id -> datatypes.findById(id).orElse(null),
                doc -> datatypes.save((DatatypeDefinitionEntity) doc),
                datatypes::deleteById));
        stores.put(DocumentStore.FUZZY_RULE, new Access(
                FuzzyRuleEntity.class,
                id -> fuzzyRules.findById(id).orElse(null),
                doc -> fuzzyRules.save((FuzzyRuleEntity) doc),
                fuzzyRules::deleteById));
    }

    @Override
    public void run(String projectId, RollbackAction action, boolean draft, String draftOwner) {
        if (isRetired(action)) {
            throw new IllegalStateException(SAVED_RULES_MOVED);
        }
        DocumentStore store = requireStore(action);
        Access access = stores.get(store);
        // The id comes from the target copy or, when that is null, from the expected copy. If
        // neither copy exists, this throws before the project check below.
        String id = identity(action);
        String target = action.document();
        // A null target means the document did not exist in that state, so rolling to it deletes
        // the row. The expected copy must belong to this project, as a saved copy must.
        if (target == null) {
            // asText(null) yields null for a missing projectId, so a copy without one fails the
            // check.
            if (!projectId.equals(DocumentSnapshots.tree(action.expectedDocument()).path("projectId").asText(null))) {
                throw new IllegalArgumentException("The stored document does not belong to this project");
            }
            access.delete().accept(id);
            return;
        }
        JsonNode tree = DocumentSnapshots.tree(target);
        requirePlainJson(tree);
        if (!projectId.equals(tree.path("projectId").asText(null))) {
            throw new IllegalArgumentException("The stored document does not belong to this project");
        }
        try {
            // treeToValue builds the store's entity type from the copy, and fields the entity
            // lacks are ignored by the shared mapper.
            access.save().accept(DocumentSnapshots.MAPPER.treeToValue(tree, access.type()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean holds(String projectId, RollbackAction action, boolean draft, String draftOwner) {
        // In holds(), entries that run() would reject give false instead of throwing.
        if (isRetired(action)) return false;
        DocumentStore store = DocumentStore.find(action.store());
        Access access = store == null ? null : stores.get(store);
        if (access == null) return false;
        String id;
        try {
            // Only the legacy-format failure is caught. A copy with no id still throws
            // IllegalArgumentException.
            id = identity(action);
        } catch (IllegalStateException legacy) {
            return false;
        }
        Object current = access.find().apply(id);
        String recorded = action.expectedDocument();
        // A null expected copy means the row must not exist. For example, an undo of a create
        // holds only while the row is still absent.
        if (recorded == null) return current == null;
        if (current == null) return false;
        JsonNode expected = DocumentSnapshots.tree(recorded);
        if (isLegacy(expected)) return false;
        JsonNode actual = DocumentSnapshots.MAPPER.valueToTree(current);
        // Only SWRL_RULE lists volatile fields, so for the two active stores nothing is removed.
        for (String field : store.volatileFields()) {
            ((ObjectNode) actual).remove(field);
            ((ObjectNode) expected).remove(field);
        }
        // Deep tree comparison, so a live expression "y" against an expected "x" gives false.
        return actual.equals(expected);
    }

    private static DocumentStore requireStore(RollbackAction action) {
        DocumentStore store = DocumentStore.find(action.store());
        if (store == null) {
            throw new IllegalArgumentException("Unknown document store " + action.store());
        }
        return store;
    }

    private static String identity(RollbackAction action) {
        String recorded = action.document() != null ? action.document() : action.expectedDocument();
        if (recorded == null) {
            throw new IllegalArgumentException("A document action needs a before or after state");
        }
        JsonNode tree = DocumentSnapshots.tree(recorded);
        requirePlainJson(tree);
        JsonNode id = tree.get("id");
        if (id == null || id.isNull()) {
            throw new IllegalArgumentException("A document action needs a document id");
        }
        return id.asText();
    }

    // A copy in the old document format names its identity with _id rather than id.
    private static boolean isLegacy(JsonNode tree) {
        return tree.has("_id");
    }

    private static void requirePlainJson(JsonNode tree) {
        if (isLegacy(tree)) {
            throw new IllegalStateException(LEGACY_FORMAT);
        }
    }
}
