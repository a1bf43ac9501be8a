/*
 * Stand-in for the browser Java Plug-in's JavaScript error, beside the JSObject stand-in.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
}
