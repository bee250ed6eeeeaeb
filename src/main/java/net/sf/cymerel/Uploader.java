package net.sf.cymerel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.event.EventListenerList;

/** File uploader */
public class Uploader {
    /** Root URL to upload files to */
    private URL remoteRoot;
    /** Cookies to send within request */
    private String cookies;
    
    
    /** Represents the set of listeners currently listening to the event */
    private EventListenerList listenerList;
    /** Running */
    private boolean running = false;
    /** Current upload name */
    private String currentName = null;
    /** Total progress */
    private long progress = 0;
    /** Total size to upload */
    private long total = 0;
    
    
    /** Constructor */
    public Uploader(URL remoteRoot, String cookies) {
        this.remoteRoot = remoteRoot;
        this.cookies = cookies;
        listenerList = new EventListenerList();
    }
    
    
    /** Upload a single file or a directory with all it holds */
    public boolean uploadFile(File file, String comment, boolean doExtract)
                    throws Exception {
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
            total = getSize(file);
            progress = 0;
            currentName = file.getPath();
            /** Upload files */
            return uploadFiles(file, remoteRoot, comment, doExtract);
        }
        finally {
            synchronized (this) { 
                /** Not running */
                running = false;
            }
        }
    }
    
    
    /** Get total size of a file or directory */
    private long getSize(File file) {
        if (!file.isDirectory())
            return file.length();
        long totalSize = 0;
        for (File f : file.listFiles())
            totalSize += getSize(f);
        return totalSize;
    }
    
    
    /** Upload files or directories recursively */
    private boolean uploadFiles(File file, URL url, String comment, boolean doExtract)
                                throws IOException {
        URL fileURL = new URL(url.toString() + "/" + Downloader.encodePath(file.getName()));
        if (file.isDirectory()) {
            boolean ok = true;
            // Every file is uploaded, even after an earlier failure.
            for (File f : file.listFiles())
                ok = uploadFiles(f, fileURL, comment, doExtract) && ok;
            return ok;
        }
        String charset = "UTF-8";
        String CRLF = "\r\n";
        String boundary = Long.toHexString(System.currentTimeMillis());
        HttpURLConnection conn = (HttpURLConnection) fileURL.openConnection();
        try (InputStream is = new FileInputStream(file)) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Cookie", cookies);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream os = conn.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, charset), true);
            writer.append("--" + boundary).append(CRLF);
            writer.append("Content-Disposition: form-data; name=\"comment\"").append(CRLF);
            writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
            writer.append(CRLF);
            writer.append(comment).append(CRLF);
            if (doExtract) {
                /** Ask the server to unpack an archive */
                writer.append("--" + boundary).append(CRLF);
                writer.append("Content-Disposition: form-data; name=\"extract\"").append(CRLF);
                writer.append(CRLF);
                writer.append("1").append(CRLF);
            }
            writer.append("--" + boundary).append(CRLF);
            writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"").append(CRLF);
            String mimetype = URLConnection.guessContentTypeFromName(file.getName());
            writer.append("Content-Type: " + (mimetype != null ? mimetype : "application/octet-stream")).append(CRLF);
            writer.append("Content-Transfer-Encoding: binary").append(CRLF);
            writer.append(CRLF).flush();
            byte[] buf = new byte[65536];
            int len;
            while ((len = is.read(buf)) >= 0) {
                os.write(buf, 0, len);
                progress += len;
                fireProgress(new ProgressEvent(currentName, progress, total));
            }
            os.flush();
            writer.append(CRLF).append("--" + boundary + "--").append(CRLF);
            writer.close();
            /** Any 2xx status counts as success */
            int status = conn.getResponseCode();
            return status >= 200 && status < 300;
        }
        catch (IOException e) {
            /** Could not read or send: set as false */
            return false;
        }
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
