/*
 * Stand-in for libmodft2.so, the FreeType font engine that com.shockwave.pdfium.PdfiumCore loads before
 * libjniPdfium.so. It is empty: the plain stand-in renderer in jniPdfium.c needs nothing from it,
 * it is only there so that PdfiumCore's System.loadLibrary("modft2") succeeds.
 */
