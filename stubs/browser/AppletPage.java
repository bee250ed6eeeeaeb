/*
 * Stand-in for a web page in a browser with the Java Plug-in, which no browser has today. It does
 * the browser's part and no more: it starts an applet in a window of its own with the page's
 * parameters, is the page's window object for the applet's JavaScript callbacks, which it prints
 * one a line as name(arg, ...) with JSON arguments, and passes the page's JavaScript calls, read
 * one a line from standard input as method(arg, ...), to the applet's public methods.
 *
 * java --limit-modules java.se,jdk.httpserver -cp target/classes browser.AppletPage CLASS name=value ...
 * The parameter cookie is the page's document.cookie.
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import net.sf.cymerel.JSON;
import netscape.javascript.JSObject;

public class AppletPage extends JSObject implements AppletStub, AppletContext {
    private final Applet applet;
    private final Map<String, String> parameters;
    private final JFrame frame;

    /** A page that holds the applet with the page's parameters */
    public AppletPage(Applet applet, Map<String, String> parameters) {
        this.applet = applet;
        this.parameters = parameters;
        applet.setStub(this);
        frame = new JFrame(applet.getClass().getSimpleName());
    }

    /** Puts the applet in a window of its own, then calls init() and start() */
    public void open() {
        frame.add(applet);
        frame.setSize(400, 150);
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }

    /** Shows a line of the page's output */
    protected void show(String line) {
        System.out.println(line);
    }

    /** The applet calls a JavaScript function of the page */
    public Object call(String methodName, Object... args) {
        String json = JSON.encode(args);
        show(methodName + "(" + json.substring(1, json.length() - 1) + ")");
        return null;
    }

    public Object getMember(String name) {
        if (!name.equals("document"))
            return null;
        return new JSObject() {
            public Object call(String methodName, Object... args) {
                return null;
            }

            public Object getMember(String member) {
                return member.equals("cookie") ? parameters.get("cookie") : null;
            }
        };
    }

    /** The page's JavaScript calls a public method of the applet, e.g. upload(true) */
    public Object callApplet(String line) throws Exception {
        int pos = line.indexOf('(');
        String name = line.substring(0, pos).trim();
        List<?> args = (List<?>) JSON.decode("[" + line.substring(pos + 1, line.lastIndexOf(')')) + "]");
        for (Method m : applet.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                try {
                    return m.invoke(applet, args.toArray());
                }
                catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    /** Leaves the page: stop() and destroy() */
    public void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new java.util.HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            int pos = args[i].indexOf('=');
            parameters.put(args[i].substring(0, pos), args[i].substring(pos + 1));
        }
        AppletPage page = new AppletPage((Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance(), parameters);
        page.open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty())
                continue;
            try {
                page.show(JSON.encode(page.callApplet(line)));
            }
            catch (Exception e) {
                page.show(e.toString());
            }
        }
        page.close();
        System.exit(0);
    }

    // AppletStub
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return null;
    }
}
