/*
 * Stand-in for the app's FFmpeg stream renderer (libplayer-lib.so) behind
 * ro.fentara.forddashcam.nativejni.Player. It renders nothing: it decodes no stream and draws no
 * frame on the surface. It keeps the Player it was initialised with and the surface it was given,
 * and calls the Player back as the Java side expects: prepare opens the stream's connection
 * (rtsp://host[:port]/path, RTSP's port 554 when none is named) and reports prepared once the
 * stream's first data arrives, and an error for an empty source or a stream it cannot open (the
 * host does not answer, or sends nothing in time); pause and resume report on the caller's thread;
 * prepare, start, stop and release run on worker threads that attach to the JVM to call back.
 * One Player at a time: n_init takes over from the previous one.
 */
#include <errno.h>
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

/* Error code reported by prepare for an empty source (the Java side uses it for the same fault). */
#define ERROR_SOURCE_EMPTY 1015
/* Seconds the stream's host has to take the connection and to send its first data. */
#define OPEN_TIMEOUT_SECONDS 10

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject player;  /* global ref to the Player, from n_init to the end of n_release */
static jobject surface; /* global ref to the Surface set by n_setSurface */

static jmethodID onPrepared, onError, onLoad, onPause, onResum, onReleased;

enum task { PREPARE, START, STOP, RELEASE };

struct work {
    enum task task;
    char *source; /* PREPARE only */
};

/* The Player to call back, as a local ref of env, or NULL once released. */
static jobject current_player(JNIEnv *env) {
    jobject obj = NULL;
    pthread_mutex_lock(&lock);
    if (player != NULL)
        obj = (*env)->NewLocalRef(env, player);
    pthread_mutex_unlock(&lock);
    return obj;
}

static void check_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Connects to the stream's host and waits for its first data: 0 once it came, else a negative
 * errno, as FFmpeg reports a failed open. */
static int open_stream(const char *source) {
    char host[256], port[16] = "554";
    const char *start = strstr(source, "://");
    struct addrinfo hints, *address;
    struct timeval timeout = {OPEN_TIMEOUT_SECONDS, 0};
    size_t length;
    char first;
    ssize_t got;
    int fd, error = 0;

    start = start != NULL ? start + 3 : source;
    length = strcspn(start, ":/");
    if (length >= sizeof host)
        return -EINVAL;
    memcpy(host, start, length);
    host[length] = '\0';
    if (start[length] == ':') {
        size_t digits = strcspn(start + length + 1, "/");
        if (digits >= sizeof port)
            return -EINVAL;
        memcpy(port, start + length + 1, digits);
        port[digits] = '\0';
    }
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &address) != 0)
        return -EHOSTUNREACH;
    fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    if (connect(fd, address->ai_addr, address->ai_addrlen) != 0) {
        error = errno == EINPROGRESS ? -ETIMEDOUT : -errno;
    } else {
        got = recv(fd, &first, 1, 0);
        if (got == 0)
            error = -ECONNRESET;
        else if (got < 0)
            error = errno == EAGAIN || errno == EWOULDBLOCK ? -ETIMEDOUT : -errno;
    }
    close(fd);
    freeaddrinfo(address);
    return error;
}

static void do_prepare(JNIEnv *env, jobject obj, const char *source) {
    int error = ERROR_SOURCE_EMPTY;
    jstring msg;
    (*env)->CallVoidMethod(env, obj, onLoad, JNI_TRUE);
    check_exception(env);
    if (source != NULL && source[0] != '\0')
        error = open_stream(source);
    if (error == 0) {
        (*env)->CallVoidMethod(env, obj, onPrepared);
    } else {
        msg = (*env)->NewStringUTF(env, error == ERROR_SOURCE_EMPTY ? "Source URL is empty!" : strerror(-error));
        (*env)->CallVoidMethod(env, obj, onError, error, msg);
        (*env)->DeleteLocalRef(env, msg);
    }
    check_exception(env);
}

static void do_start(JNIEnv *env, jobject obj) {
    /* Loading is over once playback runs. */
    (*env)->CallVoidMethod(env, obj, onLoad, JNI_FALSE);
    check_exception(env);
}

static void do_stop(JNIEnv *env, jobject obj) {
    /* The stream is closed, so the next start prepares again; the player is not released. */
    (*env)->CallVoidMethod(env, obj, onReleased, JNI_FALSE);
    check_exception(env);
}

static void do_release(JNIEnv *env, jobject obj) {
    jobject old_player, old_surface;
    pthread_mutex_lock(&lock);
    old_player = player;
    old_surface = surface;
    player = NULL;
    surface = NULL;
    pthread_mutex_unlock(&lock);
    (*env)->CallVoidMethod(env, obj, onReleased, JNI_TRUE);
    check_exception(env);
    if (old_surface != NULL)
        (*env)->DeleteGlobalRef(env, old_surface);
    if (old_player != NULL)
        (*env)->DeleteGlobalRef(env, old_player);
}

static void *worker(void *arg) {
    struct work *work = arg;
    JNIEnv *env;
    jobject obj;
    if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) == JNI_OK) {
        obj = current_player(env);
        if (obj != NULL) {
            switch (work->task) {
                case PREPARE: do_prepare(env, obj, work->source); break;
                case START: do_start(env, obj); break;
                case STOP: do_stop(env, obj); break;
                case RELEASE: do_release(env, obj); break;
            }
            (*env)->DeleteLocalRef(env, obj);
        }
        (*jvm)->DetachCurrentThread(jvm);
    }
    free(work->source);
    free(work);
    return NULL;
}

static void run_worker(enum task task, char *source) {
    pthread_t thread;
    struct work *work = malloc(sizeof *work);
    work->task = task;
    work->source = source;
    pthread_create(&thread, NULL, worker, work);
    pthread_detach(thread);
}

/* Runs from Player's static System.loadLibrary. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass cls;
    jvm = vm;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    cls = (*env)->FindClass(env, "ro/fentara/forddashcam/nativejni/Player");
    onPrepared = (*env)->GetMethodID(env, cls, "onPrepared", "()V");
    onError = (*env)->GetMethodID(env, cls, "onError", "(ILjava/lang/String;)V");
    onLoad = (*env)->GetMethodID(env, cls, "onLoad", "(Z)V");
    onPause = (*env)->GetMethodID(env, cls, "onPause", "()V");
    onResum = (*env)->GetMethodID(env, cls, "onResum", "()V");
    onReleased = (*env)->GetMethodID(env, cls, "onReleased", "(Z)V");
    (*env)->DeleteLocalRef(env, cls);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL
Java_ro_fentara_forddashcam_nativejni_Player_n_1init(JNIEnv *env, jobject thiz) {
    jobject old;
    pthread_mutex_lock(&lock);
    old = player;
    player = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&lock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL
Java_ro_fentara_forddashcam_nativejni_Player_n_1setSurface(JNIEnv *env, jobject thiz, jobject s) {
    jobject old;
    pthread_mutex_lock(&lock);
    old = surface;
    surface = s != NULL ? (*env)->NewGlobalRef(env, s) : NULL;
    pthread_mutex_unlock(&lock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL
Java_ro_fentara_forddashcam_nativejni_Player_n_1prepare(JNIEnv *env, jobject thiz, jstring src) {
    const char *chars = src != NULL ? (*env)->GetStringUTFChars(env, src, NULL) : NULL;
    char *source = chars != NULL ? strdup(chars) : NULL;
    if (chars != NULL)
        (*env)->ReleaseStringUTFChars(env, src, chars);
    run_worker(PREPARE, source);
}

JNIEXPORT void JNICALL
Java_ro_fentara_forddashcam_nativejni_Player_n_1start(JNIEnv *env, jobject thiz) {
    run_worker(START, NULL);
}

JNIEXPORT void JNICALL
Java_ro_fentara_forddashcam_nativejni_Player_n_1pause(JNIEnv *env, jobject thiz) {
    (*env)->CallVoidMethod(env, thiz, onPause);
}

JNIEXPORT void JNICALL
Java_ro_fentara_forddashcam_nativejni_Player_n_1resume(JNIEnv *env, jobject thiz) {
    (*env)->CallVoidMethod(env, thiz, onResum);
}

JNIEXPORT void JNICALL
Java_ro_fentara_forddashcam_nativejni_Player_n_1stop(JNIEnv *env, jobject thiz) {
    run_worker(STOP, NULL);
}

JNIEXPORT void JNICALL
Java_ro_fentara_forddashcam_nativejni_Player_n_1release(JNIEnv *env, jobject thiz) {
    run_worker(RELEASE, NULL);
}
