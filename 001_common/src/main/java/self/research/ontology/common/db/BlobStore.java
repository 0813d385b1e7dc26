/*
 * Declares a file store split into buckets. store reads a stream and returns the StoredFile
 * description, whose id is the handle for info, open and delete. find filters a bucket by filename
 * and tag equality and returns the newest first, and findLatest relies on that order.
 */
package self.research.ontology.common.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Files kept in named buckets, each with a filename, a content type and
 * metadata tags to search on.
 */
public interface BlobStore {

    /** Reads the content to its end and stores it as a new file; the caller closes the stream. */
    StoredFile store(String bucket, String filename, String contentType, Map<String, ?> metadata,
            InputStream content) throws IOException;

    /** The file's description without its content, or empty when there is no such file. */
    Optional<StoredFile> info(String id);

    /**
     * Files of the bucket, newest first. A null filename matches any name; each tag of the filter
     * must equal the file's tag. A null filter matches all.
     */
    List<StoredFile> find(String bucket, String filename, Map<String, ?> metadataFilter);

    /** The newest file that {@link #find} matches. */
    default Optional<StoredFile> findLatest(String bucket, String filename, Map<String, ?> metadataFilter) {
        // Because find returns the newest first, the first element is the latest match; when
        // nothing matches, the result is empty.
        return find(bucket, filename, metadataFilter).stream().findFirst();
    }

    /** Removes the file and its content; an unknown id is ignored. */
    void delete(String id);

    /** The file's content; the caller closes the stream. Throws IllegalArgumentException for an unknown id. */
    InputStream open(String id);
}
