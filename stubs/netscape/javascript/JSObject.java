/*
 * Stand-in for the browser's Java Plug-in API, which no browser has today: the page's JavaScript
 * objects as an applet sees them. Only the members that the applets call; the page stand-in,
 * browser.AppletPage, is the window object and hands itself to the applet as its context.
 */
package netscape.javascript;

import java.applet.Applet;

/** A JavaScript object of the page */
public abstract class JSObject {
    /** Calls a JavaScript method of this object */
    public abstract Object call(String methodName, Object... args);

    /** Returns a named member of this object */
    public abstract Object getMember(String name);

    /** Returns the window object of the page that holds the applet */
    public static JSObject getWindow(Applet applet) {
        return (JSObject) applet.getAppletContext();
    }
}
