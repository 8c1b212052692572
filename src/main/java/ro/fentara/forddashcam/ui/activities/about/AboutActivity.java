/*
 * Shows the about screen: the app version, the SDL library version read from a string resource,
 * and buttons that open the open-source licence list, the user guide and a language picker.
 * Choosing a language and pressing the OK-labelled button stores the code, updates the resource
 * configuration and restarts this activity so its texts reload. The stored language is reapplied
 * on every start and every configuration change. Each click handler passes false to
 * PreventMulticlicks to block repeat taps; onResume, or for the language button a short delayed
 * task, passes true to allow them again.
 */
package ro.fentara.forddashcam.ui.activities.about;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fo.ion.ble_library.events.Event;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.velrario.util.Version;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.App_Ver;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

public class AboutActivity extends BaseActivity {
    private static final String TAG = "AboutActivity";
    private static final boolean D = true;

    TextView tvAPPVersionNr;
    TextView tvSDLversion;
    TextView tvLanguage;

    ImageButton ibLanguages;
    ImageButton ibManual;

    Button bLicenses;

    /**
     * Code of the row last tapped in the language dialog; null means the user confirmed without
     * tapping a row.
     */
    String languageCode;
    AlertDialog dialog;

    //region Set the activity content from a layout resource => onCreateView()
    @Override
    protected void onCreateView(Bundle savedInstanceState) {

    }
    //endregion

    //region Activity's LIFE CYCLE: onCreate(), onStart, onResume, onPause, onStop, onDestroy
    //region onCreate(), onStart, onResume
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (D) Logs.v(TAG, "+++ ON CREATE +++");
        super.onCreate(savedInstanceState);

        // Views are looked up only after setContentView; before it, findViewById would return
        // null.
        setContentView(R.layout.activity_about);
        tvAPPVersionNr = (TextView)findViewById(R.id.tvAPPVersionNr);
        tvAPPVersionNr.setText(getAppNameAndVersion());
        tvSDLversion = (TextView)findViewById(R.id.tvSDLversion);
        tvSDLversion.setText(getSDLVersion());
        tvLanguage  = (TextView)findViewById(R.id.tvLanguage);
        ibManual = (ImageButton)findViewById(R.id.ibManual);

        //Change the default capitalization style to NONE
        bLicenses = (Button)findViewById(R.id.bLicenses);
        bLicenses.setTransformationMethod (null);
        bLicenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks repeat taps before launching the licences screen; onResume allows them
                // again when the user comes back.
                PreventMulticlicks(bLicenses, false);
                // Opens the AboutLibraries licence activity with this app's name, icon and
                // version, and lets each library entry open its licence text in a dialog.
                new LibsBuilder()
                        .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withAboutIconShown(true)
                        .withAboutAppName(getString(R.string.app_name))
                        .withAboutVersionShown(true)
                        .withActivityTitle(getResources().getString(R.string.licenses))
                        .withAboutAppName(getResources().getString(R.string.app_name))
                        .withAboutDescription("<b>Example Recorder application use the following libraries.</b> <br /> You can see the details by clicking them.")
                        .withLicenseDialog(true)
                        .withLicenseShown(true)
                        .start(AboutActivity.this);
            }
        });

        TextView textview = new TextView(this);
        textview.setText(getResources().getString(R.string.language) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
        textview.setGravity(Gravity.CENTER);
        textview.setTextSize(20);

        ibLanguages = (ImageButton)findViewById(R.id.ibLanguages);
        ibLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks repeat taps; this button is allowed again 100 ms after the dialog is
                // shown, not in onResume.
                PreventMulticlicks(ibLanguages, false);
                showLanguageDialog(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object data) {
                        // Both dialog buttons report null, so safeStopService runs only if the
                        // handler is given non-null data.
                        if (data != null) {
                            getBinder().safeStopService();
                        }
                    }
                });
            }
        });

        ibManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks repeat taps before opening the user guide; onResume allows them again on
                // return.
                PreventMulticlicks(ibManual, false);
                gotoUserGuideViewController();
            }
        });
    }
    //endregion

    //region Auxiliary START
    public void setLocale(String lang) {
        // Stores the chosen code through Language, then makes it the locale of this app's resource
        // configuration.
        Language.getInstance().setAppLanguage(lang);

        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        // Replaces this activity with a new instance so every view is inflated again with strings
        // for the new locale; finish is called before the new instance is started.
        Intent refresh = new Intent(this, AboutActivity.class);
        finish();
        startActivity(refresh);
    }

    @Override
    protected void toolbarLogicImplementation(int actionBarHeight) {
        // The toolbar stays hidden on this screen whatever bar height is passed in.
        showToolbar(false);
    }


    //endregion Auxiliary STOP

    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder binder) {

    }

    @Override
    protected void onServiceUnbinded() {

    }

    //region Complete onStart() implementation for calls super. onStart()
    @Override
    public void onStart() {
        super.onStart();

        // Reapplies the stored language each time the activity becomes visible, after
        // super.onStart has run.
        Language.getInstance().setLanguageAfterConfigChange(this);
        if (D) Logs.v(TAG, "++ ON START ++");
    }
    //endregion

    //region Complete onResume() implementation for calls super. onResume()
    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D) Logs.v(TAG, "+ ON RESUME +");
        //This code it is for PreventMulticlicks on View
        PreventMulticlicks(bLicenses, true);
        // Only the licences and manual buttons are allowed again here; the languages button is
        // handled by the delayed task in showLanguageDialog.
        PreventMulticlicks(ibManual, true);
    }
    //endregion

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (D) Logs.v(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (D) Logs.v(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        if (D) Logs.v(TAG, "--- ON DESTROY ---");
        super.onDestroy();
    }
    //endregion

    //region onConfigurationChanged(), custom implementation, detect if an event is fired by application
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored language after each configuration change, in the same way onStart
        // does.
        Language.getInstance().setLanguageAfterConfigChange(this);

        Logs.v(TAG,"### onConfigurationChanged ###   newConfig= " + newConfig);
        if (newConfig.orientation ==  Configuration.ORIENTATION_PORTRAIT) Logs.v(TAG,"orientation direction =  ORIENTATION_PORTRAIT ");
        if (newConfig.orientation ==  Configuration.ORIENTATION_LANDSCAPE) Logs.v(TAG,"orientation direction =  ORIENTATION_LANDSCAPE ");
        // Flags on the binder that this activity is going through a configuration change.
        getBinder().setActivityIsChangingConfiguration(true);
    }
    //endregion

    //region Save your state with onSaveInstanceState()
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion

    //region Activity's menu: onCreateOptionsMenu(), onOptionsItemSelected()
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_template_activity, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Consumes the home button without navigating anywhere.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Intercept the Back button: onBackPressed()
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion

    //region Receiving a result from activity: onActivityResult()
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ,requestCode= " + requestCode + "Intent = " + data);
    }
    //endregion

    //region EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event messageEvent){
        // Receives each Event posted on EventBus while this activity is registered, on the main
        // thread, and only logs it.
        Logs.d(TAG, "eventOccured: " + messageEvent.toString());
    }
    //endregion

    //region Dialog need to move in view
    private void showLanguageDialog(final CompletationHandler completHndler){
        // Index of the current language in the languages array; a code not listed below leaves 0,
        // which preselects the first entry.
        int selectedOne = 0;
        // Reset each time the dialog opens so that a choice from an earlier dialog cannot be
        // applied again.
        languageCode = null;

        System.out.println(Language.getInstance().appLanguage());
        // For example, a current code of "fr" selects index 5, "Français"; this switch, the
        // languages array and the click switch below must keep the same order.
        switch (Language.getInstance().appLanguage()){

            case "cs":
                selectedOne = 0;
                break;
            case "da":
                selectedOne = 1; //case "da"
                break;
            case "de":
                selectedOne = 2; //case "de"
                break;
            case "en":
                selectedOne = 3; //case "en"
                break;
            case "es":
                selectedOne = 4; //case "es"
                break;
            case "fr":
                selectedOne = 5; //case "fr"
                break;
            case "it":
                selectedOne = 6; //case "it"
                break;
            case "nl":
                selectedOne = 7; //case "nl"
                break;
            case "nb":
                selectedOne = 8; //case "nb"
                break;
            case "pl":
                selectedOne = 9; //case "pl"
                break;
            case "pt":
                selectedOne = 10; //case "pt"
                break;
            case "ru":
                selectedOne = 11; //case "ru"
                break;
            case "fi":
                selectedOne = 12; //case "fi"
                break;
            case "sv":
                selectedOne = 13; //case "sv"
                break;
            case "tr":
                selectedOne = 14; //case "tr"
                break;
        }
        final TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.language) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(20);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Display names in index order; the position of each name is the mapping that both
        // switches depend on.
        final CharSequence[] languages = new CharSequence[] {"Čeština",
                "Dansk",
                "Deutsch",
                "English",
                "Español",
                "Français",
                "Italiano",
                "Nederlands",
                "Norsk",
                "Polski",
                "Português",
                "Русский",
                 "Suomi",
                 "Svenska",
                 "Türkçe"};

        alertDialog.setCustomTitle(textView)
                .setSingleChoiceItems(languages, selectedOne, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the tapped row's code; the dialog stays open and nothing is
                        // applied until the OK-labelled button is pressed.
                        switch(which){

                            case 0:
                                languageCode = "cs";
                                break;
                            case 1:
                                languageCode = "da";
                                break;
                            case 2:
                                languageCode = "de";
                                break;
                            case 3:
                                languageCode = "en";
                                break;
                            case 4:
                                languageCode = "es";
                                break;
                            case 5:
                                languageCode = "fr";
                                break;
                            case 6:
                                languageCode = "it";
                                break;
                            case 7:
                                languageCode = "nl";
                                break;
                            case 8:
                                languageCode = "nb";
                                break;
                            case 9:
                                languageCode = "pl";
                                break;
                            case 10:
                                languageCode = "pt";
                                break;
                            case 11:
                                languageCode = "ru";
                                break;
                            case 12:
                                languageCode = "fi";
                                break;
                            case 13:
                                languageCode = "sv";
                                break;
                            case 14:
                                languageCode = "tr";
                                break;
                        }
                    }
                }).setPositiveButton(getResources().getString(R.string.cancel_baseviewcontroller), new DialogInterface.OnClickListener() {
                    // The positive slot carries the cancel label: it only closes the dialog and
                    // reports null, so the language is left unchanged.
                    public void onClick(DialogInterface dialogObj, int which1) {

                    dialogObj.dismiss();
                    if (completHndler != null) {
                        completHndler.onTaskCompleted(null);
                    }
                }}).setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // The negative slot carries the OK label and applies the choice; setLocale
                    // finishes and restarts this activity even when the code is unchanged.
                    public void onClick(DialogInterface dialogObj, int which) {

                        System.out.println(languageCode);
                        if(languageCode != null){

                            setLocale(languageCode);
                        } else {

                            // When no row was tapped, the current language is applied again.
                            setLocale(Language.getInstance().appLanguage());
                        }

                        dialogObj.dismiss();
                        if (completHndler != null) {
                            // Runs after setLocale has already called finish, so the handler acts
                            // on a finishing activity.
                            completHndler.onTaskCompleted(null);
                        }

                    }
                }).show();
        // re-enable the languages button shortly after the dialog is shown
        new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            // The click handler blocked this button; this task allows taps again once the dialog
            // is on screen.
            PreventMulticlicks(ibLanguages, true);
        }
        }, 100);
    }

    private String getAppNameAndVersion(){
        String versionName      = App_Ver.getApplicationVersionName(AppHolder.getContext());
        int versionNumber   = App_Ver.getApplicationVersionCode(AppHolder.getContext());

        // Returns "v" followed by the version name only.
        return "v" + versionName;
    }

    private String getSDLVersion(){
        // The SDL library version comes from a string resource. It is parsed by the
        // VelraRio Version class and shown with a "v" in front.
        Version SDLVersion = new Version(getString(R.string.SDL_LIB_VERSION));
        return "v" + SDLVersion.toString();
    }
    //endregion

}
