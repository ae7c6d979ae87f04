/*
 * Stand-in for the native libraries that com.dorvelin.AudioPlayer loads (ffmpeg, jsonc, dorvelin,
 * audioplayer): the build makes the first three empty and this file the last one.
 *
 * - Player: no sound. A clock stands for the audio device: prepare checks that the file opens and
 *   starts with a known audio signature, takes the duration from a WAV header (else from the file
 *   size at 128 kbit/s) and starts the clock; a monitor thread reports the end of the track.
 * - Discovery: stands for the Wi-Fi network. Plain text datagrams over UDP between this device's
 *   port and a list of host:port peers, both read from system properties when discovery starts:
 *     listentogether.ssdp.port   this device's UDP port (default 5111)
 *     listentogether.ssdp.peers  comma separated host:port list of the other devices (default none)
 *     listentogether.host_name   the name this device advertises (default android.os.Build.MODEL)
 * - Server and client: TCP, no audio is streamed. The client sends its device id; the server
 *   answers PLAYING or NOPLAY and reports the connection until the client closes it.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define STATUS_ERROR 10000
#define STATUS_NOT_AUDIO 10003
#define CONN_NOPLAY 2
#define CONN_ERROR 3
#define HOST_UPDATE 2
#define HOST_OFFLINE 3
#define MAX_PEERS 16
#define MAX_CONNS 16

static JavaVM *g_vm;
static jclass g_player, g_info, g_jni_utils, g_system, g_build;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static JNIEnv *attach(void) {
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
    return env;
}

static void detach(void) { (*g_vm)->DetachCurrentThread(g_vm); }

static void notify_void(JNIEnv *env, const char *name) {
    jmethodID m = (*env)->GetStaticMethodID(env, g_player, name, "()V");
    (*env)->CallStaticVoidMethod(env, g_player, m);
}

static void notify_int(JNIEnv *env, const char *name, int value) {
    jmethodID m = (*env)->GetStaticMethodID(env, g_player, name, "(I)V");
    (*env)->CallStaticVoidMethod(env, g_player, m, value);
}

static void set_int(JNIEnv *env, jobject o, const char *f, int v) {
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, g_info, f, "I"), v);
}

static int get_int(JNIEnv *env, jobject o, const char *f) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, g_info, f, "I"));
}

static void set_str(JNIEnv *env, jobject o, const char *f, const char *v) {
    jstring s = (*env)->NewStringUTF(env, v ? v : "");
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, g_info, f, "Ljava/lang/String;"), s);
    (*env)->DeleteLocalRef(env, s);
}

/* Copies a Java string into buf, "" for null. */
static void jstr(JNIEnv *env, jstring s, char *buf, size_t n) {
    buf[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, n, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

/* Copies a String field into buf, "" for null; frees its reference, as the discovery thread never returns. */
static void get_str(JNIEnv *env, jobject o, const char *f, char *buf, size_t n) {
    jstring s = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, g_info, f, "Ljava/lang/String;"));
    jstr(env, s, buf, n);
    (*env)->DeleteLocalRef(env, s);
}

/* The system property, else def; def may be buf itself. */
static void property(JNIEnv *env, const char *key, const char *def, char *buf, size_t n) {
    jmethodID m = (*env)->GetStaticMethodID(env, g_system, "getProperty",
                                            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->CallStaticObjectMethod(env, g_system, m, k);
    if (v)
        jstr(env, v, buf, n);
    else if (buf != def)
        snprintf(buf, n, "%s", def);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    g_vm = vm;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    g_player = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/dorvelin/AudioPlayer"));
    g_info = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/dorvelin/HostStateInfo"));
    g_jni_utils = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/fentato/JniUtils"));
    g_system = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/System"));
    g_build = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/os/Build"));
    return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- player */

static int p_prepared, p_playing, p_duration, p_base;
static long long p_started;
static int p_monitor;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Caller holds g_lock. */
static int position(void) {
    long long pos = p_base + (p_playing ? now_ms() - p_started : 0);
    return pos > p_duration ? p_duration : (int)pos;
}

static void *monitor_thread(void *arg) {
    JNIEnv *env = attach();
    for (;;) {
        int done = 0;
        pthread_mutex_lock(&g_lock);
        if (p_playing && position() >= p_duration) {
            p_base = p_duration;
            p_playing = 0;
            done = 1;
        }
        pthread_mutex_unlock(&g_lock);
        if (done) notify_void(env, "onCompletionNotify");
        usleep(20000);
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_init_1player(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    if (!p_monitor) {
        pthread_t t;
        p_monitor = pthread_create(&t, NULL, monitor_thread, NULL) == 0;
    }
    pthread_mutex_unlock(&g_lock);
}

static unsigned le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }

/* Duration from the fmt byte rate and the data chunk size, or -1. */
static int wav_duration(FILE *f) {
    unsigned char h[8];
    unsigned rate = 0;
    fseek(f, 12, SEEK_SET);
    while (fread(h, 1, 8, f) == 8) {
        unsigned size = le32(h + 4);
        if (!memcmp(h, "fmt ", 4)) {
            unsigned char fmt[16];
            if (size < 16 || fread(fmt, 1, 16, f) != 16) return -1;
            rate = le32(fmt + 8);
            size -= 16;
        } else if (!memcmp(h, "data", 4)) {
            return rate ? (int)(size * 1000LL / rate) : -1;
        }
        fseek(f, size + (size & 1), SEEK_CUR);
    }
    return -1;
}

static int known_audio(const unsigned char *b, size_t n) {
    static const unsigned char asf[] = {0x30, 0x26, 0xB2, 0x75, 0x8E, 0x66, 0xCF, 0x11};
    if (n >= 3 && !memcmp(b, "ID3", 3)) return 1;
    if (n >= 2 && b[0] == 0xFF && (b[1] & 0xE0) == 0xE0) return 1; /* MPEG frame sync, ADTS */
    if (n >= 12 && !memcmp(b, "RIFF", 4) && !memcmp(b + 8, "WAVE", 4)) return 2;
    if (n >= 4 && (!memcmp(b, "OggS", 4) || !memcmp(b, "fLaC", 4) || !memcmp(b, "MAC ", 4))) return 1;
    if (n >= 8 && !memcmp(b, asf, 8)) return 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_prepare_1player(JNIEnv *env, jobject self, jstring path) {
    char file[4096];
    unsigned char head[16];
    int kind, duration;
    size_t n;
    FILE *f;
    jstr(env, path, file, sizeof file);
    f = fopen(file, "rb");
    if (!f) return STATUS_ERROR;
    n = fread(head, 1, sizeof head, f);
    kind = known_audio(head, n);
    if (!kind) {
        fclose(f);
        return STATUS_NOT_AUDIO;
    }
    duration = kind == 2 ? wav_duration(f) : -1;
    if (duration < 0) {
        fseek(f, 0, SEEK_END);
        duration = (int)(ftell(f) * 8000LL / 128000);
    }
    fclose(f);
    pthread_mutex_lock(&g_lock);
    p_prepared = 1;
    p_duration = duration;
    p_base = 0;
    p_started = now_ms();
    p_playing = 1;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

static void reset_player(void) {
    pthread_mutex_lock(&g_lock);
    p_prepared = p_playing = p_duration = p_base = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_stop_1player(JNIEnv *env, jobject self) { reset_player(); }

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_release_1player(JNIEnv *env, jobject self) { reset_player(); }

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_pause_1player(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    p_base = position();
    p_playing = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_resume_1player(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    if (p_prepared && !p_playing) {
        p_started = now_ms();
        p_playing = 1;
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_seek_1to(JNIEnv *env, jobject self, jint msec) {
    pthread_mutex_lock(&g_lock);
    p_base = msec < 0 ? 0 : msec > p_duration ? p_duration : msec;
    p_started = now_ms();
    pthread_mutex_unlock(&g_lock);
    notify_void(env, "onSeekCompleteNotify");
}

JNIEXPORT jboolean JNICALL Java_com_dorvelin_AudioPlayer_is_1playing(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    jboolean playing = p_playing && position() < p_duration;
    pthread_mutex_unlock(&g_lock);
    return playing;
}

JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_get_1duration(JNIEnv *env, jobject self) {
    return p_duration;
}

JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_get_1current_1position(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    int pos = position();
    pthread_mutex_unlock(&g_lock);
    return pos;
}

/* A stable positive int made of JniUtils.getIMEI(). */
static int device_id(JNIEnv *env) {
    char imei[128];
    unsigned h = 2166136261u;
    jmethodID m = (*env)->GetStaticMethodID(env, g_jni_utils, "getIMEI", "()Ljava/lang/String;");
    jstr(env, (*env)->CallStaticObjectMethod(env, g_jni_utils, m), imei, sizeof imei);
    for (char *c = imei; *c; c++) h = (h ^ (unsigned char)*c) * 16777619u;
    return (int)(h & 0x7fffffff);
}

JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_get_1device_1id(JNIEnv *env, jobject self) {
    return device_id(env);
}

/* ------------------------------------------------------------- discovery */

static int d_sock = -1, d_running, d_id, d_peer_count, s_port;
static pthread_t d_thread;
static struct sockaddr_in d_peers[MAX_PEERS];
static char d_name[128];

static int resolve(const char *host, int port, struct sockaddr_in *a) {
    memset(a, 0, sizeof *a);
    a->sin_family = AF_INET;
    a->sin_port = htons(port);
    return inet_pton(AF_INET, host, &a->sin_addr) == 1;
}

/* Writes this device's state as key=value lines after the message kind. */
static int state_message(JNIEnv *env, const char *kind, char *buf, size_t n) {
    char name[256] = "", singer[256] = "", ver[64] = "";
    int play = 0, shared = 0, version = 0;
    jmethodID m = (*env)->GetStaticMethodID(env, g_player, "onGetHostStateInfo", "()Lcom/dorvelin/HostStateInfo;");
    jobject info = (*env)->CallStaticObjectMethod(env, g_player, m);
    if (info) {
        get_str(env, info, "playMusicNameCur", name, sizeof name);
        get_str(env, info, "playMusicSingerCur", singer, sizeof singer);
        get_str(env, info, "hostVersionString", ver, sizeof ver);
        play = get_int(env, info, "playState");
        shared = get_int(env, info, "isShared");
        version = get_int(env, info, "hostVersion");
        (*env)->DeleteLocalRef(env, info);
    }
    return snprintf(buf, n, "%s\nhostId=%d\nhostPort=%d\nhostName=%s\nplayState=%d\nplayMusicNameCur=%s\n"
                    "playMusicSingerCur=%s\nisShared=%d\nhostVersion=%d\nhostVersionString=%s\nhostOS=Android\n",
                    kind, d_id, s_port, d_name, play, name, singer, shared, version, ver);
}

/* Sends to every peer, or only to the peers at ip when it is given. */
static void send_to_peers(JNIEnv *env, const char *kind, jstring ip) {
    char msg[2048], host[64] = "";
    int len;
    struct in_addr only;
    if (d_sock < 0) return;
    len = state_message(env, kind, msg, sizeof msg);
    if (ip) {
        jstr(env, ip, host, sizeof host);
        if (inet_pton(AF_INET, host, &only) != 1) return;
    }
    for (int i = 0; i < d_peer_count; i++) {
        if (!ip || d_peers[i].sin_addr.s_addr == only.s_addr)
            sendto(d_sock, msg, len, 0, (struct sockaddr *)&d_peers[i], sizeof d_peers[i]);
    }
}

/* The value after "key=" on its own line, copied into out; "" when missing. */
static void field(const char *msg, const char *key, char *out, size_t n) {
    char pat[64];
    const char *p;
    size_t len;
    snprintf(pat, sizeof pat, "\n%s=", key);
    out[0] = 0;
    if (!(p = strstr(msg, pat))) return;
    p += strlen(pat);
    len = strcspn(p, "\n");
    if (len >= n) len = n - 1;
    memcpy(out, p, len);
    out[len] = 0;
}

static int int_field(const char *msg, const char *key) {
    char v[32];
    field(msg, key, v, sizeof v);
    return atoi(v);
}

static void *discovery_thread(void *arg) {
    JNIEnv *env = attach();
    char msg[2049];
    struct sockaddr_in from;
    socklen_t fromlen;
    while (d_running) {
        fromlen = sizeof from;
        ssize_t n = recvfrom(d_sock, msg, sizeof msg - 1, 0, (struct sockaddr *)&from, &fromlen);
        if (n <= 0) continue;
        msg[n] = 0;
        int id = int_field(msg, "hostId");
        if (id == d_id) continue;
        if (!strncmp(msg, "DISCOVER\n", 9)) {
            char reply[2048];
            int len = state_message(env, "ONLINE", reply, sizeof reply);
            sendto(d_sock, reply, len, 0, (struct sockaddr *)&from, fromlen);
        } else if (!strncmp(msg, "ONLINE\n", 7) || !strncmp(msg, "BYEBYE\n", 7)) {
            static const char *strings[] = {"hostName", "playMusicNameCur", "playMusicSingerCur",
                                            "hostVersionString", "hostOS", "hostOSVersion"};
            static const char *ints[] = {"hostPort", "playState", "isShared", "hostVersion", "updateInfo"};
            char v[512], ip[INET_ADDRSTRLEN];
            jobject info = (*env)->AllocObject(env, g_info);
            set_int(env, info, "hostId", id);
            inet_ntop(AF_INET, &from.sin_addr, ip, sizeof ip);
            set_str(env, info, "hostIp", ip);
            for (int i = 0; i < 6; i++) {
                field(msg, strings[i], v, sizeof v);
                set_str(env, info, strings[i], v);
            }
            for (int i = 0; i < 5; i++) set_int(env, info, ints[i], int_field(msg, ints[i]));
            jmethodID m = (*env)->GetStaticMethodID(env, g_player, "onHostChangedNotify", "(ILcom/dorvelin/HostStateInfo;)V");
            (*env)->CallStaticVoidMethod(env, g_player, m, msg[0] == 'O' ? HOST_UPDATE : HOST_OFFLINE, info);
            (*env)->DeleteLocalRef(env, info);
        }
    }
    detach();
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_ssdp_1start(JNIEnv *env, jobject self) {
    char port[16], peers[1024], *save, *item;
    struct sockaddr_in a;
    struct timeval tv = {0, 200000};
    jstring model;
    if (d_running) return 0;
    property(env, "listentogether.ssdp.port", "5111", port, sizeof port);
    property(env, "listentogether.ssdp.peers", "", peers, sizeof peers);
    model = (*env)->GetStaticObjectField(env, g_build, (*env)->GetStaticFieldID(env, g_build, "MODEL", "Ljava/lang/String;"));
    jstr(env, model, d_name, sizeof d_name);
    property(env, "listentogether.host_name", d_name, d_name, sizeof d_name);
    d_peer_count = 0;
    for (item = strtok_r(peers, ",", &save); item && d_peer_count < MAX_PEERS; item = strtok_r(NULL, ",", &save)) {
        char *colon = strrchr(item, ':');
        if (!colon) continue;
        *colon = 0;
        if (resolve(item, atoi(colon + 1), &d_peers[d_peer_count])) d_peer_count++;
    }
    d_id = device_id(env);
    d_sock = socket(AF_INET, SOCK_DGRAM, 0);
    resolve("0.0.0.0", atoi(port), &a);
    setsockopt(d_sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (bind(d_sock, (struct sockaddr *)&a, sizeof a) < 0) {
        close(d_sock);
        d_sock = -1;
        return -1;
    }
    d_running = 1;
    pthread_create(&d_thread, NULL, discovery_thread, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_ssdp_1isstart(JNIEnv *env, jobject self) { return d_running; }

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_ssdp_1stop(JNIEnv *env, jobject self) {
    if (!d_running) return;
    d_running = 0;
    pthread_join(d_thread, NULL);
    close(d_sock);
    d_sock = -1;
}

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_ssdp_1discover(JNIEnv *env, jobject self) { send_to_peers(env, "DISCOVER", NULL); }
JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_ssdp_1online(JNIEnv *env, jobject self) { send_to_peers(env, "ONLINE", NULL); }
JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_ssdp_1byebye(JNIEnv *env, jobject self) { send_to_peers(env, "BYEBYE", NULL); }
JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_ddp_1discover_1to(JNIEnv *env, jobject self, jstring ip) { send_to_peers(env, "DISCOVER", ip); }
JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_ddp_1online_1to(JNIEnv *env, jobject self, jstring ip) { send_to_peers(env, "ONLINE", ip); }
JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_ddp_1byebye_1to(JNIEnv *env, jobject self, jstring ip) { send_to_peers(env, "BYEBYE", ip); }

/* ---------------------------------------------------------------- server */

static int s_sock = -1, s_running, s_conns[MAX_CONNS];
static pthread_t s_thread;

/* Reads one line, without its newline; returns its length or -1 when the peer closed. */
static int read_line(int fd, char *buf, int n) {
    int len = 0;
    char c;
    while (len < n - 1) {
        if (recv(fd, &c, 1, 0) <= 0) return -1;
        if (c == '\n') break;
        buf[len++] = c;
    }
    buf[len] = 0;
    return len;
}

static void *conn_thread(void *arg) {
    int slot = (int)(long)arg, fd = s_conns[slot], dev_id;
    JNIEnv *env = attach();
    char line[64], ip[INET_ADDRSTRLEN];
    struct sockaddr_in peer;
    socklen_t len = sizeof peer;
    if (read_line(fd, line, sizeof line) >= 0) {
        dev_id = atoi(line);
        getpeername(fd, (struct sockaddr *)&peer, &len);
        inet_ntop(AF_INET, &peer.sin_addr, ip, sizeof ip);
        jstring jip = (*env)->NewStringUTF(env, ip);
        jmethodID m = (*env)->GetStaticMethodID(env, g_player, "onAcceptNotify", "(ILjava/lang/String;I)V");
        (*env)->CallStaticVoidMethod(env, g_player, m, dev_id, jip, ntohs(peer.sin_port));
        m = (*env)->GetStaticMethodID(env, g_player, "onGetHostStateInfo", "()Lcom/dorvelin/HostStateInfo;");
        jobject info = (*env)->CallStaticObjectMethod(env, g_player, m);
        const char *answer = info && get_int(env, info, "playState") == 3 ? "PLAYING\n" : "NOPLAY\n";
        send(fd, answer, strlen(answer), MSG_NOSIGNAL);
        while (recv(fd, line, sizeof line, 0) > 0) {
        }
        notify_int(env, "onConnClosedNotify", dev_id);
    }
    pthread_mutex_lock(&g_lock);
    s_conns[slot] = -1;
    pthread_mutex_unlock(&g_lock);
    close(fd);
    detach();
    return NULL;
}

static void *accept_thread(void *arg) {
    while (s_running) {
        int fd = accept(s_sock, NULL, NULL), slot = -1;
        if (fd < 0) continue;
        pthread_mutex_lock(&g_lock);
        for (int i = 0; i < MAX_CONNS && slot < 0; i++)
            if (s_conns[i] < 0) slot = i;
        if (slot >= 0) s_conns[slot] = fd;
        pthread_mutex_unlock(&g_lock);
        if (slot < 0) {
            close(fd);
            continue;
        }
        pthread_t t;
        pthread_create(&t, NULL, conn_thread, (void *)(long)slot);
        pthread_detach(t);
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_server_1start(JNIEnv *env, jobject self, jint port) {
    struct sockaddr_in a;
    struct timeval tv = {0, 200000};
    int one = 1;
    if (s_running) return 0;
    s_sock = socket(AF_INET, SOCK_STREAM, 0);
    setsockopt(s_sock, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    setsockopt(s_sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    resolve("0.0.0.0", port, &a);
    if (bind(s_sock, (struct sockaddr *)&a, sizeof a) < 0 || listen(s_sock, 8) < 0) {
        int err = errno;
        close(s_sock);
        s_sock = -1;
        notify_int(env, "onServerStartNotify", err ? err : -1);
        return -1;
    }
    for (int i = 0; i < MAX_CONNS; i++) s_conns[i] = -1;
    s_port = port;
    s_running = 1;
    pthread_create(&s_thread, NULL, accept_thread, NULL);
    notify_int(env, "onServerStartNotify", 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_server_1isrunning(JNIEnv *env, jobject self) { return s_running; }

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_server_1stop(JNIEnv *env, jobject self) {
    if (!s_running) return;
    s_running = 0;
    pthread_join(s_thread, NULL);
    close(s_sock);
    s_sock = -1;
    s_port = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_CONNS; i++)
        if (s_conns[i] >= 0) shutdown(s_conns[i], SHUT_RDWR);
    pthread_mutex_unlock(&g_lock);
}

/* ---------------------------------------------------------------- client */

static int c_started, c_playing, c_sock = -1;

static void client_error(JNIEnv *env, int id, const char *message, int err) {
    jstring s = (*env)->NewStringUTF(env, message);
    jmethodID m = (*env)->GetStaticMethodID(env, g_player, "onClientErrorNotify", "(ILjava/lang/String;I)V");
    (*env)->CallStaticVoidMethod(env, g_player, m, id, s, err);
}

static void client_close(void) {
    if (c_sock >= 0) close(c_sock);
    c_sock = -1;
    c_playing = 0;
}

JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_client_1start(JNIEnv *env, jobject self) {
    c_started = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_client_1is_1started(JNIEnv *env, jobject self) { return c_started; }
JNIEXPORT jint JNICALL Java_com_dorvelin_AudioPlayer_client_1is_1playing(JNIEnv *env, jobject self) { return c_playing; }

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_client_1close(JNIEnv *env, jobject self) { client_close(); }

JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_client_1stop(JNIEnv *env, jobject self) {
    client_close();
    c_started = 0;
}

/* music is the host's address and cmd its port, as AudioPlayerService.clientRequest passes them. */
JNIEXPORT void JNICALL Java_com_dorvelin_AudioPlayer_client_1request(JNIEnv *env, jobject self, jstring music, jint cmd, jint param) {
    char host[64], line[64];
    struct sockaddr_in a;
    client_close();
    jstr(env, music, host, sizeof host);
    c_sock = socket(AF_INET, SOCK_STREAM, 0);
    if (!resolve(host, cmd, &a) || connect(c_sock, (struct sockaddr *)&a, sizeof a) < 0) {
        client_close();
        client_error(env, param, "connection failed", CONN_ERROR);
        return;
    }
    snprintf(line, sizeof line, "%d\n", device_id(env));
    send(c_sock, line, strlen(line), MSG_NOSIGNAL);
    if (read_line(c_sock, line, sizeof line) < 0) {
        client_close();
        client_error(env, param, "connection closed", CONN_ERROR);
    } else if (strcmp(line, "PLAYING")) {
        client_close();
        client_error(env, param, "host is not playing", CONN_NOPLAY);
    } else {
        c_playing = 1;
        notify_int(env, "onClientConnectNotify", param);
    }
}
