package eu.garrodex.ciblesmart;

import android.webkit.WebView;

/** Pont CrqNativeCam : enregistré sous ce nom par MainActivity, qui n'appelle que son constructeur. */
public final class CamHttp {

    CamHttp(MainActivity act, WebView web) {
    }
}
