/*
 * Stand-in for the board's GPIO controller (the kernel misc drivers behind /dev/SE955_MISC,
 * /dev/psam, ...). Loaded with LD_PRELOAD into the test JVM: open() of one of those nodes gives a
 * descriptor of /dev/null that is remembered, ioctl() on it reads or writes a table of pin states
 * (all low at start), close() forgets it. Every other call passes through.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>

static const char *nodes[] = {
    "/dev/SE955_MISC", "/dev/psam", "/dev/rfidctl", "/dev/as602ctl", "/dev/fm1930", "/dev/ltpd02",
    "/dev/poss", "/dev/rdm", "/dev/RF1643_MISC", "/dev/extgps_bd_1",
};
#define NODES (sizeof(nodes) / sizeof(nodes[0]))
#define MAX_FD 65536

static volatile int pins[NODES][256];
static volatile unsigned char fd_node[MAX_FD]; /* node index + 1, 0 for other files */

static int node_of(const char *path)
{
    unsigned i;

    for (i = 0; path != NULL && i < NODES; i++)
        if (strcmp(path, nodes[i]) == 0)
            return i;
    return -1;
}

static int open_common(const char *path, int flags, mode_t mode, const char *sym)
{
    int (*real_open)(const char *, int, ...) = dlsym(RTLD_NEXT, sym);
    int node = node_of(path);
    int fd;

    if (node < 0)
        return real_open(path, flags, mode);
    fd = real_open("/dev/null", O_RDWR);
    if (fd >= 0 && fd < MAX_FD)
        fd_node[fd] = node + 1;
    return fd;
}

int open(const char *path, int flags, ...)
{
    va_list ap;
    mode_t mode;

    va_start(ap, flags);
    mode = va_arg(ap, mode_t);
    va_end(ap);
    return open_common(path, flags, mode, "open");
}

int open64(const char *path, int flags, ...)
{
    va_list ap;
    mode_t mode;

    va_start(ap, flags);
    mode = va_arg(ap, mode_t);
    va_end(ap);
    return open_common(path, flags, mode, "open64");
}

int ioctl(int fd, unsigned long req, ...)
{
    int (*real_ioctl)(int, unsigned long, ...) = dlsym(RTLD_NEXT, "ioctl");
    va_list ap;
    void *arg;
    int node;

    va_start(ap, req);
    arg = va_arg(ap, void *);
    va_end(ap);
    if (fd < 0 || fd >= MAX_FD || fd_node[fd] == 0)
        return real_ioctl(fd, req, arg);
    node = fd_node[fd] - 1;
    if (arg == NULL) {
        errno = EFAULT;
        return -1;
    }
    if (_IOC_DIR(req) & _IOC_WRITE)
        pins[node][_IOC_NR(req)] = *(int *) arg ? 1 : 0;
    else
        *(int *) arg = pins[node][_IOC_NR(req)];
    return 0;
}

int close(int fd)
{
    int (*real_close)(int) = dlsym(RTLD_NEXT, "close");

    if (fd >= 0 && fd < MAX_FD)
        fd_node[fd] = 0;
    return real_close(fd);
}
