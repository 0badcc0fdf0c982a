/*
 * Stand-in for the board's serial port library (libserial_port), which SerialManager loads.
 * portopen opens a device for reading and writing, in raw 8N1 at the given rate when it is a
 * terminal, and hands its descriptor back as a java.io.FileDescriptor.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static const struct { jint rate; speed_t speed; } speeds[] = {
    {1200, B1200}, {2400, B2400}, {4800, B4800}, {9600, B9600}, {19200, B19200},
    {38400, B38400}, {57600, B57600}, {115200, B115200}, {230400, B230400},
    {460800, B460800}, {921600, B921600},
};

/* Raw 8N1 at rate on a terminal; 0 for a rate that is not known or a setting that fails. */
static int set_raw(int fd, jint rate) {
    struct termios tio;
    for (size_t i = 0; i < sizeof speeds / sizeof speeds[0]; i++) {
        if (speeds[i].rate == rate && tcgetattr(fd, &tio) == 0) {
            cfmakeraw(&tio);
            tio.c_cflag &= ~CSTOPB;
            tio.c_cflag |= CLOCAL | CREAD;
            cfsetispeed(&tio, speeds[i].speed);
            cfsetospeed(&tio, speeds[i].speed);
            return tcsetattr(fd, TCSANOW, &tio) == 0;
        }
    }
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_evrebex_at_platform_SerialManager_portopen(
        JNIEnv *env, jclass cls, jstring port, jint baudrate) {
    const char *path = (*env)->GetStringUTFChars(env, port, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, port, path);
    if (fd < 0) return NULL;
    if (isatty(fd) && !set_raw(fd, baudrate)) {
        close(fd);
        return NULL;
    }
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, type, "fd", "I"), fd);
    return descriptor;
}

/* SerialManager has closed the descriptor through its streams already: nothing is left to do. */
JNIEXPORT void JNICALL Java_com_evrebex_at_platform_SerialManager_portclose(JNIEnv *env, jobject self) {
}
