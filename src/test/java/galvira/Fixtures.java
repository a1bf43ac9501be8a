package galvira;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import javax.tools.ToolProvider;

/**
 * Shared test helpers: compiling sources, pointing user.home at a temporary folder, capturing output.
 */
final class Fixtures {
	private Fixtures() {
	}
	/** Compiles the sources into out and returns out. */
	static Path compile(final Path out, final Path... sources) throws Exception {
		final String[] args=new String[sources.length+4];
		args[0]="-cp";
		args[1]=out.toString();
		args[2]="-d";
		args[3]=out.toString();
		for(int i=0;i<sources.length;i++) args[i+4]=sources[i].toString();
		if(ToolProvider.getSystemJavaCompiler().run(null, null, null, args)!=0) throw new IllegalStateException("javac failed");
		return out;
	}
	/** Points user.home at a new temporary folder. */
	static Path newHome() throws Exception {
		final Path home=Files.createTempDirectory("galvira-home");
		System.setProperty("user.home", home.toString());
		return home;
	}
	/** Sends System.out to the returned buffer. */
	static ByteArrayOutputStream captureOut() {
		final ByteArrayOutputStream out=new ByteArrayOutputStream();
		final PrintStream console=System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(final int b) {
				out.write(b);
				console.write(b);
			}
		}, true));
		return out;
	}
	/** Waits up to 20 seconds for the condition. */
	static boolean await(final Callable<Boolean> condition) throws Exception {
		for(int i=0;i<200;i++){
			if(condition.call()) return true;
			Thread.sleep(100);
		}
		return false;
	}
}
