/*
 * Stand-in for the native c42core library: native logging, the error block, regex pattern lists
 * (POSIX extended regular expressions) and the Rabin content-defined blocker.
 */
#include <regex.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "c42core.h"

typedef void (*c42_log_callback)(int32_t level, const char *message, void *user_data);

static int32_t log_level = LOG_WARN;
static c42_log_callback log_callback;
static void *log_user_data;

void c42_util_set_log_level(int32_t level) {
    log_level = level;
}

void c42_util_set_log_callback(c42_log_callback callback, void *user_data) {
    log_callback = callback;
    log_user_data = user_data;
}

void c42_log(int level, const char *fmt, ...) {
    if (level < 1 || level > log_level) {
        return;
    }
    char buf[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    if (log_callback) {
        log_callback(level, buf, log_user_data);
    } else {
        fprintf(stderr, "c42core[%d]: %s\n", level, buf);
    }
}

c42_eventstore_error *c42_error(int code, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    c42_eventstore_error *err = malloc(sizeof *err + len + 1);
    va_start(ap, fmt);
    vsnprintf(err->msg, len + 1, fmt, ap);
    va_end(ap);
    err->code = code;
    err->len = len;
    c42_log(LOG_ERROR, "%s", err->msg);
    return err;
}

void c42_eventstore_error_destroy(c42_eventstore_error *err) {
    free(err);
}

/* Pattern lists */

typedef struct {
    regex_t *patterns;
    int n;
} c42_regex_pattern_list;

c42_regex_pattern_list *c42_regex_pattern_list_create(void) {
    return calloc(1, sizeof(c42_regex_pattern_list));
}

void c42_regex_pattern_list_destroy(c42_regex_pattern_list *list) {
    for (int i = 0; i < list->n; i++) {
        regfree(&list->patterns[i]);
    }
    free(list->patterns);
    free(list);
}

void c42_regex_pattern_list_add_pattern(c42_regex_pattern_list *list, const char *pattern, char **error_out) {
    regex_t re;
    int rc = regcomp(&re, pattern, REG_EXTENDED | REG_NOSUB);
    if (rc != 0) {
        char why[256];
        regerror(rc, &re, why, sizeof why);
        size_t len = strlen(pattern) + strlen(why) + 32;
        *error_out = malloc(len);
        snprintf(*error_out, len, "bad pattern '%s': %s", pattern, why);
        return;
    }
    list->patterns = realloc(list->patterns, (list->n + 1) * sizeof(regex_t));
    list->patterns[list->n++] = re;
}

int c42_regex_pattern_list_matches(c42_regex_pattern_list *list, const char *string) {
    for (int i = 0; i < list->n; i++) {
        if (regexec(&list->patterns[i], string, 0, NULL, 0) == 0) {
            return 1;
        }
    }
    return 0;
}

void c42_regex_free_errstr(char *str) {
    free(str);
}

/* Rabin blocking: a Rabin-Karp polynomial over the last `window` bytes, each byte first mapped
 * through a fixed table of 64-bit values, in wrapping 64-bit arithmetic. */

#define RABIN_BASE 0x100000001b3ULL

typedef struct {
    uint64_t avg, window, min, max;
    uint64_t out_factor; /* RABIN_BASE^window */
    uint64_t hash, block_len, pos, pushed;
    unsigned char *ring;
} c42_rabin;

static uint64_t byte_table[256];

static void init_byte_table(void) {
    uint64_t x = 0x9e3779b97f4a7c15ULL;
    for (int i = 0; i < 256; i++) {
        uint64_t z = (x += 0x9e3779b97f4a7c15ULL);
        z = (z ^ (z >> 30)) * 0xbf58476d1ce4e5b9ULL;
        z = (z ^ (z >> 27)) * 0x94d049bb133111ebULL;
        byte_table[i] = z ^ (z >> 31);
    }
}

static c42_rabin *rabin_create(uint64_t avg, uint64_t window) {
    if (byte_table[0] == 0) {
        init_byte_table();
    }
    c42_rabin *r = calloc(1, sizeof *r);
    r->avg = avg;
    r->window = window;
    r->min = avg / 4;
    r->max = avg * 4;
    r->ring = calloc(window, 1);
    r->out_factor = 1;
    for (uint64_t i = 0; i < window; i++) {
        r->out_factor *= RABIN_BASE;
    }
    return r;
}

c42_rabin *c42_rabin_create_file_blocker(void) {
    return rabin_create(65536, 48);
}

c42_rabin *c42_rabin_create_event_blocker(c42_bool generate_checksum) {
    (void) generate_checksum;
    return rabin_create(8192, 48);
}

c42_rabin *c42_rabin_create_event_blocker_with_test_params(c42_bool generate_checksum, uint64_t avg, uint64_t window) {
    (void) generate_checksum;
    return rabin_create(avg, window);
}

void c42_rabin_destroy(c42_rabin *r) {
    free(r->ring);
    free(r);
}

void c42_rabin_reset(c42_rabin *r) {
    memset(r->ring, 0, r->window);
    r->hash = r->block_len = r->pos = r->pushed = 0;
}

/* Pushes one byte; returns whether the current block ends with it. */
static int rabin_push(c42_rabin *r, unsigned char b) {
    unsigned char out = r->ring[r->pos];
    r->ring[r->pos] = b;
    r->pos = (r->pos + 1) % r->window;
    r->hash = r->hash * RABIN_BASE + byte_table[b];
    if (r->pushed++ >= r->window) {
        r->hash -= r->out_factor * byte_table[out];
    }
    r->block_len++;
    if ((r->block_len >= r->min && r->hash % r->avg == r->avg - 1) || r->block_len >= r->max) {
        r->block_len = 0;
        return 1;
    }
    return 0;
}

void c42_rabin_push_bytes(c42_rabin *r, const unsigned char *data, int64_t length, int64_t **results_out, int64_t *count_out) {
    int64_t n = 0, cap = 16;
    int64_t *offsets = malloc(cap * sizeof *offsets);
    for (int64_t i = 0; i < length; i++) {
        if (rabin_push(r, data[i])) {
            if (n == cap) {
                offsets = realloc(offsets, (cap *= 2) * sizeof *offsets);
            }
            offsets[n++] = i + 1;
        }
    }
    *results_out = offsets;
    *count_out = n;
}

void c42_rabin_free_offsets(c42_rabin *r, int64_t *offsets) {
    (void) r;
    free(offsets);
}

int c42_rabin_push_bytes_incremental(c42_rabin *r, const unsigned char *buffer, int64_t offset, int64_t max_length,
                                     int64_t *bytes_processed, int64_t *rollover_offset) {
    for (int64_t i = 0; i < max_length; i++) {
        if (rabin_push(r, buffer[offset + i])) {
            *bytes_processed = i + 1;
            *rollover_offset = offset + i + 1;
            return 1;
        }
    }
    *bytes_processed = max_length;
    return 0;
}

int32_t c42_rabin_get_min_block_size(c42_rabin *r) {
    return (int32_t) r->min;
}

int32_t c42_rabin_get_avg_block_size(c42_rabin *r) {
    return (int32_t) r->avg;
}

int32_t c42_rabin_get_max_block_size(c42_rabin *r) {
    return (int32_t) r->max;
}
