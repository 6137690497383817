package eu.garrodex.ciblesmart;

/**
 * Règle pure de service depuis l'APK : le hash de l'APK doit égaler celui du manifeste en ligne,
 * aucun paramètre refusé ne doit être présent, et la version demandée (v), si elle est donnée,
 * doit correspondre à celle du manifeste. Pur Java : testable en local.
 */
final class PackRule {
    private PackRule() {
    }

    /**
     * The hashes must be non-null and equal. When both the requested and the expected version
     * exist, they must match. gate true always refuses.
     */
    static boolean serve(String apkHash, String liveHash, String requested, String expected, boolean gate) {
        return !gate && apkHash != null && liveHash != null && apkHash.equals(liveHash)
            && (requested == null || expected == null || requested.equals(expected));
    }

    /** Clé du chemin du pack : "/file" → "file", "/" → "" (accueil). */
    static String key(String path) {
        if (path == null || path.isEmpty() || path.equals("/")) return "";
        return path.charAt(0) == '/' ? path.substring(1) : path;
    }
}
