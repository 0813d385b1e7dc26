package self.research.ontology.owlEditor.service;

import java.io.InputStream;

import org.springframework.core.io.AbstractResource;

import self.research.ontology.common.db.BlobStore;
import self.research.ontology.common.db.StoredFile;

/**
 * Adapter that exposes a {@link StoredFile} blob as an
 * {@link org.springframework.core.io.Resource}.
 */
public class BlobResource extends AbstractResource {

    private final BlobStore store;
    private final StoredFile file;

    public BlobResource(BlobStore store, StoredFile file) {
        this.store = store;
        this.file = file;
    }

    /** The blob id. */
    public String getId() {
        return file.id();
    }

    /** The stored content type. */
    public String getContentType() {
        return file.contentType();
    }

    /** The stored blob's metadata; content is not cached here. */
    public StoredFile getStoredFile() {
        return file;
    }

    @Override
    public String getDescription() {
        return "stored file [" + file.id() + "]";
    }

    @Override
    public String getFilename() {
        return file.filename();
    }

    @Override
    public long contentLength() {
        // Taken from the stored metadata, so the content is not read.
        return file.length();
    }

    @Override
    public boolean exists() {
        // Returns true without consulting the store.
        return true;
    }

    @Override
    public InputStream getInputStream() {
        // Each call goes to the store for the content. Closing the returned stream is the caller's
        // job.
        return store.open(file.id());
    }
}
