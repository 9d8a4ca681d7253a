/*
 * stmorphlib.c - native library of the face-morphing app (System.loadLibrary("stmorphlib")).
 *
 * MorphLib:    warps two face pictures onto landmarks interpolated between them, over a coarse
 *              mesh, and cross-dissolves the two warped pictures.
 * GifAnimator: collects a colour histogram over all frames, builds a 256-colour palette by
 *              median cut and writes an animated GIF89a file with LZW-coded frames.
 *
 * Bitmaps are read and written only through the Java methods of android.graphics.Bitmap
 * (getWidth, getHeight, getPixels, setPixels); pixels are 0xAARRGGBB ints. Java exceptions
 * raised by those calls (e.g. OutOfMemoryError) are left pending for the Java caller.
 * No libm: only + - * / and integer operations.
 */
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- Bitmap access ------------------------------------------------------------------------ */

typedef struct {
    int w, h;
    uint32_t *px;               /* w * h pixels, row by row, 0xAARRGGBB */
} Picture;

static void picture_free(Picture *p)
{
    free(p->px);
    p->px = NULL;
    p->w = p->h = 0;
}

/* Looks up a method of the bitmap's class; NULL (with an exception pending) if missing. */
static jmethodID bitmap_method(JNIEnv *env, jobject bmp, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return m;
}

/* Reads the bitmap's size; returns 0 on success. */
static int bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
    jmethodID get_w, get_h;
    if (bmp == NULL || (get_w = bitmap_method(env, bmp, "getWidth", "()I")) == NULL
            || (get_h = bitmap_method(env, bmp, "getHeight", "()I")) == NULL)
        return -1;
    *w = (*env)->CallIntMethod(env, bmp, get_w);
    *h = (*env)->ExceptionCheck(env) ? 0 : (*env)->CallIntMethod(env, bmp, get_h);
    if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0 || (long long)*w * *h > INT_MAX)
        return -1;
    return 0;
}

/* Calls getPixels or setPixels(arr, 0, w, 0, 0, w, h) with a Java array of w * h ints. */
static int bitmap_pixels(JNIEnv *env, jobject bmp, const char *name, jintArray arr, int w, int h)
{
    jmethodID m = bitmap_method(env, bmp, name, "([IIIIIII)V");
    if (m == NULL)
        return -1;
    (*env)->CallVoidMethod(env, bmp, m, arr, 0, w, 0, 0, w, h);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Copies the bitmap's pixels into a newly allocated picture; returns 0 on success. */
static int bitmap_read(JNIEnv *env, jobject bmp, Picture *out)
{
    jintArray arr;
    int w, h;
    out->px = NULL;
    if (bitmap_size(env, bmp, &w, &h) || (arr = (*env)->NewIntArray(env, w * h)) == NULL)
        return -1;
    if (bitmap_pixels(env, bmp, "getPixels", arr, w, h) == 0
            && (out->px = malloc((size_t)w * h * sizeof(uint32_t))) != NULL)
        (*env)->GetIntArrayRegion(env, arr, 0, w * h, (jint *)out->px);
    (*env)->DeleteLocalRef(env, arr);
    out->w = w;
    out->h = h;
    return out->px == NULL ? -1 : 0;
}

/* Stores w * h pixels into the bitmap; returns 0 on success. */
static int bitmap_write(JNIEnv *env, jobject bmp, const uint32_t *px, int w, int h)
{
    jintArray arr = (*env)->NewIntArray(env, w * h);
    int rc;
    if (arr == NULL)
        return -1;
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, (const jint *)px);
    rc = bitmap_pixels(env, bmp, "setPixels", arr, w, h);
    (*env)->DeleteLocalRef(env, arr);
    return rc;
}

/* ---- MorphLib ----------------------------------------------------------------------------- */

#define INFO_USED     24        /* face info ints used: 3 rects, then 6 points */
#define NUM_LANDMARKS 24        /* control points made from one face info array */
#define NUM_ANCHORS   8         /* fixed points on the image border */
#define NUM_CONTROL   (NUM_LANDMARKS + NUM_ANCHORS)
#define MAX_GRID      512

static Picture g_pic[2];                        /* 0 = first (source), 1 = second (destination) */
static double g_marks[2][NUM_LANDMARKS][2];     /* landmarks in each picture's own pixels */
static int g_started;

static void morph_free(void)
{
    picture_free(&g_pic[0]);
    picture_free(&g_pic[1]);
    g_started = 0;
}

/* Turns a face info array (oval, left eye and right eye rects, nose and lips triangles) into
 * control points: points of a 3x3 grid over each rect (the oval's 8 border points, each eye's
 * centre and 4 corners), then the 6 triangle points. */
static int read_landmarks(JNIEnv *env, jintArray info, double pts[][2])
{
    jint v[INFO_USED];
    int i, e, a, b, n = 0;
    if (info == NULL || (*env)->GetArrayLength(env, info) < INFO_USED)
        return -1;
    (*env)->GetIntArrayRegion(env, info, 0, INFO_USED, v);
    for (e = 0; e <= 8; e += 4)
        for (a = 0; a <= 2; a++)
            for (b = 0; b <= 2; b++)
                if (e == 0 ? (a != 1 || b != 1) : (a + b) % 2 == 0) {
                    pts[n][0] = v[e] + ((double)v[e + 2] - v[e]) * a / 2;
                    pts[n++][1] = v[e + 1] + ((double)v[e + 3] - v[e + 1]) * b / 2;
                }
    for (i = 12; i < INFO_USED; i += 2, n++) {
        pts[n][0] = v[i];
        pts[n][1] = v[i + 1];
    }
    return 0;
}

/* Inverse-distance weighted (1/r^4) displacement at (x, y) of control points at pos moved by
 * disp; stored in d[0], d[1]. */
static void idw(double x, double y, double pos[][2], double disp[][2], double *d)
{
    double sw = 0, sx = 0, sy = 0;
    int i;
    for (i = 0; i < NUM_CONTROL; i++) {
        double ex = x - pos[i][0], ey = y - pos[i][1], r2 = ex * ex + ey * ey, wgt;
        if (r2 < 1e-9) {
            d[0] = disp[i][0];
            d[1] = disp[i][1];
            return;
        }
        wgt = 1.0 / (r2 * r2);
        sw += wgt;
        sx += wgt * disp[i][0];
        sy += wgt * disp[i][1];
    }
    d[0] = sx / sw;
    d[1] = sy / sw;
}

/* Bilinear sample of a picture at (x, y), clamped to the picture; returns opaque RGB. */
static uint32_t sample(const Picture *p, double x, double y)
{
    uint32_t a, b, c, d, out = 0xFF000000u;
    int x0, y0, x1, y1, fx, fy, s;
    x = x < 0 ? 0 : x > p->w - 1 ? p->w - 1 : x;
    y = y < 0 ? 0 : y > p->h - 1 ? p->h - 1 : y;
    x0 = (int)x;
    y0 = (int)y;
    fx = (int)((x - x0) * 256.0 + 0.5);
    fy = (int)((y - y0) * 256.0 + 0.5);
    x1 = x0 + 1 < p->w ? x0 + 1 : x0;
    y1 = y0 + 1 < p->h ? y0 + 1 : y0;
    a = p->px[(size_t)y0 * p->w + x0];
    b = p->px[(size_t)y0 * p->w + x1];
    c = p->px[(size_t)y1 * p->w + x0];
    d = p->px[(size_t)y1 * p->w + x1];
    for (s = 0; s < 24; s += 8) {
        int top = (int)((a >> s) & 255) * (256 - fx) + (int)((b >> s) & 255) * fx;
        int bot = (int)((c >> s) & 255) * (256 - fx) + (int)((d >> s) & 255) * fx;
        out |= (uint32_t)((top * (256 - fy) + bot * fy + 32768) >> 16) << s;
    }
    return out;
}

/* Maps each pixel coordinate 0..n-1 to a mesh cell 0..g-1 and the position inside it. */
static void cell_map(int n, int g, int *cell, double *frac)
{
    int i;
    for (i = 0; i < n; i++) {
        double pos = n > 1 ? (double)i * g / (n - 1) : 0;
        cell[i] = (int)pos < g ? (int)pos : g - 1;
        frac[i] = pos - cell[i];
    }
}

/* Bilinear interpolation of a mesh's vertex displacements in cell (i, j) at (u, v). */
static double mesh_lerp(const double *m, int nv, int i, int j, double u, double v, int axis)
{
    const double *d00 = m + ((size_t)i * nv + j) * 2 + axis, *d10 = d00 + (size_t)nv * 2;
    return (1 - v) * ((1 - u) * d00[0] + u * d00[2]) + v * ((1 - u) * d10[0] + u * d10[2]);
}

JNIEXPORT jint JNICALL
Java_com_calroren_morphlib_MorphLib_startRenderFace(JNIEnv *env, jobject self,
                                                    jobject srcBitmap, jintArray srcFaceInfo,
                                                    jobject dstBitmap, jintArray dstFaceInfo,
                                                    jint widthOut, jint heightOut)
{
    (void)self;
    (void)widthOut;             /* the output size is taken from the bitmap given to render */
    (void)heightOut;
    morph_free();
    if (read_landmarks(env, srcFaceInfo, g_marks[0])
            || read_landmarks(env, dstFaceInfo, g_marks[1]))
        return 1;
    if (bitmap_read(env, srcBitmap, &g_pic[0]) || bitmap_read(env, dstBitmap, &g_pic[1])) {
        morph_free();
        return 2;
    }
    g_started = 1;
    return 0;
}

/* swapImages and renderMode do not change the picture: it depends on timeStep only. */
JNIEXPORT jint JNICALL
Java_com_calroren_morphlib_MorphLib_renderFace(JNIEnv *env, jobject self, jobject outBitmap,
                                               jint swapImages, jint renderMode, jint gridSize,
                                               jdouble timeStep)
{
    static const double ax[NUM_ANCHORS] = { 0, 1, 0, 1, 0.5, 0.5, 0, 1 };
    static const double ay[NUM_ANCHORS] = { 0, 0, 1, 1, 0, 1, 0.5, 0.5 };
    double pos[NUM_CONTROL][2], disp[2][NUM_CONTROL][2], scale[2][2], t = timeStep;
    double *mesh, *frac;
    int *cell, w, h, g, nv, i, j, k, x, y, alpha, rc = 0;
    uint32_t *out;
    (void)self;
    (void)swapImages;
    (void)renderMode;
    if (!g_started)
        return 1;
    if (bitmap_size(env, outBitmap, &w, &h))
        return 2;
    t = !(t >= 0) ? 0 : t > 1 ? 1 : t;          /* NaN counts as 0 */
    g = gridSize < 2 ? 2 : gridSize > MAX_GRID ? MAX_GRID : gridSize;
    nv = g + 1;
    alpha = (int)(t * 256 + 0.5);               /* weight of the second picture, 0..256 */

    /* Landmarks in output pixels, interpolated to t; border anchors do not move. */
    for (k = 0; k < 2; k++) {
        scale[k][0] = (double)w / g_pic[k].w;
        scale[k][1] = (double)h / g_pic[k].h;
    }
    for (i = 0; i < NUM_CONTROL; i++) {
        for (j = 0; j < 2; j++) {
            double p0, p1;
            if (i >= NUM_LANDMARKS) {
                pos[i][j] = j == 0 ? ax[i - NUM_LANDMARKS] * (w - 1)
                                   : ay[i - NUM_LANDMARKS] * (h - 1);
                disp[0][i][j] = disp[1][i][j] = 0;
                continue;
            }
            p0 = (g_marks[0][i][j] + 0.5) * scale[0][j] - 0.5;
            p1 = (g_marks[1][i][j] + 0.5) * scale[1][j] - 0.5;
            pos[i][j] = (1 - t) * p0 + t * p1;
            disp[0][i][j] = p0 - pos[i][j];
            disp[1][i][j] = p1 - pos[i][j];
        }
    }

    out = malloc((size_t)w * h * sizeof(uint32_t));
    mesh = malloc((size_t)nv * nv * 4 * sizeof(double));    /* per picture: nv * nv * (dx, dy) */
    cell = malloc((size_t)(w + h) * sizeof(int));            /* columns, then rows */
    frac = malloc((size_t)(w + h) * sizeof(double));
    if (out == NULL || mesh == NULL || cell == NULL || frac == NULL) {
        rc = 3;
        goto done;
    }

    /* Backward displacement of each mesh vertex, per picture; border vertices stay fixed. */
    for (k = 0; k < 2; k++) {
        for (i = 0; i < nv; i++) {
            for (j = 0; j < nv; j++) {
                double *d = mesh + (((size_t)k * nv + i) * nv + j) * 2;
                if (i == 0 || j == 0 || i == g || j == g)
                    d[0] = d[1] = 0;
                else
                    idw((double)j * (w - 1) / g, (double)i * (h - 1) / g, pos, disp[k], d);
            }
        }
    }
    cell_map(w, g, cell, frac);
    cell_map(h, g, cell + w, frac + w);

    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            uint32_t c[2] = { 0, 0 }, px = 0xFF000000u;
            int s;
            for (k = 0; k < 2; k++) {
                const double *m = mesh + (size_t)k * nv * nv * 2;
                double sx, sy;
                if ((k == 0 && alpha == 256) || (k == 1 && alpha == 0))
                    continue;           /* invisible picture */
                sx = x + mesh_lerp(m, nv, cell[w + y], cell[x], frac[x], frac[w + y], 0);
                sy = y + mesh_lerp(m, nv, cell[w + y], cell[x], frac[x], frac[w + y], 1);
                if (g_pic[k].w != w)
                    sx = (sx + 0.5) / scale[k][0] - 0.5;
                if (g_pic[k].h != h)
                    sy = (sy + 0.5) / scale[k][1] - 0.5;
                c[k] = sample(&g_pic[k], sx, sy);
            }
            for (s = 0; s < 24; s += 8) {
                int a = (int)((c[0] >> s) & 255), b = (int)((c[1] >> s) & 255);
                px |= (uint32_t)((a * (256 - alpha) + b * alpha + 128) >> 8) << s;
            }
            out[(size_t)y * w + x] = px;
        }
    }
    if (bitmap_write(env, outBitmap, out, w, h))
        rc = 4;
done:
    free(out);
    free(mesh);
    free(cell);
    free(frac);
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_calroren_morphlib_MorphLib_stopRenderFace(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    morph_free();
    return 0;
}

/* ---- GifAnimator -------------------------------------------------------------------------- */

#define HIST_BINS 32768         /* 5-5-5 bit RGB */
#define HASH_SIZE 8191          /* prime, for the LZW string table */

static unsigned long long g_hist[HIST_BINS][4];  /* count, sum of R, sum of G, sum of B */
static int g_bins[HIST_BINS];                    /* occupied bins, grouped into boxes */
static int g_sort_axis;
static uint8_t g_pal[256][3];
static int g_pal_n;
static short g_cache[HIST_BINS];                 /* nearest palette index per bin, -1 unknown */
static short g_bin_first[HIST_BINS];             /* palette entries whose colour lies in a bin */
static short g_pal_next[256];
static FILE *g_gif;
static int g_gif_w, g_gif_h, g_gif_delay;

typedef struct {
    int start, end;             /* range of g_bins */
    int axis, range;            /* longest axis (0 = R, 1 = G, 2 = B) and its extent in bins */
    unsigned long long count;
} Box;

static int bin_of(uint32_t c)
{
    return (int)(((c >> 9) & 0x7C00) | ((c >> 6) & 0x03E0) | ((c >> 3) & 0x001F));
}

static int bin_channel(int bin, int axis)
{
    return (bin >> (10 - 5 * axis)) & 31;
}

static int compare_bins(const void *a, const void *b)
{
    int ka = *(const int *)a, kb = *(const int *)b;
    int d = bin_channel(ka, g_sort_axis) - bin_channel(kb, g_sort_axis);
    return d != 0 ? d : ka - kb;
}

static void box_measure(Box *bx)
{
    int lo[3] = { 31, 31, 31 }, hi[3] = { 0, 0, 0 }, i, a;
    bx->count = 0;
    for (i = bx->start; i < bx->end; i++) {
        for (a = 0; a < 3; a++) {
            int v = bin_channel(g_bins[i], a);
            lo[a] = v < lo[a] ? v : lo[a];
            hi[a] = v > hi[a] ? v : hi[a];
        }
        bx->count += g_hist[g_bins[i]][0];
    }
    bx->axis = 0;
    for (a = 1; a < 3; a++)
        if (hi[a] - lo[a] > hi[bx->axis] - lo[bx->axis])
            bx->axis = a;
    bx->range = hi[bx->axis] - lo[bx->axis];
}

/* Median cut over the histogram bins; each palette colour is the mean colour of its box, so a
 * picture with at most 256 occupied bins keeps its colours exactly. */
static void build_palette(void)
{
    Box boxes[256];
    int nbins = 0, nboxes = 1, i, a;
    for (i = 0; i < HIST_BINS; i++)
        if (g_hist[i][0] > 0)
            g_bins[nbins++] = i;
    if (nbins == 0) {           /* no histogram: a fixed 3-3-2 bit palette */
        for (i = 0; i < 256; i++) {
            g_pal[i][0] = (uint8_t)((i >> 5) * 255 / 7);
            g_pal[i][1] = (uint8_t)(((i >> 2) & 7) * 255 / 7);
            g_pal[i][2] = (uint8_t)((i & 3) * 255 / 3);
        }
        g_pal_n = 256;
        return;
    }
    boxes[0].start = 0;
    boxes[0].end = nbins;
    box_measure(&boxes[0]);
    while (nboxes < 256) {
        unsigned long long best_score = 0, acc = 0;
        int best = -1, m;
        Box *bx;
        for (i = 0; i < nboxes; i++) {
            unsigned long long score = boxes[i].count * (unsigned long long)boxes[i].range;
            if (score > best_score) {
                best_score = score;
                best = i;
            }
        }
        if (best < 0)
            break;              /* every box is a single bin */
        bx = &boxes[best];
        g_sort_axis = bx->axis;
        qsort(g_bins + bx->start, (size_t)(bx->end - bx->start), sizeof(int), compare_bins);
        m = bx->start;          /* split at the median count, leaving both halves non-empty */
        do {
            acc += g_hist[g_bins[m++]][0];
        } while (m < bx->end - 1 && acc < (bx->count + 1) / 2);
        boxes[nboxes].start = m;
        boxes[nboxes].end = bx->end;
        bx->end = m;
        box_measure(bx);
        box_measure(&boxes[nboxes++]);
    }
    for (i = 0; i < nboxes; i++) {
        unsigned long long sum[3] = { 0, 0, 0 }, n = boxes[i].count;
        int b;
        for (b = boxes[i].start; b < boxes[i].end; b++)
            for (a = 0; a < 3; a++)
                sum[a] += g_hist[g_bins[b]][a + 1];
        for (a = 0; a < 3; a++)
            g_pal[i][a] = (uint8_t)((sum[a] + n / 2) / n);
    }
    g_pal_n = nboxes;
}

static int nearest_colour(int r, int g, int b)
{
    int i, best = 0, best_d = INT_MAX;
    for (i = 0; i < g_pal_n; i++) {
        int dr = r - g_pal[i][0], dg = g - g_pal[i][1], db = b - g_pal[i][2];
        int d = dr * dr + dg * dg + db * db;
        if (d < best_d) {
            best_d = d;
            best = i;
        }
    }
    return best;
}

/* Palette index for a pixel: an exact palette colour maps to itself, others via the bin cache
 * (nearest to the bin's mean colour in the histogram, else to the bin's centre). */
static int palette_index(uint32_t c)
{
    int r = (int)((c >> 16) & 255), g = (int)((c >> 8) & 255), b = (int)(c & 255);
    int bin = bin_of(c), e;
    for (e = g_bin_first[bin]; e >= 0; e = g_pal_next[e])
        if (g_pal[e][0] == r && g_pal[e][1] == g && g_pal[e][2] == b)
            return e;
    if (g_cache[bin] < 0) {
        unsigned long long n = g_hist[bin][0];
        if (n > 0)
            g_cache[bin] = (short)nearest_colour((int)((g_hist[bin][1] + n / 2) / n),
                                                 (int)((g_hist[bin][2] + n / 2) / n),
                                                 (int)((g_hist[bin][3] + n / 2) / n));
        else
            g_cache[bin] = (short)nearest_colour(bin_channel(bin, 0) << 3 | 4,
                                                 bin_channel(bin, 1) << 3 | 4,
                                                 bin_channel(bin, 2) << 3 | 4);
    }
    return g_cache[bin];
}

/* LZW encoder state: codes are packed LSB first into sub-blocks of at most 255 bytes. */
static struct {
    FILE *f;
    uint8_t block[256];         /* [0] = length, then up to 255 data bytes */
    uint32_t bits;
    int nbits, width, next;
    int32_t keys[HASH_SIZE];    /* (prefix << 8) | index, -1 = empty */
    short codes[HASH_SIZE];
} g_lzw;

static void lzw_flush(void)
{
    if (g_lzw.block[0] > 0)
        fwrite(g_lzw.block, 1, (size_t)g_lzw.block[0] + 1, g_lzw.f);
    g_lzw.block[0] = 0;
}

static void lzw_bits(uint32_t value, int n)
{
    g_lzw.bits |= value << g_lzw.nbits;
    g_lzw.nbits += n;
    while (g_lzw.nbits >= 8) {
        g_lzw.block[++g_lzw.block[0]] = (uint8_t)g_lzw.bits;
        if (g_lzw.block[0] == 255)
            lzw_flush();
        g_lzw.bits >>= 8;
        g_lzw.nbits -= 8;
    }
}

static void lzw_code(int code)
{
    lzw_bits((uint32_t)code, g_lzw.width);
    /* The decoder widens its codes one code after the table here reaches the limit. */
    if (g_lzw.next >= (1 << g_lzw.width) && g_lzw.width < 12)
        g_lzw.width++;
}

static void lzw_reset(void)
{
    memset(g_lzw.keys, 0xFF, sizeof(g_lzw.keys));
    g_lzw.width = 9;
    g_lzw.next = 258;
}

/* Writes n palette indices as GIF image data: minimum code size 8, clear 256, end 257. */
static void lzw_encode(FILE *f, const uint8_t *idx, size_t n)
{
    size_t i;
    int prefix = idx[0];
    g_lzw.f = f;
    g_lzw.block[0] = 0;
    g_lzw.bits = 0;
    g_lzw.nbits = 0;
    fputc(8, f);
    lzw_reset();
    lzw_code(256);
    for (i = 1; i < n; i++) {
        int32_t key = ((int32_t)prefix << 8) | idx[i];
        int h = (int)(key % HASH_SIZE);
        while (g_lzw.keys[h] != -1 && g_lzw.keys[h] != key)
            h = (h + 1) % HASH_SIZE;
        if (g_lzw.keys[h] == key) {
            prefix = g_lzw.codes[h];
            continue;
        }
        lzw_code(prefix);
        if (g_lzw.next >= 4095) {
            lzw_code(256);      /* table full: clear it */
            lzw_reset();
        } else {
            g_lzw.keys[h] = key;
            g_lzw.codes[h] = (short)g_lzw.next++;
        }
        prefix = idx[i];
    }
    lzw_code(prefix);
    lzw_code(257);
    lzw_bits(0, (8 - g_lzw.nbits) & 7);     /* pads the last byte */
    lzw_flush();
    fputc(0, f);                /* block terminator */
}

JNIEXPORT jint JNICALL
Java_com_calroren_morphlib_GifAnimator_calcPalette(JNIEnv *env, jclass cls, jobject image)
{
    Picture pic;
    size_t i;
    (void)cls;
    if (bitmap_read(env, image, &pic))
        return 1;
    for (i = 0; i < (size_t)pic.w * pic.h; i++) {
        uint32_t c = pic.px[i];
        unsigned long long *bin = g_hist[bin_of(c)];
        bin[0]++;
        bin[1] += (c >> 16) & 255;
        bin[2] += (c >> 8) & 255;
        bin[3] += c & 255;
    }
    picture_free(&pic);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_calroren_morphlib_GifAnimator_start(JNIEnv *env, jclass cls, jint width, jint height,
                                             jstring path, jint delay, jint loop)
{
    static const uint8_t netscape[19] = {
        0x21, 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0
    };
    uint8_t head[13 + 768] = { 'G', 'I', 'F', '8', '9', 'a' };
    const char *name;
    int i;
    (void)cls;
    if (g_gif != NULL) {        /* an earlier export never reached end() */
        fclose(g_gif);
        g_gif = NULL;
    }
    if (width <= 0 || height <= 0 || width > 65535 || height > 65535 || path == NULL)
        return 1;
    if ((name = (*env)->GetStringUTFChars(env, path, NULL)) == NULL)
        return 1;
    g_gif = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (g_gif == NULL)
        return 2;
    g_gif_w = width;
    g_gif_h = height;
    g_gif_delay = delay < 0 ? 0 : delay > 65535 ? 65535 : delay;

    build_palette();
    memset(g_cache, 0xFF, sizeof(g_cache));
    memset(g_bin_first, 0xFF, sizeof(g_bin_first));
    for (i = g_pal_n - 1; i >= 0; i--) {
        int bin = (g_pal[i][0] >> 3) << 10 | (g_pal[i][1] >> 3) << 5 | g_pal[i][2] >> 3;
        g_pal_next[i] = g_bin_first[bin];
        g_bin_first[bin] = (short)i;
    }

    /* Logical screen descriptor with a global table of 256 colours (unused ones black). */
    head[6] = (uint8_t)width;
    head[7] = (uint8_t)(width >> 8);
    head[8] = (uint8_t)height;
    head[9] = (uint8_t)(height >> 8);
    head[10] = 0xF7;            /* global table, 8-bit colour resolution, 2^(7+1) entries */
    memcpy(head + 13, g_pal, (size_t)g_pal_n * 3);
    fwrite(head, 1, sizeof(head), g_gif);
    if (loop == 1)              /* NETSCAPE2.0 extension: loop count 0 = forever */
        fwrite(netscape, 1, sizeof(netscape), g_gif);
    return ferror(g_gif) ? 3 : 0;
}

JNIEXPORT jint JNICALL
Java_com_calroren_morphlib_GifAnimator_addFrame(JNIEnv *env, jclass cls, jobject image)
{
    /* Graphic control extension (leave in place, delay), then a full-frame image descriptor. */
    uint8_t head[18] = { 0x21, 0xF9, 4, 0x04, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    Picture pic;
    uint8_t *idx;
    int x, y;
    (void)cls;
    if (g_gif == NULL)
        return 1;
    if (bitmap_read(env, image, &pic))
        return 2;
    if ((idx = malloc((size_t)g_gif_w * g_gif_h)) == NULL) {
        picture_free(&pic);
        return 3;
    }
    /* A bitmap of another size is cropped, or its last row and column repeated. */
    for (y = 0; y < g_gif_h; y++) {
        const uint32_t *row = pic.px + (size_t)(y < pic.h ? y : pic.h - 1) * pic.w;
        for (x = 0; x < g_gif_w; x++)
            idx[(size_t)y * g_gif_w + x] = (uint8_t)palette_index(row[x < pic.w ? x : pic.w - 1]);
    }
    picture_free(&pic);
    head[4] = (uint8_t)g_gif_delay;
    head[5] = (uint8_t)(g_gif_delay >> 8);
    head[13] = (uint8_t)g_gif_w;
    head[14] = (uint8_t)(g_gif_w >> 8);
    head[15] = (uint8_t)g_gif_h;
    head[16] = (uint8_t)(g_gif_h >> 8);
    fwrite(head, 1, sizeof(head), g_gif);
    lzw_encode(g_gif, idx, (size_t)g_gif_w * g_gif_h);
    free(idx);
    return ferror(g_gif) ? 4 : 0;
}

JNIEXPORT jint JNICALL
Java_com_calroren_morphlib_GifAnimator_end(JNIEnv *env, jclass cls)
{
    int rc;
    (void)env;
    (void)cls;
    memset(g_hist, 0, sizeof(g_hist));
    if (g_gif == NULL)
        return 1;
    fputc(0x3B, g_gif);         /* trailer */
    rc = ferror(g_gif) ? 2 : 0;
    if (fclose(g_gif) != 0)
        rc = 2;
    g_gif = NULL;
    return rc;
}
