/*
 * Stand-in for the board's UART-to-UDP library (libcvteuartudpjni), which UartManager loads.
 * initSerial opens the device and starts a reader: bytes with no gap of 30 ms make a frame, and
 * each frame of at least the minimum length goes as one datagram to 127.0.0.1, port 10485.
 */
#include <arpa/inet.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <termios.h>
#include <unistd.h>

#define FRAME_GAP_MS 30
#define RECV_PORT 10485

static int dev_fd = -1;
static int sock = -1;
static volatile int running;
static volatile int min_len = 1;
static pthread_t reader;

static void *read_frames(void *arg) {
    struct sockaddr_in to = {.sin_family = AF_INET, .sin_port = htons(RECV_PORT)};
    struct pollfd in = {.fd = dev_fd, .events = POLLIN};
    unsigned char frame[1024];
    size_t len = 0;
    to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    while (running) {
        int ready = poll(&in, 1, FRAME_GAP_MS);
        ssize_t n = 0;
        if (ready > 0 && (n = read(dev_fd, frame + len, sizeof frame - len)) > 0) len += n;
        if ((ready == 0 || len == sizeof frame) && len > 0) {
            if (len >= (size_t) min_len) {
                sendto(sock, frame, len, 0, (struct sockaddr *) &to, sizeof to);
            }
            len = 0;
        }
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_evrebex_at_platform_UartManager_initSerial(
        JNIEnv *env, jclass cls, jstring devName) {
    const char *path = (*env)->GetStringUTFChars(env, devName, NULL);
    dev_fd = open(path, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, devName, path);
    if (dev_fd < 0) return -1;
    struct termios tio;
    if (isatty(dev_fd) && tcgetattr(dev_fd, &tio) == 0) {
        cfmakeraw(&tio);
        tcsetattr(dev_fd, TCSANOW, &tio);
    }
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    running = 1;
    pthread_create(&reader, NULL, read_frames, NULL);
    return 0;
}

JNIEXPORT void JNICALL Java_com_evrebex_at_platform_UartManager_unInitSerial(JNIEnv *env, jclass cls) {
    if (dev_fd < 0) return;
    running = 0;
    pthread_join(reader, NULL);
    close(dev_fd);
    close(sock);
    dev_fd = sock = -1;
}

JNIEXPORT void JNICALL Java_com_evrebex_at_platform_UartManager_uartSendData(
        JNIEnv *env, jclass cls, jintArray cmds) {
    jsize n = (*env)->GetArrayLength(env, cmds);
    jint *items = (*env)->GetIntArrayElements(env, cmds, NULL);
    unsigned char bytes[n > 0 ? n : 1];
    for (jsize i = 0; i < n; i++) bytes[i] = (unsigned char) items[i];
    (*env)->ReleaseIntArrayElements(env, cmds, items, JNI_ABORT);
    write(dev_fd, bytes, n);
}

JNIEXPORT void JNICALL Java_com_evrebex_at_platform_UartManager_setUartMinLen(
        JNIEnv *env, jclass cls, jint minLen) {
    min_len = minLen;
}
