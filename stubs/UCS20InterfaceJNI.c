/*
 * Stand-in for the UCS20 device and its JNI driver library, UCS20InterfaceJNI.
 * No device is real: the attached devices are the lines of the file that UCS20_DEVICES names,
 * "path serial count0 count1 ...", read again at each call. Replies are made here.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define BLANKS " \t\r\n"
#define MAX_HANDLES 64
#define MAX_KEYS 32

typedef struct {
    char path[256];             /* "" while the slot is free */
    char *reply;                /* pending reply of the last command */
    size_t reply_len, reply_pos;
    char keys[MAX_KEYS][5];     /* text stored by commands, under their first four characters */
    char values[MAX_KEYS][64];
    int key_count;
} Handle;

static Handle handles[MAX_HANDLES];

static FILE *open_list(void) {
    const char *name = getenv("UCS20_DEVICES");
    return name ? fopen(name, "r") : NULL;
}

/* Path of the next listed device, or NULL at the end; strtok(NULL, BLANKS) then gives its serial and counts */
static char *next_device(FILE *f, char **line, size_t *cap) {
    while (f && getline(line, cap, f) != -1) {
        char *path = strtok(*line, BLANKS);
        if (path) return path;
    }
    return NULL;
}

/* 1 when path is listed, leaving strtok on its line */
static int find_device(const char *path, char **line, size_t *cap) {
    FILE *f = open_list();
    char *p;
    int found = 0;
    while (!found && (p = next_device(f, line, cap))) found = strcmp(p, path) == 0;
    if (f) fclose(f);
    return found;
}

/* Listed paths joined by ':', each followed by ";serial" where with_serial */
static jstring list_devices(JNIEnv *env, int with_serial) {
    char *out = NULL, *line = NULL, *path;
    size_t out_len, cap = 0;
    FILE *o = open_memstream(&out, &out_len), *f = open_list();
    while ((path = next_device(f, &line, &cap))) {
        char *serial = with_serial ? strtok(NULL, BLANKS) : NULL;
        fprintf(o, "%s%s%s%s", ftell(o) ? ":" : "", path, serial ? ";" : "", serial ? serial : "");
    }
    if (f) fclose(f);
    fclose(o);
    jstring s = (*env)->NewStringUTF(env, out);
    free(out);
    free(line);
    return s;
}

static Handle *get_handle(int handle) {
    if (handle < 1 || handle > MAX_HANDLES || !handles[handle - 1].path[0]) return NULL;
    return &handles[handle - 1];
}

/* Serial of the listed device with path, 0 where none */
static int serial_of(const char *path) {
    char *line = NULL, *serial;
    size_t cap = 0;
    int sn = find_device(path, &line, &cap) && (serial = strtok(NULL, BLANKS)) ? atoi(serial) : 0;
    free(line);
    return sn;
}

JNIEXPORT jstring JNICALL Java_fenviria_Main_findUCS20s(JNIEnv *env, jobject self) {
    return list_devices(env, 1);
}

JNIEXPORT jstring JNICALL Java_fenviria_Main_updateUCS20List(JNIEnv *env, jclass cls) {
    return list_devices(env, 0);
}

JNIEXPORT jint JNICALL Java_fenviria_Main_getNewUCS20SN(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int sn = serial_of(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return sn;
}

JNIEXPORT jint JNICALL Java_fenviria_Main_openUCS20(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char *line = NULL;
    size_t cap = 0;
    int handle = 0;
    if (find_device(p, &line, &cap)) {
        for (int i = 0; i < MAX_HANDLES && !handle; i++) {
            if (!handles[i].path[0]) {
                snprintf(handles[i].path, sizeof handles[i].path, "%s", p);
                handle = i + 1;
            }
        }
    }
    free(line);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return handle;
}

JNIEXPORT void JNICALL Java_fenviria_Main_closeUCS20(JNIEnv *env, jobject self, jint handle) {
    Handle *h = get_handle(handle);
    if (h) {
        free(h->reply);
        memset(h, 0, sizeof *h);
    }
}

JNIEXPORT jboolean JNICALL Java_fenviria_Main_isMCAConnected(JNIEnv *env, jobject self, jint handle, jint serial) {
    Handle *h = get_handle(handle);
    char *line = NULL, *sn;
    size_t cap = 0;
    int connected = h && find_device(h->path, &line, &cap) && (sn = strtok(NULL, BLANKS)) && atoi(sn) == serial;
    free(line);
    return connected;
}

/* Carries out cmd on the device of h; its reply replaces the pending one */
JNIEXPORT jboolean JNICALL Java_fenviria_Main_writeMCA(JNIEnv *env, jobject self, jint handle, jstring command) {
    Handle *h = get_handle(handle);
    const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
    char *line = NULL, *tok;
    size_t cap = 0;
    if (!h || !find_device(h->path, &line, &cap)) {
        free(line);
        (*env)->ReleaseStringUTFChars(env, command, cmd);
        return JNI_FALSE;
    }
    size_t len = strlen(cmd);
    char key[5];
    int start, end, k;
    snprintf(key, sizeof key, "%s", cmd);
    for (k = 0; k < h->key_count && strcmp(h->keys[k], key); k++);

    free(h->reply);
    h->reply_pos = 0;
    FILE *o = open_memstream(&h->reply, &h->reply_len);
    if (sscanf(cmd, "RDCH %d,%d", &start, &end) == 2) {
        strtok(NULL, BLANKS); /* the serial */
        for (int c = 0; c <= end; c++) {
            unsigned long count = (tok = strtok(NULL, BLANKS)) ? strtoul(tok, NULL, 10) : 0;
            for (int b = 0; c >= start && b < 4; b++) fputc((count >> (8 * b)) & 0xFF, o);
        }
    } else if (len && cmd[len - 1] == '?') {
        fputs(k < h->key_count ? h->values[k] : "", o);
    } else {
        const char *text = cmd + strlen(key);
        text += strspn(text, BLANKS);
        if (k < MAX_KEYS) {
            snprintf(h->keys[k], sizeof h->keys[k], "%s", key);
            snprintf(h->values[k], sizeof h->values[k], "%s", text);
            if (k == h->key_count) h->key_count++;
        }
        fputc(cmd[0], o);
    }
    fclose(o);
    free(line);
    (*env)->ReleaseStringUTFChars(env, command, cmd);
    return JNI_TRUE;
}

/* Takes up to max bytes off the pending reply of handle; *n gets how many */
static const char *take_reply(int handle, jint max, size_t *n) {
    Handle *h = get_handle(handle);
    *n = h ? h->reply_len - h->reply_pos : 0;
    if (*n > (size_t) max) *n = max;
    if (!h) return "";
    h->reply_pos += *n;
    return h->reply + h->reply_pos - *n;
}

/* Takes up to length bytes of the pending reply off it, as text */
JNIEXPORT jstring JNICALL Java_fenviria_Main_readMCA(JNIEnv *env, jobject self, jint handle, jint length) {
    size_t n;
    const char *reply = take_reply(handle, length, &n);
    char *text = strndup(reply, n);
    jstring s = (*env)->NewStringUTF(env, text);
    free(text);
    return s;
}

/* Takes size bytes of the pending reply off it, zeros past its end */
JNIEXPORT jbyteArray JNICALL Java_fenviria_Main_readMCA_1All_1Channels(JNIEnv *env, jobject self, jint handle, jint size) {
    size_t n;
    const char *reply = take_reply(handle, size, &n);
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) reply);
    return bytes;
}

JNIEXPORT jint JNICALL Java_fenviria_Main_getPID(JNIEnv *env, jobject self) {
    return getpid();
}

JNIEXPORT jboolean JNICALL Java_fenviria_Main_isPIDActive(JNIEnv *env, jclass cls, jint pid) {
    return kill(pid, 0) == 0 || errno == EPERM;
}
