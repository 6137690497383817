package eu.garrodex.ciblesmart;

import android.net.Uri;

import java.util.Locale;

/** Langue de l'appareil (français, anglais, néerlandais, allemand ; anglais pour les autres)
 *  et adresse d'accueil. */
final class L {

    private L() {
    }

    /** Code de la langue de l'appareil : fr, en, nl ou de. */
    static String code() {
        String l = Locale.getDefault().getLanguage();
        return l.equals("fr") || l.equals("nl") || l.equals("de") ? l : "en";
    }

    /** Le texte dans la langue de l'appareil. */
    static String t(String fr, String en, String nl, String de) {
        switch (code()) {
            case "fr": return fr;
            case "nl": return nl;
            case "de": return de;
            default: return en;
        }
    }

    static String home() {
        return MainActivity.HOME;
    }

    /** Vrai pour la clé du pack (PackRule.key du chemin) de l'adresse d'accueil. */
    static boolean isHomeKey(String key) {
        return PackRule.key(Uri.parse(home()).getPath()).equals(key);
    }

    /** Étiquette BCP 47 de la page pour la reconnaissance ; la langue de l'appareil sans étiquette. */
    static String speechLang(String lang) {
        return lang == null || lang.trim().isEmpty() ? Locale.getDefault().toLanguageTag() : lang.trim();
    }

    /** La même langue, en Locale pour la synthèse vocale. */
    static Locale speechLocale(String lang) {
        return Locale.forLanguageTag(speechLang(lang));
    }
}
