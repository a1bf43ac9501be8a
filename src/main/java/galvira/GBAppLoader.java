package galvira;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Main class of the desktop loader. Handles the highest level of the application
 * including sizing the window, creating the loader and in general launching the
 * remainder of application code.
 */
public class GBAppLoader extends JFrame implements AppLifecycle {
	final boolean quiet;
	final boolean verbose;
	final String launchName;
	GalviRa loader;
	Object appInstance;
	boolean ready;
	//XOR-masked string table
	private static final String[] STRINGS = {
		decode("\022o> "), decode("\025h%ko\021ie+a\003o*6k\004|(.i\024r>+j"), decode("Kl>,k\022"), decode("Kk.7l\011n."),
		decode("\012r,kz\036i"), decode("Hz*)x\017o*"), decode("!|'3g4|"), decode("K~$+}\011q."),
		decode("3I\015h6"), decode("\012|>+m\0163?=z"), decode("!_\0125~"), decode("\002x81|\011d")
	};
	
	private static String decode(final String s){
		final char[] cs=s.toCharArray();
		for(int i=0;i<cs.length;i++){
			final int key;
			switch(i%5){
			case 0: key=102; break;
			case 1: key=29; break;
			case 2: key=75; break;
			case 3: key=69; break;
			default: key=14; break;
			}
			cs[i]=(char)(cs[i]^key);
		}
		return new String(cs).intern();
	}
	
	private GBAppLoader(final String[] args) {
		setTitle(STRINGS[6]);
		setSize(1024+6,600+28);
		setIgnoreRepaint(true);
		setFocusTraversalKeysEnabled(false);
		setResizable(false);
		setVisible(true);
		SwingUtilities.invokeLater(new WindowSizer(this,1024,600,true));
		validate();
		//args
		this.quiet=hasArg(args,STRINGS[2]);
		this.verbose=hasArg(args,STRINGS[3]);
		//redirect output to a file
		if(!quiet && !hasArg(args,STRINGS[7])) {
			try {
				final URL base=AppUpdater.getBaseUrl(STRINGS[5]);
				final Path p=AppUpdater.toPath(base);
				if(p!=null) {
					final Path log=p.resolve(STRINGS[4]);
					if(log!=null) {
						final PrintStream out= new PrintStream(Files.newOutputStream(log));
						System.setOut(out);
						System.setErr(out);
					}
				}
			} catch(Exception e) {e.printStackTrace();}
		}
		//initialize
		final URL base=currentDirUrl();
		launchName=readFirstLine(base);
		loader=new GalviRa(getContentPane(), this);
		loader.startLoading(base, quiet);
		addWindowListener(new WindowCloseHandler(this));
		addComponentListener(new ComponentResizeHandler(this));
	}
	/**
	 * @param base a url
	 * @return The first line of a file under the given location, or null if it is missing or blank.
	 */
	private static String readFirstLine(final URL base){
		final Path b=AppUpdater.toPath(base);
		if(b==null)return null;
		final Path file=b.resolve(STRINGS[9]);
		try(final BufferedReader r=Files.newBufferedReader(file,Charset.forName(STRINGS[8]))) {
			final String ret=r.readLine();
			if(ret!=null && !ret.trim().equals("")) return ret;
		} catch(final IOException e) {
		}
		return null;
	}
	/**
	 * @param args program arguments
	 * @param toFind string to search for in the program arguments
	 * @return true if the program argument is found
	 */
	private static boolean hasArg(final String[] args, final String toFind){
		if(args==null)return false;
		for(int i=0;i<args.length;i++){
			final String a=args[i];
			if(a!=null && a.toLowerCase().equals(toFind.toLowerCase()))
				return true;
		}
		return false;
	}
	@Override
	public final void loadingStarted(){
	}
	@Override
	public final void loadingStopped() {
		ready=true;
		if(loader.isStopped()) SwingUtilities.invokeLater(new ShutdownTask(this));			
	}
	@Override
	public final void loadingFinished(){
		//look up the application's constructor and hand it to the Swing thread
		try {
			final Class<?> clz=loader.getLoadTask().getClassLoader().getLoadedClass(STRINGS[10]);
			final Constructor<?> c = clz.getConstructor(JFrame.class, String.class, Boolean.class, Boolean.class);
			SwingUtilities.invokeAndWait(new AppLauncher(this,c));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Destroys the application instance by reflection.
	 */
	final void destroyApp(){
		try {
			if(appInstance==null)return;
			final Method m=appInstance.getClass().getMethod(STRINGS[11]);
			m.invoke(appInstance);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * @return a url to the current working directory
	 */
	private static URL currentDirUrl(){
		try {
			return Paths.get("").toUri().toURL();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return null;
	}
	public final void shutdown(){
		loader.stopThread();
		destroyApp();
		dispose();
	}
	/**
	 * Application entry point.
	 * @param args
	 */
	public static void main(String[] args){
		System.setProperty(STRINGS[1], STRINGS[0]);
		new GBAppLoader(args);
	}
}
