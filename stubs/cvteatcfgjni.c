/*
 * Stand-in for the board's AT configuration store (libcvteatcfgjni), which AtCfgControl loads.
 * Its entries are the keys that AtCfgControl declares, in that order; each is kept as one file,
 * named after its key, in the folder that the environment variable AT_CFG_DIR names. An entry
 * with no file holds no value, which here is every entry's default.
 */
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static const char *const names[] = {
    /* Project Info */
    "IDX_ATCFG_CHECK", "IDX_ETH_MAC_NAME", "IDX_ETH_MAC_ID", "IDX_ETH_MAC",
    "IDX_HDCP_14_NAME", "IDX_HDCP_14_ID", "IDX_HDCP_14_KEY",
    "IDX_HDCP_20_NAME", "IDX_HDCP_20_ID", "IDX_HDCP_20_KEY",
    "IDX_HDCP_22_NAME", "IDX_HDCP_22_ID", "IDX_HDCP_22_KEY",
    "IDX_CI_PLUS_NAME", "IDX_CI_PLUS_ID", "IDX_CI_PLUS_KEY",
    "IDX_WIDEVINE_NAME", "IDX_WIDEVINE_ID", "IDX_WIDEVINE_KEY",
    /* AT Info */
    "IDX_BOARD_SN", "IDX_AT_BOARD_AGING_TIME", "IDX_AT_AGING_MODE", "IDX_AT_RESULT",
    "IDX_WB_VGA", "IDX_WB_ATV", "IDX_WB_CVBS", "IDX_WB_SVIDEO", "IDX_WB_YPBPR",
    "IDX_WB_SCART", "IDX_WB_HDMI", "IDX_WB_DTV", "IDX_WB_RVU", "IDX_WB_OTHER",
    "IDX_ADC_VGA", "IDX_ADC_YPBPR", "IDX_ADC_SCART",
    /* Customer Info */
    "IDX_CUS_PROJECT_ID", "IDX_CUS_PROJECT_NAME", "IDX_CUS_VERSION", "IDX_CUS_SN",
    "IDX_CUS_FAC_MODE", "IDX_CUS_FAC_WARMUP", "IDX_UPGRADE_IMPORT_CH",
};
#define COUNT ((int) (sizeof names / sizeof names[0]))

static int idx_of(const char *name) {
    for (int i = 0; i < COUNT; i++) {
        if (strcmp(names[i], name) == 0) return i;
    }
    return -1;
}

/* The entry's file; 0 for an unknown index or when AT_CFG_DIR is not set. */
static int path_of(int idx, char *path, size_t size) {
    const char *dir = getenv("AT_CFG_DIR");
    return idx >= 0 && idx < COUNT && dir != NULL
           && snprintf(path, size, "%s/%s", dir, names[idx]) < (int) size;
}

static jboolean write_entry(int idx, const void *value, size_t len) {
    char path[4096];
    if (!path_of(idx, path, sizeof path)) return JNI_FALSE;
    mkdir(getenv("AT_CFG_DIR"), 0755);
    FILE *f = fopen(path, "wb");
    if (f == NULL) return JNI_FALSE;
    size_t written = fwrite(value, 1, len, f);
    return fclose(f) == 0 && written == len;
}

/* The entry's bytes, with a NUL after them, in a buffer to free; NULL when it holds no value. */
static char *read_entry(int idx, long *len) {
    char path[4096];
    FILE *f;
    if (!path_of(idx, path, sizeof path) || (f = fopen(path, "rb")) == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    rewind(f);
    char *buf = malloc(*len + 1);
    if (buf != NULL && fread(buf, 1, *len, f) == (size_t) *len) {
        buf[*len] = 0;
    } else {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    return buf;
}

static jboolean reset_range(int from, int to) {
    char path[4096];
    for (int i = from; i < to; i++) {
        if (!path_of(i, path, sizeof path) || (unlink(path) != 0 && errno != ENOENT)) return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_evrebex_at_platform_AtCfgControl_get_1idx_1by_1name(
        JNIEnv *env, jclass cls, jstring key) {
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    int idx = idx_of(name);
    (*env)->ReleaseStringUTFChars(env, key, name);
    return idx;
}

JNIEXPORT jboolean JNICALL Java_com_evrebex_at_platform_AtCfgControl_set_1integer(
        JNIEnv *env, jclass cls, jint idx, jint value) {
    return write_entry(idx, &value, sizeof value);
}

JNIEXPORT jint JNICALL Java_com_evrebex_at_platform_AtCfgControl_get_1integer(
        JNIEnv *env, jclass cls, jint idx) {
    long len;
    jint value = 0;
    char *buf = read_entry(idx, &len);
    if (buf != NULL && len >= (long) sizeof value) memcpy(&value, buf, sizeof value);
    free(buf);
    return value;
}

JNIEXPORT jboolean JNICALL Java_com_evrebex_at_platform_AtCfgControl_set_1integer_1array(
        JNIEnv *env, jclass cls, jint idx, jintArray value) {
    jsize n = (*env)->GetArrayLength(env, value);
    jint *items = (*env)->GetIntArrayElements(env, value, NULL);
    jboolean ok = write_entry(idx, items, n * sizeof(jint));
    (*env)->ReleaseIntArrayElements(env, value, items, JNI_ABORT);
    return ok;
}

JNIEXPORT jintArray JNICALL Java_com_evrebex_at_platform_AtCfgControl_get_1integer_1array(
        JNIEnv *env, jclass cls, jint idx) {
    long len;
    char *buf = read_entry(idx, &len);
    if (buf == NULL) return NULL;
    jsize n = len / sizeof(jint);
    jintArray value = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, value, 0, n, (const jint *) buf);
    free(buf);
    return value;
}

JNIEXPORT jboolean JNICALL Java_com_evrebex_at_platform_AtCfgControl_set_1data_1buff(
        JNIEnv *env, jclass cls, jint idx, jbyteArray value) {
    jsize n = (*env)->GetArrayLength(env, value);
    jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
    jboolean ok = write_entry(idx, bytes, n);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
    return ok;
}

JNIEXPORT jbyteArray JNICALL Java_com_evrebex_at_platform_AtCfgControl_get_1data_1buff(
        JNIEnv *env, jclass cls, jint idx) {
    long len;
    char *buf = read_entry(idx, &len);
    if (buf == NULL) return NULL;
    jbyteArray value = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, value, 0, len, (const jbyte *) buf);
    free(buf);
    return value;
}

JNIEXPORT jboolean JNICALL Java_com_evrebex_at_platform_AtCfgControl_set_1string(
        JNIEnv *env, jclass cls, jint idx, jstring value) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    jboolean ok = write_entry(idx, text, strlen(text));
    (*env)->ReleaseStringUTFChars(env, value, text);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_evrebex_at_platform_AtCfgControl_get_1string(
        JNIEnv *env, jclass cls, jint idx) {
    long len;
    char *buf = read_entry(idx, &len);
    if (buf == NULL) return NULL;
    jstring value = (*env)->NewStringUTF(env, buf);
    free(buf);
    return value;
}

JNIEXPORT jboolean JNICALL Java_com_evrebex_at_platform_AtCfgControl_is_1available(
        JNIEnv *env, jclass cls, jint idx) {
    char path[4096];
    return path_of(idx, path, sizeof path) && access(path, F_OK) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_evrebex_at_platform_AtCfgControl_reset_1to_1def(
        JNIEnv *env, jclass cls, jint idx) {
    return reset_range(idx, idx + 1);
}

/* The Customer Info group. */
JNIEXPORT jboolean JNICALL Java_com_evrebex_at_platform_AtCfgControl_reset_1public(
        JNIEnv *env, jclass cls) {
    return reset_range(idx_of("IDX_CUS_PROJECT_ID"), COUNT);
}

/* The AT Info group. */
JNIEXPORT jboolean JNICALL Java_com_evrebex_at_platform_AtCfgControl_reset_1factory(
        JNIEnv *env, jclass cls) {
    return reset_range(idx_of("IDX_BOARD_SN"), idx_of("IDX_CUS_PROJECT_ID"));
}

JNIEXPORT jboolean JNICALL Java_com_evrebex_at_platform_AtCfgControl_erase(
        JNIEnv *env, jclass cls) {
    return reset_range(0, COUNT);
}
