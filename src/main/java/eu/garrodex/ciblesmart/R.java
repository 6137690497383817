package eu.garrodex.ciblesmart;

/** Identifiants des ressources : nom de l'application et icônes. */
public final class R {
    public static final class string { public static final int app_name = 0x7f020000; }
    public static final class drawable {
        public static final int icon  = 0x7f010000; // icône de l'application
        public static final int notif = 0x7f010001; // icône des notifications
    }
}
