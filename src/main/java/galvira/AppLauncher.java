/*
 * Builds the application instance through a given constructor, then starts it by reflectively
 * calling a no-argument method whose name is decoded once when the class loads. The constructor
 * receives the loader followed by the loader's launchName, verbose and quiet values. The new
 * instance is stored back on the loader before the method is invoked on it.
 */
package galvira;

import java.lang.reflect.Constructor;

final class AppLauncher implements Runnable {
	private GBAppLoader loader;
	private final Constructor constructor;
	private static final String methodName;
	static {
		// decodes the method name used by run()
		char[] chars = "3\027v#x".toCharArray();
		int length = chars.length;
		int index = 0;
		boolean decodeFirst = length <= 1;
		while(decodeFirst || index < length) {
			int key;
			switch(index % 5) {
				case 0: 
					key = 64;
					break;
				case 1: 
					key = 99;
					break;
				case 2: 
					key = 23;
					break;
				case 3: 
					key = 81;
					break;
				default: 
					key = 12;
					break;
			}

			// Each character is XORed with a key picked by its position modulo 5.
			chars[index] = ((char)(chars[index] ^ key));
			++index;
			decodeFirst = false;
		}

		methodName = new String(chars).intern();
	}

	AppLauncher(GBAppLoader loader, Constructor constructor) {
		this.loader = loader;
		this.constructor = constructor;
	}

	@Override
	public final void run() {
		try {
			this.loader.appInstance = this.constructor.newInstance(this.loader,
					this.loader.launchName, this.loader.verbose, this.loader.quiet);
			this.loader.appInstance.getClass().getMethod(methodName).invoke(this.loader.appInstance);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Throwable cause = ex.getCause();
			if(cause != null) {
				cause.printStackTrace();
			}
		}
	}
}
