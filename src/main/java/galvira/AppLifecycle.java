package galvira;

public interface AppLifecycle {
	public void start2();

	public void stop2();

	public void destroy2();
}
