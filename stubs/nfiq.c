/*
 * Stand-in for the scanner maker's native NFIQ library (libMorphoNfiq), which
 * can't be had. It scores a raw finger image from its own pixels in the
 * plainest way: the sharper the ridges (the mean difference between
 * neighbouring pixels), the better the score, from 1 (best) to 5 (worst).
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL Java_com_jalravik_nfiqscore_Nfiq_getNfiq(JNIEnv *env, jobject self, jbyteArray image,
		jint width, jint height, jint bitDepth, jint resolution)
{
	jsize length = (*env)->GetArrayLength(env, image);
	jsize start = length - width * height; /* the pixels follow the raw header */
	jbyte *data = (*env)->GetByteArrayElements(env, image, NULL);
	const unsigned char *pixels = (const unsigned char *) data + start;
	long sum = 0;
	int x, y;

	for (y = 0; y < height; y++)
		for (x = 1; x < width; x++)
			sum += abs(pixels[y * width + x] - pixels[y * width + x - 1]);
	(*env)->ReleaseByteArrayElements(env, image, data, JNI_ABORT);
	sum /= (long) height * (width - 1);
	return sum >= 40 ? 1 : sum >= 25 ? 2 : sum >= 12 ? 3 : sum >= 5 ? 4 : 5;
}
