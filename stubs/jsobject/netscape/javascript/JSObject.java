/*
 * Stand-in for the browser Java Plug-in's JavaScript bridge, gone from JDK 17.
 * getWindow hands out a window object whose eval prints the script instead of running it in a page.
 * The build compiles against it and leaves it out of the loader's jar.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
	public static JSObject getWindow(final Applet applet) throws JSException {
		return new JSObject();
	}
	public Object eval(final String script) throws JSException {
		System.out.println(script);
		return null;
	}
}
