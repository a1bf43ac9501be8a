package galvira;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Downloads or reuses the cached application jar, extracts it and defines its classes.
 */
public class AppUpdater implements Runnable, ProgressListener {
	private final URL jar;
	private final String mainClass;
	private final boolean offline;
	private ByteClassLoader classLoader;
	private volatile LoadState state;
	private volatile boolean finished;
	private volatile int count;
	private volatile int progress;
	//XOR-masked string table
	private static final String[] STRINGS = {
		decode("b4`\021\010\177(h\006"), decode("9 d\017P~5d"), decode("t&f\013C"),
		decode("p&i\025Oe&+\000Is\"g\002Ur"), decode("\1773q\023\0348hi\014Ev+m\014Uc}=S\026'h"),
		decode("v7uMLv5"), decode("9$i\002Ud")
	};
	
	private static String decode(final String s){
		final char[] cs=s.toCharArray();
		for(int i=0;i<cs.length;i++){
			final int key;
			switch(i%5){
			case 0: key=23; break;
			case 1: key=71; break;
			case 2: key=5; break;
			case 3: key=99; break;
			default: key=38; break;
			}
			cs[i]=(char)(cs[i]^key);
		}
		return new String(cs).intern();
	}
	
	/**
	 * Desktop loading from the code base given by a system property.
	 * @param offline true to use the cached copy without downloading
	 */
	public AppUpdater(final boolean offline){
		this.jar=resolveUrl(resolveUrl(null, System.getProperty(STRINGS[3], STRINGS[4])), STRINGS[5]);
		this.mainClass=null;
		this.offline=offline;
	}
	/**
	 * Applet loading, always online.
	 * @param codeBase
	 * @param jar
	 * @param mainClass
	 */
	public AppUpdater(final URL codeBase, final URL jar, final String mainClass){
		this.jar=jar;
		this.mainClass=mainClass;
		this.offline=false;
	}
	@Override
	public void run(){
		try {
			state=LoadState.DOWNLOADING;
			final Path cached=getCacheDirectory().resolve(Paths.get(jar.getPath()).getFileName().toString());
			if(!offline) Files.write(cached, Downloader.downloadResumable(jar, false, 3, Downloader.bufferSize, this));
			final ArrayList classes=new ArrayList();
			final ArrayList files=new ArrayList();
			try(final JarFile jf=new JarFile(cached.toFile())) {
				progress=0;
				count=jf.size();
				state=LoadState.EXTRACTING;
				final Enumeration<JarEntry> en=jf.entries();
				while(en.hasMoreElements()) {
					final JarEntry e=en.nextElement();
					final String name=e.getName();
					if(!e.isDirectory()) {
						final byte[] data;
						try(final InputStream in=jf.getInputStream(e)) {
							data=Downloader.readFully(in, 0, null);
						}
						if(name.endsWith(STRINGS[6])) {
							classes.add(new Object[]{name.substring(0, name.length()-STRINGS[6].length()).replace('/', '.'), data});
						} else {
							files.add(new Object[]{name, data});
						}
					}
					progress++;
				}
			}
			state=LoadState.VERIFYING;
			classLoader=new ByteClassLoader(new URL[0]);
			classLoader.addClasses(classes);
			state=LoadState.LAUNCHING;
			ByteClassLoader.saveFiles(files);
			if(mainClass!=null) classLoader.loadClass(mainClass);
			state=LoadState.COMPLETE;
			finished=true;
		} catch(Throwable e) {
			e.printStackTrace();
			state=LoadState.FAILED;
		}
	}
	@Override
	public void setTotal(final int total){
		count=total;
	}
	@Override
	public void setProgress(final int progress){
		this.progress=progress;
	}
	public boolean isFinished(){
		return finished;
	}
	public LoadState getState(){
		return state;
	}
	public int getCount(){
		return count;
	}
	public int getProgress(){
		return progress;
	}
	public ByteClassLoader getClassLoader(){
		return classLoader;
	}
	/**
	 * @param name folder name
	 * @return the folder inside the user's home, created when missing, or null
	 */
	public static URL getBaseUrl(final String name){
		try {
			final Path p=Paths.get(System.getProperty(STRINGS[0]), name);
			Files.createDirectories(p);
			return p.toUri().toURL();
		} catch(Exception e) {
			return null;
		}
	}
	/**
	 * @param url
	 * @return the local path of a file url, or null
	 */
	public static Path toPath(final URL url){
		try {
			return Paths.get(url.toURI());
		} catch(Exception e) {
			return null;
		}
	}
	/**
	 * @return the cache folder, created when missing, or null
	 */
	public static Path getCacheDirectory(){
		try {
			final Path p=toPath(getBaseUrl(STRINGS[1])).resolve(STRINGS[2]);
			Files.createDirectories(p);
			return p;
		} catch(Exception e) {
			return null;
		}
	}
	/**
	 * @param base
	 * @param spec
	 * @return the url of spec against base, or null
	 */
	public static URL resolveUrl(final URL base, final String spec){
		try {
			return new URL(base, spec);
		} catch(Exception e) {
			return null;
		}
	}
}
