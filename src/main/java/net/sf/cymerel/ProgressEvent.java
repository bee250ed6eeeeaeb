package net.sf.cymerel;

import java.util.EventObject;

/**
 * This class implements a progress event.
 */
public class ProgressEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	private long progress;
	private long total; 
	
	/**
	 * Instantiates a new progress event.
	 * 
	 * @param	source	The source of the event.
	 * @param	progress	The progress so far.
	 * @param	total	The total value to be reached for the operation to complete.
	 */
	public ProgressEvent(Object source, long progress, long total) {
		super(source);
		// Progress is capped at the total, so a progress of 150 against a total of 100 is stored
		// as 100.
		this.progress = progress > total ? total : progress;
		this.total = total;
	}
	
	/**
	 * Returns the progress so far.
	 * 
	 * @return The progress so far.
	 */
	public long getProgress() {
		return progress;
	}
	
	/**
	 * Returns the total value to be reached for the operation to complete.
	 * 
	 * @return	The total value to be reached for the operation to complete.
	 */
	public long getTotal() {
		return total;
	}
	
	/**
	 * Returns the progress as a percentage.
	 * 
	 * @return	The progress as a percentage.
	 */
	public float getPercent() {
		// Float division, so 25 of 200 gives 12.5, and a zero total gives NaN rather than
		// throwing.
		return progress > total ? 100F : 100F * progress / total;
	}
}
