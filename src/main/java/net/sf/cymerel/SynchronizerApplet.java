/*
 * Runs as a browser-hosted Swing applet that lets page script pick a local directory, compare it
 * with a remote URL and push changes, reporting back by calling named JavaScript functions on the
 * page window. init reads the page parameters and cookies. selectLocalRoot, scan and sync each
 * claim one shared status slot, do their work on a new thread inside a privileged block, and reset
 * the slot to NONE in a finally block, so only one of them runs at a time. Synchronizer progress
 * reaches the page through progressOccurred, which picks the scan or sync callback from the
 * current status. The file content methods read and write files beneath the chosen root, and
 * return null or false when no root is selected.
 */
package net.sf.cymerel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import netscape.javascript.JSObject;

public class SynchronizerApplet extends JApplet implements ProgressListener {

    private static final long serialVersionUID = 1L;
    /**
     * While the status is not NONE, selectLocalRoot, scan and sync return false at once instead of
     * starting work.
     */
    private static enum Status {NONE, SELECTING, SCANNING, SYNCING };
    /**
     * Every callback and the cookie read go through this page window object; it stays null if init
     * fails before getWindow.
     */
    private JSObject window;
    private JLabel target;
    /**
     * Only the chooser in doSelectLocalRoot sets this; scan refuses to start while it is null.
     */
    private File localRoot;
    private URL remoteRoot;
    /**
     * Stays null when the parameter is absent or does not compile, and is then passed to the
     * Synchronizer as null.
     */
    private Pattern excludePattern;
    /**
     * Maps cookie names to values from document.cookie; only PHPSESSID is read back, and it is
     * forwarded to the Synchronizer.
     */
    private Map<String, String> cookieMap;
    private Status status;

    /**
     * Default JavaScript function names; init may replace each one from an applet parameter of the
     * same name, except the selection callback.
     */
    private String errorCallback;
    private String selectResultCallback;
    private String scanProgressCallback;
    private String scanResultCallback;
    private String syncProgressCallback;
    private String syncResultCallback;

    public SynchronizerApplet() {
        localRoot = null;
        remoteRoot = null;
        excludePattern = null;
        cookieMap = new HashMap<String, String>();
        status = Status.NONE;
        errorCallback = "showError";
        selectResultCallback = "showLocalRoot";
        scanProgressCallback = "showScanProgress";
        scanResultCallback = "showScanResult";
        syncProgressCallback = "showSyncProgress";
        syncResultCallback = "showSyncResult";
    }

    @Override
    public void init() {
        String label = "Drag and Drop Files Here";

        // Try to put on Office 2003 look & feel.  If that doesn't work,
        // try Nimbus.  And if even that doesn't work, then go with the
        // default.
        try {
          UIManager.setLookAndFeel("org.fife.plaf.Office2003.Office2003LookAndFeel");
        } catch (Exception e1) {
          try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
          } catch (Exception e) {
            try {
              UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception e2) {}
          }
        }

        getContentPane().setLayout(new BorderLayout());
        target = new JLabel(label);
        target.setVerticalAlignment(SwingConstants.CENTER);
        target.setHorizontalAlignment(SwingConstants.CENTER);
        target.setBorder(new LineBorder(Color.black));
        target.setOpaque(true);
        getContentPane().add(target, BorderLayout.CENTER);

        try {
            // The window must be fetched first because getCookies reads document.cookie through
            // it.
            window = JSObject.getWindow(this);
            getCookies();

            // A missing or malformed root parameter throws here and jumps to the catch below, so
            // none of the callback overrides after it are applied.
            remoteRoot = new URL(getParameter("root"));

            if (getParameter("excludePattern") != null && getParameter("excludePattern") != "") {
                // The pattern is wrapped so it must match a whole string, e.g. the parameter "a|b"
                // becomes ^(a|b)$, which matches "a" but not "ab".
                try { excludePattern = Pattern.compile("^(" + getParameter("excludePattern") + ")$"); }
                catch (Exception e) {}
            }

            if (getParameter("showError") != null) errorCallback = getParameter("showError");
            // The selection callback name comes from the parameter named setLocalRoot, not
            // showLocalRoot.
            if (getParameter("setLocalRoot") != null) selectResultCallback = getParameter("setLocalRoot");
            if (getParameter("showScanProgress") != null) scanProgressCallback = getParameter("showScanProgress");
            if (getParameter("showScanResult") != null) scanResultCallback = getParameter("showScanResult");
            if (getParameter("showSyncProgress") != null) syncProgressCallback = getParameter("showSyncProgress");
            if (getParameter("showSyncResult") != null) syncResultCallback = getParameter("showSyncResult");
        }
        catch (Exception e) { window.call("showError", e.getMessage()); }
    }

    /**
     * Splits the cookie string on ';' and each piece at its first '='. The name is trimmed but the
     * value is kept as is, e.g. "a=1; PHPSESSID=x=y" gives "a" to "1" and "PHPSESSID" to "x=y".
     * Pieces with no '=' or starting with '=' are skipped, and a later duplicate name overwrites
     * an earlier one.
     */
    private void getCookies() {
        JSObject document = (JSObject)window.getMember("document");
        String cookies = (String)document.getMember("cookie");

        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                int pos = cookie.indexOf('=');

                if (pos > 0) {
                    cookieMap.put(cookie.substring(0, pos).trim(), cookie.substring(pos + 1));
                }
            }
        }
    }

    /**
     * Returns true as soon as the selector thread starts, before the dialog is shown; the chosen
     * path reaches the page later through the selection callback. With doSync set and a directory
     * approved, a scan of the whole root follows; its result and any exception are ignored here.
     */
    public boolean selectLocalRoot(boolean doSync) {
        synchronized(this) {
            if (status != Status.NONE) return false;
            status = Status.SELECTING;
        }

        Runnable selector = new Runnable() {
            public void run() {
                boolean selected = false;
                try { selected = doSelectLocalRoot(); }
                finally { synchronized(SynchronizerApplet.this) { status = Status.NONE; } }

                // The status is reset before the scan is queued; otherwise scan would still see
                // SELECTING and return false.
                if (selected && doSync) SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try { scan(); } catch (Exception e) {}
                    }
                });
            }
        };
        new Thread(selector).start();

        return true;
    }

    /**
     * Shows a directory-only chooser under privilege, opening in the directory from the localroot
     * cookie when that still exists. Approving stores the choice in localRoot and reports it;
     * cancelling keeps any previous root, makes no callback and returns false.
     */
    private boolean doSelectLocalRoot() {
        File selected = AccessController.doPrivileged(new PrivilegedAction<File>() {
            public File run() {
                JFileChooser chooser = new JFileChooser();

                // load root path from cookie
                if (cookieMap.containsKey("localroot") && new File(cookieMap.get("localroot")).isDirectory()) {
                    chooser.setCurrentDirectory(new File(cookieMap.get("localroot")));
                }

                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                if (chooser.showOpenDialog(SynchronizerApplet.this) == JFileChooser.APPROVE_OPTION) {
                    localRoot = chooser.getSelectedFile();
                    return localRoot;
                }

                return null;
            }
        });

        if (selected != null) {
            // This callback runs on the selector thread, not the Swing event thread.
            window.call(selectResultCallback, localRoot.getPath());
        }
        return selected != null;
    }

    /**
     * Gives an empty string rather than null when no root has been chosen.
     */
    public String getLocalRoot() {
        return (localRoot != null ? localRoot.getPath() : "");
    }

    public boolean scan() throws Exception {
        return scan("");
    }

    /**
     * The dir argument is a path relative to the root, with "" meaning the root itself, as scan()
     * passes. Returns false if busy or if no root is chosen; otherwise the entries arrive later
     * through the scan result callback.
     */
    public boolean scan(final String dir) throws Exception {
        synchronized (this) {
            if (status != Status.NONE || localRoot == null) return false;
            status = Status.SCANNING;
        }

        new Thread(new Runnable() {
            public void run() {
                try { doScan(dir); }
                finally { synchronized(SynchronizerApplet.this) { status = Status.NONE; } }
            }
        }).start();

        return true;
    }

    /**
     * A new Synchronizer is built for each scan, with the exclude pattern, the session cookie as
     * "PHPSESSID=value" or an empty string, and this applet as progress listener. If building or
     * scanning throws, the error callback is queued and an empty list is returned, so the result
     * callback still fires for dir.
     */
    private void doScan(final String dir) {
        try {
            List<Synchronizer.Entry> entries = AccessController.doPrivileged(new PrivilegedAction<List<Synchronizer.Entry>>() {
                public List<Synchronizer.Entry> run() {
                    try {
                        String cookies = cookieMap.containsKey("PHPSESSID") ? "PHPSESSID=" + cookieMap.get("PHPSESSID") : "";
                        Synchronizer synchronizer = new Synchronizer(localRoot, remoteRoot, excludePattern, cookies);
                        synchronizer.addProgressListener(SynchronizerApplet.this);
                        return synchronizer.scan(dir);
                    }
                    catch (Exception e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() { window.call(errorCallback, e.getMessage()); }
                        });
                        return new ArrayList<Synchronizer.Entry>();
                    }
                }
            });
            // The result goes out directly from the worker thread, while errors are queued on the
            // event thread.
            window.call(scanResultCallback, dir, JSON.encode(entries));
        }
        catch (final Exception e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() { window.call(errorCallback, e.getMessage()); }
            });
        }
    }

    /**
     * The status is read on the calling thread and captured, so the event is routed by the state
     * at the moment it was raised even if the worker resets it before the queued runnable runs.
     * Events raised while the status is NONE or SELECTING are dropped.
     */
    public void progressOccurred(final ProgressEvent event) {
        final Status status = this.status;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (status == Status.SCANNING) {
                    window.call(scanProgressCallback,
                        event.getProgress(), event.getTotal(), event.getPercent());
                }
                else if (status == Status.SYNCING) {
                    window.call(syncProgressCallback,
                        event.getProgress(), event.getTotal(), event.getPercent());
                }
            }
        });
    }

    /**
     * Reads the whole file as UTF-8 in chunks of 65536 characters. Any failure, such as a path
     * outside the root, a missing file or no root chosen, returns null.
     */
    public String getLocalFileContent(final String path) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                Reader r = null;

                try {
                    r = new InputStreamReader(new FileInputStream(
                        resolveLocalFile(path)), "UTF-8");
                    int len;
                    StringBuilder sb = new StringBuilder();
                    char[] cb = new char[65536];
                    while ((len = r.read(cb)) >= 0) sb.append(cb, 0, len);
                    return sb.toString();
                }
                catch (Exception e) { return null; }
                finally { if (r != null) try { r.close(); } catch (IOException e) {} }
            }
        });
    }

    /**
     * Reads 54 bytes at a time and encodes each read separately, ending each with CRLF. When a
     * read fills the buffer it encodes to 72 characters with no padding; e.g. a 100-byte file read
     * as 54 then 46 bytes gives lines of 72 and 64 characters. An empty file gives an empty
     * string.
     */
    public String getLocalFileContentBase64(final String path) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                InputStream in = null;

                try {
                    in = new FileInputStream(resolveLocalFile(path));

                    int len;
                    StringBuilder sb = new StringBuilder();
                    byte[] buf = new byte[54];
                    while ((len = in.read(buf)) >= 0) {
                        sb.append(Base64Encoder.encode(buf, 0, len)).append("\r\n");
                    }
                    return sb.toString();
                }
                catch (Exception e) { return null; }
                finally { if (in != null) try { in.close(); } catch (IOException e) {} }
            }
        });
    }

    /**
     * Creates or truncates the file and writes the content as UTF-8. Parent directories are not
     * created, so a missing one makes it return false, as does null content or a path outside the
     * root.
     */
    public boolean setLocalFileContent(final String path, final String content) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                Writer w = null;

                try {
                    w = new OutputStreamWriter(new FileOutputStream(
                        resolveLocalFile(path)), "UTF-8");
                    w.write(content);
                    return true;
                }
                catch (Exception e) { return false; }
                finally { if (w != null) try { w.close(); } catch (IOException e) {} }
            }
        });
    }

    /**
     * Both the root and root plus path are made canonical, which resolves ".." and links, and only
     * the root itself or a path under it is accepted. With root /home/u/site, "a/../b.txt" becomes
     * /home/u/site/b.txt and is returned, while "../site2/x" becomes /home/u/site2/x and is
     * rejected.
     */
    private File resolveLocalFile(String path) throws IOException {
        File base = localRoot.getCanonicalFile();
        File file = new File(localRoot, path).getCanonicalFile();
        // The separator is appended so a sibling such as /home/u/site2 does not pass the prefix
        // test for /home/u/site; a root that already ends in one, such as "/", gets no second
        // separator.
        String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        if (!file.equals(base) && !file.getPath().startsWith(prefix)) {
            throw new IOException("Path is outside the local root: " + path);
        }
        return file;
    }

    /**
     * Takes a JSON list of actions and a comment under the same single-operation rule; the outcome
     * arrives later through the sync result callback.
     */
    public boolean sync(final String syncActionJSON, final String comment) throws Exception {
        synchronized (this) {
            if (status != Status.NONE) return false;
            status = Status.SYNCING;
        }

        new Thread(new Runnable() {
            public void run() {
                try { doSync(syncActionJSON, comment); }
                finally { synchronized(SynchronizerApplet.this) { status = Status.NONE; } }
            }
        }).start();

        return true;
    }

    /**
     * Each decoded object needs an action naming a Synchronizer.Action constant, a path and a
     * numeric size. A missing key, an unknown name or a non-numeric size throws before any
     * transfer and is reported through the error callback. No exclude pattern is given to this
     * Synchronizer. If it throws, the page gets the error and then a true result, since the failed
     * list is empty.
     */
    private void doSync(final String syncActionJSON, final String comment) {
        try {
            final List<Map<String, Object>> syncActionObjects = (List<Map<String, Object>>) JSON.decode(syncActionJSON);
            final List<Synchronizer.SyncAction> syncActions = new ArrayList<Synchronizer.SyncAction>();

            for (Map<String, Object> sao : syncActionObjects) {
                Synchronizer.Action action = Synchronizer.Action.valueOf(sao.get("action").toString());
                String path = sao.get("path").toString();
                Long size = ((Number)sao.get("size")).longValue();
                syncActions.add(new Synchronizer.SyncAction(action, path, size));
            }

            List<Synchronizer.SyncAction> failedActions = AccessController.doPrivileged(new PrivilegedAction<List<Synchronizer.SyncAction>>() {
                public List<Synchronizer.SyncAction> run() {
                    try {
                        String cookies = cookieMap.containsKey("PHPSESSID") ? "PHPSESSID=" + cookieMap.get("PHPSESSID") : "";
                        Synchronizer synchronizer = new Synchronizer(localRoot, remoteRoot, cookies);
                        synchronizer.addProgressListener(SynchronizerApplet.this);
                        return synchronizer.sync(syncActions, comment);
                    }
                    catch (Exception e) {
                        window.call(errorCallback, e.getMessage());
                        return new ArrayList<Synchronizer.SyncAction>();
                    }
                }
            });
            // The page gets the JSON list of failed actions, or true when none failed.
            window.call(syncResultCallback, failedActions.size() > 0 ? JSON.encode(failedActions) : true);
        }
        catch (final Throwable e) {
            window.call(errorCallback, e.getMessage());
        }
    }
}
