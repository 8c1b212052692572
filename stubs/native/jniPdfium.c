/*
 * Stand-in for libjniPdfium.so, the PDFium renderer behind com.shockwave.pdfium.PdfiumCore, with
 * the natives the PDF viewer (com.github.barteksc.pdfviewer) calls to load and draw a document.
 * It renders no content: it reads the document from the file descriptor or the bytes (the password
 * is not used), counts its pages from the file itself (its uncompressed "/Type /Page" objects, in
 * file order), reports each page's size from its MediaBox (else the MediaBox of the "/Type /Pages"
 * node, else US Letter) in pixels at the given dpi, and fills every page with one plain grey-blue, so
 * that it shows on the viewer's white background. It reads no links, so a tap on a page finds none.
 * On a desktop JVM PdfiumCore hands nativeOpenDocument -1 (it reads the descriptor from Android's
 * FileDescriptor field "descriptor", which the JDK names "fd"), so there documents reach it as bytes.
 */
#define _GNU_SOURCE /* memmem */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

struct doc {
    int count;
    double *width;  /* points */
    double *height; /* points */
};

struct page {
    struct doc *doc;
    int index;
};

static int is_space(char c) {
    return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == '\0';
}

/* Whether c may continue a PDF name: neither white space nor a delimiter. */
static int is_name_char(char c) {
    return !is_space(c) && strchr("()<>[]{}/%", c) == NULL;
}

/* The object around pos: from the "obj" keyword before it to the "endobj" after it. */
static void object_bounds(const char *data, size_t size, size_t pos, size_t *start, size_t *end) {
    const char *e = memmem(data + pos, size - pos, "endobj", 6);
    size_t s = pos;
    while (s >= 3 && memcmp(data + s - 3, "obj", 3) != 0)
        s--;
    *start = s;
    *end = e != NULL ? (size_t) (e - data) : size;
}

/* Reads the "/MediaBox [x1 y1 x2 y2]" of data[start, end) into width and height, if present. */
static int media_box(const char *data, size_t start, size_t end, double *width, double *height) {
    const char *p = memmem(data + start, end - start, "/MediaBox", 9);
    double v[4];
    char *next;
    int i;
    if (p == NULL)
        return 0;
    p += 9;
    while (p < data + end && is_space(*p))
        p++;
    if (p >= data + end || *p != '[')
        return 0;
    p++;
    for (i = 0; i < 4; i++) {
        v[i] = strtod(p, &next);
        if (next == p)
            return 0;
        p = next;
    }
    *width = v[2] > v[0] ? v[2] - v[0] : v[0] - v[2];
    *height = v[3] > v[1] ? v[3] - v[1] : v[1] - v[3];
    return 1;
}

/* Position of the next "/Type /Page" (not "/Pages") at or after from, with pages telling which. */
static const char *next_type(const char *data, size_t size, size_t from, int pages) {
    const char *p = data + from;
    while ((p = memmem(p, data + size - p, "/Type", 5)) != NULL) {
        const char *q = p + 5;
        while (q < data + size && is_space(*q))
            q++;
        if (data + size - q >= 5 && memcmp(q, "/Page", 5) == 0) {
            q += 5;
            if (pages ? (q < data + size && *q == 's' && (q + 1 >= data + size || !is_name_char(q[1])))
                      : (q >= data + size || !is_name_char(*q)))
                return p;
        }
        p += 5;
    }
    return NULL;
}

static struct doc *parse(const char *data, size_t size) {
    struct doc *doc = calloc(1, sizeof *doc);
    double default_width = 612, default_height = 792;
    size_t start, end;
    const char *p;
    int n = 0;

    p = next_type(data, size, 0, 1);
    if (p != NULL) {
        object_bounds(data, size, p - data, &start, &end);
        media_box(data, start, end, &default_width, &default_height);
    }
    for (p = next_type(data, size, 0, 0); p != NULL; p = next_type(data, size, p - data + 5, 0))
        n++;
    doc->count = n;
    doc->width = calloc(n > 0 ? n : 1, sizeof(double));
    doc->height = calloc(n > 0 ? n : 1, sizeof(double));
    n = 0;
    for (p = next_type(data, size, 0, 0); p != NULL; p = next_type(data, size, p - data + 5, 0)) {
        doc->width[n] = default_width;
        doc->height[n] = default_height;
        object_bounds(data, size, p - data, &start, &end);
        media_box(data, start, end, &doc->width[n], &doc->height[n]);
        n++;
    }
    return doc;
}

/* The document of data[0, size), or NULL with an IOException thrown when it is not a PDF. */
static struct doc *open_document(JNIEnv *env, const char *data, size_t size) {
    if (size < 5 || memcmp(data, "%PDF-", 5) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"),
                         "cannot create document: file not in PDF format");
        return NULL;
    }
    return parse(data, size);
}

JNIEXPORT jlong JNICALL
Java_com_shockwave_pdfium_PdfiumCore_nativeOpenDocument(JNIEnv *env, jobject thiz, jint fd,
                                                        jstring password) {
    struct stat st;
    char *data;
    size_t size, done = 0;
    struct doc *doc;

    if (fstat(fd, &st) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"),
                         "cannot create document: file not readable");
        return 0;
    }
    size = (size_t) st.st_size;
    data = malloc(size + 1);
    while (done < size) {
        ssize_t n = pread(fd, data + done, size - done, (off_t) done);
        if (n <= 0)
            break;
        done += (size_t) n;
    }
    data[done] = '\0';
    doc = open_document(env, data, done);
    free(data);
    return (jlong) (intptr_t) doc;
}

JNIEXPORT jlong JNICALL
Java_com_shockwave_pdfium_PdfiumCore_nativeOpenMemDocument(JNIEnv *env, jobject thiz,
                                                           jbyteArray bytes, jstring password) {
    size_t size = (size_t) (*env)->GetArrayLength(env, bytes);
    char *data = malloc(size + 1);
    struct doc *doc;

    (*env)->GetByteArrayRegion(env, bytes, 0, (jsize) size, (jbyte *) data);
    data[size] = '\0';
    doc = open_document(env, data, size);
    free(data);
    return (jlong) (intptr_t) doc;
}

JNIEXPORT jint JNICALL
Java_com_shockwave_pdfium_PdfiumCore_nativeGetPageCount(JNIEnv *env, jobject thiz, jlong docPtr) {
    return ((struct doc *) (intptr_t) docPtr)->count;
}

JNIEXPORT jobject JNICALL
Java_com_shockwave_pdfium_PdfiumCore_nativeGetPageSizeByIndex(JNIEnv *env, jobject thiz,
                                                              jlong docPtr, jint index, jint dpi) {
    struct doc *doc = (struct doc *) (intptr_t) docPtr;
    jclass size = (*env)->FindClass(env, "com/shockwave/pdfium/util/Size");
    jmethodID init = (*env)->GetMethodID(env, size, "<init>", "(II)V");
    return (*env)->NewObject(env, size, init, (jint) (doc->width[index] * dpi / 72),
                             (jint) (doc->height[index] * dpi / 72));
}

JNIEXPORT jlong JNICALL
Java_com_shockwave_pdfium_PdfiumCore_nativeLoadPage(JNIEnv *env, jobject thiz, jlong docPtr,
                                                    jint index) {
    struct page *page = malloc(sizeof *page);
    page->doc = (struct doc *) (intptr_t) docPtr;
    page->index = index;
    return (jlong) (intptr_t) page;
}

JNIEXPORT void JNICALL
Java_com_shockwave_pdfium_PdfiumCore_nativeRenderPageBitmap(JNIEnv *env, jobject thiz,
                                                            jlong pagePtr, jobject bitmap, jint dpi,
                                                            jint startX, jint startY,
                                                            jint drawSizeHor, jint drawSizeVer,
                                                            jboolean renderAnnot) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID eraseColor = (*env)->GetMethodID(env, cls, "eraseColor", "(I)V");
    (*env)->CallVoidMethod(env, bitmap, eraseColor, (jint) 0xFF90A4AE);
}

JNIEXPORT jlongArray JNICALL
Java_com_shockwave_pdfium_PdfiumCore_nativeGetPageLinks(JNIEnv *env, jobject thiz, jlong pagePtr) {
    return (*env)->NewLongArray(env, 0);
}

JNIEXPORT void JNICALL
Java_com_shockwave_pdfium_PdfiumCore_nativeClosePage(JNIEnv *env, jobject thiz, jlong pagePtr) {
    free((struct page *) (intptr_t) pagePtr);
}

JNIEXPORT void JNICALL
Java_com_shockwave_pdfium_PdfiumCore_nativeCloseDocument(JNIEnv *env, jobject thiz, jlong docPtr) {
    struct doc *doc = (struct doc *) (intptr_t) docPtr;
    free(doc->width);
    free(doc->height);
    free(doc);
}
