package self.research.ontology.owlEditor.service;

import java.util.List;

/**
 * A collection whose history entries can be rolled back by writing a stored
 * document back.
 */
public enum DocumentStore {
    /**
     * The key is the name recorded in history entries, and find matches it exactly and
     * case-sensitively.
     */
    DATATYPE_DEFINITION("datatypeDefinition"),
    FUZZY_RULE("fuzzyRule"),
    // Rules live on the ontology now, so a history entry that names this store
    // is kept to read and never to undo.
    // Its runtime fields change without an edit and are stripped from both
    // copies before comparison.
    SWRL_RULE("swrlRule", "executionCount", "lastExecutionTime", "lastExecutedAt");

    private final String key;
    private final List<String> volatileFields;

    /**
     * A store declared without volatile fields gets an empty, unmodifiable list.
     */
    DocumentStore(String key, String... volatileFields) {
        this.key = key;
        this.volatileFields = List.of(volatileFields);
    }

    /** Per-store runtime fields stripped before live-vs-snapshot comparison. */
    public List<String> volatileFields() {
        return volatileFields;
    }

    public String key() {
        return key;
    }

    /** The store a history entry named, or null for one this build does not know. */
    public static DocumentStore find(String key) {
        // find(null) returns null, since no key equals null.
        for (DocumentStore store : values()) {
            if (store.key.equals(key)) return store;
        }
        return null;
    }
}
