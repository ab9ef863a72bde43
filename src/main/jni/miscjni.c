/*
 * miscjni: the natives of com.cydaza.misc.MiscDevice. A pin is one ioctl on the misc node:
 * type io, number pid; set writes the state (an int), get reads it back.
 */
#include <jni.h>
#include <fcntl.h>
#include <sys/ioctl.h>
#include <unistd.h>

static int open_node(JNIEnv *env, jstring path)
{
    const char *p;
    int fd;

    if (path == NULL)
        return -1;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL)
        return -1;
    fd = open(p, O_RDWR);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return fd < 0 ? -1 : fd;
}

static int set_pin(int fd, int io, int pid, int state)
{
    if (fd < 0)
        return -1;
    return ioctl(fd, _IOW(io, pid, int), &state) < 0 ? -1 : 0;
}

static int get_pin(int fd, int io, int pid)
{
    int state = -1;

    if (fd < 0 || ioctl(fd, _IOR(io, pid, int), &state) < 0)
        return -1;
    return state ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_cydaza_misc_MiscDevice_nativeOpenMiscDevice(JNIEnv *env, jclass clazz,
        jstring path)
{
    return open_node(env, path);
}

JNIEXPORT void JNICALL Java_com_cydaza_misc_MiscDevice_nativeCloseMiscDevice(JNIEnv *env, jclass clazz,
        jint fd)
{
    if (fd >= 0)
        close(fd);
}

JNIEXPORT jint JNICALL Java_com_cydaza_misc_MiscDevice_nativeGetPinState(JNIEnv *env, jclass clazz,
        jstring dev, jint io, jint pid)
{
    int fd = open_node(env, dev);
    int ret = get_pin(fd, io, pid);

    if (fd >= 0)
        close(fd);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_cydaza_misc_MiscDevice_nativeSetPinState(JNIEnv *env, jclass clazz,
        jstring dev, jint io, jint pid, jint cmd)
{
    int fd = open_node(env, dev);
    int ret = set_pin(fd, io, pid, cmd);

    if (fd >= 0)
        close(fd);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_cydaza_misc_MiscDevice_nativeGetPinStateWithFd(JNIEnv *env, jclass clazz,
        jstring dev, jint io, jint pid, jint fd)
{
    return get_pin(fd, io, pid);
}

JNIEXPORT jint JNICALL Java_com_cydaza_misc_MiscDevice_nativeSetPinStateWithFd(JNIEnv *env, jclass clazz,
        jstring dev, jint io, jint pid, jint cmd, jint fd)
{
    return set_pin(fd, io, pid, cmd);
}
