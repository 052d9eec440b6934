/*
 * Stand-in for the card recognizer's JNI library "native-lib" (the vendor's binary can't be had).
 * getBlurValue measures the sharpness of a luminance image: the variance of its 4-neighbour
 * Laplacian. A flat or blurred frame gives a value near 0, a sharp one a large value. Built by the
 * Maven build with gcc into target/native/libnative-lib.so (see pom.xml, "native-lib-stand-in").
 */
#include <jni.h>

JNIEXPORT jdouble JNICALL
Java_com_cylazo_recognizer_creditcard_util_Utils_getBlurValue(JNIEnv *env, jclass cls,
                                                              jbyteArray bytes, jint width, jint height)
{
    if (bytes == NULL || width < 3 || height < 3)
        return 0.0;
    jsize len = (*env)->GetArrayLength(env, bytes);
    if ((jlong) width * height > len)
        return 0.0;
    jbyte *px = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (px == NULL)
        return 0.0;

    double sum = 0.0, sumSq = 0.0;
    long n = 0;
    for (int y = 1; y < height - 1; y++) {
        for (int x = 1; x < width - 1; x++) {
            int c = (unsigned char) px[y * width + x];
            int lap = (unsigned char) px[(y - 1) * width + x] + (unsigned char) px[(y + 1) * width + x]
                    + (unsigned char) px[y * width + x - 1] + (unsigned char) px[y * width + x + 1] - 4 * c;
            sum += lap;
            sumSq += (double) lap * lap;
            n++;
        }
    }
    (*env)->ReleaseByteArrayElements(env, bytes, px, JNI_ABORT);

    double mean = sum / n;
    return sumSq / n - mean * mean;
}
