/*
 * Receives the expected byte total, which is -1 when unknown, and then running byte counts.
 */
package galvira;

public interface ProgressListener {
	public void setTotal(int total);

	public void setProgress(int progress);
}
