/*
 * Stand-in for the native c42core library: the event store's external file ids, archive and file
 * system file versions, plans and imports.
 */
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "c42core.h"

typedef c42_eventstore_error err_t;

static void select_key(c42_query *q, const c42_table *t, int64_t plan_uid, const unsigned char *file_id) {
    q_select(q, t);
    q_sql(q, "WHERE plan_uid = ? AND file_id = ?");
    q_int(q, plan_uid);
    q_blob(q, file_id, 16);
}

static void select_keys(c42_query *q, const c42_table *t, int64_t plan_uid, const unsigned char *ids, int64_t n) {
    q_select(q, t);
    q_sql(q, "WHERE plan_uid = ? AND file_id IN ");
    q_int(q, plan_uid);
    q_list(q, 'b', ids, n);
}

static err_t *delete_key(c42_eventstore *es, const char *table, int64_t plan_uid, const unsigned char *file_id) {
    c42_query q = {0};
    q_sql(&q, "DELETE FROM %s WHERE plan_uid = ? AND file_id = ?", table);
    q_int(&q, plan_uid);
    q_blob(&q, file_id, 16);
    return c42_write(es, &q, NULL);
}

static void destroy_rows(c42_row **rows, int64_t n) {
    for (int64_t i = 0; i < n; i++) {
        c42_row_free(rows[i]);
    }
    free(rows);
}

/* External file ids */

err_t *c42_eventstore_put_efi(c42_eventstore *es, c42_row *efi) {
    return c42_insert_row(es, efi, 1);
}

err_t *c42_eventstore_get_efi(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id, c42_row **out) {
    c42_query q = {0};
    select_key(&q, &c42_efis_table, plan_uid, file_id);
    return c42_select_one(es, &c42_efis_table, &q, out);
}

err_t *c42_eventstore_get_efis_by_external_id(c42_eventstore *es, int64_t plan_uid, const char *external_id, c42_row ***out,
                                              int64_t *n) {
    c42_query q = {0};
    q_select(&q, &c42_efis_table);
    q_sql(&q, "WHERE plan_uid = ? AND external_id = ? ORDER BY file_id");
    q_int(&q, plan_uid);
    q_text(&q, external_id);
    return c42_select_rows(es, &c42_efis_table, &q, out, n);
}

err_t *c42_eventstore_delete_efi(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id) {
    return delete_key(es, "efis", plan_uid, file_id);
}

void c42_destroy_efis_array(c42_row **efis, int64_t n) {
    destroy_rows(efis, n);
}

/* Archive file versions */

err_t *c42_eventstore_put_afv(c42_eventstore *es, c42_row *afv, c42_bool replace) {
    return c42_insert_row(es, afv, replace);
}

err_t *c42_eventstore_get_afv(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id, c42_row **out) {
    c42_query q = {0};
    select_key(&q, &c42_afvs_table, plan_uid, file_id);
    return c42_select_one(es, &c42_afvs_table, &q, out);
}

err_t *c42_eventstore_get_afvs_by_keys(c42_eventstore *es, int64_t plan_uid, const unsigned char *ids, int64_t nids,
                                       c42_row ***out, int64_t *n) {
    c42_query q = {0};
    select_keys(&q, &c42_afvs_table, plan_uid, ids, nids);
    q_sql(&q, " ORDER BY file_id");
    return c42_select_rows(es, &c42_afvs_table, &q, out, n);
}

err_t *c42_eventstore_get_afvs_in_eventdb(c42_eventstore *es, int64_t plan_uid, int64_t max_results, c42_row ***out,
                                          int64_t *n) {
    c42_query q = {0};
    q_select(&q, &c42_afvs_table);
    q_sql(&q, "WHERE plan_uid = ? AND EXISTS (SELECT 1 FROM events e WHERE e.plan_uid = afvs.plan_uid"
              " AND e.file_id = afvs.file_id) ORDER BY file_id LIMIT ?");
    q_int(&q, plan_uid);
    q_int(&q, max_results);
    return c42_select_rows(es, &c42_afvs_table, &q, out, n);
}

err_t *c42_eventstore_delete_afv(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id) {
    return delete_key(es, "afvs", plan_uid, file_id);
}

void c42_destroy_afvs_array(c42_row **afvs, int64_t n) {
    destroy_rows(afvs, n);
}

/* File system file versions */

static err_t *fsfvs_where(c42_eventstore *es, c42_query *q, c42_row ***out, int64_t *n) {
    return c42_select_rows(es, &c42_fsfvs_table, q, out, n);
}

err_t *c42_eventstore_insert_fsfv(c42_eventstore *es, c42_row *fsfv, c42_bool replace) {
    return c42_insert_row(es, fsfv, replace);
}

err_t *c42_eventstore_insert_fsfvs(c42_eventstore *es, c42_row **fsfvs, int64_t n, c42_failed_eventstore_op **failed,
                                   int64_t *nfailed, c42_bool replace) {
    return c42_insert_rows(es, fsfvs, n, failed, nfailed, replace);
}

err_t *c42_eventstore_get_fsfv(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id, c42_row **out) {
    c42_query q = {0};
    select_key(&q, &c42_fsfvs_table, plan_uid, file_id);
    return c42_select_one(es, &c42_fsfvs_table, &q, out);
}

err_t *c42_eventstore_get_fsfvs_by_keys(c42_eventstore *es, int64_t plan_uid, const unsigned char *ids, int64_t nids,
                                        c42_row ***out, int64_t *n) {
    c42_query q = {0};
    select_keys(&q, &c42_fsfvs_table, plan_uid, ids, nids);
    q_sql(&q, " ORDER BY path");
    return fsfvs_where(es, &q, out, n);
}

err_t *c42_eventstore_get_fsfvs_by_criteria(c42_eventstore *es, const c42_fsfv_criteria *c, c42_row ***out, int64_t *n) {
    c42_query q = {0};
    q_select(&q, &c42_fsfvs_table);
    q_sql(&q, "WHERE 1");
    if (c->has_plan_uid) {
        q_sql(&q, " AND plan_uid = ?");
        q_int(&q, c->plan_uid);
    }
    if (c->has_file_id) {
        q_sql(&q, " AND file_id = ?");
        q_blob(&q, c->file_id, 16);
    }
    if (c->has_checksum) {
        q_sql(&q, " AND checksum = ?");
        q_blob(&q, c->checksum, 32);
    }
    if (c->has_deleted) {
        q_sql(&q, " AND deleted_on_disk = ?");
        q_int(&q, c->deleted);
    }
    if (c->where) {
        q_sql(&q, " AND (%s)", c->where);
    }
    q_sql(&q, " ORDER BY path LIMIT ? OFFSET ?");
    q_int(&q, c->has_max_results ? c->max_results : -1);
    q_int(&q, c->has_offset ? c->offset : 0);
    return fsfvs_where(es, &q, out, n);
}

err_t *c42_eventstore_get_child_fsfvs(c42_eventstore *es, int64_t plan_uid, const unsigned char *parent, c42_row ***out,
                                      int64_t *n) {
    c42_query q = {0};
    q_select(&q, &c42_fsfvs_table);
    q_sql(&q, "WHERE plan_uid = ? AND parent_file_id = ? ORDER BY path");
    q_int(&q, plan_uid);
    q_blob(&q, parent, 16);
    return fsfvs_where(es, &q, out, n);
}

err_t *c42_eventstore_get_implicitly_created_fsfvs_before(c42_eventstore *es, int64_t plan_uid, int64_t ts, c42_row ***out,
                                                          int64_t *n) {
    c42_query q = {0};
    q_select(&q, &c42_fsfvs_table);
    q_sql(&q, "WHERE plan_uid = ? AND implicitly_created = 1 AND version_ts < ? ORDER BY path");
    q_int(&q, plan_uid);
    q_int(&q, ts);
    return fsfvs_where(es, &q, out, n);
}

err_t *c42_eventstore_get_fsfvs_by_file_pattern(c42_eventstore *es, int64_t plan_uid, const char *pattern,
                                                int64_t max_results, c42_row ***out, int64_t *n) {
    c42_query q = {0};
    q_select(&q, &c42_fsfvs_table);
    q_sql(&q, "WHERE plan_uid = ? AND path GLOB ? ORDER BY path LIMIT ?");
    q_int(&q, plan_uid);
    q_text(&q, pattern);
    q_int(&q, max_results);
    return fsfvs_where(es, &q, out, n);
}

err_t *c42_eventstore_update_fsfv_if_matches_snapshot(c42_eventstore *es, c42_row *fsfv, const c42_fsfv_snapshot *snapshot,
                                                      int32_t *updated) {
    c42_row *stored;
    *updated = 0;
    err_t *err = c42_eventstore_get_fsfv(es, fsfv->v[0].i, c42_row_blob(fsfv, 1), &stored);
    if (err || !stored) {
        return err;
    }
    int matches = (!snapshot->has_num_bytes || stored->v[6].i == snapshot->num_bytes)
                  && (!snapshot->has_checksum || memcmp(c42_row_blob(stored, 8), snapshot->checksum, 32) == 0);
    c42_row_free(stored);
    if (matches && !(err = c42_insert_row(es, fsfv, 1))) {
        *updated = 1;
    }
    return err;
}

err_t *c42_eventstore_update_fsfv_sync_state(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id,
                                             int32_t sync_state, int32_t *updated) {
    int changes = 0;
    c42_query q = {0};
    q_sql(&q, "UPDATE fsfvs SET sync_state = ? WHERE plan_uid = ? AND file_id = ?");
    q_int(&q, sync_state);
    q_int(&q, plan_uid);
    q_blob(&q, file_id, 16);
    err_t *err = c42_write(es, &q, &changes);
    *updated = changes > 0;
    return err;
}

err_t *c42_eventstore_delete_fsfv(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id) {
    return delete_key(es, "fsfvs", plan_uid, file_id);
}

err_t *c42_eventstore_delete_fsfvs_for_file_tree(c42_eventstore *es, int64_t plan_uid, const char *prefix) {
    c42_query q = {0};
    q_sql(&q, "DELETE FROM fsfvs WHERE plan_uid = ? AND substr(path, 1, length(?)) = ?");
    q_int(&q, plan_uid);
    q_text(&q, prefix);
    q_text(&q, prefix);
    return c42_write(es, &q, NULL);
}

void c42_destroy_fsfvs_array(c42_row **fsfvs, int64_t n) {
    destroy_rows(fsfvs, n);
}

/* Plans and imports */

static const c42_table *const tables[] = {&c42_events_table, &c42_efis_table, &c42_afvs_table, &c42_fsfvs_table};

err_t *c42_eventstore_get_all_plan_uids(c42_eventstore *es, int64_t **out, int64_t *n) {
    c42_query q = {0};
    q_sql(&q, "SELECT plan_uid FROM events UNION SELECT plan_uid FROM efis UNION SELECT plan_uid FROM afvs"
              " UNION SELECT plan_uid FROM fsfvs ORDER BY 1");
    return c42_select_ints(es, &q, out, n);
}

void c42_destroy_plan_uids_array(int64_t *plan_uids, int64_t n) {
    (void) n;
    free(plan_uids);
}

/* The layout of c42_eventstore_plan_deletion_stats: eight 64-bit counts. */
typedef struct {
    int64_t events, fsfvs, afvs, quickshare[5];
} c42_plan_deletion_stats;

err_t *c42_eventstore_delete_plan(c42_eventstore *es, int64_t plan_uid, c42_plan_deletion_stats *stats) {
    memset(stats, 0, sizeof *stats);
    err_t *err = c42_readonly_check(es);
    if (err || (err = c42_exec_sql(es, "BEGIN"))) {
        return err;
    }
    int64_t *counts[] = {&stats->events, NULL, &stats->afvs, &stats->fsfvs};
    for (int i = 0; i < 4 && !err; i++) {
        int changes = 0;
        c42_query q = {0};
        q_sql(&q, "DELETE FROM %s WHERE plan_uid = ?", tables[i]->name);
        q_int(&q, plan_uid);
        err = c42_exec(es, &q, &changes);
        if (counts[i]) {
            *counts[i] = changes;
        }
    }
    err_t *end = c42_exec_sql(es, err ? "ROLLBACK" : "COMMIT");
    if (err) {
        free(end);
        return err;
    }
    return end;
}

/* Copies every row of the store database at file into this one. */
static err_t *import_file(c42_eventstore *es, const char *file) {
    err_t *err = c42_readonly_check(es);
    if (err) {
        return err;
    }
    if (!(es->flags & FLAG_OPEN_FOR_IMPORT)) {
        return c42_error(ERR_IMPORT_MODE, "event store in %s was not opened for import", es->dir);
    }
    if (access(file, R_OK) != 0) {
        return c42_error(ERR_NOT_AVAILABLE, "no event store at %s", file);
    }
    c42_query attach = {0};
    q_sql(&attach, "ATTACH DATABASE ? AS src");
    q_text(&attach, file);
    if ((err = c42_exec(es, &attach, NULL))) {
        return err;
    }
    for (int i = 0; i < 4 && !err; i++) {
        c42_query q = {0};
        q_sql(&q, "INSERT OR REPLACE INTO main.%s (", tables[i]->name);
        q_cols(&q, tables[i]);
        q_sql(&q, ") SELECT ");
        q_cols(&q, tables[i]);
        q_sql(&q, " FROM src.%s", tables[i]->name);
        err = c42_exec(es, &q, NULL);
    }
    err_t *detach = c42_exec_sql(es, "DETACH DATABASE src");
    if (err) {
        free(detach);
        return err;
    }
    return detach;
}

err_t *c42_eventstore_import_from_server(c42_eventstore *es, const char *dir) {
    char *file = malloc(strlen(dir) + 16);
    strcpy(file, dir);
    strcat(file, "/eventstore.db");
    err_t *err = import_file(es, file);
    free(file);
    return err;
}

err_t *c42_eventstore_import_from_android(c42_eventstore *es, const char *path) {
    return import_file(es, path);
}
