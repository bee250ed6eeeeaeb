package net.sf.cymerel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

/** File downloader */
public class Downloader {
    /** Considered size for a directory */
    private static final long DIR_SIZE = 1024;
    
    
    /** Root URL to download files from */
    private URL remoteRoot;
    /** Cookies to send within request */
    private String cookies;
    
    
    /** Represents the set of listeners currently listening to the event */
    private EventListenerList listenerList;
    /** Running */
    private boolean running = false;
    /** Current preparation or download name */
    private String currentName = null;
    /** Total progress */
    private long progress = 0;
    /** Total size to download */
    private long total = 0;
    
    
    /** Constructor */
    public Downloader(URL remoteRoot, String cookies) {
        this.remoteRoot = remoteRoot;
        this.cookies = cookies;
        listenerList = new EventListenerList();
    }
    
    
    /** Download a single file */
    public boolean downloadFile(File dir, String name)
                    throws Exception {
        /** Synchronized status check */
        synchronized (this) { 
            // A second call on the same instance while one is running returns false at once
            // instead of waiting.
            if (running)
                /** Another operation is running */
                return false;
            /** Not running yet */
            running = true;
        }
        try {
            /** Set name in collection */
            Collection<String> names = new HashSet<String>();
            names.add(name);
            /** Get total size */
            Map<String, Object> namesAndSizes = new HashMap<String, Object>();
            // This is the first pass. It builds a tree mapping file names to sizes (Number) and
            // directory names to nested maps, and sums the total for progress. The second pass
            // downloads along that tree.
            total = getSize(remoteRoot, names, namesAndSizes);
            progress = 0;
            currentName = null;
            /** Download files; a name that the listing lacks fails */
            return downloadFiles(dir, remoteRoot, namesAndSizes) && namesAndSizes.keySet().containsAll(names);
        }
        finally {
            synchronized (this) { 
                /** Not running */
                running = false;
            }
        }
    }
    
    
    /** Download collection of files */
    public boolean downloadFiles(File dir, Collection<String> names)
                    throws IOException {
        /** Synchronized status check */
        synchronized (this) { 
            if (running)
                /** Another operation is running */
                return false;
            /** Not running yet */
            running = true;
        }
        try {
            /** Get total size */
            Map<String, Object> namesAndSizes = new HashMap<String, Object>();
            // Progress and currentName are reset so each call reports against its own total.
            total = getSize(remoteRoot, names, namesAndSizes);
            progress = 0;
            currentName = null;
            /** Download files; a name that the listing lacks fails */
            return downloadFiles(dir, remoteRoot, namesAndSizes) && namesAndSizes.keySet().containsAll(names);
        }
        finally {
            synchronized (this) { 
                /** Not running */
                running = false;
            }
        }
    }

    
	/** Get total size */
	private long getSize(URL url, Collection<String> names, Map<String, Object> namesAndSizes)
	                     throws IOException {
        long totalSize = 0;
        /** Init status */
        if (url.toString().length() <= remoteRoot.toString().length()) {
            fireProgress(new ProgressEvent("Preparing...", 0, 100));
        } else {
            fireProgress(new ProgressEvent("Preparing... (" + URLDecoder.decode(url.toString().substring(remoteRoot.toString().length() + 1), StandardCharsets.UTF_8) + ")", 0, 100));
        }
        /** Call web-service */
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Cookie", cookies);
        /** Get response */
        int status = conn.getResponseCode();
        // Any status other than 200 adds nothing and counts as size 0, with no exception.
        if (status == HttpURLConnection.HTTP_OK) {
            /** Get charset */
            String contentType = conn.getContentType();
            int pos = contentType.indexOf("charset=");
            // Everything after "charset=" is taken as the charset name. For example,
            // "application/json; charset=ISO-8859-1" gives ISO-8859-1. UTF-8 is used when none is
            // given.
            String charset = (pos >= 0) ? contentType.substring(pos + 8) : "UTF-8";
            /** Parse JSON grabbing information */
            @SuppressWarnings("unchecked")
            Object result;
            try (Reader reader = new InputStreamReader(conn.getInputStream(), charset)) {
                result = JSON.read(reader);
            }
            for (Map<String, Object> item : (List<Map<String, Object>>) result) {
                /** Get name */
                String name = item.get("name").toString();
                // A null names collection accepts every entry; subdirectories are walked this way.
                if (names == null || names.contains(name)) {
                    /** Check directory */
                    boolean isDir = item.containsKey("directory") ? (Boolean) item.get("directory") : false;
                    if (isDir) {
                        /** Get directory size */
                        Map<String, Object> subNamesAndSizes = new HashMap<String, Object>();
                        long size = getSize(new URL(url.toString() + "/" + encodePath(name)), null, subNamesAndSizes);
                        namesAndSizes.put(name, subNamesAndSizes);
                        // Each directory adds DIR_SIZE to the total, so its creation moves
                        // progress forward. For example, a directory holding one 3000-byte file
                        // counts 4024.
                        totalSize += DIR_SIZE + size;
                    }
                    else {
                        /** Get file size */
                        long size = ((Number) item.get("size")).longValue();
                        namesAndSizes.put(name, size);
                        totalSize += size; 
                    }
                }
            }
        }
        return totalSize;
	}
	
	
	/** Download files or directories recursively */
	private boolean downloadFiles(File dir, URL url, Map<String, Object> namesAndSizes)
	                               throws IOException {
	    boolean ok = true;
	    // Only the outermost call sets currentName. Progress events inside a subdirectory
	    // therefore still report the top-level item.
	    boolean setCurrentName = (currentName == null);
	    for (String name : namesAndSizes.keySet()) {
	        if (setCurrentName)
	            currentName = name;
	        Object value = namesAndSizes.get(name);
	        if (value instanceof Number) {
	            URL fileURL = new URL(url.toString() + "/" + encodePath(name));
	            HttpURLConnection conn = (HttpURLConnection) fileURL.openConnection();
	            conn.setRequestProperty("Cookie", cookies);
	            /** Get response */
	            int status = conn.getResponseCode();
	            File file = new File(dir.getPath() + "/" + name);
	            // Names that resolve outside dir, such as ones containing "..", are skipped and
	            // mark the result as failed.
	            if (!isInside(dir, file))
	                /** Name leads outside the destination: set as false */
	                ok = false;
	            else if (status == HttpURLConnection.HTTP_OK) {
	                try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
	                    byte[] buf = new byte[65536];
	                    int len;
	                    // Progress is cumulative across all files, with one event per chunk of up to
	                    // 64 KiB.
	                    while ((len = is.read(buf)) >= 0) {
	                	    os.write(buf, 0, len);
	                	    progress += len;
	                	    fireProgress(new ProgressEvent(currentName, progress, total));
	                    }
	                }
	            }
	            else
	                /** Could not open: set as false */
	                ok = false;
	        }
	        else {
                /** Sub-directory */
 	            @SuppressWarnings("unchecked")
                Map<String, Object> subNamesAndSizes = (Map<String, Object>) namesAndSizes.get(name);
                File subDir = new File(dir.getPath() + "/" + name);
                if (!isInside(dir, subDir)) {
                    ok = false;
                    continue;
                }
                // mkdirs is evaluated before && ok, so the directory is still created after an
                // earlier failure. A directory that is already there counts as made.
                ok = (subDir.mkdirs() || subDir.isDirectory()) && ok;
                progress += DIR_SIZE;
                fireProgress(new ProgressEvent(currentName, progress, total));
                // The recursive call comes first in the expression, so the subtree is still
                // downloaded when ok is already false.
                ok = downloadFiles(subDir, new URL(url.toString() + "/" + encodePath(name)), subNamesAndSizes) && ok;
	        }
	    }
	    return ok;
	}
	
	
	/** Encode a name, or a path of names separated by '/', for a URL path: a space becomes %20, not + */
	static String encodePath(String path) {
	    return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
	}
	
	
	/** Check that a file lies below the given directory */
	private static boolean isInside(File dir, File file) throws IOException {
	    String base = dir.getCanonicalPath();
	    // The trailing separator stops a sibling such as /tmp/ab from matching /tmp/a. It also
	    // means dir itself does not count as inside.
	    if (!base.endsWith(File.separator))
	        base += File.separator;
	    return file.getCanonicalPath().startsWith(base);
	}
	
	
    /**
     * Adds a listener to the list that's notified each time a progress
     * event occurs.
     *
     * @param listener <code>ProgressListener</code> to add to the event source's
     *		internal list of listeners
     * 
     * @see EventListenerList
     */
    public void addProgressListener(ProgressListener listener) {
    	listenerList.add(ProgressListener.class, listener);
    }
   
    
    /**
     * Removes a listener from the listener list.  The listener will no longer
     * be notified of events after this call is made.
     *
     * @param listener <code>ProgressListener</code> to remove from the event
     *			source's internal list of listeners
     */
    public void removeProgressListener(ProgressListener listener) {
		listenerList.remove(ProgressListener.class, listener);
    }
    
    
    /** Fire an <code>ProgressEvent</code> at each registered listener. */
    void fireProgress(ProgressEvent event) {
        /** Guaranteed to return a non-null array */
        ProgressListener[] listeners = listenerList.getListeners(ProgressListener.class);
        /** Process the listeners first to last, notifying
         * each of them of this event
         */
        for (int i = 0, count = listeners.length; i < count; i++) {
            listeners[i].progressOccurred(event);
        }
    }
}
