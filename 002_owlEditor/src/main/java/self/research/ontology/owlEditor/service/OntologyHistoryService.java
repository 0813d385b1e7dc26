/*
 * Builds and saves one history row per edit, with a fresh random edit id, the current time and the
 * given fields. The origin supplies the row's source, an optional label kept in metadata and, when
 * it carries an exact delta, the delta as N-Triples text. The carrier then receives the row's edit
 * id, so the code that made it can find the entry holding the delta.
 */
package self.research.ontology.owlEditor.service;

import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.UUID;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/**
 * Writes the history entries of ontology edits.
 */
@Service
public class OntologyHistoryService {

    private final HistoryChangeRepository history;

    public OntologyHistoryService(HistoryChangeRepository history) {
        this.history = history;
    }

    /** Records a person's own edit. */
    public HistoryChange recordEdit(String projectId, String userId, String username, String operationType,
                                    String entityIri, String entityLabel, String oldValue, String newValue,
                                    String description, String entityType, String changeSetId, boolean draft) {
        // Delegates with a manual origin, so the source is MANUAL and no label or delta is stored.
        return recordEdit(projectId, userId, username, operationType, entityIri, entityLabel, oldValue, newValue,
                description, entityType, changeSetId, draft, ChangeOrigin.manual());
    }

    /**
     * Records an edit with its origin. A tool's label is kept in the entry's metadata. When the
     * origin carries an exact delta, the entry stores it as N-Triples and becomes its carrier.
     */
    public HistoryChange recordEdit(String projectId, String userId, String username, String operationType,
                                    String entityIri, String entityLabel, String oldValue, String newValue,
                                    String description, String entityType, String changeSetId, boolean draft,
                                    ChangeOrigin origin) {
        // A null origin is treated as a manual one.
        ChangeOrigin from = origin == null ? ChangeOrigin.manual() : origin;
        HistoryChange row = new HistoryChange();
        row.setProjectId(projectId);
        row.setEditId(UUID.randomUUID().toString());
        row.setUserId(userId);
        row.setUsername(username);
        row.setTimestamp(LocalDateTime.now());
        row.setOperationType(operationType);
        row.setEntityType(entityType);
        row.setEntityIRI(entityIri);
        row.setEntityLabel(entityLabel);
        row.setOldValue(oldValue);
        row.setNewValue(newValue);
        row.setDescription(description);
        row.setChangeSetId(changeSetId);
        row.setDraft(draft);
        row.setSource(from.source());
        if (from.label() != null) {
            row.getMetadata().put("originLabel", from.label());
        }
        ExactCarrier carrier = from.exact();
        // A carrier without a delta is ignored: no triples are stored and its edit id stays unset.
        if (carrier != null && carrier.delta() != null) {
            row.setExactDeleted(nTriples(carrier.delta().deleted()));
            row.setExactInserted(nTriples(carrier.delta().inserted()));
            // The carrier gets the id generated above for this row.
            carrier.carrierEditId(row.getEditId());
        }
        return history.save(row);
    }

    private static String nTriples(Model statements) {
        // Serializes the whole model as N-Triples into an in-memory string.
        StringWriter text = new StringWriter();
        Rio.write(statements, text, RDFFormat.NTRIPLES);
        return text.toString();
    }
}
