// Stand-in for the app's closed native line drawer (native-lib), written from the Java callers: it draws nothing, it keeps the strokes, the undo/redo steps and the card size.
/* The callers are WriteViewActivity's natives, WriteGLRenderer, WriteGLTextureView, ToolkitBar and
 * ToolButtons. Touch points travel as JSON text (setTouchPoints names its argument touchPointsJson):
 * an array of strokes, each an array of [x, y] points in the bottom-up coordinates handlePanGesture
 * gets, e.g. [[[10,20],[11,22]],[[30,40]]]. No strokes give an empty array of bytes, which the
 * callers treat as "no points". */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define JNI_NAME(name) Java_com_sylelia_writeview_ui_writing_WriteViewActivity_##name

/* handlePanGesture states, as WriteGLTextureView.TouchEvent numbers them */
#define PEN_DOWN 0

/* Every stroke ever drawn since the last clear or load. Strokes [0, live) are on the card, strokes
 * [live, strokeCount) are the redo stack: the next redo brings back stroke live. */
static float *points;             /* x, y pairs */
static int pointCount, pointCap;
static int *strokeStart;          /* index of each stroke's first point */
static int strokeCount, strokeCap, live;

static int cardWidth, cardHeight, isAddress;
static int penWidth;
static float penColor[3];
static int penSettingsEnabled;

static void clearStrokes(void) {
    pointCount = strokeCount = live = 0;
}

/* Points of the live strokes: everything before the first undone stroke. */
static int livePointCount(void) {
    return live < strokeCount ? strokeStart[live] : pointCount;
}

static void beginStroke(void) {
    /* a new stroke drops what could have been redone */
    pointCount = livePointCount();
    strokeCount = live;
    if (strokeCount == strokeCap) {
        strokeCap = strokeCap ? strokeCap * 2 : 64;
        strokeStart = realloc(strokeStart, strokeCap * sizeof(int));
    }
    strokeStart[strokeCount++] = pointCount;
    live = strokeCount;
}

static void addPoint(float x, float y) {
    if (pointCount == pointCap) {
        pointCap = pointCap ? pointCap * 2 : 1024;
        points = realloc(points, pointCap * 2 * sizeof(float));
    }
    points[pointCount * 2] = x;
    points[pointCount * 2 + 1] = y;
    pointCount++;
}

JNIEXPORT void JNICALL JNI_NAME(initLineDrawer)(JNIEnv *env, jclass cls, jobject config, jint width, jint height,
        jint initDataSize, jbyteArray initData, jboolean erase) {
    jobject cardType = (*env)->CallObjectMethod(env, config, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, config),
            "getCardType", "()Lcom/sylelia/writeview/models/CardType;"));
    isAddress = (*env)->CallBooleanMethod(env, cardType, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cardType),
            "isAddress", "()Z"));
    cardWidth = width;
    cardHeight = height;
    clearStrokes();
}

JNIEXPORT void JNICALL JNI_NAME(prepareToClose)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL JNI_NAME(callLineDrawerDraw)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL JNI_NAME(handlePanGesture)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint penUpState) {
    if (penUpState == PEN_DOWN) beginStroke();
    addPoint(x, y);
}

JNIEXPORT void JNICALL JNI_NAME(setPen)(JNIEnv *env, jclass cls, jint width) {
    penWidth = width;
}

JNIEXPORT void JNICALL JNI_NAME(setPenColor)(JNIEnv *env, jclass cls, jfloat r, jfloat g, jfloat b) {
    penColor[0] = r;
    penColor[1] = g;
    penColor[2] = b;
}

JNIEXPORT void JNICALL JNI_NAME(enablePenSettings)(JNIEnv *env, jclass cls, jfloat tapering, jfloat shadingUpStrokes,
        jfloat shadingDownStrokes, jfloat curviness, jfloat randomness, jfloat inkDepletion, jfloat waterySettings,
        jfloat lightDependentWaterySettingAscender, jfloat waterySettingDescender, jfloat inkSplatterTipSize,
        jfloat smudgy) {
    penSettingsEnabled = 1;
}

JNIEXPORT void JNICALL JNI_NAME(disablePenSettings)(JNIEnv *env, jclass cls) {
    penSettingsEnabled = 0;
}

/* WriteGLRenderer.getBitmapFromGlSurface reads this as an ARGB_8888 bitmap, bottom row first, of the
 * size ToolButtons asks for: 800 px wide (750 for an address card), the height in the card's
 * proportion. Blank means transparent, since the writing layer is merged under the typed text. */
JNIEXPORT jbyteArray JNICALL JNI_NAME(getSnapshot)(JNIEnv *env, jclass cls) {
    float scale = (float) cardWidth / (isAddress ? 750.0f : 800.0f);
    int w = (int) (cardWidth / scale + 0.5f);
    int h = (int) (cardHeight / scale + 0.5f);
    return (*env)->NewByteArray(env, w * h * 4);
}

JNIEXPORT void JNICALL JNI_NAME(setTouchPoints)(JNIEnv *env, jclass cls, jbyteArray json) {
    clearStrokes();
    if (json == NULL) return;
    jsize length = (*env)->GetArrayLength(env, json);
    char *text = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, json, 0, length, (jbyte *) text);
    text[length] = 0;
    int depth = 0;
    for (char *s = text; *s; s++) {
        if (*s == ']') depth--;
        if (*s != '[') continue;
        if (++depth == 2) beginStroke();
        if (depth == 3) {
            char *end;
            float x = strtof(s + 1, &end);
            while (*end == ',' || *end == ' ') end++;
            addPoint(x, strtof(end, &end));
            s = end - 1;
        }
    }
    free(text);
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(getTouchPoints)(JNIEnv *env, jclass cls) {
    if (live < 1) return (*env)->NewByteArray(env, 0);
    int end = livePointCount();
    char *text = malloc(4 + (size_t) live * 4 + (size_t) end * 36);
    int n = sprintf(text, "[");
    for (int stroke = 0; stroke < live; stroke++) {
        int last = stroke + 1 < live ? strokeStart[stroke + 1] : end;
        n += sprintf(text + n, stroke ? ",[" : "[");
        for (int i = strokeStart[stroke]; i < last; i++) {
            n += sprintf(text + n, "%s[%.7g,%.7g]", i > strokeStart[stroke] ? "," : "", points[i * 2], points[i * 2 + 1]);
        }
        n += sprintf(text + n, "]");
    }
    n += sprintf(text + n, "]");
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) text);
    free(text);
    return result;
}

/* Takes the last undoCount strokes off the card onto the redo stack; returns the undo steps left. */
JNIEXPORT jint JNICALL JNI_NAME(runUndoAction)(JNIEnv *env, jclass cls, jint undoCount) {
    live = undoCount > live ? 0 : live - undoCount;
    return live;
}

/* Puts the last undone stroke back; returns the redo steps left. */
JNIEXPORT jint JNICALL JNI_NAME(runRedoAction)(JNIEnv *env, jclass cls) {
    if (live < strokeCount) live++;
    return strokeCount - live;
}

JNIEXPORT jint JNICALL JNI_NAME(getUndoACount)(JNIEnv *env, jclass cls) {
    return live;
}

JNIEXPORT jint JNICALL JNI_NAME(getRedoACount)(JNIEnv *env, jclass cls) {
    return strokeCount - live;
}

JNIEXPORT void JNICALL JNI_NAME(clearDrawing)(JNIEnv *env, jclass cls) {
    clearStrokes();
}
