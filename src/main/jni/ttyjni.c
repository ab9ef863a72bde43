/*
 * ttyjni: the natives of com.cydaza.tty.TtyDevice. Opens a serial port and sets it up with termios
 * (raw mode, speed, data bits, stop bits, parity, RTS/CTS, blocking or non-blocking reads).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(int speed)
{
    switch (speed) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return B9600;
    }
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeOpen(JNIEnv *env, jclass clazz, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd;

    if (p == NULL)
        return -1;
    fd = open(p, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeInit(JNIEnv *env, jclass clazz, jint fd,
        jint speed, jint dataBits, jint stopBits, jint parity, jboolean readBlock, jboolean rtscts)
{
    struct termios tio;
    int flags;

    if (fd < 0 || tcgetattr(fd, &tio) != 0)
        return -1;
    cfmakeraw(&tio);
    cfsetispeed(&tio, to_speed(speed));
    cfsetospeed(&tio, to_speed(speed));
    tio.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CRTSCTS);
    tio.c_cflag |= CLOCAL | CREAD;
    switch (dataBits) {
    case 5: tio.c_cflag |= CS5; break;
    case 6: tio.c_cflag |= CS6; break;
    case 7: tio.c_cflag |= CS7; break;
    default: tio.c_cflag |= CS8; break;
    }
    if (stopBits == 2)
        tio.c_cflag |= CSTOPB;
    if (parity == 1)
        tio.c_cflag |= PARENB | PARODD;
    else if (parity == 2)
        tio.c_cflag |= PARENB;
    if (rtscts)
        tio.c_cflag |= CRTSCTS;
    tio.c_cc[VMIN] = readBlock ? 1 : 0;
    tio.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &tio) != 0)
        return -1;
    tcflush(fd, TCIOFLUSH);
    flags = fcntl(fd, F_GETFL);
    if (flags < 0)
        return -1;
    flags = readBlock ? (flags & ~O_NONBLOCK) : (flags | O_NONBLOCK);
    return fcntl(fd, F_SETFL, flags) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeRead(JNIEnv *env, jclass clazz, jint fd,
        jbyteArray buf, jint off, jint len)
{
    jbyte tmp[4096];
    int n;

    if (fd < 0 || buf == NULL || off < 0 || len <= 0 || off + len > (*env)->GetArrayLength(env, buf))
        return -1;
    if (len > (int) sizeof(tmp))
        len = sizeof(tmp);
    do {
        n = read(fd, tmp, len);
    } while (n < 0 && errno == EINTR);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buf, off, n, tmp);
    return n;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeWrite(JNIEnv *env, jclass clazz, jint fd,
        jbyteArray buf, jint off, jint len)
{
    jbyte tmp[4096];
    int done = 0, n;

    if (fd < 0 || buf == NULL || off < 0 || len < 0 || off + len > (*env)->GetArrayLength(env, buf))
        return -1;
    while (done < len) {
        int chunk = len - done > (int) sizeof(tmp) ? (int) sizeof(tmp) : len - done;
        (*env)->GetByteArrayRegion(env, buf, off + done, chunk, tmp);
        n = write(fd, tmp, chunk);
        if (n < 0 && errno == EINTR)
            continue;
        if (n < 0)
            return done > 0 ? done : -1;
        done += n;
    }
    return done;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeClose(JNIEnv *env, jclass clazz, jint fd)
{
    return fd < 0 ? -1 : close(fd);
}
