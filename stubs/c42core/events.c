/*
 * Stand-in for the native c42core library: the event store's event calls (storing, reading,
 * criteria, navigation, fulfillment and unfulfillable reasons).
 */
#include <stdlib.h>

#include "c42core.h"

#define FILE_EVENT "event_type BETWEEN 2 AND 4"
#define DETECTION_EVENT "event_type BETWEEN 8 AND 17"
#define EVENT_CLASS "CASE WHEN event_type = 1 THEN 1 WHEN " FILE_EVENT " THEN 2 WHEN event_type BETWEEN 5 AND 7 THEN 3 ELSE 0 END"
#define CANONICAL \
    "event_uid = (SELECT MAX(c.event_uid) FROM events c WHERE c.plan_uid = events.plan_uid" \
    " AND c.file_id = events.file_id AND c.event_type BETWEEN 2 AND 4)"

typedef c42_eventstore_error err_t;

static err_t *events_where(c42_eventstore *es, c42_query *q, c42_row ***out, int64_t *n) {
    return c42_select_rows(es, &c42_events_table, q, out, n);
}

static void select_plan(c42_query *q, int64_t plan_uid) {
    q_select(q, &c42_events_table);
    q_sql(q, "WHERE plan_uid = ?");
    q_int(q, plan_uid);
}

/* Runs a write that names one event, and fails with NotAvailable when it matched none. */
static err_t *update_one(c42_eventstore *es, c42_query *q, int64_t plan_uid, int64_t event_uid) {
    err_t *err;
    int changes = 0;
    q_sql(q, " WHERE plan_uid = ? AND event_uid = ?");
    q_int(q, plan_uid);
    q_int(q, event_uid);
    if ((err = c42_write(es, q, &changes)) == NULL && changes == 0) {
        err = c42_error(ERR_NOT_AVAILABLE, "no event %lld in plan %lld", (long long) event_uid, (long long) plan_uid);
    }
    return err;
}

static err_t *count(c42_eventstore *es, c42_query *q, int64_t *out) {
    int64_t *xs, n;
    err_t *err = c42_select_ints(es, q, &xs, &n);
    *out = n ? xs[0] : 0;
    free(xs);
    return err;
}

err_t *c42_eventstore_insert_event(c42_eventstore *es, c42_row *event, c42_bool replace) {
    return c42_insert_row(es, event, replace);
}

err_t *c42_eventstore_insert_events(c42_eventstore *es, c42_row **events, int64_t n, c42_failed_eventstore_op **failed,
                                    int64_t *nfailed, c42_bool replace) {
    return c42_insert_rows(es, events, n, failed, nfailed, replace);
}

err_t *c42_eventstore_get_event(c42_eventstore *es, int64_t plan_uid, int64_t event_uid, c42_row **out) {
    c42_query q = {0};
    select_plan(&q, plan_uid);
    q_sql(&q, " AND event_uid = ?");
    q_int(&q, event_uid);
    return c42_select_one(es, &c42_events_table, &q, out);
}

err_t *c42_eventstore_get_events_by_id(c42_eventstore *es, int64_t plan_uid, const int64_t *uids, int64_t n,
                                       c42_row ***out, int64_t *nout) {
    c42_query q = {0};
    select_plan(&q, plan_uid);
    q_sql(&q, " AND event_uid IN ");
    q_list(&q, 'l', uids, n);
    q_sql(&q, " ORDER BY event_uid");
    return events_where(es, &q, out, nout);
}

err_t *c42_eventstore_get_event_count(c42_eventstore *es, int64_t plan_uid, int64_t *out) {
    c42_query q = {0};
    q_sql(&q, "SELECT COUNT(*) FROM events WHERE plan_uid = ?");
    q_int(&q, plan_uid);
    return count(es, &q, out);
}

err_t *c42_eventstore_get_event_count_by_type(c42_eventstore *es, int64_t plan_uid, const int32_t *types, int32_t n,
                                              int64_t *out) {
    c42_query q = {0};
    q_sql(&q, "SELECT COUNT(*) FROM events WHERE plan_uid = ? AND event_type IN ");
    q_int(&q, plan_uid);
    q_list(&q, 'i', types, n);
    return count(es, &q, out);
}

err_t *c42_eventstore_has_events(c42_eventstore *es, int64_t plan_uid, int32_t *out) {
    int64_t n;
    c42_query q = {0};
    q_sql(&q, "SELECT EXISTS (SELECT 1 FROM events WHERE plan_uid = ?)");
    q_int(&q, plan_uid);
    err_t *err = count(es, &q, &n);
    *out = n != 0;
    return err;
}

err_t *c42_eventstore_delete_event(c42_eventstore *es, int64_t plan_uid, int64_t event_uid) {
    c42_query q = {0};
    q_sql(&q, "DELETE FROM events");
    return update_one(es, &q, plan_uid, event_uid);
}

/* Criteria */

static void criteria_query(c42_query *q, const c42_event_criteria *c) {
    q_sql(q, "WHERE 1");
    if (c->has_plan_uid) {
        q_sql(q, " AND plan_uid = ?");
        q_int(q, c->plan_uid);
    }
    if (c->has_file_id) {
        q_sql(q, " AND file_id = ?");
        q_blob(q, c->file_id, 16);
    }
#define BOUND(flag, sql, value) if (c->flag) { q_sql(q, sql); q_int(q, c->value); }
    BOUND(has_min_ts, " AND event_ts >= ?", min_ts)
    BOUND(has_max_ts, " AND event_ts <= ?", max_ts)
    BOUND(has_min_id, " AND event_uid >= ?", min_id)
    BOUND(has_max_id, " AND event_uid <= ?", max_id)
    BOUND(has_min_lm, " AND file_last_modified_ts >= ?", min_lm)
    BOUND(has_max_lm, " AND file_last_modified_ts <= ?", max_lm)
    BOUND(has_published, " AND published = ?", published)
    if (c->creator_uid) {
        q_sql(q, " AND creator_uid LIKE ?");
        q_text(q, c->creator_uid);
    }
    if (c->has_types) {
        q_sql(q, " AND event_type IN ");
        q_list(q, 'i', c->types, c->ntypes);
    }
    if (c->has_classes) {
        q_sql(q, " AND " EVENT_CLASS " IN ");
        q_list(q, 'i', c->classes, c->nclasses);
    }
    if (c->has_fulfilled) {
        q_sql(q, c->fulfilled ? " AND fulfilled_ts IS NOT NULL" : " AND fulfilled_ts IS NULL");
    }
    if (c->where) {
        q_sql(q, " AND (%s)", c->where);
    }
    const char *dir = c->has_order && c->order == 0 ? "DESC" : "ASC";
    q_sql(q, " ORDER BY event_ts %s, event_uid %s LIMIT ? OFFSET ?", dir, dir);
    q_int(q, c->has_max_results ? c->max_results : -1);
    q_int(q, c->has_offset ? c->offset : 0);
}

err_t *c42_eventstore_get_events_by_criteria(c42_eventstore *es, const c42_event_criteria *c, c42_row ***out, int64_t *n) {
    c42_query q = {0};
    q_select(&q, &c42_events_table);
    criteria_query(&q, c);
    return events_where(es, &q, out, n);
}

err_t *c42_eventstore_get_event_count_by_criteria(c42_eventstore *es, const c42_event_criteria *c, int64_t *out) {
    c42_query q = {0};
    q_sql(&q, "SELECT COUNT(*) FROM (SELECT 1 FROM events ");
    criteria_query(&q, c);
    q_sql(&q, ")");
    return count(es, &q, out);
}

/* Navigation */

err_t *c42_eventstore_get_events_for_file(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id,
                                          int64_t max_results, c42_row ***out, int64_t *n) {
    c42_query q = {0};
    select_plan(&q, plan_uid);
    q_sql(&q, " AND file_id = ? ORDER BY event_uid LIMIT ?");
    q_blob(&q, file_id, 16);
    q_int(&q, max_results);
    return events_where(es, &q, out, n);
}

/* The file's first file event in the given order. */
static err_t *first_file_event(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id, const char *order,
                               c42_row **out) {
    c42_query q = {0};
    select_plan(&q, plan_uid);
    q_sql(&q, " AND file_id = ? AND " FILE_EVENT " ORDER BY %s", order);
    q_blob(&q, file_id, 16);
    return c42_select_one(es, &c42_events_table, &q, out);
}

err_t *c42_eventstore_get_canonical_event_by_file_id(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id,
                                                     c42_row **out) {
    return first_file_event(es, plan_uid, file_id, "event_uid DESC", out);
}

err_t *c42_eventstore_get_latest_file_event(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id,
                                            c42_row **out) {
    return first_file_event(es, plan_uid, file_id, "event_ts DESC, event_uid DESC", out);
}

err_t *c42_eventstore_get_canonical_file_events(c42_eventstore *es, int64_t plan_uid, int64_t start, int64_t max_results,
                                                c42_row ***out, int64_t *n) {
    c42_query q = {0};
    select_plan(&q, plan_uid);
    q_sql(&q, " AND " FILE_EVENT " AND " CANONICAL " AND event_uid > ? ORDER BY event_uid LIMIT ?");
    q_int(&q, start);
    q_int(&q, max_results);
    return events_where(es, &q, out, n);
}

err_t *c42_eventstore_get_canonical_events_by_file_ids(c42_eventstore *es, int64_t plan_uid, const unsigned char *ids,
                                                       int64_t nids, c42_row ***out, int64_t *n) {
    c42_query q = {0};
    select_plan(&q, plan_uid);
    q_sql(&q, " AND " FILE_EVENT " AND " CANONICAL " AND file_id IN ");
    q_list(&q, 'b', ids, nids);
    q_sql(&q, " ORDER BY event_uid");
    return events_where(es, &q, out, n);
}

/* The window of (event_ts, event_uid) pairs above (begin_ts, begin_uid) and at most (end_ts, end_uid). */
static void window(c42_query *q, int64_t plan_uid, int64_t begin_ts, int64_t end_ts, int64_t begin_uid, int64_t end_uid,
                   const char *dir, int64_t limit) {
    q_sql(q, "WHERE plan_uid = ? AND (event_ts, event_uid) > (?, ?) AND (event_ts, event_uid) <= (?, ?)"
             " ORDER BY event_ts %s, event_uid %s LIMIT ?", dir, dir);
    q_int(q, plan_uid);
    q_int(q, begin_ts);
    q_int(q, begin_uid);
    q_int(q, end_ts);
    q_int(q, end_uid);
    q_int(q, limit);
}

err_t *c42_eventstore_get_events_between_boundaries_descending(c42_eventstore *es, int64_t plan_uid, int64_t begin_ts,
                                                               int64_t end_ts, int64_t begin_uid, int64_t end_uid,
                                                               int64_t limit, c42_row ***out, int64_t *n) {
    c42_query q = {0};
    q_select(&q, &c42_events_table);
    window(&q, plan_uid, begin_ts, end_ts, begin_uid, end_uid, "DESC", limit);
    return events_where(es, &q, out, n);
}

err_t *c42_eventstore_get_event_id_timestamp_pairs_between_boundaries(c42_eventstore *es, int64_t plan_uid,
                                                                      int64_t begin_ts, int64_t end_ts, int64_t begin_uid,
                                                                      int64_t end_uid, int64_t limit, int64_t **uids,
                                                                      int64_t **timestamps, int64_t *n) {
    c42_query q = {0};
    c42_row **rows;
    q_select(&q, &c42_events_table);
    window(&q, plan_uid, begin_ts, end_ts, begin_uid, end_uid, "ASC", limit);
    err_t *err = events_where(es, &q, &rows, n);
    *uids = c42_alloc_array(*n, sizeof(int64_t));
    *timestamps = c42_alloc_array(*n, sizeof(int64_t));
    for (int64_t i = 0; i < *n; i++) {
        (*uids)[i] = rows[i]->v[EV_event_uid].i;
        (*timestamps)[i] = rows[i]->v[EV_event_ts].i;
        c42_row_free(rows[i]);
    }
    free(rows);
    return err;
}

err_t *c42_eventstore_get_detection_events_in_range(c42_eventstore *es, int64_t plan_uid, const int32_t *types, int32_t ntypes,
                                                    const int64_t *start_ts, const int64_t *end_ts, const int64_t *limit,
                                                    int64_t end_uid, int64_t offset, c42_row ***out, int64_t *n) {
    c42_query q = {0};
    select_plan(&q, plan_uid);
    q_sql(&q, " AND (" DETECTION_EVENT " OR event_type IN ");
    q_list(&q, 'i', types, ntypes);
    q_sql(&q, ") AND event_uid <= ?");
    q_int(&q, end_uid);
    if (start_ts) {
        q_sql(&q, " AND event_ts > ?");
        q_int(&q, *start_ts);
    }
    if (end_ts) {
        q_sql(&q, " AND event_ts <= ?");
        q_int(&q, *end_ts);
    }
    q_sql(&q, " ORDER BY event_ts, event_uid LIMIT ? OFFSET ?");
    q_int(&q, limit ? *limit : -1);
    q_int(&q, offset);
    return events_where(es, &q, out, n);
}

void c42_destroy_events_array(c42_row **events, int64_t n) {
    for (int64_t i = 0; i < n; i++) {
        c42_row_free(events[i]);
    }
    free(events);
}

void c42_destroy_event_uids_array(int64_t *uids, int64_t n) {
    (void) n;
    free(uids);
}

void c42_destroy_timestamps_array(int64_t *timestamps, int64_t n) {
    (void) n;
    free(timestamps);
}

/* Fulfillment */

err_t *c42_eventstore_record_fulfillment_attempt(c42_eventstore *es, int64_t plan_uid, int64_t event_uid, int32_t num_attempts,
                                                 int64_t attempt_ts, int64_t next_retry_ts) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET num_attempts = COALESCE(num_attempts, 0) + ?, last_attempt_ts = ?,"
              " first_attempt_ts = COALESCE(first_attempt_ts, ?), next_attempt_ts = ?");
    q_int(&q, num_attempts);
    q_int(&q, attempt_ts);
    q_int(&q, attempt_ts);
    q_int(&q, next_retry_ts);
    return update_one(es, &q, plan_uid, event_uid);
}

err_t *c42_eventstore_get_events_for_fulfillment(c42_eventstore *es, int64_t plan_uid, int64_t max_results,
                                                 const int64_t *excluded, int64_t nexcluded, const int64_t *before_ts,
                                                 c42_bool include_permanently_unfulfillable, int64_t now, c42_row ***out,
                                                 int64_t **delays, int64_t *n) {
    c42_query q = {0};
    select_plan(&q, plan_uid);
    q_sql(&q, " AND fulfilled_ts IS NULL AND event_uid NOT IN ");
    q_list(&q, 'l', excluded, nexcluded);
    if (before_ts) {
        q_sql(&q, " AND (next_attempt_ts IS NULL OR next_attempt_ts <= ?)");
        q_int(&q, *before_ts);
    }
    if (!include_permanently_unfulfillable) {
        q_sql(&q, " AND (unfulfillable_reason IS NULL OR unfulfillable_reason = 5)");
    }
    q_sql(&q, " ORDER BY event_uid LIMIT ?");
    q_int(&q, max_results);
    err_t *err = events_where(es, &q, out, n);
    *delays = c42_alloc_array(*n, sizeof(int64_t));
    for (int64_t i = 0; i < *n; i++) {
        const c42_val *next = &(*out)[i]->v[EV_next_attempt_ts];
        (*delays)[i] = next->has && next->i > now ? next->i - now : 0;
    }
    return err;
}

err_t *c42_eventstore_mark_event_fulfilled(c42_eventstore *es, int64_t plan_uid, int64_t event_uid, int64_t ts) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET fulfilled_ts = ?");
    q_int(&q, ts);
    return update_one(es, &q, plan_uid, event_uid);
}

err_t *c42_eventstore_mark_event_and_older_fulfilled(c42_eventstore *es, int64_t plan_uid, int64_t event_uid, int64_t ts,
                                                     const unsigned char *file_id, int64_t unused) {
    (void) unused;
    err_t *err = c42_eventstore_mark_event_fulfilled(es, plan_uid, event_uid, ts);
    if (err) {
        return err;
    }
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET fulfilled_ts = ? WHERE plan_uid = ? AND file_id = ? AND event_uid < ?"
              " AND fulfilled_ts IS NULL");
    q_int(&q, ts);
    q_int(&q, plan_uid);
    q_blob(&q, file_id, 16);
    q_int(&q, event_uid);
    return c42_write(es, &q, NULL);
}

static err_t *unfulfill(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id, const char *which) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET fulfilled_ts = NULL WHERE plan_uid = ? AND " FILE_EVENT "%s%s",
          file_id ? " AND file_id = ?" : "", which);
    q_int(&q, plan_uid);
    if (file_id) {
        q_blob(&q, file_id, 16);
    }
    return c42_write(es, &q, NULL);
}

err_t *c42_eventstore_mark_canonical_file_event_unfulfilled(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id) {
    return unfulfill(es, plan_uid, file_id, " AND " CANONICAL);
}

err_t *c42_eventstore_mark_file_events_unfulfilled(c42_eventstore *es, int64_t plan_uid, const unsigned char *file_id) {
    return unfulfill(es, plan_uid, file_id, "");
}

err_t *c42_eventstore_mark_file_events_unfulfilled_for_plan(c42_eventstore *es, int64_t plan_uid) {
    return unfulfill(es, plan_uid, NULL, "");
}

err_t *c42_eventstore_mark_event_published(c42_eventstore *es, int64_t plan_uid, int64_t event_uid) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET published = 1");
    return update_one(es, &q, plan_uid, event_uid);
}

err_t *c42_eventstore_mark_event_unpublished(c42_eventstore *es, int64_t plan_uid, int64_t event_uid) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET published = 0");
    return update_one(es, &q, plan_uid, event_uid);
}

err_t *c42_eventstore_reset_num_attempts(c42_eventstore *es, int64_t plan_uid, int64_t event_uid) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET num_attempts = 0");
    return update_one(es, &q, plan_uid, event_uid);
}

err_t *c42_eventstore_reset_all_fulfillment_info(c42_eventstore *es, int64_t plan_uid) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET fulfilled_ts = NULL, first_attempt_ts = NULL, last_attempt_ts = NULL,"
              " num_attempts = NULL, next_attempt_ts = NULL WHERE plan_uid = ?");
    q_int(&q, plan_uid);
    return c42_write(es, &q, NULL);
}

/* Unfulfillable reasons */

err_t *c42_eventstore_update_unfulfillable_reason(c42_eventstore *es, int64_t plan_uid, int64_t event_uid, const int32_t *reason) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET unfulfillable_reason = ?");
    q_opt(&q, reason);
    return update_one(es, &q, plan_uid, event_uid);
}

err_t *c42_eventstore_update_unfulfillable_reason_bulk(c42_eventstore *es, int64_t plan_uid, const int32_t *reasons, int64_t n,
                                                       const int32_t *new_reason) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET unfulfillable_reason = ? WHERE plan_uid = ? AND unfulfillable_reason IN ");
    q_opt(&q, new_reason);
    q_int(&q, plan_uid);
    q_list(&q, 'i', reasons, n);
    return c42_write(es, &q, NULL);
}

err_t *c42_eventstore_update_unfulfillable_reason_for_single_file(c42_eventstore *es, int64_t plan_uid,
                                                                  const unsigned char *file_id, const int32_t *old_reason,
                                                                  const int32_t *new_reason) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET unfulfillable_reason = ? WHERE plan_uid = ? AND file_id = ? AND unfulfillable_reason IS ?");
    q_opt(&q, new_reason);
    q_int(&q, plan_uid);
    q_blob(&q, file_id, 16);
    q_opt(&q, old_reason);
    return c42_write(es, &q, NULL);
}

err_t *c42_eventstore_update_unfulfillable_reason_for_file_tree(c42_eventstore *es, int64_t plan_uid, const char *prefix,
                                                                const int32_t *old_reason, const int32_t *new_reason) {
    c42_query q = {0};
    q_sql(&q, "UPDATE events SET unfulfillable_reason = ? WHERE plan_uid = ? AND substr(file_path, 1, length(?)) = ?"
              " AND unfulfillable_reason IS ?");
    q_opt(&q, new_reason);
    q_int(&q, plan_uid);
    q_text(&q, prefix);
    q_text(&q, prefix);
    q_opt(&q, old_reason);
    return c42_write(es, &q, NULL);
}
