/*
 * Class loader that defines classes from in-memory bytes and serves resources from the updater's
 * cache directory before falling back to its URLs. Callers pass entries as two-element Object
 * arrays holding a name and its bytes: addClasses registers and defines classes, while saveFiles
 * writes files under the cache directory. Every class it defines gets one shared protection domain
 * granting all permissions. Defined classes are remembered by name so getLoadedClass can return
 * them.
 */
package galvira;

import java.io.BufferedOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AllPermission;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;

public final class ByteClassLoader extends URLClassLoader {
	private final ProtectionDomain protectionDomain;
	private final HashMap<String, byte[]> classBytes;
	private final HashMap<String, Class<?>> loadedClasses;

	public ByteClassLoader(URL[] urls) {
		super(urls);
		this.classBytes = new HashMap<>();
		this.loadedClasses = new HashMap<>();
		CodeSource codeSource = new CodeSource(null, (CodeSigner[])null);
		Permissions permissions = new Permissions();
		permissions.add(new AllPermission());
		permissions.setReadOnly();
		this.protectionDomain = new ProtectionDomain(codeSource, permissions);
	}

	/**
	 * An entry is reported and skipped when there is no cache directory, when its name resolves
	 * outside that directory, or when its write fails. The index is advanced before any continue,
	 * so skipping never loops on the same entry.
	 */
	public static void saveFiles(ArrayList fileEntries) {
		int count = fileEntries.size();
		int index = 0;
		while(index < count) {
			Object[] entry = (Object[])fileEntries.get(index);
			String name = (String)entry[0];
			byte[] data = (byte[])entry[1];
			++index;
			Path target;
			try {
				Path cacheDirectory = AppUpdater.getCacheDirectory();
				if(cacheDirectory == null) {
					continue;
				}

				target = ByteClassLoader.resolveInside(cacheDirectory, name);
				if(target == null) {
					continue;
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				continue;
			}

			try {
				Files.createDirectories(target.getParent());
			}
			catch(IOException ex) {
				ex.printStackTrace();
				continue;
			}

			try(OutputStream output = new BufferedOutputStream(Files.newOutputStream(target))) {
				output.write(data);
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stores every entry's bytes before defining any, so defining one class can pull in a
	 * superclass or interface from a later entry through findClass. The second pass then skips
	 * names that findClass already defined, since defining a name twice in one loader fails.
	 */
	public final void addClasses(ArrayList classEntries) {
		int count = classEntries.size();
		int index = 0;
		while(index < count) {
			Object[] entry = (Object[])classEntries.get(index);
			this.classBytes.put((String)entry[0], (byte[])entry[1]);
			++index;
		}

		index = 0;
		while(index < count) {
			Object[] entry = (Object[])classEntries.get(index);
			if(!this.loadedClasses.containsKey(entry[0])) {
				this.defineAndRegister((String)entry[0], (byte[])entry[1]);
			}

			++index;
		}
	}

	private synchronized Class defineAndRegister(String className, byte[] bytes) {
		Class definedClass = this.defineClass(className, bytes, 0, bytes.length, this.protectionDomain);
		this.loadedClasses.put(className, definedClass);
		return definedClass;
	}

	@Override
	protected final Class findClass(String className) throws ClassNotFoundException {
		byte[] bytes = this.classBytes.get(className);
		if(bytes != null) {
			return this.defineAndRegister(className, bytes);
		}

		return super.findClass(className);
	}

	public final Class getLoadedClass(String className) {
		return this.loadedClasses.get(className);
	}

	/**
	 * A file of that name in the cache directory wins over the URL search. A missing directory, a
	 * missing file, a name escaping the directory or any conversion failure falls back to the
	 * parent lookup.
	 */
	@Override
	public final URL findResource(String name) {
		Path path;
		try {
			Path cacheDirectory = AppUpdater.getCacheDirectory();
			if(cacheDirectory == null) {
				return super.findResource(name);
			}

			path = ByteClassLoader.resolveInside(cacheDirectory, name);
			if(path == null || !Files.exists(path)) {
				return super.findResource(name);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return super.findResource(name);
		}

		URI uri;
		try {
			uri = path.toUri();
		}
		catch(IOError | SecurityException ex) {
			ex.printStackTrace();
			return super.findResource(name);
		}

		try {
			return uri.toURL();
		}
		catch(MalformedURLException | IllegalArgumentException ex) {
			ex.printStackTrace();
			return super.findResource(name);
		}
	}

	/**
	 * Returns null when the name climbs out of base, e.g. "../x" under /cache normalizes to /x,
	 * which does not start with /cache.
	 */
	private static Path resolveInside(Path base, String name) {
		Path root = base.toAbsolutePath().normalize();
		Path resolved = root.resolve(name).normalize();
		return resolved.startsWith(root) ? resolved : null;
	}

	@Override
	protected final PermissionCollection getPermissions(CodeSource codeSource) {
		return this.protectionDomain.getPermissions();
	}
}
