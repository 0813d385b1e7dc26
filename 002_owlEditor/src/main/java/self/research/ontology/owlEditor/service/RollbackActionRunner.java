package self.research.ontology.owlEditor.service;

/** Carries out one kind of {@link RollbackAction}. */
public interface RollbackActionRunner {

    /** Puts the action's target state in place; throws when it cannot. */
    void run(String projectId, RollbackAction action, boolean draft, String draftOwner);

    /** True while the live state is still the one the action expects to replace. */
    boolean holds(String projectId, RollbackAction action, boolean draft, String draftOwner);
}
