/*
 * Stand-in for the browser page that hosts the applet: a 1024x600 window holding a
 * galvira.GBAppletLoader, whose code base is http://localhost:8000/ (stubs/serve.sh).
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Map;
import javax.swing.JFrame;
import galvira.GBAppletLoader;

public class AppletPage implements AppletStub {
	private final URL codeBase;
	private final Map<String, String> params=Map.of("jar", "app.jar", "main", "GBApp", "multiscript", "true");

	private AppletPage(final URL codeBase) {
		this.codeBase=codeBase;
	}
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(final String name) { return params.get(name); }
	/**
	 * This stub returns a null context and ignores resize requests, unlike a browser's stub, which
	 * gives the applet its page context and resizes it.
	 */
	public AppletContext getAppletContext() { return null; }
	public void appletResize(final int width, final int height) { }

	public static void main(final String[] args) throws Exception {
		final GBAppletLoader applet=new GBAppletLoader();
		applet.setStub(new AppletPage(new URL("http://localhost:8000/")));
		final JFrame frame=new JFrame();
		frame.getContentPane().add(applet);
		frame.getContentPane().setPreferredSize(new java.awt.Dimension(1024, 600));
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				applet.stop();
				applet.destroy();
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
	}
}
