/*
 * Stand-in for the native discovery library (libdiscovery) that com.torlatia.discovery loads
 * through JNA. The real library can't be had, so this small C replacement exports only the
 * symbols the Kotlin bindings call: the contract version, the read_arp_with_oui checksum, the
 * RustBuffer alloc / from_bytes / free / reserve functions and read_arp_with_oui itself.
 *
 * read_arp_with_oui reads this machine's ARP table (/proc/net/arp, or the file named by the
 * DISCOVERY_ARP_TABLE environment variable) and joins each MAC's OUI to a vendor name from the
 * IEEE OUI list (/usr/share/ieee-data/oui.txt from Debian's ieee-data, or the file named by
 * DISCOVERY_OUI_LIST); without that list every vendor is null. The rows go back serialised the
 * way FfiConverterSequenceTypeArpEntry reads them: big-endian i32 count, then per row the strings
 * ip, mac, iface (i32 length + UTF-8) and the optional vendor (one byte 0/1, then the string).
 * Incomplete entries (flags without ATF_COM) are left out.
 *
 * Built by the Maven build: gcc -shared -fPIC -o target/native/libdiscovery.so discovery.c
 */
#include <ctype.h>
#include <errno.h>
#include <net/if_arp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Must match IntegrityCheckingUniffiLib.kt. */
#define CONTRACT_VERSION 26
#define CHECKSUM_READ_ARP_WITH_OUI 27453

#define CALL_ERROR 1
#define CALL_PANIC 2
/* DiscoveryException tags, as FfiConverterTypeDiscoveryError reads them. */
#define ERR_NETWORK 1
#define ERR_PARSE 2

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

typedef struct { char ip[64]; char mac[32]; char iface[32]; char *vendor; } ArpRow;

uint32_t ffi_torlatia_discovery_core_uniffi_contract_version(void) { return CONTRACT_VERSION; }

uint16_t uniffi_torlatia_discovery_core_checksum_func_read_arp_with_oui(void) { return CHECKSUM_READ_ARP_WITH_OUI; }

static RustBuffer buffer_alloc(uint64_t size, RustCallStatus *status) {
    RustBuffer buf = { size, 0, malloc(size ? size : 1) };
    if (!buf.data) { buf.capacity = 0; status->code = CALL_PANIC; }
    return buf;
}

/* As on the Rust side, a new buffer's len is its size: the caller fills all of it. */
RustBuffer ffi_torlatia_discovery_core_rustbuffer_alloc(uint64_t size, RustCallStatus *status) {
    RustBuffer buf = buffer_alloc(size, status);
    if (buf.data) buf.len = size;
    return buf;
}

RustBuffer ffi_torlatia_discovery_core_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *status) {
    RustBuffer buf = buffer_alloc(bytes.len, status);
    if (buf.data) { memcpy(buf.data, bytes.data, bytes.len); buf.len = bytes.len; }
    return buf;
}

void ffi_torlatia_discovery_core_rustbuffer_free(RustBuffer buf, RustCallStatus *status) {
    (void) status;
    free(buf.data);
}

RustBuffer ffi_torlatia_discovery_core_rustbuffer_reserve(RustBuffer buf, uint64_t additional, RustCallStatus *status) {
    if (buf.capacity - buf.len >= additional) return buf;
    uint8_t *data = realloc(buf.data, buf.len + additional);
    if (!data) { status->code = CALL_PANIC; return buf; }
    buf.data = data;
    buf.capacity = buf.len + additional;
    return buf;
}

/* Appends to a growing buffer; the byte order is big-endian, as the Kotlin ByteBuffer reads it. */
static void put(RustBuffer *buf, const void *bytes, uint64_t n) {
    if (buf->len + n > buf->capacity) {
        uint64_t capacity = (buf->capacity + n) * 2;
        buf->data = realloc(buf->data, capacity);
        buf->capacity = capacity;
    }
    memcpy(buf->data + buf->len, bytes, n);
    buf->len += n;
}

static void put_i32(RustBuffer *buf, int32_t value) {
    uint8_t b[4] = { (uint8_t) (value >> 24), (uint8_t) (value >> 16), (uint8_t) (value >> 8), (uint8_t) value };
    put(buf, b, 4);
}

static void put_string(RustBuffer *buf, const char *s) {
    put_i32(buf, (int32_t) strlen(s));
    put(buf, s, strlen(s));
}

/* Sets a CALL_ERROR status whose error buffer holds the DiscoveryException tag and message. */
static RustBuffer fail(RustCallStatus *status, int32_t tag, const char *message) {
    RustBuffer err = { 0, 0, NULL };
    put_i32(&err, tag);
    put_string(&err, message);
    status->code = CALL_ERROR;
    status->error_buf = err;
    return (RustBuffer) { 0, 0, NULL };
}

static const char *setting(const char *name, const char *fallback) {
    const char *value = getenv(name);
    return value && *value ? value : fallback;
}

/* Fills each row's vendor from the "XX-XX-XX   (hex)\t\tVendor" lines of the IEEE OUI list. */
static void join_vendors(ArpRow *rows, int count) {
    FILE *f = fopen(setting("DISCOVERY_OUI_LIST", "/usr/share/ieee-data/oui.txt"), "r");
    if (!f) return;
    char line[512];
    while (fgets(line, sizeof line, f)) {
        char *vendor = strstr(line, "(hex)");
        if (!vendor || vendor - line < 8) continue;
        vendor += 5;
        while (*vendor == ' ' || *vendor == '\t') vendor++;
        vendor[strcspn(vendor, "\r\n")] = 0;
        for (int i = 0; i < count; i++) {
            if (rows[i].vendor) continue;
            int match = 1;
            for (int k = 0; k < 8 && match; k++) {
                char m = rows[i].mac[k], o = line[k];
                match = (k % 3 == 2) ? (m == ':' || m == '-') && o == '-' : toupper((unsigned char) m) == o;
            }
            if (match) rows[i].vendor = strdup(vendor);
        }
    }
    fclose(f);
}

RustBuffer uniffi_torlatia_discovery_core_fn_func_read_arp_with_oui(RustCallStatus *status) {
    const char *path = setting("DISCOVERY_ARP_TABLE", "/proc/net/arp");
    char line[512], message[600];
    FILE *f = fopen(path, "r");
    if (!f) {
        snprintf(message, sizeof message, "cannot read ARP table %s: %s", path, strerror(errno));
        return fail(status, ERR_NETWORK, message);
    }
    ArpRow *rows = NULL;
    int count = 0;
    fgets(line, sizeof line, f); /* header */
    while (fgets(line, sizeof line, f)) {
        ArpRow row = { .vendor = NULL };
        unsigned type, flags;
        if (strspn(line, " \t\r\n") == strlen(line)) continue;
        if (sscanf(line, "%63s %x %x %31s %*s %31s", row.ip, &type, &flags, row.mac, row.iface) != 5) {
            line[strcspn(line, "\r\n")] = 0;
            snprintf(message, sizeof message, "malformed ARP row in %s: %s", path, line);
            fclose(f);
            free(rows);
            return fail(status, ERR_PARSE, message);
        }
        if (!(flags & ATF_COM)) continue;
        rows = realloc(rows, (count + 1) * sizeof *rows);
        rows[count++] = row;
    }
    fclose(f);
    join_vendors(rows, count);

    RustBuffer out = buffer_alloc(64, status);
    put_i32(&out, count);
    for (int i = 0; i < count; i++) {
        put_string(&out, rows[i].ip);
        put_string(&out, rows[i].mac);
        put_string(&out, rows[i].iface);
        put(&out, rows[i].vendor ? "\1" : "\0", 1);
        if (rows[i].vendor) put_string(&out, rows[i].vendor);
        free(rows[i].vendor);
    }
    free(rows);
    return out;
}
