package ro.fentara.forddashcam;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;

/**
 * The PDF viewer's asset source on the host: on Android it opens the asset as a file descriptor,
 * whose number PdfiumCore reads from Android's FileDescriptor field "descriptor"; the JDK's
 * FileDescriptor has no such field, so PdfiumCore would pass -1. This hands the renderer the
 * asset's bytes instead (registered in robolectric.properties).
 */
@Implements(className = "com.github.barteksc.pdfviewer.source.AssetSource", isInAndroidSdk = false)
public class ShadowAssetSource {

    @RealObject
    private Object realSource;

    @Implementation
    protected PdfDocument createDocument(Context context, PdfiumCore core, String password) throws IOException {
        String assetName = ReflectionHelpers.getField(realSource, "assetName");
        try (InputStream in = context.getAssets().open(assetName)) {
            return core.newDocument(in.readAllBytes(), password);
        }
    }
}
