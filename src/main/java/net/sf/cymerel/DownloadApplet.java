package net.sf.cymerel;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

/** 
 * Applet for file download through drag'n'drop.
 * Data are stored into a temporary directory and removed on destroy()
 */
public class DownloadApplet extends Applet implements ProgressListener {
    private static final long serialVersionUID = 1L;
    
    /** States enumeration */
    private static enum Status {
        NONE,
        SELECTING, 
        DOWNLOADING
    };
    
    /** Window object to call JavaScript callbacks */
    private JSObject window;
    /** Target label to drag-drop on */
    private JLabel target;
    
    /** Root URL to download files from */
    private URL remoteRoot = null;
    /** Files/directories to download; the page may change them while a download runs */
    private Set<String> filesToDownload = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** Cookies received from JavaScript */
    private Map<String, String> cookieMap = new HashMap<String, String>();
    /** Current state */
    private Status status = Status.NONE;
    /** Download thread */
    private Thread downloadThread = null;
    /** Temporary directory */
	private File tempDir = null;
	/** Downloaded files from temporary directory */
	private List<File> tempFiles = null;
    /** Callback to show errors */
    private String errorCallback = "showError";
    /** Callback upon initialization */
    private String initCallback = "showDownload";
    /** Callback upon download start */
    private String downloadStartCallback = "startDownload";
    /** Callback to show progress */
    private String downloadProgressCallback = "showDownloadProgress";
    /** Callback upon download end */
    private String downloadResultCallback = "showDownloadResult";
	
	
    /** Initialize applet */
	public void init() {
	    /** Text */
	    String label = "Drag to file system";
        
        /** Set look-and-feel */
        try {
            // Each look-and-feel is tried in turn. If all three fail, the default stays and the
            // applet still loads.
            UIManager.setLookAndFeel("org.fife.plaf.Office2003.Office2003LookAndFeel");
        }
        catch (Exception e1) {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
            }
            catch (Exception e) {
                try {
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                }
                catch (Exception e2) {}
            }
        }
		
        /** Set layout */
		setLayout(new BorderLayout());
		
		/** Create target label */
		target = new JLabel(label);
		target.setVerticalAlignment(JLabel.CENTER);
		target.setHorizontalAlignment(JLabel.CENTER);
		target.setOpaque(false);
		target.setEnabled(true);
        target.setTransferHandler(new FileTransferHandler());
		add(target, BorderLayout.CENTER);
	    
	    /** Add mouse listener */
	    target.addMouseListener(new MouseAdapter() {
	        public void mousePressed(MouseEvent evt) {
                JComponent comp = (JComponent) evt.getSource();
                // The temporary download starts on press, before the drag begins, so it can run
                // while the user drags. getTransferData waits for this thread when the drop
                // happens.
                startDownloadToTemp();
                comp.getTransferHandler().exportAsDrag(comp, evt, TransferHandler.COPY);
	        }		        
	    });
        
        /** Get window and cookies */
	    try {
		    // Any failure here shows its message on the label, and the init callback is then never
		    // called. Examples are no JavaScript access or a missing or invalid "root" parameter.
		    window = JSObject.getWindow(this);
	        getCookies();
	        /** Set root */
	        remoteRoot = new URL(getParameter("root"));
	        /** Set callbacks */
	        if (getParameter("showError") != null)
	            errorCallback = getParameter("showError");
            // A callback name passed as an applet parameter replaces the default JavaScript
            // function name.
            if (getParameter("showDownload") != null)
                initCallback = getParameter("showDownload");
	        if (getParameter("startDownload") != null)
	            downloadStartCallback = getParameter("startDownload");
	        if (getParameter("showDownloadProgress") != null)
	            downloadProgressCallback = getParameter("showDownloadProgress");
	        if (getParameter("showDownloadResult") != null)
	            downloadResultCallback = getParameter("showDownloadResult");
	        /** Call init callback */
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                    /** Call javascript callback */
                    window.call(initCallback);
            }});
	    }
	    catch (Exception e) {
	        target.setText("Error: " + e.getMessage());
	    }
	}
	
	
	/** Get cookies */
	private void getCookies() {
        JSObject document  = (JSObject) window.getMember("document");
        String cookies = (String) document.getMember("cookie");
        if (cookies != null) {
        	for (String cookie : cookies.split(";")) {
        		int pos = cookie.indexOf('=');
        		// pos > 0 skips entries with no '=' or an empty name. Names are trimmed but values
        		// are not, e.g. "a=1; b=2" gives a=1 and b=2.
        		if (pos > 0)
        			cookieMap.put(cookie.substring(0, pos).trim(), cookie.substring(pos + 1));
        	}
        }
	}
	
	
	/** Add file to download */ 
	public void addFile(String name) {
	    filesToDownload.add(name);
	}
	
	/** Remove file/directory from download */
	public void removeFile(String name) {
	    filesToDownload.remove(name);
	}
	
	/** Remove all selected files/directories from download */
	public void removeAllFiles() {
	    filesToDownload.clear();
	}
	
	/** Start download process */
	public boolean download() {
	    // Only one chooser download may run at a time; a second call returns false at once. This
	    // guard is separate from the downloadThread check used for drags.
	    synchronized (this) { 
	        if (status != Status.NONE)
	            /** Another file operation is in progress */
	            return false;
            /** Status: selecting */
	        status = Status.SELECTING;     
	    }
	    /** Selection */
	    final Runnable selector = new Runnable() { public void run() {
	        /** Get result */
            Boolean done = false;
            // The finally block always reports a result and returns the status to NONE, even if
            // the privileged action throws.
            try {
                /** Call download started javascript callback */
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    /** Call javascript callback */
                    window.call(downloadStartCallback);
                }});
                // The chooser and file writes run inside doPrivileged so they get the applet's own
                // permissions, even when download() is called from JavaScript.
                done = AccessController.doPrivileged(new PrivilegedAction<Boolean> () {
                    public Boolean run() {
                        try {                            
                            /** Select destination directory */
                            JFileChooser chooser = new JFileChooser();
                            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                            if (chooser.showOpenDialog(DownloadApplet.this) == JFileChooser.APPROVE_OPTION) {
                                /** Download files */
                                File dir = chooser.getSelectedFile();
                                // Only the PHPSESSID cookie is forwarded to the server. All other
                                // cookies in cookieMap are ignored here, and none is sent without it.
                                String cookies = cookieMap.containsKey("PHPSESSID") ? "PHPSESSID=" + cookieMap.get("PHPSESSID") : ""; 
                                Downloader downloader = new Downloader(remoteRoot, cookies);
                                downloader.addProgressListener(DownloadApplet.this);
                                return downloader.downloadFiles(dir, new ArrayList<String>(filesToDownload));
                            }
                            return false;
                        }
                        catch (final Exception e) {
                            /** Call javascript error callback */
                            SwingUtilities.invokeLater(new Runnable() { public void run() {
                                /** Call javascript callback */
                                window.call(errorCallback, e.getMessage());
                            }});
                            return false;
                        }
                  }});
            } finally {
                // The result is copied into a final local so the Runnable can read it. It stays
                // false on cancel or error.
                final boolean isDone = done;
                /** Call JavaScript callbacks according to the result */
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    /** Call javascript callback */
                    window.call(downloadResultCallback, isDone);
                }});
                synchronized (DownloadApplet.this) {
                    /** Status: available */
                    status = Status.NONE;
                }
            }
	    }};
	    /** Run selection */
        new Thread(selector).start();
        return true;
	}
	

	/** Start download to temporary directory */
	public boolean startDownloadToTemp() {
	    // The temporary directory is created once and reused by every drag. Only destroy() removes
	    // it.
	    if (tempDir == null) {
	        /** Create temp directory as file path by appending '.d' to a temporary file name */
	        try {
	            // createTempFile reserves a unique name, and the file is then deleted. Appending
	            // ".d" turns that name into a fresh directory path, e.g. cymerel123.tmp becomes
	            // cymerel123.tmp.d.
	            File tmpFile = File.createTempFile("cymerel", ".tmp");
                tmpFile.delete();
                tempDir = new File(tmpFile.getPath() + ".d");
                tempDir.mkdirs();
            }
            catch (IOException e) {
                return false;
            }
	    }
	    // If an earlier temporary download is still running, no new one starts. The drag in
	    // mousePressed still goes ahead and delivers that earlier thread's files.
	    if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED)
	        /** Another file operation is in progress */
	        return false;
	    // Cleared before the new thread starts, so a drop never picks up the previous run's list.
	    tempFiles = null;
	    final List<String> names = new ArrayList<String>(filesToDownload);
	    downloadThread = new Thread(new Runnable() { public void run() {
	        /** Call privileged action */
	        tempFiles = AccessController.doPrivileged(new PrivilegedAction<List<File>>() {
                public List<File> run() {
                    boolean done = false;
                    try {
                        /** Call download started javascript callback */
                        SwingUtilities.invokeLater(new Runnable() { public void run() {
                            /** Call javascript callback */
                            window.call(downloadStartCallback);
                        }});
                        /** Download files to temporary directory */
                        try {
                            String cookies = cookieMap.containsKey("PHPSESSID") ? "PHPSESSID=" + cookieMap.get("PHPSESSID") : ""; 
                            Downloader downloader = new Downloader(remoteRoot, cookies);
                            downloader.addProgressListener(DownloadApplet.this);
                            done = downloader.downloadFiles(tempDir, names);
                        }
                        catch (final IOException e) {
                            /** Call javascript error callback */
                            SwingUtilities.invokeLater(new Runnable() { public void run() {
                                window.call(errorCallback, e.getMessage());
                            }});
                        }
                        /** Build file list */
                        List<File> files = new ArrayList<File>();
                        for (String name : names) {
                            /** Check for existence */
                            File file = new File(tempDir + "/" + name); 
                            if (file.exists())
                                files.add(file);
                        }
                        /** Return file list */
                        return files;
                    } finally {
                        final boolean isDone = done;
                        /** Call JavaScript callbacks according to the result */
                        SwingUtilities.invokeLater(new Runnable() { public void run() {
                            /** Call javascript callback */
                            window.call(downloadResultCallback, isDone);
                        }});
                    }
                }});
	    }});
        downloadThread.start();
        return true;
	}
	
	
    /** Receives notification that the applet is being destroyed. */
	public void destroy() {
	    /** Delete temporary directory */
	    if (tempDir != null)
	        delete(tempDir);
	}
	
    
	/** Delete directory recursively */
    public void delete(File file) {
        // Children are deleted first, because a directory can only be deleted once it is empty.
        if (file.isDirectory()) {
            for (File f : file.listFiles())
                delete(f);
        }
        file.delete();
    }
	
	/** Receives notification that event progress occurred */
	public void progressOccurred(final ProgressEvent event) {
        /** Call progress javascript callback */
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            /** Call progress javascript callback */
            window.call(downloadProgressCallback, event.getSource().toString(), event.getProgress(), event.getTotal(), event.getPercent());
        }});
	}
    

    /** Custom file transfer handler for drag operations */
	private class FileTransferHandler extends TransferHandler {
        private static final long serialVersionUID = 1L;
        
        /** {@inheritDoc} */
        protected Transferable createTransferable(JComponent c) {
            // A new transferable is made for each drag, so the cached file list never carries over
            // between drags.
            return new FileTransferable();
        }
        
        /** {@inheritDoc} */
        public int getSourceActions (JComponent c) {
            // Only copying is offered, so the files in the temporary directory are kept after the
            // drop.
            return COPY;
        }
    }
    
    
    /** Custom transferable that creates files in a temporary directory before returning them for file drop */ 
    private class FileTransferable implements Transferable {
        /** Extended uri-list flavor */
        private DataFlavor uriListFlavor = null;
        /** Files */
        private List<File> files = null;
        
        
        /** Constructor */
        public FileTransferable() {
            try {
                // This flavor serves drop targets that ask for text/uri-list as a stream. If it
                // can't be created, it is left out of the advertised flavors.
                uriListFlavor = new DataFlavor("text/uri-list;class=" + InputStream.class.getName());
            }
            catch (ClassNotFoundException e) {}
        }
        
        
        /** {@inheritDoc} */
        public DataFlavor[] getTransferDataFlavors() {
            if (uriListFlavor != null)
                return new DataFlavor[] { DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor, uriListFlavor};  
            else   
                return new DataFlavor[] { DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};
        }


        /** {@inheritDoc} */
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return (flavor.equals(DataFlavor.javaFileListFlavor))
                || (flavor.equals(DataFlavor.stringFlavor))
                || (uriListFlavor != null && flavor.equals(uriListFlavor));
        }


        /** {@inheritDoc} */
        public synchronized Object getTransferData(DataFlavor flavor)
                                             throws UnsupportedFlavorException, IOException {
            if (!isDataFlavorSupported(flavor))
                throw new UnsupportedFlavorException(flavor);
            /** Wait for thread to finish */
            if (files == null) {
                // This blocks the drop until the background download ends, polling every 100 ms.
                // The result is kept in files, so later flavor requests on the same transferable
                // don't wait again.
                while (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {}
                }
                /** Use data received from thread or empty list */
                files = (tempFiles != null) ? tempFiles : new ArrayList<File>();
            }
            if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                /** Return a list of files */
                return files;
            }
            else if (flavor.equals(DataFlavor.stringFlavor)) {
                /** Return string with absolute paths */
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < files.size(); i++) {
                    sb.append(files.get(i).getAbsolutePath());
                    // Paths are separated by newlines, with no trailing separator.
                    if (i < files.size() - 1) sb.append("\n");
                }  
                return sb.toString();
            }
            else if (flavor.equals(uriListFlavor)) {
                /** Return an input stream with URLs exactly as on standard file drops */
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < files.size(); i++) {
                    // URIs are separated by CRLF as the uri-list format expects, then encoded as
                    // UTF-8 bytes.
                    sb.append(files.get(i).toURI().toString());
                    if (i < files.size() - 1) sb.append("\r\n");
                }
                return new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
            }
            else
                return files;
        }
    }
}
