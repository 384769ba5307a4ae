/*
 * Stand-in for the native c42core library: a small working replacement over SQLite, built so the
 * Java classes of com.renrilin.shared.engine can load and run. Its behaviour is the one that
 * ../shared/c42core-contract.md fixes. This header is shared by its source files only.
 */
#ifndef C42CORE_H
#define C42CORE_H

#include <stdint.h>
#include <stddef.h>
#include <sqlite3.h>

/* A Java boolean parameter. Only its low byte is defined: JNA may leave the rest of the register
 * as it found it. */
typedef uint8_t c42_bool;

enum { LOG_ERROR = 1, LOG_WARN = 2, LOG_INFO = 3, LOG_DEBUG = 4 };
enum {
    ERR_NOT_AVAILABLE = 1, ERR_STMT_PREPARE = 2, ERR_STMT_EXECUTE = 3, ERR_NOT_IMPLEMENTED = 4,
    ERR_READONLY = 7, ERR_IMPORT_MODE = 8
};
enum { FLAG_READONLY = 1, FLAG_OPEN_FOR_IMPORT = 2 };

void c42_log(int level, const char *fmt, ...);

/* The block that SharedCoreException reads: code at 0, length at 4, message from 8. */
typedef struct {
    int32_t code;
    int32_t len;
    char msg[];
} c42_eventstore_error;

c42_eventstore_error *c42_error(int code, const char *fmt, ...);

/* One column of a table: 'L' int64, 'I' int32, 'B' boolean, 'S' text, 'F' blob of len bytes,
 * 'P' blob of any length, 'V' version vector block (8 + 16 * entries bytes). */
typedef struct {
    const char *name;
    char kind;
    int len;
} c42_col;

typedef struct {
    const char *name;
    const c42_col *cols;
    int ncols;
    const char *key;
} c42_table;

typedef struct {
    int has;
    int64_t i;
    unsigned char *b;
    int32_t len;
} c42_val;

/* Every native record (event, efi, afv, fsfv) is a row of its table. */
typedef struct {
    const c42_table *t;
    c42_val v[];
} c42_row;

extern const c42_table c42_events_table, c42_efis_table, c42_afvs_table, c42_fsfvs_table;

c42_row *c42_row_new(const c42_table *t);
void c42_row_free(c42_row *r);
void c42_row_set_int(c42_row *r, int i, int64_t x);
void c42_row_set_blob(c42_row *r, int i, const void *p, int32_t len);
const unsigned char *c42_row_blob(const c42_row *r, int i);
int32_t c42_vvec_len(const void *vvec);

/* The event table's column indices. */
enum {
    EV_plan_uid, EV_event_uid, EV_event_type, EV_event_ts, EV_creator_uid, EV_device_guid,
    EV_received_from_device_guid, EV_published, EV_encryption_cipher_code, EV_fulfilled_ts,
    EV_first_attempt_ts, EV_last_attempt_ts, EV_num_attempts, EV_unfulfillable_reason, EV_file_id,
    EV_file_path, EV_file_encrypted_path, EV_file_type, EV_file_num_bytes, EV_file_last_modified_ts,
    EV_file_version, EV_file_metadata_available, EV_quickshare_uid, EV_num_shared_items, EV_version_id,
    EV_notice_key, EV_notice_data, EV_encrypted_internal_payload,
    EV_unencrypted_internal_payload_checksum, EV_next_attempt_ts, EV_NCOLS
};

/* Criteria objects. */
typedef struct {
    int has_plan_uid, has_file_id, has_min_ts, has_max_ts, has_min_id, has_max_id;
    int has_min_lm, has_max_lm, has_types, has_classes, has_published, has_fulfilled;
    int has_order, has_max_results, has_offset;
    int64_t plan_uid, min_ts, max_ts, min_id, max_id, min_lm, max_lm, max_results, offset;
    unsigned char file_id[16];
    char *creator_uid, *where;
    int32_t *types, *classes;
    int32_t ntypes, nclasses, published, fulfilled, order;
} c42_event_criteria;

typedef struct {
    int has_plan_uid, has_file_id, has_checksum, has_deleted, has_max_results, has_offset;
    int64_t plan_uid, max_results, offset;
    unsigned char file_id[16], checksum[32];
    int32_t deleted;
    char *where;
} c42_fsfv_criteria;

typedef struct {
    int has_num_bytes, has_checksum;
    int64_t num_bytes;
    unsigned char checksum[32];
} c42_fsfv_snapshot;

/* The store and the query builder that every store call goes through. */
typedef struct {
    sqlite3 *db;
    char *dir;
    int flags;
    int lock_fd;
    int locked;
} c42_eventstore;

typedef struct {
    int kind; /* 0 null, 1 integer, 2 text, 3 blob */
    int64_t i;
    const void *p;
    int len;
} c42_arg;

typedef struct {
    char *sql;
    size_t len, cap;
    c42_arg *a;
    int n, acap;
} c42_query;

void q_sql(c42_query *q, const char *fmt, ...);
void q_int(c42_query *q, int64_t x);
void q_opt(c42_query *q, const int32_t *x);
void q_text(c42_query *q, const char *s);
void q_blob(c42_query *q, const void *p, int len);
void q_list(c42_query *q, char kind, const void *xs, int64_t n);
void q_cols(c42_query *q, const c42_table *t);
void q_select(c42_query *q, const c42_table *t);
void q_free(c42_query *q);

c42_eventstore_error *c42_exec(c42_eventstore *es, c42_query *q, int *changes);
c42_eventstore_error *c42_write(c42_eventstore *es, c42_query *q, int *changes);
c42_eventstore_error *c42_exec_sql(c42_eventstore *es, const char *sql);
c42_eventstore_error *c42_select_rows(c42_eventstore *es, const c42_table *t, c42_query *q, c42_row ***out, int64_t *n);
c42_eventstore_error *c42_select_one(c42_eventstore *es, const c42_table *t, c42_query *q, c42_row **out);
c42_eventstore_error *c42_select_ints(c42_eventstore *es, c42_query *q, int64_t **out, int64_t *n);
c42_eventstore_error *c42_insert_row(c42_eventstore *es, c42_row *r, int replace);
c42_eventstore_error *c42_readonly_check(c42_eventstore *es);
void *c42_alloc_array(int64_t n, size_t size);

typedef struct {
    int64_t item_index;
    c42_eventstore_error *error;
} c42_failed_eventstore_op;

c42_eventstore_error *c42_insert_rows(c42_eventstore *es, c42_row **rows, int64_t n, c42_failed_eventstore_op **failed, int64_t *nfailed, int replace);

#endif
