/*
 * Stand-in for the application that the loader fetches: it shows the launch name or the
 * multiscript flag and the text of message.txt, packed in its jar, in the loader's window.
 */
import java.awt.Container;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class GBApp {
	private final Container pane;
	private final String info;

	public GBApp(final JFrame frame, final String launchName, final Boolean verbose, final Boolean quiet) {
		pane=frame.getContentPane();
		info="launch: "+launchName;
	}
	public GBApp(final JApplet applet, final Boolean multiScript) {
		pane=applet.getContentPane();
		info="multiscript: "+multiScript;
	}
	public void start() throws Exception {
		String message;
		try(InputStream in=getClass().getClassLoader().getResourceAsStream("message.txt")) {
			message=new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		final JLabel label=new JLabel("<html>"+info+"<br>"+message+"</html>", JLabel.CENTER);
		label.setBounds(0, 0, pane.getWidth(), pane.getHeight());
		pane.add(label);
		pane.revalidate();
		pane.repaint();
		System.out.println("start "+info);
	}
	public void stop() {
		System.out.println("stop");
	}
	public void destroy() {
		System.out.println("destroy");
	}
}
