package self.research.ontology.owlEditor.service;

import self.research.ontology.owlEditor.service.delta.ExactDelta;

/**
 * An exact delta to store on a history entry. carrierEditId names the edit of
 * the entry that carries it, and covers counts the other entries it stands for.
 */
public record ExactCarrier(ExactDelta delta, String carrierEditId, int covers) {

    /** The edit id and cover count are filled in once the entry is recorded. */
    public ExactCarrier(ExactDelta delta) {
        this(delta, null, 0);
    }
}
