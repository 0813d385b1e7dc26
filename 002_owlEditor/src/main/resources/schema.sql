-- Tables of the JDBC repositories. Applied at every start, so each statement must be repeatable.
-- Columns read as Instant are timestamptz; columns read as LocalDateTime are timestamp.

create table if not exists app_migration (
    id text primary key,
    completed_at timestamptz,
    details jsonb
);

-- Projects and the files of each project.

create table if not exists ontology_file (
    id text primary key,
    name text,
    file_name text,
    owner_email text,
    owner_id text,
    project_id text,
    workspace_id text,
    blob_id text,
    status text,
    status_message text,
    created_at timestamptz,
    updated_at timestamptz,
    metadata jsonb,
    mutation_version bigint,
    main_graph_revision bigint
);
create index if not exists ontology_file_project_idx on ontology_file (project_id);
create index if not exists ontology_file_owner_idx on ontology_file (owner_id);

create table if not exists app_user (
    id text primary key,
    email text
);
create index if not exists app_user_email_idx on app_user (lower(email));

create table if not exists workspace (
    id text primary key,
    workspace_id text,
    owner_id text,
    subscription_plan text
);
create index if not exists workspace_workspace_idx on workspace (workspace_id);

create table if not exists workspace_member (
    workspace_row_id text not null references workspace (id) on delete cascade,
    user_id text,
    role text
);
create index if not exists workspace_member_row_idx on workspace_member (workspace_row_id);

create table if not exists project (
    id text primary key,
    project_id text,
    owner_id text,
    workspace_id text,
    is_deleted boolean
);
create index if not exists project_project_idx on project (project_id);

create table if not exists project_member (
    project_row_id text not null references project (id) on delete cascade,
    user_id text,
    email text,
    role text,
    position integer
);
create index if not exists project_member_row_idx on project_member (project_row_id);

create table if not exists project_share (
    id text primary key,
    project_id text unique,
    owner_email text,
    shared_with_emails text[],
    share_link text,
    permission text,
    created_at timestamptz,
    updated_at timestamptz
);
create index if not exists project_share_link_idx on project_share (share_link);

create table if not exists user_project_preference (
    id text primary key,
    user_email text not null,
    project_id text not null,
    sync_mode text,
    updated_at timestamptz,
    unique (user_email, project_id)
);

create table if not exists file_metadata (
    file_id text primary key,
    file_name text,
    project_id text,
    workspace_id text,
    blob_id text,
    is_deleted boolean
);

create table if not exists project_recovery_lock (
    project_id text primary key,
    locked boolean not null default false,
    reason text,
    locked_at timestamptz,
    operation_id text,
    can_restore boolean not null default false,
    released_by text,
    release_action text,
    released_at timestamptz,
    updated_at timestamptz
);

create table if not exists project_write_lease (
    project_id text primary key,
    owner_token text not null,
    holder text,
    acquired_at timestamptz,
    expires_at timestamptz not null
);

create table if not exists project_public_graph_version (
    project_id text primary key,
    version bigint not null,
    updated_at timestamptz
);

-- Drafts, pull requests and history.

create table if not exists draft_session (
    id text primary key,
    project_id text,
    user_id text,
    baseline_main_revision bigint,
    baseline_main_triple_count bigint,
    baseline_at timestamp,
    baseline_snapshot_path text,
    copy_status text,
    prefixes jsonb
);
create index if not exists draft_session_project_user_idx on draft_session (project_id, user_id);

create table if not exists draft_change (
    id text primary key,
    project_id text,
    user_id text,
    username text,
    operation_type text,
    operation_data jsonb,
    changed_at timestamp,
    session_id text,
    applied boolean not null default false
);
create index if not exists draft_change_project_idx on draft_change (project_id, changed_at);

-- Same columns as draft_change: rows move between the two in one statement.
create table if not exists draft_change_parked (like draft_change including all);

create table if not exists draft_pull_request (
    id text primary key,
    project_id text,
    author_id text,
    author_username text,
    title text,
    description text,
    status text not null,
    change_count integer not null default 0,
    submitted_change_ids text[],
    snapshot_key text,
    published_change_set_ids text[],
    reverted_at timestamptz,
    reverted_by text,
    revert_reason text,
    restored_at timestamptz,
    revert_started_at timestamptz,
    created_at timestamptz,
    reviewed_at timestamptz,
    reviewer_id text,
    review_note text
);
create index if not exists draft_pull_request_project_idx on draft_pull_request (project_id, created_at);

-- seq is filled by the database and keeps the rows in insert order.
create table if not exists draft_pr_change (
    id text primary key,
    seq bigint generated by default as identity,
    pr_id text not null,
    project_id text,
    snapshot_key text,
    change_id text,
    change_user_id text,
    change_username text,
    change_type text,
    change_data jsonb,
    change_at timestamp,
    change_session_id text,
    change_applied boolean not null default false,
    has_change boolean not null default false
);
create index if not exists draft_pr_change_pr_idx on draft_pr_change (pr_id, seq);

create table if not exists history_change (
    id text primary key,
    project_id text,
    edit_id text,
    user_id text,
    username text,
    changed_at timestamp,
    operation_type text,
    entity_type text,
    entity_iri text,
    entity_label text,
    old_value text,
    new_value text,
    annotation_property text,
    description text,
    status text,
    approved_by text,
    approved_at timestamp,
    rejected_by text,
    rejected_at timestamp,
    comments jsonb,
    has_conflict boolean not null default false,
    conflict_resolution text,
    resolved_by text,
    resolved_at timestamp,
    metadata jsonb,
    sub_changes jsonb,
    draft boolean not null default false,
    draft_discarded boolean not null default false,
    draft_session_id text,
    published_pr_id text,
    reverted boolean not null default false,
    reverted_audit_id text,
    change_set_id text,
    exact_deleted text,
    exact_inserted text,
    covered_by text,
    exact_covers integer not null default 0,
    document_store text,
    undo_blocked_reason text,
    operation_group_id text,
    document_id text,
    document_before text,
    document_after text,
    source text,
    ai jsonb,
    synced_at timestamp,
    format text
);
create index if not exists history_change_project_idx on history_change (project_id, changed_at);
create index if not exists history_change_edit_idx on history_change (edit_id);
create index if not exists history_change_change_set_idx on history_change (project_id, change_set_id);
create index if not exists history_change_pr_idx on history_change (project_id, published_pr_id);
create index if not exists history_change_group_idx on history_change (operation_group_id);
create index if not exists history_change_user_idx on history_change (project_id, user_id, draft);

create table if not exists ontology_change (
    id text primary key,
    project_id text,
    user_id text,
    username text,
    changed_at timestamp,
    change_type text,
    change_category text,
    entity_iri text,
    entity_label text,
    old_value text,
    new_value text,
    axiom_before text,
    axiom_after text,
    description text,
    comment text,
    metadata jsonb,
    reverted boolean not null default false,
    reverted_by text,
    reverted_at timestamp,
    session_id text,
    ip_address text
);
create index if not exists ontology_change_project_idx on ontology_change (project_id, changed_at);

create table if not exists undo_intent (
    id text primary key,
    project_id text,
    op_id text,
    direction text,
    actor text,
    draft boolean not null default false,
    change_ids text[],
    audit_id text,
    undo_audit_id text,
    scope_key text,
    stage text,
    applied_count integer not null default 0,
    status text,
    failure_reason text,
    created_at timestamptz,
    updated_at timestamptz
);
create index if not exists undo_intent_project_op_idx on undo_intent (project_id, op_id);
create index if not exists undo_intent_status_idx on undo_intent (status, created_at);

create table if not exists rollback_audit (
    id text primary key,
    project_id text,
    history_change_id text,
    sub_change_id text,
    entity_iri text,
    entity_label text,
    predicate text,
    action text,
    reverted_by_user_id text,
    reverted_by_username text,
    reverted_at timestamp,
    cascaded boolean not null default false,
    cascaded_sub_change_ids text[],
    change_set_id text,
    direction text,
    change_ids text[],
    skipped_count integer not null default 0,
    draft_records jsonb,
    format text
);
create index if not exists rollback_audit_project_idx on rollback_audit (project_id, direction);
create index if not exists rollback_audit_history_idx on rollback_audit (history_change_id);
create index if not exists rollback_audit_change_set_idx on rollback_audit (change_set_id, direction);

-- Assistant.

create table if not exists assistant_session (
    id text primary key,
    project_id text,
    user_email text,
    document_path text,
    action_type text,
    action_context text,
    provider text,
    model text,
    draft boolean not null default false,
    draft_user_id text,
    pinned_revision bigint,
    status text,
    retrieval_attempts_remaining integer,
    token_budget_remaining integer,
    deadline_at timestamptz,
    created_at timestamptz,
    updated_at timestamptz,
    expires_at timestamptz
);
create index if not exists assistant_session_user_idx on assistant_session (user_email, status);
create index if not exists assistant_session_expires_idx on assistant_session (expires_at);

create table if not exists assistant_edit_group (
    id text primary key,
    session_id text,
    project_id text,
    user_email text,
    client_group_id text,
    target_path text,
    draft boolean not null default false,
    draft_user_id text,
    edits jsonb,
    status text,
    public_graph_version_at_propose bigint,
    positions_verified_at_version bigint,
    applied_revision bigint,
    stale_reason text,
    created_at timestamptz,
    updated_at timestamptz,
    expires_at timestamptz,
    applied_at timestamptz,
    check_job_id text,
    check_state text,
    check_detail text,
    check_resolved_at timestamptz
);
create index if not exists assistant_edit_group_target_idx on assistant_edit_group (project_id, target_path, status);
create index if not exists assistant_edit_group_expires_idx on assistant_edit_group (expires_at);

create table if not exists assistant_apply_operation (
    id text primary key,
    project_id text,
    group_id text,
    session_id text,
    actor text,
    target_path text,
    status text,
    snapshot_path text,
    failure_reason text,
    resolution text,
    created_at timestamptz,
    updated_at timestamptz,
    resolved_at timestamptz
);
create index if not exists assistant_apply_operation_group_idx on assistant_apply_operation (group_id, created_at);
create index if not exists assistant_apply_operation_status_idx on assistant_apply_operation (status);

create table if not exists assistant_audit (
    id text primary key,
    actor text,
    project_id text,
    session_id text,
    group_id text,
    operation text,
    source_revision bigint,
    provider text,
    model text,
    outcome text,
    error_code text,
    detail text,
    created_at timestamptz,
    expires_at timestamptz
);
create index if not exists assistant_audit_expires_idx on assistant_audit (expires_at);

create table if not exists assistant_idempotency (
    id text primary key,
    actor text,
    method text,
    path text,
    body_hash text,
    state text,
    owner_token text,
    response_status integer,
    response_content_type text,
    response_body text,
    created_at timestamptz,
    updated_at timestamptz,
    expires_at timestamptz
);
create index if not exists assistant_idempotency_expires_idx on assistant_idempotency (expires_at);

-- Caches of derived data.

create table if not exists class_detail (
    project_id text not null,
    class_iri text not null,
    details jsonb,
    partial boolean not null default false,
    built_at bigint,
    primary key (project_id, class_iri)
);

create table if not exists entity_usage (
    project_id text not null,
    entity_iri text not null,
    revision bigint,
    built_at bigint,
    usages jsonb,
    primary key (project_id, entity_iri)
);

-- payload is text: it is bound as a plain string and can be very large.
create table if not exists hierarchy_snapshot (
    project_id text primary key,
    status text not null,
    algorithm_version text,
    revision text,
    built_at bigint,
    error_message text,
    top_level_total integer,
    top_level_computed_limit integer,
    meta jsonb,
    payload text,
    expires_at timestamptz
);
create index if not exists hierarchy_snapshot_expires_idx on hierarchy_snapshot (expires_at);

create table if not exists top_level_class_cache (
    project_id text primary key,
    nodes jsonb,
    computed_with_limit integer,
    computed_at bigint,
    expires_at timestamptz
);
create index if not exists top_level_class_cache_expires_idx on top_level_class_cache (expires_at);

-- Project artefacts.

create table if not exists datatype_definition (
    id text primary key,
    project_id text,
    datatype_iri text,
    expression text,
    definition_type text,
    created_at timestamptz,
    updated_at timestamptz,
    draft boolean not null default false,
    owner_user_id text,
    replaces_id text,
    deleted boolean not null default false
);
create index if not exists datatype_definition_project_idx on datatype_definition (project_id);

create table if not exists fuzzy_rule (
    id text primary key,
    project_id text,
    name text,
    rule_condition text,
    rule_action text,
    enabled boolean not null default false,
    created_at timestamptz,
    updated_at timestamptz
);
create index if not exists fuzzy_rule_project_idx on fuzzy_rule (project_id);

create table if not exists swrl_rule (
    id text primary key,
    project_id text,
    rule_name text,
    rule_text text,
    comment text,
    category text,
    enabled boolean not null default false,
    created_at timestamptz,
    updated_at timestamptz
);
create index if not exists swrl_rule_project_idx on swrl_rule (project_id);

create table if not exists sparql_query (
    id text primary key,
    project_id text,
    name text,
    query_text text,
    created_at timestamptz,
    updated_at timestamptz
);
create index if not exists sparql_query_project_idx on sparql_query (project_id);

create table if not exists issue_report (
    id text primary key,
    title text,
    description text,
    steps_to_reproduce text,
    user_email text,
    reporter_username text,
    reporter_email text,
    project_id text,
    project_name text,
    ontology_file_path text,
    system_info jsonb,
    attachment_file_names text[],
    error_logs text,
    issue_type text,
    priority text,
    created_at timestamptz,
    issue_key text,
    issue_url text,
    status text,
    failure_reason text
);

-- A rule set name is unique within its project.
create table if not exists spreadsheet_rule_set (
    id text primary key,
    project_id text,
    name text,
    description text,
    rules jsonb,
    created_by text,
    created_by_user_id text,
    updated_by text,
    created_at timestamptz,
    updated_at timestamptz,
    unique (project_id, name)
);

create table if not exists spreadsheet_import_record (
    id text primary key,
    project_id text,
    user_id text,
    username text,
    file_name text,
    draft boolean not null default false,
    draft_session_id text,
    created_at timestamptz,
    axiom_count integer not null default 0,
    already_present_count integer not null default 0,
    added_triples text[],
    rolled_back boolean not null default false,
    rolled_back_at timestamptz,
    rolled_back_by text
);
create index if not exists spreadsheet_import_record_user_idx on spreadsheet_import_record (project_id, user_id);
