/*
 * Shows a bundled user-guide PDF chosen by the app's current language and zooms it according to
 * the screen's shape. onCreate reads the display size, maps the language code from the Language
 * singleton to an asset path, loads that asset into the PDFView and then applies the zoom.
 * onConfigurationChanged hands the activity back to that singleton after each configuration
 * change.
 */
package ro.fentara.forddashcam.ui.activities.pdf_view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.models.language.Language;

public class PDFViewActivity extends AppCompatActivity {

    /**
     * Asset-relative path of the guide, set in onCreate by the language switch.
     */
    String pdfPath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);

        // The pixel size is read only once here, so the zoom reflects the orientation the activity
        // was created in.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Codes are matched exactly, and any code not listed leaves pdfPath null when it reaches
        // fromAsset.
        switch (Language.getInstance().appLanguage()){
            case "en":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_EN_v0.27.pdf";
                break;
            case "cs":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_CEH_v0.27.pdf";
                break;
            case "fr":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_FRA_v0.27.pdf";
                break;
            case "da":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_DK_v0.26.pdf";
                break;
            case "fi":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_FIN_v0.26.pdf";
                break;
            case "de":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_DEU_v0.29.pdf";
                break;
            case "it":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_ITA_v0.26.pdf";
                break;
            case "nl":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_NL_v0.26.pdf";
                break;
            case "nb":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_NOR_v0.26.pdf";
                break;
            case "pl":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_PL_v0.28.pdf";
                break;
            case "pt":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_PTG_v0.26.pdf";
                break;
            case "ru":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_RUS_v0.27.pdf";
                break;
            case "es":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_ESP_v0.27.pdf";
                break;
            case "sv":
                pdfPath = "user_guide/DVR-H787-FRD_AppAndroid_SWE_v0.27.pdf";
                break;
            case "tr":
                pdfPath = "user_guide/DVR-H787-FRD_App_Android_TRK_v0.26.pdf";
                break;
        }
        // Initial zoom derived from the screen's aspect ratio
        double zoom = 16.2 / ((height*3.5)/(double) width);
        PDFView pdf = (PDFView) findViewById(R.id.pdf_viewer);
        pdf.fromAsset(pdfPath).load();
        // The zoom works out to 16.2 × width / (3.5 × height). A 1080×2400 portrait screen gives
        // 16.2 / (8400 / 1080) ≈ 2.08, and the same screen in landscape gives about 10.3.
        pdf.zoomTo((float) zoom);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after the base class has applied newConfig, and passes this activity to the
        // Language singleton.
        Language.getInstance().setLanguageAfterConfigChange(this);
    }
}
