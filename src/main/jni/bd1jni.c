/*
 * bd1jni: the natives of com.cydaza.bd1.Bd1Service. Talks to the BD-1 (BeiDou RDSS) module on its
 * serial port, whose path is the system property ro.bd1.ttydev (read through
 * android.os.SystemProperties at native_init; default /dev/ttyBD1), 115200 baud, raw.
 *
 * Frames (RDSS 4.0): "$", 4-letter instruction, 2-byte big-endian total length, 3-byte user address
 * (0 in requests), content, 1-byte XOR of all preceding bytes. Contents (multi-byte fields big-endian):
 *   DWSQ  category(1)=0x04, height(4)=0, pressure(4)=0, frequency(2)
 *   TXSQ  category(1)=0x46, destination(3), text length in bits(2), answer(1)=0, text
 *   ICJC  frame number(1)=0
 *   XTZJ  frequency(2)              SJSC  frequency(2)
 *   DWXX  category(1), address(3), time h,m,s,1/100 s(4), longitude d,m,s,1/10 s(4),
 *         latitude d,m,s,1/10 s(4), elevation in m (signed 2), elevation anomaly(2)
 *         -> reportDWXX(weak, latitude deg, longitude deg, elevation m, time as hhmmss.ss)
 *   TXXX  category(1), sender(3), hour(1), minute(1), text length in bits(2), text, CRC flag(1)
 *   ICXX  frame(1), broadcast id(3), user feature(1), service period(2), level(1), encryption(1),
 *         subordinate users(2); the card address is the frame's user address
 *   ZJXX  IC status(1), hardware status(1), battery(1), inbound status(1), beam powers(6)
 *   SJXX  year(2), month, day, hour, minute, second(1 each)
 *   FKXX  flag(1), extra(4): the instruction (cmd) or, for flag 4, the wait time in s
 * A reader thread (attached to the VM) parses what the module sends, drops frames whose XOR does
 * not match, and calls the report methods on the service the WeakReference still holds.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define PROP_TTY "ro.bd1.ttydev"
#define DEF_TTY "/dev/ttyBD1"

static jclass s_props;
static jmethodID s_propGet, s_refGet, s_dwxx, s_txxx, s_icxx, s_zjxx, s_sjxx, s_fkxx;

static struct {
    JavaVM *vm;
    int fd;
    volatile int running;
    pthread_t thread;
    jobject ref;    /* the WeakReference given to native_init */
    jweak owner;    /* the service that opened the port */
} s = { NULL, -1 };

static unsigned char xor_of(const unsigned char *p, int n)
{
    unsigned char x = 0;

    while (n-- > 0)
        x ^= *p++;
    return x;
}

static int u16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static int u24(const unsigned char *p) { return p[0] << 16 | p[1] << 8 | p[2]; }

static double dms(const unsigned char *p)
{
    return p[0] + p[1] / 60.0 + (p[2] + p[3] / 10.0) / 3600.0;
}

static void report(JNIEnv *env, jobject svc, const unsigned char *f, int len)
{
    const unsigned char *c = f + 10;
    int n = len - 11, i;

    if (!memcmp(f + 1, "DWXX", 4) && n >= 20) {
        (*env)->CallVoidMethod(env, svc, s_dwxx, s.ref, dms(c + 12), dms(c + 8), (double) (short) u16(c + 16),
                c[4] * 10000.0 + c[5] * 100.0 + c[6] + c[7] / 100.0);
    } else if (!memcmp(f + 1, "TXXX", 4) && n >= 9 && n >= 9 + u16(c + 6) / 8) {
        int tl = u16(c + 6) / 8;
        jbyteArray text = (*env)->NewByteArray(env, tl);

        (*env)->SetByteArrayRegion(env, text, 0, tl, (const jbyte *) (c + 8));
        (*env)->CallVoidMethod(env, svc, s_txxx, s.ref, c[0], u24(c + 1), tl, text);
    } else if (!memcmp(f + 1, "ICXX", 4) && n >= 11) {
        (*env)->CallVoidMethod(env, svc, s_icxx, s.ref, u24(f + 7), c[0], u24(c + 1), c[4], u16(c + 5), c[7],
                c[8], u16(c + 9));
    } else if (!memcmp(f + 1, "ZJXX", 4) && n >= 10) {
        jint p[6];
        jintArray power = (*env)->NewIntArray(env, 6);

        for (i = 0; i < 6; i++)
            p[i] = c[4 + i];
        (*env)->SetIntArrayRegion(env, power, 0, 6, p);
        (*env)->CallVoidMethod(env, svc, s_zjxx, s.ref, c[0], c[1], c[2], c[3], power);
    } else if (!memcmp(f + 1, "SJXX", 4) && n >= 7) {
        (*env)->CallVoidMethod(env, svc, s_sjxx, s.ref, u16(c), c[2], c[3], c[4], c[5], c[6]);
    } else if (!memcmp(f + 1, "FKXX", 4) && n >= 5) {
        jchar ins[4];
        jcharArray cmd = (*env)->NewCharArray(env, 4);

        for (i = 0; i < 4; i++)
            ins[i] = c[1 + i];
        (*env)->SetCharArrayRegion(env, cmd, 0, 4, ins);
        (*env)->CallVoidMethod(env, svc, s_fkxx, s.ref, c[0], u16(c + 1) << 16 | u16(c + 3), cmd);
    }
}

static void dispatch(JNIEnv *env, const unsigned char *f, int len)
{
    jobject svc;

    if ((*env)->PushLocalFrame(env, 8) < 0)
        return;
    svc = (*env)->CallObjectMethod(env, s.ref, s_refGet);
    if (svc != NULL)
        report(env, svc, f, len);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->PopLocalFrame(env, NULL);
}

static void *reader(void *arg)
{
    unsigned char buf[1024];
    int n = 0, i, len, r;
    JNIEnv *env;

    if ((*s.vm)->AttachCurrentThread(s.vm, (void **) &env, NULL) != JNI_OK)
        return NULL;
    while (s.running) {
        struct pollfd p = { s.fd, POLLIN, 0 };

        if (poll(&p, 1, 100) <= 0)
            continue;
        r = read(s.fd, buf + n, sizeof(buf) - n);
        if (r <= 0) {
            usleep(100000);
            continue;
        }
        n += r;
        for (;;) {
            for (i = 0; i < n && buf[i] != '$'; i++)
                ;
            memmove(buf, buf + i, n - i);
            n -= i;
            if (n < 7)
                break;
            len = u16(buf + 5);
            if (len < 11 || len > (int) sizeof(buf)) {
                memmove(buf, buf + 1, --n);
                continue;
            }
            if (n < len)
                break;
            if (xor_of(buf, len - 1) == buf[len - 1])
                dispatch(env, buf, len);
            memmove(buf, buf + len, n - len);
            n -= len;
        }
    }
    (*s.vm)->DetachCurrentThread(s.vm);
    return NULL;
}

static jboolean send_frame(const char *ins, const unsigned char *c, int n)
{
    unsigned char f[1024];
    int len = n + 11;

    if (s.fd < 0 || len > (int) sizeof(f))
        return JNI_FALSE;
    f[0] = '$';
    memcpy(f + 1, ins, 4);
    f[5] = len >> 8;
    f[6] = len;
    memset(f + 7, 0, 3);
    memcpy(f + 10, c, n);
    f[len - 1] = xor_of(f, len - 1);
    return write(s.fd, f, len) == len;
}

static jboolean send_freq(const char *ins, int freq)
{
    unsigned char c[2] = { freq >> 8, freq };

    return send_frame(ins, c, 2);
}

JNIEXPORT void JNICALL Java_com_cydaza_bd1_Bd1Service_class_1init_1native(JNIEnv *env, jclass clazz)
{
    jclass ref = (*env)->FindClass(env, "java/lang/ref/WeakReference");

    s_props = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/os/SystemProperties"));
    s_propGet = (*env)->GetStaticMethodID(env, s_props, "get",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    s_refGet = (*env)->GetMethodID(env, ref, "get", "()Ljava/lang/Object;");
    s_dwxx = (*env)->GetMethodID(env, clazz, "reportDWXX", "(Ljava/lang/Object;DDDD)V");
    s_txxx = (*env)->GetMethodID(env, clazz, "reportTXXX", "(Ljava/lang/Object;III[B)V");
    s_icxx = (*env)->GetMethodID(env, clazz, "reportICXX", "(Ljava/lang/Object;IIIIIIII)V");
    s_zjxx = (*env)->GetMethodID(env, clazz, "reportZJXX", "(Ljava/lang/Object;IIII[I)V");
    s_sjxx = (*env)->GetMethodID(env, clazz, "reportSJXX", "(Ljava/lang/Object;IIIIII)V");
    s_fkxx = (*env)->GetMethodID(env, clazz, "reportFKXX", "(Ljava/lang/Object;II[C)V");
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1init(JNIEnv *env, jobject thiz, jobject weak)
{
    jstring path = (*env)->CallStaticObjectMethod(env, s_props, s_propGet,
            (*env)->NewStringUTF(env, PROP_TTY), (*env)->NewStringUTF(env, DEF_TTY));
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    struct termios tio;

    if (p == NULL)
        return JNI_FALSE;
    s.fd = open(p, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (s.fd < 0)
        return JNI_FALSE;
    if (tcgetattr(s.fd, &tio) == 0) {
        cfmakeraw(&tio);
        cfsetispeed(&tio, B115200);
        cfsetospeed(&tio, B115200);
        tio.c_cflag |= CLOCAL | CREAD;
        tio.c_cc[VMIN] = 1;
        tio.c_cc[VTIME] = 0;
        tcsetattr(s.fd, TCSANOW, &tio);
    }
    (*env)->GetJavaVM(env, &s.vm);
    s.ref = (*env)->NewGlobalRef(env, weak);
    s.owner = (*env)->NewWeakGlobalRef(env, thiz);
    s.running = 1;
    if (pthread_create(&s.thread, NULL, reader, NULL) != 0) {
        s.running = 0;
        close(s.fd);
        s.fd = -1;
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_cydaza_bd1_Bd1Service_native_1release(JNIEnv *env, jobject thiz)
{
    if (s.fd < 0 || !(*env)->IsSameObject(env, thiz, s.owner))
        return 0;
    s.running = 0;
    pthread_join(s.thread, NULL);
    close(s.fd);
    s.fd = -1;
    (*env)->DeleteGlobalRef(env, s.ref);
    (*env)->DeleteWeakGlobalRef(env, s.owner);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1requestDWSQ(JNIEnv *env, jobject thiz, jint freq)
{
    unsigned char c[11] = { 0x04 };

    c[9] = freq >> 8;
    c[10] = freq;
    return send_frame("DWSQ", c, 11);
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1requestTXSQ(JNIEnv *env, jobject thiz,
        jint dest, jbyteArray msg, jint len)
{
    unsigned char c[1000];
    int bits = len * 8;

    if (len + 7 > (int) sizeof(c))
        return JNI_FALSE;
    c[0] = 0x46;
    c[1] = dest >> 16;
    c[2] = dest >> 8;
    c[3] = dest;
    c[4] = bits >> 8;
    c[5] = bits;
    c[6] = 0;
    (*env)->GetByteArrayRegion(env, msg, 0, len, (jbyte *) (c + 7));
    return send_frame("TXSQ", c, len + 7);
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1requestICJC(JNIEnv *env, jobject thiz)
{
    unsigned char c[1] = { 0 };

    return send_frame("ICJC", c, 1);
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1requestXTZJ(JNIEnv *env, jobject thiz, jint freq)
{
    return send_freq("XTZJ", freq);
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1requestSJSC(JNIEnv *env, jobject thiz, jint freq)
{
    return send_freq("SJSC", freq);
}
