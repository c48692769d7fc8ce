/*
 * Stand-in for the vendor JNI libraries shuthidAmd, shuthid, libUSB_Win and hidpd, which talk to
 * USB HID power devices (UPS units). No USB device is here: the devices are read from the text
 * file named by the environment variable USB_DEVICES (format: stubs/devices.txt), and the natives
 * of brasanex.lib.LibUsb and WinLibUsb work on that data. The pom builds it into target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LIBUSB(type, name) JNIEXPORT type JNICALL Java_brasanex_lib_LibUsb_##name
#define WINLIBUSB(type, name) JNIEXPORT type JNICALL Java_brasanex_lib_WinLibUsb_##name
#define MAX_DEVICES 16
#define MAX_ENTRIES 64

/* A report (kind 1 input, 2 feature, as DeviceUsb's TYPE_ constants), a string (kind 'S') or a
 * hidpd value ('V'). */
typedef struct {
	int kind, id, len;
	long long value;
	unsigned char bytes[256];
} Entry;

typedef struct {
	int vendor, product, descLen, count;
	char serial[64];
	unsigned char desc[1024];
	Entry entries[MAX_ENTRIES];
} Device;

static Device devices[MAX_DEVICES];
static int deviceCount = -1;

static int hexBytes(const char *text, unsigned char *out, int max) {
	unsigned int b;
	int n = 0, used;
	while (n < max && sscanf(text, "%x%n", &b, &used) == 1) {
		out[n++] = b;
		text += used;
	}
	return n;
}

/* Reads the USB_DEVICES file once; no file, no devices. */
static void load(void) {
	char line[4096], word[16], *rest;
	const char *path = getenv("USB_DEVICES");
	Device *d = NULL;
	FILE *f;
	int n;
	if (deviceCount >= 0)
		return;
	deviceCount = 0;
	if (!path || !(f = fopen(path, "r")))
		return;
	while (fgets(line, sizeof line, f)) {
		Entry *e;
		if (sscanf(line, "%15s %n", word, &n) < 1 || word[0] == '#')
			continue;
		rest = line + n;
		if (!strcmp(word, "device")) {
			if (deviceCount == MAX_DEVICES)
				break;
			d = &devices[deviceCount++];
			sscanf(rest, "%x %x %63s", &d->vendor, &d->product, d->serial);
			continue;
		}
		if (!d || d->count == MAX_ENTRIES)
			continue;
		e = &d->entries[d->count];
		if (!strcmp(word, "desc")) {
			d->descLen += hexBytes(rest, d->desc + d->descLen, sizeof d->desc - d->descLen);
			continue;
		} else if (!strcmp(word, "string") && sscanf(rest, "%d %n", &e->id, &n) == 1) {
			rest[n + strcspn(rest + n, "\r\n")] = 0;
			strncpy((char *)e->bytes, rest + n, sizeof e->bytes - 1);
			e->len = strlen((char *)e->bytes);
			e->kind = 'S';
		} else if (!strcmp(word, "report") && sscanf(rest, "%d %d %n", &e->kind, &e->id, &n) == 2) {
			e->len = hexBytes(rest + n, e->bytes, sizeof e->bytes);
		} else if (!strcmp(word, "value") && sscanf(rest, "%d %lld", &e->id, &e->value) == 2) {
			e->kind = 'V';
		} else {
			continue;
		}
		d->count++;
	}
	fclose(f);
}

static Entry *find(Device *d, int kind, int id) {
	for (int i = 0; d && i < d->count; i++)
		if (d->entries[i].kind == kind && d->entries[i].id == id)
			return &d->entries[i];
	return NULL;
}

/* A LibUsb handle is the device's position in the file plus one. */
static Device *device(jlong handle) {
	load();
	return handle > 0 && handle <= deviceCount ? &devices[handle - 1] : NULL;
}

/* A matcher pair is a vendor and a product, -1 for any product; no table matches every device. */
static int matches(JNIEnv *env, Device *d, jshortArray matchers, int pairs) {
	int found = 0;
	jshort *m;
	if (!matchers)
		return 1;
	if (pairs > (*env)->GetArrayLength(env, matchers) / 2)
		pairs = (*env)->GetArrayLength(env, matchers) / 2;
	m = (*env)->GetShortArrayElements(env, matchers, NULL);
	for (int i = 0; i < pairs && !found; i++)
		found = (m[2 * i] & 0xFFFF) == d->vendor
				&& (m[2 * i + 1] == -1 || (m[2 * i + 1] & 0xFFFF) == d->product);
	(*env)->ReleaseShortArrayElements(env, matchers, m, JNI_ABORT);
	return found;
}

/* The handle of the index-th matching device of vendor (0: any) and serial ("": any), or 0. */
static jlong pick(JNIEnv *env, int vendor, int index, jstring serial, jshortArray matchers,
		int pairs) {
	const char *s = serial ? (*env)->GetStringUTFChars(env, serial, NULL) : NULL;
	jlong handle = 0;
	load();
	for (int i = 0; i < deviceCount && !handle; i++)
		if (matches(env, &devices[i], matchers, pairs) && (!vendor || vendor == devices[i].vendor)
				&& (!s || !*s || !strcmp(s, devices[i].serial)) && index-- == 0)
			handle = i + 1;
	if (s)
		(*env)->ReleaseStringUTFChars(env, serial, s);
	return handle;
}

static jint findUsb(JNIEnv *env, jobjectArray result, jint max, jshortArray matchers, jint pairs) {
	int n = 0;
	load();
	if (max > (*env)->GetArrayLength(env, result))
		max = (*env)->GetArrayLength(env, result);
	for (int i = 0; i < deviceCount && n < max; i++) {
		jobject data;
		jclass type;
		if (!matches(env, &devices[i], matchers, pairs))
			continue;
		data = (*env)->GetObjectArrayElement(env, result, n++);
		type = (*env)->GetObjectClass(env, data);
		(*env)->SetIntField(env, data, (*env)->GetFieldID(env, type, "vendorId", "I"),
				devices[i].vendor);
		(*env)->SetObjectField(env, data,
				(*env)->GetFieldID(env, type, "serialNumber", "Ljava/lang/String;"),
				(*env)->NewStringUTF(env, devices[i].serial));
	}
	return n;
}

/* The fewest of len, size and buffer's length: how many bytes a copy may move. */
static int fit(JNIEnv *env, int len, jint size, jbyteArray buffer) {
	if (len > size)
		len = size;
	if (len > (*env)->GetArrayLength(env, buffer))
		len = (*env)->GetArrayLength(env, buffer);
	return len;
}

/* Copies at most size bytes into buffer and returns how many; -1 when there is nothing. */
static jint copy(JNIEnv *env, const void *from, int len, jbyteArray buffer, jint size) {
	if (!from)
		return -1;
	len = fit(env, len, size, buffer);
	(*env)->SetByteArrayRegion(env, buffer, 0, len, (const jbyte *)from);
	return len;
}

static jint getReportDesc(JNIEnv *env, Device *d, jbyteArray buffer, jint size) {
	return copy(env, d ? d->desc : NULL, d ? d->descLen : 0, buffer, size);
}

LIBUSB(jlong, open)(JNIEnv *env, jobject self, jshortArray matchers, jint pairs) {
	return pick(env, 0, 0, NULL, matchers, pairs);
}

LIBUSB(void, close)(JNIEnv *env, jobject self, jlong handle) {
}

LIBUSB(jshort, getVendorId)(JNIEnv *env, jobject self, jlong handle) {
	Device *d = device(handle);
	return d ? d->vendor : 0;
}

LIBUSB(jshort, getProductId)(JNIEnv *env, jobject self, jlong handle) {
	Device *d = device(handle);
	return d ? d->product : 0;
}

/* The HID class descriptor: HID 1.11, one report descriptor of the stored length. */
LIBUSB(jint, getHidDesc)(JNIEnv *env, jobject self, jlong handle, jbyteArray buffer, jint size) {
	Device *d = device(handle);
	int len = d ? d->descLen : 0;
	unsigned char hid[9] = { 9, 0x21, 0x11, 0x01, 0, 1, 0x22, len & 0xFF, len >> 8 };
	return copy(env, d ? hid : NULL, sizeof hid, buffer, size);
}

LIBUSB(jint, getReportDesc)(JNIEnv *env, jobject self, jlong handle, jbyteArray buffer,
		jint size) {
	return getReportDesc(env, device(handle), buffer, size);
}

LIBUSB(jint, getReport)(JNIEnv *env, jobject self, jlong handle, jint type, jint index,
		jbyteArray buffer, jint size) {
	Entry *e = find(device(handle), type, index);
	return copy(env, e ? e->bytes : NULL, e ? e->len : 0, buffer, size);
}

/* Stores the report, adding it when the device has none of that type and id. */
LIBUSB(jint, setReport)(JNIEnv *env, jobject self, jlong handle, jint type, jint index,
		jbyteArray buffer, jint size) {
	Device *d = device(handle);
	Entry *e = find(d, type, index);
	if (!e && d && d->count < MAX_ENTRIES) {
		e = &d->entries[d->count++];
		e->kind = type;
		e->id = index;
	}
	if (!e)
		return -1;
	e->len = fit(env, sizeof e->bytes, size, buffer);
	(*env)->GetByteArrayRegion(env, buffer, 0, e->len, (jbyte *)e->bytes);
	return e->len;
}

LIBUSB(jint, getIndexString)(JNIEnv *env, jobject self, jlong handle, jint index,
		jbyteArray buffer, jint size) {
	Entry *e = find(device(handle), 'S', index);
	return copy(env, e ? e->bytes : NULL, e ? e->len : 0, buffer, size);
}

LIBUSB(jint, findUsb)(JNIEnv *env, jobject self, jobjectArray result, jint max,
		jshortArray matchers, jint pairs) {
	return findUsb(env, result, max, matchers, pairs);
}

LIBUSB(jlong, openUsb)(JNIEnv *env, jobject self, jint vendor, jint index, jstring serial,
		jshortArray matchers, jint pairs) {
	return pick(env, vendor, index, serial, matchers, pairs);
}

/* A WinLibUsb handle points at the LibUsb handle of the device it is bound to, 0 for none. */
static Device *bound(jlong handle) {
	return handle ? device(*(jlong *)(intptr_t)handle) : NULL;
}

WINLIBUSB(jint, findUsb)(JNIEnv *env, jobject self, jobjectArray result, jint max,
		jshortArray matchers, jint pairs) {
	return findUsb(env, result, max, matchers, pairs);
}

WINLIBUSB(jlong, createHandle)(JNIEnv *env, jobject self) {
	return (intptr_t)calloc(1, sizeof(jlong));
}

WINLIBUSB(jint, connect)(JNIEnv *env, jobject self, jint vendor, jint index, jstring serial,
		jlong handle) {
	if (!handle)
		return -1;
	*(jlong *)(intptr_t)handle = pick(env, vendor, index, serial, NULL, 0);
	return bound(handle) ? 0 : -1;
}

WINLIBUSB(jint, disconnect)(JNIEnv *env, jobject self, jlong handle) {
	free((void *)(intptr_t)handle);
	return 0;
}

WINLIBUSB(jint, getValue)(JNIEnv *env, jobject self, jlong handle, jint index, jobject data) {
	Entry *e = find(bound(handle), 'V', index);
	if (!e)
		return -1;
	(*env)->SetLongField(env, data,
			(*env)->GetFieldID(env, (*env)->GetObjectClass(env, data), "longValue", "J"), e->value);
	return 0;
}

/* The stand-in reads no device, so no value goes stale; tells whether the handle is bound. */
WINLIBUSB(jboolean, expiredAllData)(JNIEnv *env, jobject self, jlong handle) {
	return bound(handle) != NULL;
}

WINLIBUSB(jint, setValue)(JNIEnv *env, jobject self, jlong handle, jint index, jint value) {
	Entry *e = find(bound(handle), 'V', index);
	if (!e)
		return -1;
	e->value = value;
	return 0;
}

WINLIBUSB(jint, getReportDesc)(JNIEnv *env, jobject self, jlong handle, jbyteArray buffer,
		jint size) {
	return getReportDesc(env, bound(handle), buffer, size);
}
