/*
 * Stand-in for the native library hev-socks5-tunnel (a tun2socks bridge that no registry serves),
 * for com.alrerio.vpn.HevTun2Socks. It does not move packets: start reads the YAML config it is
 * given, takes the socks5 address and port from it, checks that a SOCKS5 server answers there with
 * "no authentication", and keeps the running state until stop.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int running;
static char socks_address[64];
static int socks_port;

static int read_socks_endpoint(const char *path) {
    FILE *file = fopen(path, "r");
    char line[256];
    int in_socks = 0;
    socks_address[0] = 0;
    socks_port = 0;
    if (!file) return 0;
    while (fgets(line, sizeof line, file)) {
        char *text = line;
        if (line[0] != ' ' && line[0] != '\n') in_socks = strncmp(line, "socks5:", 7) == 0;
        if (!in_socks) continue;
        while (*text == ' ') text++;
        if (sscanf(text, "port: %d", &socks_port) == 1) continue;
        sscanf(text, "address: '%63[^']'", socks_address);
    }
    fclose(file);
    return socks_address[0] && socks_port > 0 && socks_port < 65536;
}

static int socks_answers(void) {
    struct sockaddr_in addr;
    unsigned char hello[3] = {5, 1, 0}, reply[2] = {0, 0};
    int fd = socket(AF_INET, SOCK_STREAM, 0), ok = 0;
    if (fd < 0) return 0;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) socks_port);
    if (inet_pton(AF_INET, strcmp(socks_address, "localhost") == 0 ? "127.0.0.1" : socks_address, &addr.sin_addr) == 1 &&
        connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0 &&
        write(fd, hello, sizeof hello) == sizeof hello &&
        read(fd, reply, sizeof reply) == sizeof reply) {
        ok = reply[0] == 5 && reply[1] == 0;
    }
    close(fd);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_alrerio_vpn_HevTun2Socks_TProxyStartService(JNIEnv *env, jclass cls, jstring config, jint fd) {
    const char *path = (*env)->GetStringUTFChars(env, config, NULL);
    int ok = fd >= 0 && read_socks_endpoint(path) && socks_answers();
    (*env)->ReleaseStringUTFChars(env, config, path);
    running = ok;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alrerio_vpn_HevTun2Socks_TProxyStopService(JNIEnv *env, jclass cls) {
    int was = running;
    running = 0;
    return was ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alrerio_vpn_HevTun2Socks_TProxyIsRunning(JNIEnv *env, jclass cls) {
    return running ? JNI_TRUE : JNI_FALSE;
}

/* tx packets, tx bytes, rx packets, rx bytes and the socks port in use; the stand-in moves none. */
JNIEXPORT jlongArray JNICALL Java_com_alrerio_vpn_HevTun2Socks_TProxyGetStats(JNIEnv *env, jclass cls) {
    jlong values[5] = {0, 0, 0, 0, running ? socks_port : 0};
    jlongArray result = (*env)->NewLongArray(env, 5);
    if (result) (*env)->SetLongArrayRegion(env, result, 0, 5, values);
    return result;
}
