package self.research.ontology.owlEditor.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.stereotype.Component;

/**
 * Serialises entities to the JSON copies kept with history changes and reads
 * those copies back.
 */
@Component
public class DocumentSnapshots {

    /**
     * Dates are written as ISO strings, not epoch numbers. Unknown fields are ignored, so a copy
     * holding since-removed fields still reads. Modules on the classpath, such as java.time
     * support, are registered.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .findAndRegisterModules()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** Serialise an entity to its stored copy; null for none. */
    public String snapshot(Object entity) {
        if (entity == null) return null;
        try {
            return MAPPER.writeValueAsString(entity);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The id a stored copy belongs to, or null when it has none. */
    public static String idOf(String json) {
        if (json == null) return null;
        JsonNode id = tree(json).get("id");
        // A missing id and a JSON null id both give null.
        return id == null || id.isNull() ? null : id.asText();
    }

    // A stored copy that does not parse fails with a message saying so.
    static JsonNode tree(String json) {
        try {
            // Any parse failure becomes an IllegalArgumentException carrying the parser message.
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "The saved copy of the document is not readable: " + e.getMessage(), e);
        }
    }

}
