/*
 * Keeps one shared UI language for the app and a separate language used for SDL strings. The first
 * getInstance builds the object from PrefsHelper settings. If the system language differs from the
 * last one seen, it replaces the stored app language. The result is written back through commit
 * and applied to the application Context's resources and the default Locale. setAppLanguage and
 * checkIfSystemLanguageWasChanged share this apply-then-commit path, falling back to "en" for
 * codes outside availableLanguages. setSdlLanguage only changes the in-memory SDL language that
 * sdlStringForKey reads.
 */
package ro.fentara.forddashcam.models.language;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.preferences.PrefsHelper;
import ro.fentara.forddashcam.sdl_velrario.SDL_LANGUAGE_MAPPING;

public class Language {

        private static String TAG = "Language";
        private final static String DEFAULT_LANGUAGE = "en";
        private static Language sInstance;
        /**
         * Codes that setAppLanguage, setSdlLanguage and getSystemLanguage match against; any other
         * code becomes "en".
         */
        public final String[] availableLanguages = {"en", "cs", "fr", "da", "fi", "de", "it", "nl", "nb", "pl", "pt", "ru", "es", "sv", "tr"};
        private boolean _debugON;
        private boolean _onlyAPPLanguage;
        private String _appLanguage;
        /**
         * Held only in memory; commit never stores it.
         */
        private String _sdlLanguage;
        /**
         * The system language seen last, compared with the current one to detect a device language
         * change.
         */
        private String _lastSystemLanguage;

        private Language() {

            String appLanguage = PrefsHelper.getInstance().getLanguage();
            boolean debugON = PrefsHelper.getInstance().getDebugON();
            boolean onlyAPPLanguage = PrefsHelper.getInstance().getOnlyAPPLanguage();
            String lastSystemLanguage = PrefsHelper.getInstance().getLastSystemLanguage();
            String currentSystemLanguage = getSystemLanguage();

            // No stored system language means a first run, so the app language starts as the
            // current system language.
            if (lastSystemLanguage == null) {
                appLanguage = currentSystemLanguage;
                lastSystemLanguage = appLanguage;
            }

            // a changed system language overrides the stored app language
            if (lastSystemLanguage != null && !lastSystemLanguage.equals(currentSystemLanguage)) {
                // Example: stored last system language "de", device now "fr": the app language
                // becomes "fr" even if the user had picked another.
                lastSystemLanguage = currentSystemLanguage;
                appLanguage = currentSystemLanguage;
            }

            _debugON = debugON;
            _onlyAPPLanguage = onlyAPPLanguage;
            _appLanguage = appLanguage;
            _sdlLanguage = DEFAULT_LANGUAGE; // default until the SDL language is set
            _lastSystemLanguage = lastSystemLanguage;

            Logs.d( "App language = " + _appLanguage);
            // Persists the reconciled values before applying them, so the next start compares
            // against the current system language.
            commit();
            applyCurrentSelectedLanguage();
        }

        /**
         * Lazily creates the instance under the class lock; the first call reads PrefsHelper and
         * updates the AppHolder context's resources, so both must be usable by then.
         */
        public synchronized static Language getInstance() {
            if (sInstance == null) {
                sInstance = new Language();
            }

            return sInstance;
        }

        public String sdlStringForKey(int stringId) {

            String sdlStr = "";
            // Built from the SDL language, which is "en" until setSdlLanguage runs.
            Locale myLocale = new Locale(sdlLanguage());

            if (Build.VERSION.SDK_INT >= 17) {
                // A copy of the configuration is localized, so the app's own resources keep the
                // app language.
                Configuration conf = new Configuration(AppHolder.getContext().getResources().getConfiguration());
                conf.setLocale(myLocale);
                Context localizedContext = AppHolder.getContext().createConfigurationContext(conf);
               sdlStr = localizedContext.getText(stringId).toString();
            }else{
                Resources res = AppHolder.getContext().getResources();
                Configuration conf = res.getConfiguration();
                // Older APIs change the shared configuration in place, so the saved locale is put
                // back after the lookup.
                Locale savedLocale = conf.locale;
                conf.locale = myLocale;
                res.updateConfiguration(conf, null);

                sdlStr= res.getString(stringId);

                conf.locale = savedLocale;
                res.updateConfiguration(conf, null);
            }

            return sdlStr;
        }
        public String appLanguage() {
            return _appLanguage;
        }
        public String sdlLanguage() {
            return _sdlLanguage;
        }

        /**
         * getSystemLanguage reads the system resources' locale, which applyCurrentSelectedLanguage
         * does not overwrite within this process.
         */
        public void checkIfSystemLanguageWasChanged() {

            // follow the system language when it changed since the last check
            String systemLang = getSystemLanguage();
            if (!systemLang.equals(_lastSystemLanguage)) {

                setAppLanguage(systemLang);
                _lastSystemLanguage = systemLang;
            }
        }

        public void setAppLanguage(String lang) {
            // Example: "de" is kept, while "ja" or null falls back to "en".
            if (Arrays.asList(availableLanguages).contains(lang)) {
                _appLanguage = lang;
            } else {
                _appLanguage = DEFAULT_LANGUAGE;
            }
            // Applies the language to resources first, then persists it with the other settings.
            applyCurrentSelectedLanguage();
            commit();
        }

        /**
         * Sets only the in-memory SDL language; nothing here calls commit.
         */
        public void setSdlLanguage(String sdlLanguage) {

            Logs.v( TAG,  "Language setSdlLanguage()_______sdl encoded>>>>>>>>>>>>>>>: " + sdlLanguage);

            List<String> avLangList = Arrays.asList(availableLanguages);
            SDL_LANGUAGE_MAPPING sdlMappedEncode = SDL_LANGUAGE_MAPPING.valueFromSdlLangCode(sdlLanguage);

            // The SDL-side code is translated to an Android language code; a null mapping or a
            // code outside availableLanguages gives "en".
            if (sdlMappedEncode != null && avLangList.contains(sdlMappedEncode.getAndroidLangEncode())) {
                _sdlLanguage = sdlMappedEncode.getAndroidLangEncode();
            } else {
                _sdlLanguage = DEFAULT_LANGUAGE;
            }

            // if only the app language is wanted, use it for sdl too
            if (_onlyAPPLanguage) {
                _sdlLanguage = _appLanguage;
            }

            Logs.v( TAG,  "Language setSdlLanguage()<<<<<<<<<<<<<<: decoded android: " + _sdlLanguage);
        }

        public void setDebugON(boolean debugON) {
            _debugON = debugON;
            commit();
        }

        /**
         * Persisted at once, but _sdlLanguage keeps its value until the next setSdlLanguage call
         * reads the flag.
         */
        public void setOnlyAPPLanguage(boolean onlyAPPLanguage){
            _onlyAPPLanguage = onlyAPPLanguage;
            commit();
        }

        /**
         * Compares the language of the system-wide locale, ignoring case, against
         * availableLanguages; for example, "fr" gives "fr" and "ja" gives "en".
         */
        private String getSystemLanguage() {
            String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();

            for (String lang : availableLanguages) {
                if (systemLanguage.toLowerCase().equals(lang.toLowerCase())) {
                    return lang;
                }
            }

            return DEFAULT_LANGUAGE;
        }

        /**
         * Writes the app language, both flags and the last system language to PrefsHelper; the SDL
         * language is not stored.
         */
        private void commit() {
            PrefsHelper.getInstance().setLanguage(_appLanguage);
            PrefsHelper.getInstance().setDebugON(_debugON);
            PrefsHelper.getInstance().setOnlyAPPLanguage(_onlyAPPLanguage);
            PrefsHelper.getInstance().setLastSystemLanguage(_lastSystemLanguage);


        }

        /**
         * Returns resources for desiredLocale from a context built on a copied configuration,
         * leaving the passed context's configuration unchanged.
         */
        Resources getLocalizedResources(Context context, Locale desiredLocale) {
            Configuration conf = context.getResources().getConfiguration();
            conf = new Configuration(conf);
            conf.setLocale(desiredLocale);
            Context localizedContext = context.createConfigurationContext(conf);
            return localizedContext.getResources();
        }

        /**
         * Sets the JVM default Locale and rewrites the application Context's resource
         * configuration in place, so later lookups through that context use the app language.
         */
        public void applyCurrentSelectedLanguage() {
            Locale locale = new Locale(_appLanguage);
            Locale.setDefault(locale);

            Configuration configuration = AppHolder.getContext().getResources().getConfiguration();
            // Uses setLocale on N and later, and the deprecated locale field on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setSystemLocale(configuration, locale);
            } else {
                setSystemLocaleLegacy(configuration, locale);
            }
            AppHolder.getContext().getResources().updateConfiguration(configuration, AppHolder.getContext().getResources().getDisplayMetrics());
        }

        @SuppressWarnings("deprecation")
        private void setSystemLocaleLegacy(Configuration config, Locale locale) {
            config.locale = locale;
        }

        @TargetApi(Build.VERSION_CODES.N)
        private void setSystemLocale(Configuration config, Locale locale) {
            config.setLocale(locale);
        }

        /**
         * Repeats applyCurrentSelectedLanguage for the given context, e.g. after its configuration
         * was reset; display metrics still come from the application context.
         */
        public void setLanguageAfterConfigChange(Context mContext) {

            Locale locale = new Locale(Language.getInstance().appLanguage());
            Locale.setDefault(locale);
            Configuration configuration = mContext.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setSystemLocale(configuration, locale);
            } else {
                setSystemLocaleLegacy(configuration, locale);
            }

            mContext.getResources().updateConfiguration(configuration, AppHolder.getContext().getResources().getDisplayMetrics());

        }


    }
