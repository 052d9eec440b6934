/*
 * Stand-in for the SSO sign-in library's native library "SSO" (libSSO.so), loaded by
 * tid.sktelecom.ssolib.JNIModule (the vendor's binary can't be had). Built by the Maven build with
 * gcc into target/native/libSSO.so (see pom.xml, "native-lib-stand-in").
 * - The partner-app list is a setting: the Java system property "sso.partners", a comma-separated
 *   list of "package=sha256hex" entries (sha256hex: SHA-256 of the partner's signing certificate,
 *   64 hex digits), in order. Unset or empty: no partners.
 * - AuthCheck(pkg) gives 1 only when pkg is a listed partner whose signing-certificate SHA-256
 *   (JNIModule.getFingerprint(pkg), called back from here) matches the listed one, else -1.
 * - getPackageList: the partner packages joined by '|'; getPackageListVersion: a tag that changes
 *   with that list (hex of its Java String hash); getPackageName(i): the i-th partner or null.
 * - getEncKey(pkg): a 32-byte AES key depending only on the package name,
 *   SHA-256(UTF-8 of pkg + "#tid.sktelecom.ssolib.ipc"), so both sides of a sync agree.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KEY_SALT "#tid.sktelecom.ssolib.ipc"

/* ---- SHA-256 (FIPS 180-4), written for this stand-in ---- */
static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(uint32_t h[8], const unsigned char *p)
{
    uint32_t w[64], a, b, c, d, e, f, g, k, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++)
        w[i] = (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10)) + w[i - 7]
             + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 16];
    a = h[0]; b = h[1]; c = h[2]; d = h[3]; e = h[4]; f = h[5]; g = h[6]; k = h[7];
    for (i = 0; i < 64; i++) {
        t1 = k + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        k = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += k;
}

static void sha256(const unsigned char *data, size_t len, unsigned char out[32])
{
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                     0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    unsigned char last[128];
    size_t full = len / 64 * 64, rest = len - full, tail;
    uint64_t bits = (uint64_t) len * 8;
    int i;
    for (size_t off = 0; off < full; off += 64)
        sha256_block(h, data + off);
    memset(last, 0, sizeof last);
    memcpy(last, data + full, rest);
    last[rest] = 0x80;
    tail = rest < 56 ? 64 : 128;
    for (i = 0; i < 8; i++)
        last[tail - 1 - i] = (unsigned char) (bits >> (8 * i));
    sha256_block(h, last);
    if (tail == 128)
        sha256_block(h, last + 64);
    for (i = 0; i < 32; i++)
        out[i] = (unsigned char) (h[i / 4] >> (24 - 8 * (i % 4)));
}

/* ---- the partner list setting ---- */

/* The value of the system property "sso.partners" as a malloc'd UTF-8 string ("" when unset). */
static char *partners_setting(JNIEnv *env)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (sys == NULL)
        return NULL;
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    if (get == NULL)
        return NULL;
    jstring key = (*env)->NewStringUTF(env, "sso.partners");
    jstring val = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    const char *s = val == NULL ? "" : (*env)->GetStringUTFChars(env, val, NULL);
    if (s == NULL)
        return NULL;
    char *copy = strdup(s);
    if (val != NULL)
        (*env)->ReleaseStringUTFChars(env, val, s);
    return copy;
}

typedef struct { const char *name; const char *hash; } partner;

/* Splits the setting in place into entries (blank entries skipped; a repeated package keeps its
 * first place and takes the last hash). Returns the count; *out is malloc'd. */
static int parse_partners(char *setting, partner **out)
{
    int n = 0, cap = 8;
    partner *list = malloc(cap * sizeof *list);
    char *save = NULL;
    for (char *tok = strtok_r(setting, ",", &save); tok != NULL; tok = strtok_r(NULL, ",", &save)) {
        while (*tok == ' ') tok++;
        char *eq = strchr(tok, '=');
        const char *hash = "";
        if (eq != NULL) { *eq = '\0'; hash = eq + 1; }
        char *end = tok + strlen(tok);
        while (end > tok && end[-1] == ' ') *--end = '\0';
        if (*tok == '\0')
            continue;
        int i;
        for (i = 0; i < n && strcmp(list[i].name, tok) != 0; i++)
            ;
        if (i == n) {
            if (n == cap) list = realloc(list, (cap *= 2) * sizeof *list);
            list[n++].name = tok;
        }
        list[i].hash = hash;
    }
    *out = list;
    return n;
}

static int hexval(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* The '|'-joined partner list as a malloc'd string. */
static char *package_list(JNIEnv *env)
{
    char *setting = partners_setting(env);
    if (setting == NULL)
        return NULL;
    size_t size = strlen(setting) + 1; /* before parsing splits it */
    partner *list;
    int n = parse_partners(setting, &list);
    char *joined = malloc(size);
    joined[0] = '\0';
    for (int i = 0; i < n; i++) {
        if (i > 0) strcat(joined, "|");
        strcat(joined, list[i].name);
    }
    free(list);
    free(setting);
    return joined;
}

/* ---- the native methods of tid.sktelecom.ssolib.JNIModule ---- */

JNIEXPORT jint JNICALL
Java_tid_sktelecom_ssolib_JNIModule_AuthCheck(JNIEnv *env, jclass cls, jstring packageName)
{
    if (packageName == NULL)
        return -1;
    char *setting = partners_setting(env);
    if (setting == NULL)
        return -1;
    const char *name = (*env)->GetStringUTFChars(env, packageName, NULL);
    partner *list;
    int n = parse_partners(setting, &list), i;
    for (i = 0; i < n && strcmp(list[i].name, name) != 0; i++)
        ;
    unsigned char expected[32];
    int known = i < n && strlen(list[i].hash) == 64;
    for (int j = 0; known && j < 32; j++) {
        int hi = hexval(list[i].hash[2 * j]), lo = hexval(list[i].hash[2 * j + 1]);
        if (hi < 0 || lo < 0) known = 0;
        else expected[j] = (unsigned char) (hi << 4 | lo);
    }
    (*env)->ReleaseStringUTFChars(env, packageName, name);
    free(list);
    free(setting);
    if (!known)
        return -1;

    jmethodID fp = (*env)->GetStaticMethodID(env, cls, "getFingerprint", "(Ljava/lang/String;)[B");
    if (fp == NULL)
        return -1;
    jbyteArray actual = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, fp, packageName);
    if ((*env)->ExceptionCheck(env) || actual == NULL)
        return -1;
    if ((*env)->GetArrayLength(env, actual) != 32)
        return -1;
    jbyte got[32];
    (*env)->GetByteArrayRegion(env, actual, 0, 32, got);
    return memcmp(got, expected, 32) == 0 ? 1 : -1;
}

JNIEXPORT jstring JNICALL
Java_tid_sktelecom_ssolib_JNIModule_getBuildType(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "release");
}

JNIEXPORT jstring JNICALL
Java_tid_sktelecom_ssolib_JNIModule_getPackageList(JNIEnv *env, jclass cls)
{
    char *joined = package_list(env);
    if (joined == NULL)
        return NULL;
    jstring s = (*env)->NewStringUTF(env, joined);
    free(joined);
    return s;
}

JNIEXPORT jstring JNICALL
Java_tid_sktelecom_ssolib_JNIModule_getPackageListVersion(JNIEnv *env, jclass cls)
{
    jstring list = Java_tid_sktelecom_ssolib_JNIModule_getPackageList(env, cls);
    if (list == NULL)
        return NULL;
    /* the Java String hash of the list, in lower-case hex */
    jsize len = (*env)->GetStringLength(env, list);
    const jchar *chars = (*env)->GetStringChars(env, list, NULL);
    uint32_t hash = 0;
    for (jsize i = 0; i < len; i++)
        hash = 31 * hash + chars[i];
    (*env)->ReleaseStringChars(env, list, chars);
    char buf[9];
    snprintf(buf, sizeof buf, "%x", (unsigned) hash);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_tid_sktelecom_ssolib_JNIModule_getPackageName(JNIEnv *env, jclass cls, jint index)
{
    char *setting = partners_setting(env);
    if (setting == NULL)
        return NULL;
    partner *list;
    int n = parse_partners(setting, &list);
    jstring s = index >= 0 && index < n ? (*env)->NewStringUTF(env, list[index].name) : NULL;
    free(list);
    free(setting);
    return s;
}

JNIEXPORT jbyteArray JNICALL
Java_tid_sktelecom_ssolib_JNIModule_getEncKey(JNIEnv *env, jclass cls, jstring packageName)
{
    const char *name = packageName == NULL ? "null" : (*env)->GetStringUTFChars(env, packageName, NULL);
    size_t n = strlen(name), m = strlen(KEY_SALT);
    unsigned char *text = malloc(n + m), key[32];
    memcpy(text, name, n);
    memcpy(text + n, KEY_SALT, m);
    if (packageName != NULL)
        (*env)->ReleaseStringUTFChars(env, packageName, name);
    sha256(text, n + m, key);
    free(text);
    jbyteArray out = (*env)->NewByteArray(env, 32);
    (*env)->SetByteArrayRegion(env, out, 0, 32, (const jbyte *) key);
    return out;
}
