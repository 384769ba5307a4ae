/*
 * Stand-in for the native c42core library: the native objects (events, external file ids, archive
 * and file system file versions, criteria and snapshots). Each record is a row of its table.
 */
#include <stdlib.h>
#include <string.h>

#include "c42core.h"

static const c42_col event_cols[] = {
    {"plan_uid", 'L'}, {"event_uid", 'L'}, {"event_type", 'I'}, {"event_ts", 'L'}, {"creator_uid", 'S'},
    {"device_guid", 'L'}, {"received_from_device_guid", 'L'}, {"published", 'B'}, {"encryption_cipher_code", 'I'},
    {"fulfilled_ts", 'L'}, {"first_attempt_ts", 'L'}, {"last_attempt_ts", 'L'}, {"num_attempts", 'I'},
    {"unfulfillable_reason", 'I'}, {"file_id", 'F', 16}, {"file_path", 'S'}, {"file_encrypted_path", 'P'},
    {"file_type", 'I'}, {"file_num_bytes", 'L'}, {"file_last_modified_ts", 'L'}, {"file_version", 'I'},
    {"file_metadata_available", 'B'}, {"quickshare_uid", 'L'}, {"num_shared_items", 'I'}, {"version_id", 'F', 16},
    {"notice_key", 'S'}, {"notice_data", 'S'}, {"encrypted_internal_payload", 'P'},
    {"unencrypted_internal_payload_checksum", 'F', 16}, {"next_attempt_ts", 'L'}};
static const c42_col efi_cols[] = {{"plan_uid", 'L'}, {"file_id", 'F', 16}, {"external_id", 'S'}};
static const c42_col afv_cols[] = {{"plan_uid", 'L'}, {"file_id", 'F', 16}, {"version_id", 'F', 16}, {"version_vector", 'V'}};
static const c42_col fsfv_cols[] = {
    {"plan_uid", 'L'}, {"file_id", 'F', 16}, {"file_type", 'I'}, {"implicitly_created", 'B'}, {"last_modified_ts", 'L'},
    {"last_modified_local_ts", 'L'}, {"num_bytes", 'L'}, {"path", 'S'}, {"checksum", 'F', 32}, {"is_owner", 'B'},
    {"deleted_on_disk", 'B'}, {"parent_file_id", 'F', 16}, {"version_ts", 'L'}, {"version_vector", 'V'},
    {"user_uid", 'S'}, {"sync_state", 'I'}};

const c42_table c42_events_table = {"events", event_cols, EV_NCOLS, "plan_uid, event_uid"};
const c42_table c42_efis_table = {"efis", efi_cols, 3, "plan_uid, file_id"};
const c42_table c42_afvs_table = {"afvs", afv_cols, 4, "plan_uid, file_id"};
const c42_table c42_fsfvs_table = {"fsfvs", fsfv_cols, 16, "plan_uid, file_id"};

static const unsigned char zeros[32];

c42_row *c42_row_new(const c42_table *t) {
    c42_row *r = calloc(1, sizeof *r + t->ncols * sizeof(c42_val));
    r->t = t;
    return r;
}

void c42_row_free(c42_row *r) {
    if (!r) {
        return;
    }
    for (int i = 0; i < r->t->ncols; i++) {
        free(r->v[i].b);
    }
    free(r);
}

void c42_row_set_int(c42_row *r, int i, int64_t x) {
    r->v[i].has = 1;
    r->v[i].i = x;
}

/* Copies len bytes and a terminating zero; a NULL p makes the field absent. */
void c42_row_set_blob(c42_row *r, int i, const void *p, int32_t len) {
    free(r->v[i].b);
    r->v[i].b = NULL;
    r->v[i].has = p != NULL;
    r->v[i].len = p ? len : 0;
    if (p) {
        r->v[i].b = malloc(len + 1);
        memcpy(r->v[i].b, p, len);
        r->v[i].b[len] = 0;
    }
}

const unsigned char *c42_row_blob(const c42_row *r, int i) {
    return r->v[i].b ? r->v[i].b : zeros;
}

int32_t c42_vvec_len(const void *vvec) {
    int32_t n;
    memcpy(&n, (const char *) vvec + 4, 4);
    return 8 + 16 * n;
}

static void set_text(c42_row *r, int i, const char *s) {
    c42_row_set_blob(r, i, s, s ? (int32_t) strlen(s) : 0);
}

static void set_fixed(c42_row *r, int i, const void *p) {
    c42_row_set_blob(r, i, p, r->t->cols[i].len);
}

#define GET_L(obj, name, idx) int64_t c42_##obj##_get_##name(c42_row *r) { return r->v[idx].i; }
#define GET_I(obj, name, idx) int32_t c42_##obj##_get_##name(c42_row *r) { return (int32_t) r->v[idx].i; }
#define GET_B(obj, name, idx) int c42_##obj##_get_##name(c42_row *r) { return r->v[idx].i != 0; }
#define GET_S(obj, name, idx) const char *c42_##obj##_get_##name(c42_row *r) { return (const char *) r->v[idx].b; }
#define GET_F(obj, name, idx) const unsigned char *c42_##obj##_get_##name(c42_row *r) { return c42_row_blob(r, idx); }
#define GET_V GET_F
#define GET_P(obj, name, idx) \
    const unsigned char *c42_##obj##_get_##name(c42_row *r, int32_t *len) { *len = r->v[idx].len; return c42_row_blob(r, idx); }
#define HAS(obj, name, idx) int c42_##obj##_has_##name(c42_row *r) { return r->v[idx].has; }

/* Events */

#define SET_L(name) void c42_event_set_##name(c42_row *r, int64_t x) { c42_row_set_int(r, EV_##name, x); }
#define SET_I(name) void c42_event_set_##name(c42_row *r, int32_t x) { c42_row_set_int(r, EV_##name, x); }
#define SET_B(name) void c42_event_set_##name(c42_row *r, c42_bool x) { c42_row_set_int(r, EV_##name, x != 0); }
#define SET_S(name) void c42_event_set_##name(c42_row *r, const char *x) { set_text(r, EV_##name, x); }
#define SET_F(name) void c42_event_set_##name(c42_row *r, const unsigned char *x) { set_fixed(r, EV_##name, x); }
#define SET_P(name) \
    void c42_event_set_##name(c42_row *r, const unsigned char *x, int32_t len) { c42_row_set_blob(r, EV_##name, x, len); }
#define OPT(name) HAS(event, name, EV_##name)
#define REQ(name)
#define EVENT_FIELD(name, kind, presence) GET_##kind(event, name, EV_##name) SET_##kind(name) presence(name)

EVENT_FIELD(plan_uid, L, REQ)
EVENT_FIELD(event_uid, L, REQ)
EVENT_FIELD(event_type, I, REQ)
EVENT_FIELD(event_ts, L, REQ)
EVENT_FIELD(creator_uid, S, REQ)
EVENT_FIELD(device_guid, L, REQ)
EVENT_FIELD(received_from_device_guid, L, OPT)
EVENT_FIELD(published, B, REQ)
EVENT_FIELD(encryption_cipher_code, I, REQ)
EVENT_FIELD(fulfilled_ts, L, OPT)
EVENT_FIELD(first_attempt_ts, L, OPT)
EVENT_FIELD(last_attempt_ts, L, OPT)
EVENT_FIELD(num_attempts, I, OPT)
EVENT_FIELD(unfulfillable_reason, I, OPT)
EVENT_FIELD(file_id, F, OPT)
EVENT_FIELD(file_path, S, OPT)
EVENT_FIELD(file_encrypted_path, P, OPT)
EVENT_FIELD(file_type, I, OPT)
EVENT_FIELD(file_num_bytes, L, OPT)
EVENT_FIELD(file_last_modified_ts, L, OPT)
EVENT_FIELD(file_version, I, OPT)
EVENT_FIELD(file_metadata_available, B, OPT)
EVENT_FIELD(quickshare_uid, L, OPT)
EVENT_FIELD(num_shared_items, I, OPT)
EVENT_FIELD(version_id, F, OPT)
EVENT_FIELD(notice_key, S, OPT)
EVENT_FIELD(notice_data, S, OPT)
EVENT_FIELD(encrypted_internal_payload, P, OPT)
EVENT_FIELD(unencrypted_internal_payload_checksum, F, OPT)

c42_row *c42_event_create(void) {
    c42_row *r = c42_row_new(&c42_events_table);
    for (int i = EV_plan_uid; i <= EV_encryption_cipher_code; i++) {
        if (i != EV_received_from_device_guid) {
            c42_row_set_int(r, i, 0);
        }
    }
    set_text(r, EV_creator_uid, "");
    return r;
}

void c42_event_destroy(c42_row *r) {
    c42_row_free(r);
}

/* External file ids, archive and file system file versions */

c42_row *c42_efi_create(int64_t plan_uid, const unsigned char *file_id, const char *external_id) {
    c42_row *r = c42_row_new(&c42_efis_table);
    c42_row_set_int(r, 0, plan_uid);
    set_fixed(r, 1, file_id);
    set_text(r, 2, external_id);
    return r;
}

GET_L(efi, plan_uid, 0)
GET_F(efi, file_id, 1)
GET_S(efi, external_id, 2)

void c42_efi_destroy(c42_row *r) {
    c42_row_free(r);
}

static void set_vvec(c42_row *r, int i, const void *vvec) {
    c42_row_set_blob(r, i, vvec, vvec ? c42_vvec_len(vvec) : 0);
}

c42_row *c42_afv_create(int64_t plan_uid, const unsigned char *file_id, const unsigned char *version_id, const void *vvec) {
    c42_row *r = c42_row_new(&c42_afvs_table);
    c42_row_set_int(r, 0, plan_uid);
    set_fixed(r, 1, file_id);
    set_fixed(r, 2, version_id);
    set_vvec(r, 3, vvec);
    return r;
}

GET_L(afv, plan_uid, 0)
GET_F(afv, file_id, 1)
GET_F(afv, version_id, 2)
GET_V(afv, version_vector, 3)

void c42_afv_destroy(c42_row *r) {
    c42_row_free(r);
}

c42_row *c42_fsfv_create(int64_t plan_uid, const unsigned char *file_id, int32_t file_type, c42_bool implicitly_created,
                         int64_t last_modified_ts, int64_t last_modified_local_ts, int64_t num_bytes, const char *path,
                         const unsigned char *checksum, c42_bool is_owner, c42_bool deleted_on_disk,
                         const unsigned char *parent_file_id, int64_t version_ts, const void *vvec,
                         const char *user_uid, int32_t sync_state) {
    c42_row *r = c42_row_new(&c42_fsfvs_table);
    c42_row_set_int(r, 0, plan_uid);
    set_fixed(r, 1, file_id);
    c42_row_set_int(r, 2, file_type);
    c42_row_set_int(r, 3, implicitly_created != 0);
    c42_row_set_int(r, 4, last_modified_ts);
    c42_row_set_int(r, 5, last_modified_local_ts);
    c42_row_set_int(r, 6, num_bytes);
    set_text(r, 7, path);
    set_fixed(r, 8, checksum ? checksum : zeros);
    c42_row_set_int(r, 9, is_owner != 0);
    c42_row_set_int(r, 10, deleted_on_disk != 0);
    set_fixed(r, 11, parent_file_id);
    c42_row_set_int(r, 12, version_ts);
    set_vvec(r, 13, vvec);
    set_text(r, 14, user_uid);
    c42_row_set_int(r, 15, sync_state);
    return r;
}

GET_L(fsfv, plan_uid, 0)
GET_F(fsfv, file_id, 1)
GET_I(fsfv, file_type, 2)
GET_B(fsfv, implicitly_created, 3)
GET_L(fsfv, last_modified_ts, 4)
GET_L(fsfv, last_modified_local_ts, 5)
GET_L(fsfv, num_bytes, 6)
GET_S(fsfv, path, 7)
GET_F(fsfv, checksum, 8)
GET_B(fsfv, is_owner, 9)
GET_B(fsfv, deleted_on_disk, 10)
GET_F(fsfv, parent_file_id, 11)
GET_L(fsfv, version_ts, 12)
HAS(fsfv, version_vector, 13)
GET_V(fsfv, version_vector, 13)
HAS(fsfv, user_uid, 14)
GET_S(fsfv, user_uid, 14)
GET_I(fsfv, sync_state, 15)

void c42_fsfv_destroy(c42_row *r) {
    c42_row_free(r);
}

/* Event criteria */

c42_event_criteria *c42_event_criteria_create(void) {
    return calloc(1, sizeof(c42_event_criteria));
}

void c42_event_criteria_destroy(c42_event_criteria *c) {
    free(c->creator_uid);
    free(c->where);
    free(c->types);
    free(c->classes);
    free(c);
}

#define SET_VAL(type, name, T, field) \
    void c42_##type##_set_##name(c42_##type *c, T x) { c->field = x; c->has_##field = 1; }
#define SET_BYTES(type, name, len) \
    void c42_##type##_set_##name(c42_##type *c, const unsigned char *x) { memcpy(c->name, x, len); c->has_##name = 1; }
SET_VAL(event_criteria, plan_uid, int64_t, plan_uid)
SET_VAL(event_criteria, min_timestamp, int64_t, min_ts)
SET_VAL(event_criteria, max_timestamp, int64_t, max_ts)
SET_VAL(event_criteria, min_id, int64_t, min_id)
SET_VAL(event_criteria, max_id, int64_t, max_id)
SET_VAL(event_criteria, min_file_last_modified_ts, int64_t, min_lm)
SET_VAL(event_criteria, max_file_last_modified_ts, int64_t, max_lm)
SET_VAL(event_criteria, max_results, int64_t, max_results)
SET_VAL(event_criteria, offset, int64_t, offset)
SET_VAL(event_criteria, published, c42_bool, published)
SET_VAL(event_criteria, fulfilled, c42_bool, fulfilled)
SET_VAL(event_criteria, order, int32_t, order)
SET_BYTES(event_criteria, file_id, 16)

static void replace_text(char **field, const char *s) {
    free(*field);
    *field = strdup(s);
}

void c42_event_criteria_set_creator_uid(c42_event_criteria *c, const char *creator_uid) {
    replace_text(&c->creator_uid, creator_uid);
}

void c42_event_criteria_set_where(c42_event_criteria *c, const char *where) {
    replace_text(&c->where, where);
}

static void set_list(int32_t **list, int32_t *count, const int32_t *xs, int32_t n) {
    free(*list);
    *list = malloc((n ? n : 1) * sizeof(int32_t));
    memcpy(*list, xs, n * sizeof(int32_t));
    *count = n;
}

void c42_event_criteria_set_event_types(c42_event_criteria *c, const int32_t *types, int32_t n) {
    set_list(&c->types, &c->ntypes, types, n);
    c->has_types = 1;
}

void c42_event_criteria_set_event_classes(c42_event_criteria *c, const int32_t *classes, int32_t n) {
    set_list(&c->classes, &c->nclasses, classes, n);
    c->has_classes = 1;
}

/* File system file version criteria and snapshots */

c42_fsfv_criteria *c42_fsfv_criteria_create(void) {
    return calloc(1, sizeof(c42_fsfv_criteria));
}

void c42_fsfv_criteria_destroy(c42_fsfv_criteria *c) {
    free(c->where);
    free(c);
}

SET_VAL(fsfv_criteria, plan_uid, int64_t, plan_uid)
SET_VAL(fsfv_criteria, max_results, int64_t, max_results)
SET_VAL(fsfv_criteria, offset, int64_t, offset)
SET_VAL(fsfv_criteria, deleted_on_disk, c42_bool, deleted)
SET_BYTES(fsfv_criteria, file_id, 16)
SET_BYTES(fsfv_criteria, checksum, 32)

void c42_fsfv_criteria_set_where(c42_fsfv_criteria *c, const char *where) {
    replace_text(&c->where, where);
}

c42_fsfv_snapshot *c42_fsfv_snapshot_create(void) {
    return calloc(1, sizeof(c42_fsfv_snapshot));
}

void c42_fsfv_snapshot_destroy(c42_fsfv_snapshot *s) {
    free(s);
}

SET_VAL(fsfv_snapshot, num_bytes, int64_t, num_bytes)
SET_BYTES(fsfv_snapshot, checksum, 32)
