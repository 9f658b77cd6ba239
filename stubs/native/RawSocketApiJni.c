/*
 * Stand-in for the native raw-socket library RawSocketApiJni (libRawSocketApiJni.so) behind
 * com.rj.rawsocket.RawSocketApiJni, which is not part of the project; com.rj.rawsocket.Ping loads
 * it. Each native is the plain POSIX call: sockets are SOCK_RAW file descriptors, addresses
 * (sockAddrIn) are the 4 bytes of an IPv4 address in network order, and a call that fails
 * returns -1 and keeps its errno for isErrorEAGAIN and getErrorMessage.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <sys/socket.h>
#include <unistd.h>

static __thread int lastError = 0;

static jint result(int value)
{
	if (value < 0)
		lastError = errno;
	return value;
}

static void toSockAddr(JNIEnv *env, jbyteArray address, struct sockaddr_in *sin)
{
	memset(sin, 0, sizeof(*sin));
	sin->sin_family = AF_INET;
	(*env)->GetByteArrayRegion(env, address, 0, 4, (jbyte *) &sin->sin_addr);
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_RockSawStartup(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_rj_rawsocket_RawSocketApiJni_RockSawShutdown(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_rj_rawsocket_RawSocketApiJni_getErrorMessage(JNIEnv *env, jclass cls, jobject buf)
{
	jclass bufferClass = (*env)->GetObjectClass(env, buf);
	jmethodID append = (*env)->GetMethodID(env, bufferClass, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	(*env)->CallObjectMethod(env, buf, append, (*env)->NewStringUTF(env, strerror(lastError)));
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_socket(JNIEnv *env, jclass cls, jint family, jint protocol)
{
	return result(socket(family, SOCK_RAW, protocol));
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_getProtocolByName(JNIEnv *env, jclass cls, jstring name)
{
	const char *protocolName = (*env)->GetStringUTFChars(env, name, NULL);
	struct protoent *protocol = getprotobyname(protocolName);
	(*env)->ReleaseStringUTFChars(env, name, protocolName);
	return protocol == NULL ? -1 : protocol->p_proto;
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_bind(JNIEnv *env, jclass cls, jint sockId, jbyteArray name)
{
	struct sockaddr_in sin;
	toSockAddr(env, name, &sin);
	if ((*env)->ExceptionCheck(env))
		return -1;
	return result(bind(sockId, (struct sockaddr *) &sin, sizeof(sin)));
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_close(JNIEnv *env, jclass cls, jint sockId)
{
	return result(close(sockId));
}

JNIEXPORT jboolean JNICALL Java_com_rj_rawsocket_RawSocketApiJni_isErrorEAGAIN(JNIEnv *env, jclass cls)
{
	return lastError == EAGAIN || lastError == EWOULDBLOCK;
}

static jint setOption(int sockId, int level, int option, int value)
{
	return result(setsockopt(sockId, level, option, &value, sizeof(value)));
}

static jint getOption(int sockId, int level, int option)
{
	int value = 0;
	socklen_t length = sizeof(value);
	if (getsockopt(sockId, level, option, &value, &length) < 0)
		return result(-1);
	return value;
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_setIPHeaderInclude(JNIEnv *env, jclass cls, jint sockId, jboolean val)
{
	return setOption(sockId, IPPROTO_IP, IP_HDRINCL, val ? 1 : 0);
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_getIPHeaderInclude(JNIEnv *env, jclass cls, jint sockId)
{
	return getOption(sockId, IPPROTO_IP, IP_HDRINCL);
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_setSendBufferSize(JNIEnv *env, jclass cls, jint sockId, jint val)
{
	return setOption(sockId, SOL_SOCKET, SO_SNDBUF, val);
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_getSendBufferSize(JNIEnv *env, jclass cls, jint sockId)
{
	return getOption(sockId, SOL_SOCKET, SO_SNDBUF);
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_setReceiveBufferSize(JNIEnv *env, jclass cls, jint sockId, jint val)
{
	return setOption(sockId, SOL_SOCKET, SO_RCVBUF, val);
}

JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_getReceiveBufferSize(JNIEnv *env, jclass cls, jint sockId)
{
	return getOption(sockId, SOL_SOCKET, SO_RCVBUF);
}

/*
 * Waits until the socket can be read (readLoop) or written; a negative secs waits without limit.
 * Returns 1 when it can, 0 on timeout, -1 on error.
 */
JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_select(JNIEnv *env, jclass cls, jint sockId, jboolean readLoop, jint secs, jint usecs)
{
	fd_set set;
	struct timeval timeout;
	timeout.tv_sec = secs;
	timeout.tv_usec = usecs;
	FD_ZERO(&set);
	FD_SET(sockId, &set);
	return result(select(sockId + 1, readLoop ? &set : NULL, readLoop ? NULL : &set, NULL, secs < 0 ? NULL : &timeout));
}

/*
 * Receives one datagram (for a raw IPv4 socket: IP header and payload) into
 * receiveBuffer[offset .. offset + maxBytes) and the sender's address into sockAddrIn.
 */
JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_recvfrom(JNIEnv *env, jclass cls, jint sockId, jbyteArray receiveBuffer, jint offset, jint maxBytes, jint flags, jbyteArray sockAddrIn)
{
	struct sockaddr_in sin;
	socklen_t length = sizeof(sin);
	size_t size = maxBytes > 0 ? maxBytes : 0;
	jbyte *data = malloc(size + 1);
	int received = recvfrom(sockId, data, size, flags, (struct sockaddr *) &sin, &length);
	if (received >= 0) {
		(*env)->SetByteArrayRegion(env, receiveBuffer, offset, received, data);
		if (!(*env)->ExceptionCheck(env))
			(*env)->SetByteArrayRegion(env, sockAddrIn, 0, 4, (jbyte *) &sin.sin_addr);
	}
	free(data);
	return result(received);
}

/*
 * Sends dgram[offset .. offset + length) to the address in sockAddrIn.
 */
JNIEXPORT jint JNICALL Java_com_rj_rawsocket_RawSocketApiJni_sendto(JNIEnv *env, jclass cls, jint sockId, jbyteArray dgram, jint offset, jint length, jint flags, jbyteArray sockAddrIn)
{
	struct sockaddr_in sin;
	int sent = -1;
	jbyte *data = malloc(length > 0 ? length : 1);
	toSockAddr(env, sockAddrIn, &sin);
	if (!(*env)->ExceptionCheck(env))
		(*env)->GetByteArrayRegion(env, dgram, offset, length, data);
	if (!(*env)->ExceptionCheck(env))
		sent = result(sendto(sockId, data, length, flags, (struct sockaddr *) &sin, sizeof(sin)));
	free(data);
	return sent;
}
