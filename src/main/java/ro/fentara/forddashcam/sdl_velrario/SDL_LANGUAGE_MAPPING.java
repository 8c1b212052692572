package ro.fentara.forddashcam.sdl_velrario;

/**
 * Head-unit language codes ("EN-US", "DE-DE", ...) and the app language each one is shown in.
 * Regional variants map to the same app language, and Norwegian ("NO-NO") to "nb".
 */
public enum SDL_LANGUAGE_MAPPING
{
    EN_US("EN-US", "en"),
    EN_GB("EN-GB", "en"),
    EN_AU("EN-AU", "en"),
    EN_IN("EN-IN", "en"),
    EN_SA("EN-SA", "en"),
    CS_CZ("CS-CZ", "cs"),
    FR_FR("FR-FR", "fr"),
    FR_CA("FR-CA", "fr"),
    DA_DK("DA-DK", "da"),
    FI_FI("FI-FI", "fi"),
    DE_DE("DE-DE", "de"),
    IT_IT("IT-IT", "it"),
    NL_NL("NL-NL", "nl"),
    NL_BE("NL-BE", "nl"),
    NO_NO("NO-NO", "nb"),
    PL_PL("PL-PL", "pl"),
    PT_PT("PT-PT", "pt"),
    PT_BR("PT-BR", "pt"),
    RU_RU("RU-RU", "ru"),
    ES_ES("ES-ES", "es"),
    ES_MX("ES-MX", "es"),
    SV_SE("SV-SE", "sv"),
    TR_TR("TR-TR", "tr");

    private final String sdlLangCode;
    private final String androidLangEncode;

    SDL_LANGUAGE_MAPPING(String sdlLangCode, String androidLangEncode) {
        this.sdlLangCode = sdlLangCode;
        this.androidLangEncode = androidLangEncode;
    }

    /**
     * The mapping for a head-unit code, or null for a language the app does not have (or null).
     */
    public static SDL_LANGUAGE_MAPPING valueFromSdlLangCode(String sdlLangCode) {
        for (SDL_LANGUAGE_MAPPING mapping : values()) {
            if (mapping.sdlLangCode.equals(sdlLangCode)) {
                return mapping;
            }
        }
        return null;
    }

    public String getAndroidLangEncode() {
        return androidLangEncode;
    }
}
