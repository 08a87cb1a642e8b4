// native-lib: mask editing for BackgroundEdit.
//
// Bitmaps are accessed through android.graphics.Bitmap's own Java methods
// (getWidth/getHeight/getPixels/setPixels), so this builds and runs on the host
// without libjnigraphics. Colours are unpremultiplied ARGB ints.
//
// Layers (all the size of the original photo):
//   mask (erase/edit): black, alpha m = how much is erased (170 in the editor)
//   read (fix):        the mask at the last save, alpha r
//   diff:              m - r; alpha |m - r|, red if it grew, green if it shrank, 0 if equal
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <cstdint>
#include <cstring>
#include <vector>

namespace {

const jint kErased = 170;  // mask alpha of an erased pixel in the editor

struct Rect {
    jint x, y, w, h;
    size_t size() const { return (size_t)w * (size_t)h; }
};

jint alphaOf(jint p) { return (jint)((uint32_t)p >> 24); }
jint redOf(jint p) { return (p >> 16) & 0xFF; }
jint greenOf(jint p) { return (p >> 8) & 0xFF; }
jint blueOf(jint p) { return p & 0xFF; }
jint argb(jint a, uint32_t rgb) { return (jint)(((uint32_t)a << 24) | rgb); }

// Calls a no-argument int method (getWidth/getHeight) of a bitmap; 0 on failure.
jint callIntGetter(JNIEnv* env, jobject bmp, const char* name) {
    jclass cls = env->GetObjectClass(bmp);
    jmethodID mid = env->GetMethodID(cls, name, "()I");
    env->DeleteLocalRef(cls);
    if (!mid) return 0;
    jint v = env->CallIntMethod(bmp, mid);
    return env->ExceptionCheck() ? 0 : v;
}

// The whole bitmap as a rectangle (empty if its size cannot be read).
Rect fullRect(JNIEnv* env, jobject bmp) {
    Rect r = {0, 0, callIntGetter(env, bmp, "getWidth"), 0};
    if (r.w > 0) r.h = callIntGetter(env, bmp, "getHeight");
    if (r.w <= 0 || r.h <= 0) r.w = r.h = 0;
    return r;
}

// Bounding box of the circle of radius 'r' around (cx, cy), clipped to the bitmap.
Rect circleBox(const Rect& full, jint cx, jint cy, float r) {
    float x0 = std::max(0.0f, std::floor(cx - r)), x1 = std::min(full.w - 1.0f, std::ceil(cx + r));
    float y0 = std::max(0.0f, std::floor(cy - r)), y1 = std::min(full.h - 1.0f, std::ceil(cy + r));
    if (x0 > x1 || y0 > y1) return {0, 0, 0, 0};
    return {(jint)x0, (jint)y0, (jint)(x1 - x0) + 1, (jint)(y1 - y0) + 1};
}

bool inCircle(jint px, jint py, jint cx, jint cy, float radius) {
    float dx = (float)(px - cx), dy = (float)(py - cy);
    return dx * dx + dy * dy <= radius * radius;
}

// Copies rectangle 'r' of a bitmap (getPixels) into 'out', row by row. False on a Java exception.
bool readRect(JNIEnv* env, jobject bmp, const Rect& r, std::vector<jint>& out) {
    out.assign(r.size(), 0);
    if (out.empty()) return true;
    jclass cls = env->GetObjectClass(bmp);
    jmethodID mid = env->GetMethodID(cls, "getPixels", "([IIIIIII)V");
    env->DeleteLocalRef(cls);
    if (!mid) return false;
    jintArray arr = env->NewIntArray((jsize)out.size());
    if (!arr) return false;
    env->CallVoidMethod(bmp, mid, arr, 0, r.w, r.x, r.y, r.w, r.h);
    bool ok = !env->ExceptionCheck();
    if (ok) env->GetIntArrayRegion(arr, 0, (jsize)out.size(), out.data());
    env->DeleteLocalRef(arr);
    return ok;
}

// Writes 'px' back into rectangle 'r' of a bitmap (setPixels). False on a Java exception.
bool writeRect(JNIEnv* env, jobject bmp, const Rect& r, const std::vector<jint>& px) {
    if (px.empty()) return true;
    jclass cls = env->GetObjectClass(bmp);
    jmethodID mid = env->GetMethodID(cls, "setPixels", "([IIIIIII)V");
    env->DeleteLocalRef(cls);
    if (!mid) return false;
    jintArray arr = env->NewIntArray((jsize)px.size());
    if (!arr) return false;
    env->SetIntArrayRegion(arr, 0, (jsize)px.size(), px.data());
    env->CallVoidMethod(bmp, mid, arr, 0, r.w, r.x, r.y, r.w, r.h);
    env->DeleteLocalRef(arr);
    return !env->ExceptionCheck();
}

// Mask, diff and read pixels of one rectangle, edited together.
struct Layers {
    Rect box;
    std::vector<jint> mask, diff, read;

    bool load(JNIEnv* env, jobject maskBmp, jobject diffBmp, jobject readBmp, const Rect& r) {
        box = r;
        return readRect(env, maskBmp, r, mask) && readRect(env, diffBmp, r, diff) &&
               readRect(env, readBmp, r, read);
    }
    // The read layer is never written.
    void store(JNIEnv* env, jobject maskBmp, jobject diffBmp) const {
        if (writeRect(env, maskBmp, box, mask)) writeRect(env, diffBmp, box, diff);
    }
    // Sets mask value m at index i and records m - r there in diff.
    void set(size_t i, jint m) {
        mask[i] = argb(m, 0);
        jint d = m - alphaOf(read[i]);
        diff[i] = d > 0 ? argb(d, 0xFF0000) : d < 0 ? argb(-d, 0x00FF00) : 0;
    }
};

// Paints the brush circle: m = 170 in mode 1 (erase), 0 in mode 2 (bring back).
// With 'org' non-null (auto brush) only pixels whose colour distance from 'ref'
// (largest channel difference, scaled to 0-100) is at most 'threshold' are painted.
void paintCircle(JNIEnv* env, jobject erase, jobject diff, jobject read, jobject org,
                 const float ref[3], float threshold, jint x, jint y, float radius, jint mode) {
    const jint m = mode == 1 ? kErased : 0;
    Rect box = circleBox(fullRect(env, erase), x, y, radius);
    Layers L;
    std::vector<jint> colours;
    if (!L.load(env, erase, diff, read, box)) return;
    if (org && !readRect(env, org, box, colours)) return;
    for (jint j = 0; j < box.h; ++j) {
        for (jint i = 0; i < box.w; ++i) {
            if (!inCircle(box.x + i, box.y + j, x, y, radius)) continue;
            size_t k = (size_t)j * box.w + i;
            if (org) {
                jint c = colours[k];
                float d = std::max({std::fabs(redOf(c) - ref[0]), std::fabs(greenOf(c) - ref[1]),
                                    std::fabs(blueOf(c) - ref[2])});
                if (d * 100.0f / 255.0f > threshold) continue;
            }
            L.set(k, m);
        }
    }
    L.store(env, erase, diff);
}

// Loads the whole mask/diff/read layers, sized by 'sizeBmp'.
bool loadWhole(JNIEnv* env, Layers& L, jobject mask, jobject diff, jobject read, jobject sizeBmp) {
    Rect r = fullRect(env, sizeBmp);
    return !env->ExceptionCheck() && L.load(env, mask, diff, read, r);
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL
Java_jp_gr_java_1conf_siranet_backgroundedit_BgEditTouchView_paintManualPoint(
        JNIEnv* env, jobject, jobject eraseBitmap, jobject diffBitmap, jobject readBitmap,
        jint x, jint y, jfloat radius, jint transparentMode) {
    paintCircle(env, eraseBitmap, diffBitmap, readBitmap, nullptr, nullptr, 0, x, y, radius,
                transparentMode);
}

JNIEXPORT void JNICALL
Java_jp_gr_java_1conf_siranet_backgroundedit_BgEditTouchView_paintAutoPoint(
        JNIEnv* env, jobject, jobject orgBitmap, jobject eraseBitmap, jobject diffBitmap,
        jobject readBitmap, jint x, jint y, jfloat innerRadius, jfloat radius,
        jint transparentMode, jint threshold) {
    // Reference colour: mean of org within innerRadius; (x, y) lies in the bitmap and the circle.
    Rect inner = circleBox(fullRect(env, orgBitmap), x, y, innerRadius);
    std::vector<jint> px;
    if (!readRect(env, orgBitmap, inner, px)) return;
    double sum[3] = {0, 0, 0};
    long n = 0;
    for (jint j = 0; j < inner.h; ++j) {
        for (jint i = 0; i < inner.w; ++i) {
            if (!inCircle(inner.x + i, inner.y + j, x, y, innerRadius)) continue;
            jint c = px[(size_t)j * inner.w + i];
            sum[0] += redOf(c);
            sum[1] += greenOf(c);
            sum[2] += blueOf(c);
            ++n;
        }
    }
    const float ref[3] = {(float)(sum[0] / n), (float)(sum[1] / n), (float)(sum[2] / n)};
    paintCircle(env, eraseBitmap, diffBitmap, readBitmap, orgBitmap, ref, (float)threshold, x,
                y, radius, transparentMode);
}

// Undo: takes a diff back out of the mask. Only the target is written.
JNIEXPORT void JNICALL
Java_jp_gr_java_1conf_siranet_backgroundedit_BgEditTouchView_subBitmap(
        JNIEnv* env, jobject, jobject target, jobject diff) {
    Rect r = fullRect(env, target);
    std::vector<jint> t, d;
    if (!readRect(env, target, r, t) || !readRect(env, diff, r, d)) return;
    for (size_t i = 0; i < t.size(); ++i) {
        jint a = alphaOf(d[i]);
        jint signedDiff = redOf(d[i]) > 127 ? a : -a;  // red = grew; tolerate premultiply drift
        t[i] = argb(std::min(255, std::max(0, alphaOf(t[i]) - signedDiff)), 0);
    }
    writeRect(env, target, r, t);
}

// Final look: scales the editor's 170 up to fully transparent.
JNIEXPORT void JNICALL
Java_jp_gr_java_1conf_siranet_backgroundedit_ConfirmButtonTextView_transparentBackground(
        JNIEnv* env, jobject, jobject eraseBitmap, jobject diffBitmap, jobject readBitmap) {
    Layers L;
    if (!loadWhole(env, L, eraseBitmap, diffBitmap, readBitmap, eraseBitmap)) return;
    for (size_t i = 0; i < L.mask.size(); ++i)
        L.set(i, std::min(255L, std::lround(alphaOf(L.mask[i]) * 255 / (double)kErased)));
    L.store(env, eraseBitmap, diffBitmap);
}

// Feathers the mask: rounded 3x3 mean of the previous values (edges use existing neighbours).
JNIEXPORT void JNICALL
Java_jp_gr_java_1conf_siranet_backgroundedit_MainActivity_blur(
        JNIEnv* env, jobject, jobject editBitmap, jobject diffBitmap, jobject fixBitmap) {
    Layers L;
    if (!loadWhole(env, L, editBitmap, diffBitmap, fixBitmap, editBitmap)) return;
    const std::vector<jint> before = L.mask;
    const jint w = L.box.w, h = L.box.h;
    for (jint y = 0; y < h; ++y) {
        for (jint x = 0; x < w; ++x) {
            jint sum = 0, n = 0;
            for (jint ny = std::max(0, y - 1); ny <= std::min(h - 1, y + 1); ++ny)
                for (jint nx = std::max(0, x - 1); nx <= std::min(w - 1, x + 1); ++nx, ++n)
                    sum += alphaOf(before[(size_t)ny * w + nx]);
            L.set((size_t)y * w + x, (sum + n / 2) / n);
        }
    }
    L.store(env, editBitmap, diffBitmap);
}

// Segmentation result (foreground confidence per pixel) -> mask: background erased.
JNIEXPORT void JNICALL
Java_jp_gr_java_1conf_siranet_backgroundedit_MainActivity_setSegmentationResult(
        JNIEnv* env, jobject, jobject byteBuffer, jobject orgBitmap, jobject editBitmap,
        jobject diffBitmap, jobject fixBitmap) {
    const char* buf = byteBuffer ? (const char*)env->GetDirectBufferAddress(byteBuffer) : nullptr;
    if (!buf) return;
    Layers L;
    if (!loadWhole(env, L, editBitmap, diffBitmap, fixBitmap, orgBitmap)) return;
    for (size_t i = 0; i < L.mask.size(); ++i) {
        float c;
        std::memcpy(&c, buf + i * sizeof(float), sizeof c);  // buffer may be unaligned
        L.set(i, (jint)std::lround(kErased * (1.0f - c)));
    }
    L.store(env, editBitmap, diffBitmap);
}

}  // extern "C"
