/*
 * Stand-in for the native c42core library: the event store over SQLite (opening, locking, the
 * query builder every call goes through, and the batch inserts).
 */
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "c42core.h"

/* The query builder: SQL text with its parameters. */

void q_sql(c42_query *q, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (q->len + len + 1 > q->cap) {
        q->cap = (q->len + len + 1) * 2;
        q->sql = realloc(q->sql, q->cap);
    }
    va_start(ap, fmt);
    vsnprintf(q->sql + q->len, len + 1, fmt, ap);
    va_end(ap);
    q->len += len;
}

static void q_arg(c42_query *q, int kind, int64_t i, const void *p, int len) {
    if (q->n == q->acap) {
        q->acap = q->acap ? q->acap * 2 : 16;
        q->a = realloc(q->a, q->acap * sizeof *q->a);
    }
    q->a[q->n++] = (c42_arg) {kind, i, p, len};
}

void q_int(c42_query *q, int64_t x) {
    q_arg(q, 1, x, NULL, 0);
}

/* An optional int32: NULL binds SQL NULL. */
void q_opt(c42_query *q, const int32_t *x) {
    q_arg(q, x ? 1 : 0, x ? *x : 0, NULL, 0);
}

void q_text(c42_query *q, const char *s) {
    q_arg(q, 2, 0, s, -1);
}

void q_blob(c42_query *q, const void *p, int len) {
    q_arg(q, 3, 0, p, len);
}

/* Appends "(?, ?, ...)" for n values: int32 ('i'), int64 ('l') or 16-byte ids ('b'). */
void q_list(c42_query *q, char kind, const void *xs, int64_t n) {
    q_sql(q, "(");
    for (int64_t i = 0; i < n; i++) {
        q_sql(q, i ? ", ?" : "?");
        if (kind == 'i') {
            q_int(q, ((const int32_t *) xs)[i]);
        } else if (kind == 'l') {
            q_int(q, ((const int64_t *) xs)[i]);
        } else {
            q_blob(q, (const unsigned char *) xs + 16 * i, 16);
        }
    }
    q_sql(q, ")");
}

void q_cols(c42_query *q, const c42_table *t) {
    for (int i = 0; i < t->ncols; i++) {
        q_sql(q, i ? ", %s" : "%s", t->cols[i].name);
    }
}

void q_select(c42_query *q, const c42_table *t) {
    q_sql(q, "SELECT ");
    q_cols(q, t);
    q_sql(q, " FROM %s ", t->name);
}

void q_free(c42_query *q) {
    free(q->sql);
    free(q->a);
}

void *c42_alloc_array(int64_t n, size_t size) {
    return malloc((n ? n : 1) * size);
}

static c42_eventstore_error *prepare(c42_eventstore *es, const c42_query *q, sqlite3_stmt **st) {
    c42_log(LOG_DEBUG, "%s", q->sql);
    if (sqlite3_prepare_v2(es->db, q->sql, -1, st, NULL) != SQLITE_OK) {
        return c42_error(ERR_STMT_PREPARE, "%s", sqlite3_errmsg(es->db));
    }
    for (int i = 0; i < q->n; i++) {
        const c42_arg *a = &q->a[i];
        if (a->kind == 1) {
            sqlite3_bind_int64(*st, i + 1, a->i);
        } else if (a->kind == 2) {
            sqlite3_bind_text(*st, i + 1, a->p, -1, SQLITE_TRANSIENT);
        } else if (a->kind == 3) {
            sqlite3_bind_blob(*st, i + 1, a->p, a->len, SQLITE_TRANSIENT);
        }
    }
    return NULL;
}

static c42_eventstore_error *step_error(c42_eventstore *es, sqlite3_stmt *st) {
    c42_eventstore_error *err = c42_error(ERR_STMT_EXECUTE, "%s", sqlite3_errmsg(es->db));
    sqlite3_finalize(st);
    return err;
}

c42_eventstore_error *c42_exec(c42_eventstore *es, c42_query *q, int *changes) {
    sqlite3_stmt *st;
    c42_eventstore_error *err = prepare(es, q, &st);
    if (!err) {
        if (sqlite3_step(st) != SQLITE_DONE) {
            err = step_error(es, st);
        } else {
            sqlite3_finalize(st);
            if (changes) {
                *changes = sqlite3_changes(es->db);
            }
        }
    }
    q_free(q);
    return err;
}

c42_eventstore_error *c42_exec_sql(c42_eventstore *es, const char *sql) {
    c42_query q = {0};
    q_sql(&q, "%s", sql);
    return c42_exec(es, &q, NULL);
}

static c42_row *read_row(const c42_table *t, sqlite3_stmt *st) {
    c42_row *r = c42_row_new(t);
    for (int i = 0; i < t->ncols; i++) {
        if (sqlite3_column_type(st, i) == SQLITE_NULL) {
            continue;
        }
        char kind = t->cols[i].kind;
        if (kind == 'S' || kind == 'F' || kind == 'P' || kind == 'V') {
            const void *p = kind == 'S' ? (const void *) sqlite3_column_text(st, i) : sqlite3_column_blob(st, i);
            c42_row_set_blob(r, i, p ? p : "", sqlite3_column_bytes(st, i));
        } else {
            c42_row_set_int(r, i, sqlite3_column_int64(st, i));
        }
    }
    return r;
}

c42_eventstore_error *c42_select_rows(c42_eventstore *es, const c42_table *t, c42_query *q, c42_row ***out, int64_t *n) {
    sqlite3_stmt *st;
    int64_t count = 0, cap = 8;
    c42_row **rows = malloc(cap * sizeof *rows);
    c42_eventstore_error *err = prepare(es, q, &st);
    int rc = SQLITE_DONE;
    while (!err && (rc = sqlite3_step(st)) == SQLITE_ROW) {
        if (count == cap) {
            rows = realloc(rows, (cap *= 2) * sizeof *rows);
        }
        rows[count++] = read_row(t, st);
    }
    if (!err && rc != SQLITE_DONE) {
        err = step_error(es, st);
    } else if (!err) {
        sqlite3_finalize(st);
    }
    q_free(q);
    if (err) {
        while (count > 0) {
            c42_row_free(rows[--count]);
        }
    }
    *out = rows;
    *n = count;
    return err;
}

c42_eventstore_error *c42_select_one(c42_eventstore *es, const c42_table *t, c42_query *q, c42_row **out) {
    c42_row **rows;
    int64_t n;
    q_sql(q, " LIMIT 1");
    c42_eventstore_error *err = c42_select_rows(es, t, q, &rows, &n);
    *out = n ? rows[0] : NULL;
    free(rows);
    return err;
}

/* The first column of every row, as integers. */
c42_eventstore_error *c42_select_ints(c42_eventstore *es, c42_query *q, int64_t **out, int64_t *n) {
    sqlite3_stmt *st;
    int64_t count = 0, cap = 8;
    int64_t *xs = malloc(cap * sizeof *xs);
    c42_eventstore_error *err = prepare(es, q, &st);
    int rc = SQLITE_DONE;
    while (!err && (rc = sqlite3_step(st)) == SQLITE_ROW) {
        if (count == cap) {
            xs = realloc(xs, (cap *= 2) * sizeof *xs);
        }
        xs[count++] = sqlite3_column_int64(st, 0);
    }
    if (!err && rc != SQLITE_DONE) {
        err = step_error(es, st);
    } else if (!err) {
        sqlite3_finalize(st);
    }
    q_free(q);
    *out = xs;
    *n = err ? 0 : count;
    return err;
}

c42_eventstore_error *c42_readonly_check(c42_eventstore *es) {
    if (es->flags & FLAG_READONLY) {
        return c42_error(ERR_READONLY, "event store in %s is read-only", es->dir);
    }
    return NULL;
}

/* Runs a statement that writes; a read-only store refuses it. */
c42_eventstore_error *c42_write(c42_eventstore *es, c42_query *q, int *changes) {
    c42_eventstore_error *err = c42_readonly_check(es);
    if (err) {
        q_free(q);
        return err;
    }
    return c42_exec(es, q, changes);
}

c42_eventstore_error *c42_insert_row(c42_eventstore *es, c42_row *r, int replace) {
    const c42_table *t = r->t;
    c42_query q = {0};
    q_sql(&q, "INSERT%s INTO %s (", replace ? " OR REPLACE" : "", t->name);
    q_cols(&q, t);
    q_sql(&q, ") VALUES (");
    for (int i = 0; i < t->ncols; i++) {
        const c42_val *v = &r->v[i];
        q_sql(&q, i ? ", ?" : "?");
        char kind = t->cols[i].kind;
        if (!v->has) {
            q_opt(&q, NULL);
        } else if (kind == 'S') {
            q_text(&q, (const char *) v->b);
        } else if (kind == 'F' || kind == 'P' || kind == 'V') {
            q_blob(&q, v->b, v->len);
        } else {
            q_int(&q, v->i);
        }
    }
    q_sql(&q, ")");
    return c42_write(es, &q, NULL);
}

/* Inserts each row in one transaction; the rows that fail are reported by their index. */
c42_eventstore_error *c42_insert_rows(c42_eventstore *es, c42_row **rows, int64_t n, c42_failed_eventstore_op **failed,
                                      int64_t *nfailed, int replace) {
    *failed = NULL;
    *nfailed = 0;
    c42_eventstore_error *err = c42_readonly_check(es);
    if (err || (err = c42_exec_sql(es, "BEGIN"))) {
        return err;
    }
    for (int64_t i = 0; i < n; i++) {
        c42_eventstore_error *item = c42_insert_row(es, rows[i], replace);
        if (item) {
            *failed = realloc(*failed, (*nfailed + 1) * sizeof **failed);
            (*failed)[(*nfailed)++] = (c42_failed_eventstore_op) {i, item};
        }
    }
    return c42_exec_sql(es, "COMMIT");
}

void c42_destroy_failed_eventstore_ops_array(c42_failed_eventstore_op *ops, int64_t n) {
    for (int64_t i = 0; i < n; i++) {
        free(ops[i].error);
    }
    free(ops);
}

/* Opening, closing and the lock */

static const char *schema =
    "CREATE TABLE IF NOT EXISTS events (plan_uid INTEGER NOT NULL, event_uid INTEGER NOT NULL,"
    " event_type INTEGER, event_ts INTEGER, creator_uid TEXT, device_guid INTEGER,"
    " received_from_device_guid INTEGER, published INTEGER, encryption_cipher_code INTEGER,"
    " fulfilled_ts INTEGER, first_attempt_ts INTEGER, last_attempt_ts INTEGER, num_attempts INTEGER,"
    " unfulfillable_reason INTEGER, file_id BLOB, file_path TEXT, file_encrypted_path BLOB, file_type INTEGER,"
    " file_num_bytes INTEGER, file_last_modified_ts INTEGER, file_version INTEGER,"
    " file_metadata_available INTEGER, quickshare_uid INTEGER, num_shared_items INTEGER, version_id BLOB,"
    " notice_key TEXT, notice_data TEXT, encrypted_internal_payload BLOB,"
    " unencrypted_internal_payload_checksum BLOB, next_attempt_ts INTEGER,"
    " PRIMARY KEY (plan_uid, event_uid));"
    "CREATE INDEX IF NOT EXISTS events_file ON events (plan_uid, file_id);"
    "CREATE TABLE IF NOT EXISTS efis (plan_uid INTEGER NOT NULL, file_id BLOB NOT NULL, external_id TEXT,"
    " PRIMARY KEY (plan_uid, file_id));"
    "CREATE TABLE IF NOT EXISTS afvs (plan_uid INTEGER NOT NULL, file_id BLOB NOT NULL, version_id BLOB,"
    " version_vector BLOB, PRIMARY KEY (plan_uid, file_id));"
    "CREATE TABLE IF NOT EXISTS fsfvs (plan_uid INTEGER NOT NULL, file_id BLOB NOT NULL, file_type INTEGER,"
    " implicitly_created INTEGER, last_modified_ts INTEGER, last_modified_local_ts INTEGER, num_bytes INTEGER,"
    " path TEXT, checksum BLOB, is_owner INTEGER, deleted_on_disk INTEGER, parent_file_id BLOB,"
    " version_ts INTEGER, version_vector BLOB, user_uid TEXT, sync_state INTEGER,"
    " PRIMARY KEY (plan_uid, file_id));";

c42_eventstore *c42_eventstore_create_with_flags(const char *path, int32_t flags) {
    int readonly = flags & FLAG_READONLY;
    if (!readonly && mkdir(path, 0777) != 0 && errno != EEXIST) {
        c42_log(LOG_ERROR, "cannot create %s: %s", path, strerror(errno));
        return NULL;
    }
    c42_eventstore *es = calloc(1, sizeof *es);
    es->dir = strdup(path);
    es->flags = flags;
    es->lock_fd = -1;
    char *file = malloc(strlen(path) + 16);
    sprintf(file, "%s/eventstore.db", path);
    int rc = sqlite3_open_v2(file, &es->db, readonly ? SQLITE_OPEN_READONLY : SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
    free(file);
    char *msg = NULL;
    if (rc != SQLITE_OK || (!readonly && sqlite3_exec(es->db, schema, NULL, NULL, &msg) != SQLITE_OK)) {
        c42_log(LOG_ERROR, "cannot open the event store in %s: %s", path, msg ? msg : sqlite3_errmsg(es->db));
        sqlite3_free(msg);
        sqlite3_close(es->db);
        free(es->dir);
        free(es);
        return NULL;
    }
    sqlite3_busy_timeout(es->db, 5000);
    c42_log(LOG_INFO, "opened the event store in %s", path);
    return es;
}

void c42_eventstore_unlock(c42_eventstore *es) {
    if (es->locked) {
        flock(es->lock_fd, LOCK_UN);
        es->locked = 0;
    }
}

void c42_eventstore_destroy(c42_eventstore *es) {
    c42_eventstore_unlock(es);
    if (es->lock_fd >= 0) {
        close(es->lock_fd);
    }
    sqlite3_close(es->db);
    c42_log(LOG_INFO, "closed the event store in %s", es->dir);
    free(es->dir);
    free(es);
}

int c42_eventstore_try_lock(c42_eventstore *es, int64_t timeout_ms) {
    if (es->locked) {
        return 1;
    }
    if (es->lock_fd < 0) {
        char *file = malloc(strlen(es->dir) + 18);
        sprintf(file, "%s/eventstore.lock", es->dir);
        es->lock_fd = open(file, O_RDWR | O_CREAT | O_CLOEXEC, 0666);
        free(file);
        if (es->lock_fd < 0) {
            return 0;
        }
    }
    struct timespec start, now, pause = {0, 5000000};
    clock_gettime(CLOCK_MONOTONIC, &start);
    while (flock(es->lock_fd, LOCK_EX | LOCK_NB) != 0) {
        clock_gettime(CLOCK_MONOTONIC, &now);
        if ((now.tv_sec - start.tv_sec) * 1000 + (now.tv_nsec - start.tv_nsec) / 1000000 >= timeout_ms) {
            return 0;
        }
        nanosleep(&pause, NULL);
    }
    es->locked = 1;
    return 1;
}
