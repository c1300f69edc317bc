/*
 * uart-jni: the native methods of com.brilara.adplayer.utils.HardWareCommunicationUtils,
 * for the UART, the serial port and the GPIO driver node.
 */
#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <termios.h>
#include <unistd.h>

#define FN(name) Java_com_brilara_adplayer_utils_HardWareCommunicationUtils_##name
#define RATE(n) { n, B##n }

static const struct { int rate; speed_t speed; } rates[] = {
	RATE(50), RATE(75), RATE(110), RATE(134), RATE(150), RATE(200), RATE(300), RATE(600),
	RATE(1200), RATE(1800), RATE(2400), RATE(4800), RATE(9600), RATE(19200), RATE(38400),
	RATE(57600), RATE(115200), RATE(230400), RATE(460800), RATE(500000), RATE(576000),
	RATE(921600), RATE(1000000), RATE(1152000), RATE(1500000), RATE(2000000), RATE(2500000),
	RATE(3000000), RATE(3500000), RATE(4000000),
};

static int gpio_fd = -1;

/* Sets the open device raw, 8N1, at baudrate. Returns fd, or -1 (the device closed) on failure. */
static int setup_port(int fd, int baudrate) {
	struct termios tio;
	size_t i = 0;

	if (fd < 0)
		return -1;
	while (i < sizeof rates / sizeof rates[0] && rates[i].rate != baudrate)
		i++;
	if (i == sizeof rates / sizeof rates[0] || tcgetattr(fd, &tio) != 0) {
		close(fd);
		return -1;
	}
	cfmakeraw(&tio);
	tio.c_cflag &= ~CSTOPB;
	tio.c_cflag |= CLOCAL | CREAD;
	cfsetispeed(&tio, rates[i].speed);
	cfsetospeed(&tio, rates[i].speed);
	if (tcsetattr(fd, TCSANOW, &tio) != 0) {
		close(fd);
		return -1;
	}
	return fd;
}

/* The int field of java.io.FileDescriptor: "descriptor" on Android, "fd" on the JVM. */
static jfieldID descriptor_field(JNIEnv *env, jclass cls) {
	jfieldID field = (*env)->GetFieldID(env, cls, "descriptor", "I");

	if (field == NULL) {
		(*env)->ExceptionClear(env);
		field = (*env)->GetFieldID(env, cls, "fd", "I");
	}
	return field;
}

/* Writes the bytes of data to fd; returns the count written, -1 on error. */
static jint write_bytes(JNIEnv *env, int fd, jbyteArray data) {
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	jint count = write(fd, bytes, len);

	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return count;
}

JNIEXPORT jint JNICALL FN(initUart)(JNIEnv *env, jclass cls, jbyteArray path, jint baudrate) {
	char name[PATH_MAX] = { 0 };
	jsize len = (*env)->GetArrayLength(env, path);

	(*env)->GetByteArrayRegion(env, path, 0, len < PATH_MAX ? len : PATH_MAX - 1, (jbyte *) name);
	return setup_port(open(name, O_RDWR | O_NOCTTY), baudrate);
}

JNIEXPORT jint JNICALL FN(deinitUart)(JNIEnv *env, jclass cls, jint fd) {
	return close(fd);
}

JNIEXPORT jint JNICALL FN(writeUart)(JNIEnv *env, jclass cls, jint fd, jbyteArray data) {
	return write_bytes(env, fd, data);
}

JNIEXPORT jint JNICALL FN(readUart)(JNIEnv *env, jclass cls, jint fd, jobject data, jint start, jint size) {
	jbyte *bytes = (*env)->GetByteArrayElements(env, (jbyteArray) data, NULL);
	jint count = read(fd, bytes + start, size);

	(*env)->ReleaseByteArrayElements(env, (jbyteArray) data, bytes, 0);
	return count;
}

JNIEXPORT void JNICALL FN(initGpio)(JNIEnv *env, jclass cls) {
	gpio_fd = open("/dev/gpio", O_WRONLY);
}

JNIEXPORT void JNICALL FN(deinitGpio)(JNIEnv *env, jclass cls) {
	if (gpio_fd >= 0)
		close(gpio_fd);
	gpio_fd = -1;
}

JNIEXPORT jint JNICALL FN(operateGpio)(JNIEnv *env, jclass cls, jbyteArray data) {
	return gpio_fd < 0 ? -1 : write_bytes(env, gpio_fd, data);
}

JNIEXPORT jobject JNICALL FN(SerialPortOpen)(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags) {
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = setup_port(open(name, O_RDWR | flags), baudrate);
	jclass fd_class;
	jobject descriptor;

	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return NULL;
	fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
	descriptor = (*env)->NewObject(env, fd_class, (*env)->GetMethodID(env, fd_class, "<init>", "()V"));
	(*env)->SetIntField(env, descriptor, descriptor_field(env, fd_class), fd);
	return descriptor;
}

JNIEXPORT void JNICALL FN(SerialPortClose)(JNIEnv *env, jobject thiz) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jobject descriptor = (*env)->GetObjectField(env, thiz,
			(*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;"));
	jfieldID field;

	if (descriptor == NULL)
		return;
	field = descriptor_field(env, (*env)->GetObjectClass(env, descriptor));
	close((*env)->GetIntField(env, descriptor, field));
	(*env)->SetIntField(env, descriptor, field, -1);
}
