/*
 * Holds an exact delta together with the edit id of the history entry that stores it and a count
 * of the other entries it covers. The two setters are package-private, so only code in this
 * service package can fill them in.
 */
package self.research.ontology.owlEditor.service;

import self.research.ontology.owlEditor.service.delta.ExactDelta;

/**
 * An exact delta to be stored on the history entry that records it. The entry's edit id is set
 * when the entry is written; {@code covers}, set by the code that makes the carrier, counts the
 * other entries the delta accounts for.
 */
public class ExactCarrier {

    private final ExactDelta delta;
    private String carrierEditId;
    private int covers;

    public ExactCarrier(ExactDelta delta) {
        this.delta = delta;
    }

    public ExactDelta delta() {
        return delta;
    }

    public String carrierEditId() {
        return carrierEditId;
    }

    void carrierEditId(String editId) {
        this.carrierEditId = editId;
    }

    public int covers() {
        return covers;
    }

    void covers(int covers) {
        this.covers = covers;
    }
}
