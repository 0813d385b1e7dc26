package self.research.ontology.common.db;

import java.util.Map;

/** One file of a {@link BlobStore}: its id, name, content type, length in bytes and metadata tags. */
public record StoredFile(String id, String filename, String contentType, long length, Map<String, Object> metadata) {
}
