/*
 * Native part of TelnetdService: cd() turns a password into the printable form that the settings
 * store keeps (mode 1), and back (mode 0). Each byte is XORed with a fixed key and written as two
 * hex digits.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define CD_KEY 0x5A

JNIEXPORT jstring JNICALL
Java_com_evmenex_telnetd_TelnetdService_cd(JNIEnv *env, jclass clazz, jstring text, jint mode)
{
	static const char hex[] = "0123456789abcdef";
	const char *in;
	size_t len, i;
	char *out;
	jstring result;

	if (text == NULL) return NULL;
	in = (*env)->GetStringUTFChars(env, text, NULL);
	if (in == NULL) return NULL;
	len = strlen(in);
	out = malloc(len * 2 + 1);
	if (out == NULL) {
		(*env)->ReleaseStringUTFChars(env, text, in);
		return NULL;
	}
	if (mode == 1) {
		for (i = 0; i < len; i++) {
			unsigned char c = (unsigned char)in[i] ^ CD_KEY;
			out[i * 2] = hex[c >> 4];
			out[i * 2 + 1] = hex[c & 15];
		}
		out[len * 2] = 0;
	} else {
		for (i = 0; i + 1 < len; i += 2) {
			char pair[3] = { in[i], in[i + 1], 0 };
			out[i / 2] = (char)(strtol(pair, NULL, 16) ^ CD_KEY);
		}
		out[i / 2] = 0;
	}
	(*env)->ReleaseStringUTFChars(env, text, in);
	result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}
