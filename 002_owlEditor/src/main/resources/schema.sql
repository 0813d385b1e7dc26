
-- Stored files of the BlobStore, content included; seq gives the newest-first order.
create table if not exists blob_file (
    seq bigint generated always as identity,
    id text primary key,
    bucket text not null,
    filename text,
    content_type text,
    length bigint not null,
    metadata jsonb,
    content bytea not null
);
create index if not exists blob_file_bucket_idx on blob_file (bucket, filename);
create index if not exists blob_file_metadata_idx on blob_file using gin (metadata jsonb_path_ops);
