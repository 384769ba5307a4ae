/*
 * Stand-in for the native c42core library: the calls that no Java class makes (plan diagnostics
 * and QuickShare). They are exported so that JNA can bind EventStoreJNA, and do nothing: those
 * that return an error return NotImplemented, the create call returns NULL.
 */
#include <stddef.h>

#include "c42core.h"

#define NOT_IMPLEMENTED(name, ...) \
    c42_eventstore_error *name(__VA_ARGS__) { return c42_error(ERR_NOT_IMPLEMENTED, #name " is not implemented"); }
#define NOTHING(name, ...) void name(__VA_ARGS__) {}

NOT_IMPLEMENTED(c42_eventstore_get_plan_diagnostics, void *es, int64_t plan_uid, int32_t flags, void **out)
NOTHING(c42_destroy_plan_diagnostics, void *info)
NOT_IMPLEMENTED(c42_eventstore_get_canonical_event_by_quickshare_uid, void *es, int64_t plan_uid, int64_t uid, void **out)
NOT_IMPLEMENTED(c42_eventstore_get_latest_quickshare_event, void *es, int64_t plan_uid, int64_t uid, void **out)

void *c42_quickshare_policy_criteria_create(void) {
    return NULL;
}

NOTHING(c42_quickshare_policy_criteria_destroy, void *c)
NOTHING(c42_quickshare_policy_criteria_set_plan_uid, void *c, int64_t x)
NOTHING(c42_quickshare_policy_criteria_set_quickshare_uid, void *c, int64_t x)
NOTHING(c42_quickshare_policy_criteria_set_quickshare_version_uid, void *c, int64_t x)
NOTHING(c42_quickshare_policy_criteria_set_policy_creator_uid, void *c, const char *x)
NOTHING(c42_quickshare_policy_criteria_set_min_policy_creation_ts, void *c, int64_t x)
NOTHING(c42_quickshare_policy_criteria_set_max_policy_creation_ts, void *c, int64_t x)
NOTHING(c42_quickshare_policy_criteria_set_quickshare_creator_uid, void *c, const char *x)
NOTHING(c42_quickshare_policy_criteria_set_min_quickshare_creation_ts, void *c, int64_t x)
NOTHING(c42_quickshare_policy_criteria_set_max_quickshare_creation_ts, void *c, int64_t x)
NOTHING(c42_quickshare_policy_criteria_set_include_old_versions, void *c, c42_bool x)
NOTHING(c42_quickshare_policy_criteria_set_file_ids, void *c, const void *ids, int64_t n)
NOTHING(c42_quickshare_policy_criteria_set_max_results, void *c, int64_t x)
NOTHING(c42_quickshare_policy_criteria_set_offset, void *c, int64_t x)
NOT_IMPLEMENTED(c42_eventstore_get_quickshare_policy, void *es, int64_t plan_uid, int64_t uid, int64_t version, void **out)
NOT_IMPLEMENTED(c42_eventstore_get_quickshare_policies_by_criteria, void *es, void *c, void **out, int64_t *n)
NOT_IMPLEMENTED(c42_eventstore_get_quickshare_policy_count_by_criteria, void *es, void *c, int64_t *n)
NOT_IMPLEMENTED(c42_eventstore_get_file_list_for_quickshare_policy, void *es, int64_t plan_uid, int64_t uid, int64_t version, void **out, int64_t *n)
NOT_IMPLEMENTED(c42_eventstore_get_acl_for_quickshare_policy, void *es, int64_t plan_uid, int64_t uid, int64_t version, void **out, int64_t *n)
NOT_IMPLEMENTED(c42_eventstore_get_total_download_count_for_quickshare_acl_entry, void *es, int64_t plan_uid, int64_t uid, int64_t acl_entry_id, int64_t *n)
NOT_IMPLEMENTED(c42_eventstore_get_download_counts_for_quickshare_from_destination, void *es, int64_t plan_uid, int64_t uid, int64_t destination, void **out, int64_t *n)
NOT_IMPLEMENTED(c42_eventstore_insert_quickshare_policy, void *es, void *policy, void *files, int64_t nfiles, void *acl, int64_t nacl)
NOT_IMPLEMENTED(c42_eventstore_put_quickshare_download_counts, void *es, void *counts, int64_t n)
NOT_IMPLEMENTED(c42_eventstore_increment_quickshare_download_count, void *es, int64_t plan_uid, int64_t uid, int64_t acl_entry_id, int64_t destination)
NOTHING(c42_destroy_quickshare_policies_array, void *p, int64_t n)
NOTHING(c42_destroy_quickshare_file_list, void *p, int64_t n)
NOTHING(c42_destroy_quickshare_acl, void *p, int64_t n)
NOTHING(c42_destroy_quickshare_download_counts_array, void *p, int64_t n)
