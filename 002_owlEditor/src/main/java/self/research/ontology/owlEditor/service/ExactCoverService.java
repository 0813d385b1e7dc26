package self.research.ontology.owlEditor.service;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/**
 * Records the exact cover count of a carrier edit in history.
 */
@Service
public class ExactCoverService {

    private final HistoryChangeRepository history;

    public ExactCoverService(HistoryChangeRepository history) {
        this.history = history;
    }

    /**
     * Stores the carrier edit's cover count. Nothing is written without a
     * carrier edit id or when the count is zero.
     */
    public void record(String projectId, ExactCarrier carrier) {
        // carrier must not be null. A count of zero writes nothing, while any other count,
        // negative included, is stored.
        if (carrier.carrierEditId() == null || carrier.covers() == 0) return;
        history.setExactCovers(projectId, carrier.carrierEditId(), carrier.covers());
    }

}
