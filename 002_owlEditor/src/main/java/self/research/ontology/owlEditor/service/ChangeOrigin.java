/*
 * Pairs the source written to a history entry with an optional tool label and an optional exact
 * delta.
 */
package self.research.ontology.owlEditor.service;

/**
 * Where an edit came from, stored as the history entry's source: a person's own edit or a tool
 * named by the client. It may carry the edit's exact delta.
 */
public record ChangeOrigin(String source, String label, ExactCarrier exact) {

    public static final String MANUAL = "MANUAL";

    /** The source of a tool edit whose client named none. */
    public static final String TOOL = "TOOL";

    public static ChangeOrigin manual() {
        return new ChangeOrigin(MANUAL, null, null);
    }

    public static ChangeOrigin fromTool(String source, String label) {
        // A null, empty or blank source such as "  " falls back to TOOL, so a tool edit made
        // through this factory never records a blank source.
        return new ChangeOrigin(source == null || source.isBlank() ? TOOL : source, label, null);
    }

    /** The same origin carrying the edit's exact delta. */
    public ChangeOrigin withExact(ExactCarrier carrier) {
        return new ChangeOrigin(source, label, carrier);
    }
}
