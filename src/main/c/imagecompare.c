/*
 * JNI side of com.mitetia.mobileReplay.imageDiff.ImageDiffer.diffImage: compares two bitmaps in
 * regionSize squares and returns an android.graphics.Rect for each square that changed.
 */
#include <jni.h>
#include <stdlib.h>

static jint callInt(JNIEnv *env, jobject bitmap, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, name, "()I"));
}

/* Returns the ARGB pixels of the bitmap through Bitmap.getPixels, or NULL if it threw. */
static jintArray getPixels(JNIEnv *env, jobject bitmap, jint width, jint height)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    return (*env)->ExceptionCheck(env) ? NULL : pixels;
}

static jobjectArray toRects(JNIEnv *env, jint *coords, int count)
{
    jclass rectClass = (*env)->FindClass(env, "android/graphics/Rect");
    jmethodID ctor = (*env)->GetMethodID(env, rectClass, "<init>", "(IIII)V");
    jobjectArray result = (*env)->NewObjectArray(env, count, rectClass, NULL);
    int i;
    for (i = 0; i < count; i++) {
        jint *c = coords + 4 * i;
        jobject rect = (*env)->NewObject(env, rectClass, ctor, c[0], c[1], c[2], c[3]);
        (*env)->SetObjectArrayElement(env, result, i, rect);
        (*env)->DeleteLocalRef(env, rect);
    }
    return result;
}

/*
 * Tolerance: a square differs when the mean absolute difference of its pixels' red, green and
 * blue values (0-255, alpha ignored) is greater than tolerance, so 0 reports any change.
 */
JNIEXPORT jobjectArray JNICALL Java_com_mitetia_mobileReplay_imageDiff_ImageDiffer_diffImage(
        JNIEnv *env, jclass clazz, jobject bitmap, jobject comparison, jfloat tolerance, jint regionSize)
{
    jint width = callInt(env, comparison, "getWidth"), height = callInt(env, comparison, "getHeight");
    if (callInt(env, bitmap, "getWidth") != width || callInt(env, bitmap, "getHeight") != height) {
        jint whole[4] = {0, 0, width, height};
        return toRects(env, whole, 1);
    }

    jintArray array1 = getPixels(env, bitmap, width, height);
    if (array1 == NULL) return NULL;
    jintArray array2 = getPixels(env, comparison, width, height);
    if (array2 == NULL) return NULL;
    jint *p1 = (*env)->GetIntArrayElements(env, array1, NULL);
    jint *p2 = (*env)->GetIntArrayElements(env, array2, NULL);

    int columns = (width + regionSize - 1) / regionSize, rows = (height + regionSize - 1) / regionSize;
    jint *coords = malloc(sizeof(jint) * 4 * (columns * rows + 1));
    int count = 0, top, left, x, y, shift;
    for (top = 0; top < height; top += regionSize) {
        int bottom = top + regionSize < height ? top + regionSize : height;
        for (left = 0; left < width; left += regionSize) {
            int right = left + regionSize < width ? left + regionSize : width;
            double sum = 0;
            for (y = top; y < bottom; y++) {
                for (x = left; x < right; x++) {
                    jint a = p1[y * width + x], b = p2[y * width + x];
                    if (a == b) continue;
                    for (shift = 0; shift < 24; shift += 8) {
                        sum += abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff));
                    }
                }
            }
            if (sum / (3.0 * (right - left) * (bottom - top)) > tolerance) {
                jint *c = coords + 4 * count++;
                c[0] = left; c[1] = top; c[2] = right; c[3] = bottom;
            }
        }
    }

    (*env)->ReleaseIntArrayElements(env, array1, p1, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, array2, p2, JNI_ABORT);
    jobjectArray result = toRects(env, coords, count);
    free(coords);
    return result;
}
