package self.research.ontology.owlEditor.document;

/** A workspace as the project access checks read it. */
public record WorkspaceDocument(String id, String workspaceId, String ownerId, String subscriptionPlan) {}
