/*
 * Runs the desktop and applet loaders end to end: serveJar compiles stubs/app/GBApp.java, packs it
 * with message.txt into an in-memory jar, serves it from a local HttpServer and captures
 * System.out once for the class. Each test points user.home at a new folder so no cached jar from
 * another test is reused, then waits for the loaded app to put its label into the loader's content
 * pane and checks the text and the lifecycle lines printed.
 */
package galvira;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loading jobs, with the stand-in application of stubs/app packed in a jar and served on 127.0.0.1.
 */
public class LoaderTest {
	private static final Path APP=Paths.get("stubs", "app");
	private static byte[] jar;
	private static HttpServer server;
	private static String codeBase;
	private static ByteArrayOutputStream out;

	@BeforeClass
	public static void serveJar() throws Exception {
		final Path classes=Fixtures.compile(Files.createTempDirectory("galvira-app"), APP.resolve("GBApp.java"));
		final ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		try(JarOutputStream jos=new JarOutputStream(bytes)) {
			jos.putNextEntry(new JarEntry("GBApp.class"));
			jos.write(Files.readAllBytes(classes.resolve("GBApp.class")));
			jos.putNextEntry(new JarEntry("message.txt"));
			jos.write(Files.readAllBytes(APP.resolve("message.txt")));
		}
		jar=bytes.toByteArray();
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.jar", x -> {
			x.sendResponseHeaders(200, jar.length);
			x.getResponseBody().write(jar);
			x.close();
		});
		server.start();
		codeBase="http://127.0.0.1:"+server.getAddress().getPort()+"/";
		// Captured once here because each captureOut call wraps whatever System.out currently is;
		// the applet test resets the buffer before the calls it checks.
		out=Fixtures.captureOut();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void desktopLaunchStartsTheAppWithTheLaunchNameAndDestroysItOnClose() throws Exception {
		Fixtures.newHome();
		System.setProperty("galvira.codebase", codeBase);
		final Path launch=Paths.get("launch.txt");
		// launch.txt sits in the working folder, so an existing copy is kept and restored in the
		// finally block; the assertion below expects only the first line, Alice, as the launch
		// name.
		final byte[] kept=Files.exists(launch) ? Files.readAllBytes(launch) : null;
		Files.write(launch, "Alice\nBob\n".getBytes(StandardCharsets.UTF_8));
		try {
			GBAppLoader.main(new String[]{"-console"});
			final GBAppLoader[] loader={null};
			assertTrue(Fixtures.await(() -> {
				for(Frame f : Frame.getFrames()) if(f instanceof GBAppLoader && f.isDisplayable()) loader[0]=(GBAppLoader)f;
				return loader[0]!=null && label(loader[0].getContentPane())!=null;
			}));
			assertTrue(label(loader[0].getContentPane()).contains("launch: Alice<br>"+message()));
			// dispatchEvent runs the closing handlers on the event thread and invokeAndWait
			// returns only after that, so the destroy output and the disposed frame can be checked
			// right away.
			SwingUtilities.invokeAndWait(() -> loader[0].dispatchEvent(new WindowEvent(loader[0], WindowEvent.WINDOW_CLOSING)));
			assertTrue(out.toString().contains("destroy"));
			assertFalse(loader[0].isDisplayable());
		} finally {
			if(kept==null) Files.delete(launch); else Files.write(launch, kept);
		}
	}

	@Test
	public void offlineLoadsFromTheCacheAndFailsWithoutIt() throws Exception {
		// With offline set, run does no download, so the first run finds no jar in the new cache
		// folder, opening it throws, and the state ends as FAILED with isFinished still false.
		System.setProperty("galvira.codebase", "http://127.0.0.1:1/");
		Fixtures.newHome();
		final AppUpdater empty=new AppUpdater(true);
		empty.run();
		assertEquals(LoadState.FAILED, empty.getState());
		assertFalse(empty.isFinished());
		Files.write(AppUpdater.getCacheDirectory().resolve("app.jar"), jar);
		final AppUpdater cached=new AppUpdater(true);
		cached.run();
		assertTrue(cached.isFinished());
		assertEquals(LoadState.COMPLETE, cached.getState());
		// The count is jf.size() from the extraction step; the jar holds GBApp.class and
		// message.txt, so 2.
		assertEquals(2, cached.getCount());
		assertNotNull(cached.getClassLoader().getLoadedClass("GBApp"));
	}

	@Test
	public void appletStartsTheAppWithMultiscriptAndForwardsStopAndDestroy() throws Exception {
		Fixtures.newHome();
		final URL base=new URL(codeBase);
		final GBAppletLoader applet=new GBAppletLoader();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(final String name) {
				return name.equals("jar") ? "app.jar" : name.equals("main") ? "GBApp" : name.equals("multiscript") ? "true" : null;
			}
			public AppletContext getAppletContext() { return null; }
			public void appletResize(final int width, final int height) { }
		});
		final JFrame frame=new JFrame();
		frame.getContentPane().add(applet);
		// The frame gives the applet a real size, since GBApp sets its label's bounds from the
		// pane's width and height.
		frame.setSize(1024, 600);
		frame.setVisible(true);
		try {
			applet.init();
			applet.start();
			assertTrue(Fixtures.await(() -> label(applet.getContentPane())!=null));
			assertTrue(label(applet.getContentPane()).contains("multiscript: true<br>"+message()));
			out.reset();
			applet.stop();
			applet.destroy();
			// (?s) lets .* cross line breaks and \R matches any line break, so stop must be
			// printed before destroy, each ending a line.
			assertTrue(out.toString().matches("(?s)stop\\R.*destroy\\R.*"));
		} finally {
			frame.dispose();
		}
	}

	private static String message() throws Exception {
		// Trimmed the same way GBApp trims the resource, so the expected text matches the label's.
		return new String(Files.readAllBytes(APP.resolve("message.txt")), StandardCharsets.UTF_8).trim();
	}

	/** @return the text of the first label in the container, or null */
	private static String label(final Container pane) {
		for(Component c : pane.getComponents()) if(c instanceof JLabel) return ((JLabel)c).getText();
		return null;
	}
}
