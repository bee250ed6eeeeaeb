package net.sf.cymerel;

import java.util.EventListener;

/**
 * This interface allows a client to be notified about the progress of a 
 * potentially long running operation.
 */
public interface ProgressListener extends EventListener {
	/**
	 * Occurs when progress has been made with the operation.
	 * 
	 * @param	evt	A progress event object.
	 */
	void progressOccurred(ProgressEvent evt);
}
