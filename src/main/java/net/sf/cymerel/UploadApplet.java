/*
 * Runs as a browser-hosted applet that collects local files and directories, picked with a chooser
 * or dropped onto its label, and uploads them to a remote URL, reporting to page script through
 * named JavaScript functions. The pending files live in a synchronized insertion-ordered set that
 * selectLocalFiles, drop and removeLocalFile change, and upload works on a copy of it.
 * selectLocalFiles and upload share one status slot so only one of them runs at a time, each on
 * its own thread and each resetting the slot in a finally block; drop and removeLocalFile do not
 * check it. init announces readiness through the init callback once setup succeeds.
 */
package net.sf.cymerel;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import netscape.javascript.JSObject;

public class UploadApplet extends Applet implements ProgressListener, DropTargetListener {

    private static final long serialVersionUID = 1L;
    /**
     * While the status is not NONE, selectLocalFiles and upload return false at once.
     */
    private static enum Status { NONE, SELECTING, UPLOADING };

    private JSObject window;
    private JLabel target;

    private URL remoteRoot;
    /**
     * Sent with every file in an upload; setComment keeps it from being null.
     */
    private String comment;
    /**
     * Changed from the chooser thread, from drops on the event thread and from page calls, hence
     * the synchronized wrapper. Insertion order is the upload order, and File.equals compares
     * paths, so the same path is held once.
     */
    private Set<File> filesToUpload;
    private Map<String, String> cookieMap;
    private Status status;

    private String initCallback;
    private String errorCallback;
    private String selectResultCallback;
    private String uploadProgressCallback;
    private String uploadResultCallback;

    public UploadApplet() {
        remoteRoot = null;
        comment = "";
        filesToUpload = Collections.synchronizedSet(new LinkedHashSet<File>());
        cookieMap = new HashMap<String, String>();
        status = Status.NONE;

        initCallback = "showUpload";
        errorCallback = "showError";
        selectResultCallback = "showSelectResult";
        uploadProgressCallback = "showUploadProgress";
        uploadResultCallback = "showUploadResult";
    }

    @Override
    public void init() {
        String label = "Drag and drop files here";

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

        setLayout(new BorderLayout());
        target = new JLabel(label);
        target.setVerticalAlignment(SwingConstants.CENTER);
        target.setHorizontalAlignment(SwingConstants.CENTER);
        target.setBorder(new LineBorder(Color.black));
        target.setOpaque(true);
        target.setEnabled(true);
        add(target, BorderLayout.CENTER);

        try {
            // Registers this applet to receive drop events on the label.
            new DropTarget(target, this);
            window = JSObject.getWindow(this);
            getCookies();

            // A missing or malformed root throws, puts the error text in the label, and skips the
            // callback overrides and the init callback.
            remoteRoot = new URL(getParameter("root"));

            if (getParameter("showError") != null) errorCallback = getParameter("showError");
            if (getParameter("showUpload") != null) initCallback = getParameter("showUpload");
            if (getParameter("showSelectResult") != null) selectResultCallback = getParameter("showSelectResult");
            if (getParameter("showUploadProgress") != null) uploadProgressCallback = getParameter("showUploadProgress");
            if (getParameter("showUploadResult") != null) uploadResultCallback = getParameter("showUploadResult");

            // Queued on the event thread, so the page is told only after init has returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() { window.call(initCallback); }
            });
        }
        catch (Exception e) { target.setText("Error: " + e.getMessage()); }
    }

    /**
     * Same cookie parsing as in SynchronizerApplet, e.g. "PHPSESSID=abc; lang=en" gives
     * "PHPSESSID" to "abc" and "lang" to "en"; names are trimmed, values are not, and pieces
     * without a name are skipped.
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
     * Null is stored as an empty string so uploads never pass a null comment.
     */
    public void setComment(String comment) {
        this.comment = (comment != null ? comment : "");
    }

    /**
     * Returns true as soon as the selector thread starts; chosen files are reported later. Only
     * files not already queued are added and reported, one callback call per path, and cancelling
     * reports nothing.
     */
    public boolean selectLocalFiles() {
        synchronized(this) {
            if (status != Status.NONE) return false;
            status = Status.SELECTING;
        }

        Runnable selector = new Runnable() {
            public void run() {
                try {
                    List<String> paths = AccessController.doPrivileged(new PrivilegedAction<List<String>>() {
                        public List<String> run() {
                            List<String> paths = new ArrayList<String>();

                            JFileChooser chooser = new JFileChooser();
                            chooser.setMultiSelectionEnabled(true);
                            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

                            if (chooser.showOpenDialog(UploadApplet.this) == JFileChooser.APPROVE_OPTION) {
                                File[] files = chooser.getSelectedFiles();

                                for (File file : files) {
                                    if (!filesToUpload.contains(file)) {
                                        filesToUpload.add(file);
                                        paths.add(file.getPath());
                                    }
                                }
                            }

                            return paths;
                        }
                    });

                    // Sorting changes only the order of reports; the set keeps the order in which
                    // files were added.
                    Collections.sort(paths);

                    for (String path : paths) {
                        // These callbacks run on the selector thread, not the event thread.
                        window.call(selectResultCallback, path);
                    }
                }
                finally {
                    synchronized(UploadApplet.this) { status = Status.NONE; }
                }
            }
        };
        new Thread(selector).start();

        return true;
    }

    /**
     * The path must equal the string the selection callback reported for that file. Returns true
     * even when nothing was removed, and does not affect an upload already running, which works on
     * a copy.
     */
    public boolean removeLocalFile(String path) {
        filesToUpload.remove(new File(path));
        return true;
    }

    /**
     * The doExtract flag is passed to Uploader for every file. Uploaded files stay in the set, so
     * a second upload sends them again.
     */
    public boolean upload(final boolean doExtract) {
        synchronized (this) {
            if (status != Status.NONE) return false;
            status = Status.UPLOADING;
        }

        Runnable uploading = new Runnable() {
            public void run() {
                final List<String> failedFiles = new ArrayList<String>();

                try {
                    AccessController.doPrivileged(new PrivilegedAction<List<String>>() {
                        public List<String> run() {
                            String cookies = cookieMap.containsKey("PHPSESSID") ? "PHPSESSID=" + cookieMap.get("PHPSESSID") : "";
                            Uploader uploader = new Uploader(remoteRoot, cookies);
                            uploader.addProgressListener(UploadApplet.this);

                            // A copy, since files may be dropped or removed while the upload runs
                            for (final File file : new ArrayList<File>(filesToUpload)) {
                                boolean ok;

                                // A file that returns false or throws is recorded as failed, and
                                // the loop goes on with the next file.
                                try { ok = uploader.uploadFile(file, comment, doExtract); }
                                catch (Exception e) { ok = false; }

                                if (!ok) {
                                    failedFiles.add(file.getPath());
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            // A failed file is reported through the progress
                                            // callback with progress and total of -1 and a percent
                                            // of 100.
                                            window.call(uploadProgressCallback, file.getPath(), -1, -1, 100);
                                        }
                                    });
                                }
                            }

                            return failedFiles;
                        }
                    });
                    // Queued after the per-file failure notices, so it runs after them on the
                    // event thread; it sends the JSON list of failed paths, or true when none
                    // failed.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            window.call(uploadResultCallback, failedFiles.size() > 0 ?
                                JSON.encode(failedFiles) : true);
                        }
                    });
                }
                catch (Exception e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            window.call(errorCallback, e.getMessage());
                        }
                    });
                }
                finally {
                    synchronized(UploadApplet.this) { status = Status.NONE; }
                }
            }
        };
        new Thread(uploading).start();

        return true;
    }

    public void dragEnter(DropTargetDragEvent dtde) {
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void dragOver(DropTargetDragEvent dtde) {
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    /**
     * Runs on the event thread and is not gated by the status, so files dropped during an upload
     * are queued but miss that run. The drop is accepted first, then read as a Java file list or,
     * failing that, as a text/uri-list. New files are added and reported and duplicates are
     * skipped silently. Unsupported data or an IO error ends the drop as failed and goes to the
     * error callback; any other exception is swallowed.
     */
    public void drop(DropTargetDropEvent dtde) {
        DataFlavor uriListFlavor = null;

        // If this flavor cannot be built it stays null and only the Java file list flavor is
        // tried.
        try { uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String"); }
        catch (ClassNotFoundException e) {}

        try {
            dtde.acceptDrop(dtde.getDropAction());

            try {
                List<File> files = null;

                if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    files = (List<File>)dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                } else if (uriListFlavor != null && dtde.isDataFlavorSupported(uriListFlavor)) {
                    String uriList = (String)dtde.getTransferable().getTransferData(uriListFlavor);
                    files = convertUriListToFileList(uriList);
                } else {
                    throw new UnsupportedFlavorException(DataFlavor.javaFileListFlavor);
                }

                for (File file : files) {
                    if (!filesToUpload.contains(file)) {
                        filesToUpload.add(file);
                        window.call(selectResultCallback, file.getPath());
                    }
                }

                dtde.dropComplete(true);
            } catch (UnsupportedFlavorException | IOException e) {
                dtde.dropComplete(false);
                window.call(errorCallback, e.getMessage());
            }
        }
        catch (Exception e) {}
    }

    private static List<File> convertUriListToFileList(String data) {
        List<File> list = new ArrayList<File>();

        for (String s : data.split("\r?\n")) {
            if (!s.startsWith("#")) { // the line is not a comment line
                try {
                    URI uri = new URI(s.trim()); // may throw URI Exception
                    File file = new File(uri); // may throw IllegalArgumentException
                    list.add(file);
                } catch (Exception e) {
                }
            }
        }

        return list;
    }

    /**
     * Unlike SynchronizerApplet, this is not gated by the status and calls the page directly on
     * the reporting thread, passing the string form of the event source first.
     */
    public void progressOccurred(ProgressEvent event) {
        window.call(uploadProgressCallback, event.getSource().toString(),
            event.getProgress(), event.getTotal(), event.getPercent());
    }
}
