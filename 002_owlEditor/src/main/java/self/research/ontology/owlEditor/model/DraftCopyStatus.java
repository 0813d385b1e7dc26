package self.research.ontology.owlEditor.model;

/** How far the copy of a draft's baseline has come. */
public enum DraftCopyStatus { COPYING, READY, FAILED }
