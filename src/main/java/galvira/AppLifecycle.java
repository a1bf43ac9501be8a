/*
 * Callbacks an application gets as loading starts, stops and finishes.
 */
package galvira;

public interface AppLifecycle {
	public void loadingStarted();

	public void loadingStopped();

	public void loadingFinished();
}
