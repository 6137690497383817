// Stand-in for the WebView provider's view delegate, which Robolectric lacks (its WebView
// keeps no size and refuses every requestFocus): a Robolectric shadow that gives
// WebView.setFrame and WebView.requestFocus the plain View behaviour, as the provider does, and
// keeps every script handed to evaluateJavascript, in order, for the page's side to read.
// Everything else stays Robolectric's ShadowWebView.
package eu.garrodex.ciblesmart.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowWebViewDelegate extends ShadowWebView {

    @RealObject private WebView realView;

    /** The scripts the app sent the page, oldest first. */
    public final List<String> scripts = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(AsView.class, realView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return reflector(AsView.class, realView).requestFocus(direction, previouslyFocusedRect);
    }

    @ForType(View.class)
    interface AsView {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);
    }
}
