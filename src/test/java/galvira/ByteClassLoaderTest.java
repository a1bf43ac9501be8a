/*
 * Checks ByteClassLoader on the two jobs AppUpdater gives it: defining classes from name and byte
 * pairs, where a subclass may come before its superclass, and saving non-class entries under a
 * fresh user home, where findResource then serves them.
 */
package galvira;

import static org.junit.Assert.*;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import org.junit.Test;

public class ByteClassLoaderTest {
	@Test
	public void definesClassesWhoseSuperclassComesLater() throws Exception {
		final Path src=Files.createTempDirectory("galvira-src");
		Files.write(src.resolve("Child.java"), "package p; public class Child extends Parent {}".getBytes(StandardCharsets.UTF_8));
		Files.write(src.resolve("Parent.java"), "package p; public class Parent {}".getBytes(StandardCharsets.UTF_8));
		final Path out=Fixtures.compile(src.resolve("out"), src.resolve("Child.java"), src.resolve("Parent.java"));
		final ArrayList classes=new ArrayList();
		// Child is listed before Parent, so addClasses has to cope with a superclass that is not
		// yet defined when its subclass comes up.
		classes.add(new Object[]{"p.Child", Files.readAllBytes(out.resolve("p/Child.class"))});
		classes.add(new Object[]{"p.Parent", Files.readAllBytes(out.resolve("p/Parent.class"))});
		final ByteClassLoader loader=new ByteClassLoader(new URL[0]);
		loader.addClasses(classes);
		assertSame(loader.getLoadedClass("p.Parent"), loader.getLoadedClass("p.Child").getSuperclass());
	}

	@Test
	public void savesFilesInsideTheCacheAndServesThem() throws Exception {
		final Path home=Fixtures.newHome();
		final ArrayList files=new ArrayList();
		// The "../x" name points outside its folder; the test only asserts that nothing was
		// written at .galvira/x in the fresh home.
		files.add(new Object[]{"../x", new byte[]{1}});
		files.add(new Object[]{"d/ok.txt", "ok".getBytes(StandardCharsets.UTF_8)});
		ByteClassLoader.saveFiles(files);
		assertFalse(Files.exists(home.resolve(".galvira/x")));
		final URL url=new ByteClassLoader(new URL[0]).findResource("d/ok.txt");
		assertEquals("ok", new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
