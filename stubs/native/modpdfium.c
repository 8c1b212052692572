/*
 * Stand-in for libmodpdfium.so, the PDFium engine that com.shockwave.pdfium.PdfiumCore loads before
 * libjniPdfium.so. It is empty: the plain stand-in renderer in jniPdfium.c needs nothing from it,
 * it is only there so that PdfiumCore's System.loadLibrary("modpdfium") succeeds.
 */
