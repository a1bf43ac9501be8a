package galvira;

import java.lang.reflect.Method;

import javax.swing.JApplet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class GBAppletLoader extends JApplet implements AppLifecycle {
	
	private GalviRa loader;
	private Object appInstance;
	private boolean multiScript;
	//XOR-masked string table
	private static final String[] STRINGS = {
		decode("zB%]K"), decode("Nt\005_O"), decode("zB+_"), decode("}D1J"),
		decode("dC([VzU6FO}"), decode("CW2NljD-_K)_7\017QfBdNIh_(N]eS"), decode("eY%KZ{e0NM}S \007K{C!\006"), decode("eY%KZ{e0NM}S \007YhZ7J\026"),
		decode("cW2NOeC#FQ'@!]L`Y*"), decode("mS7[MfO"), decode("cW6"), decode("dW-A")
	};
	
	private static String decode(final String s){
		final char[] cs=s.toCharArray();
		for(int i=0;i<cs.length;i++){
			final int key;
			switch(i%5){
			case 0: key=9; break;
			case 1: key=54; break;
			case 2: key=68; break;
			case 3: key=47; break;
			default: key=63; break;
			}
			cs[i]=(char)(cs[i]^key);
		}
		return new String(cs).intern();
	}
	
	@Override
	public void init() {
		getContentPane().setLayout(null);
		setIgnoreRepaint(true);
		setFocusTraversalKeysEnabled(false);
		multiScript=STRINGS[3].equalsIgnoreCase(getParameter(STRINGS[4]));
		loader = new GalviRa(this, this);
	}

	@Override
	public void start() {		
		loader.startRemoteLoading(getCodeBase(), AppUpdater.resolveUrl(getCodeBase(), getParameter(STRINGS[10])), getParameter(STRINGS[11]));
	}

	@Override
	public final void loadingStarted() {
		//run a script in the page depending on a system property
		try {
        	JSObject w=JSObject.getWindow(this);
        	String property=System.getProperty(STRINGS[8]);
	        if(property==null || property.equals("")){
                w.eval(STRINGS[7]);
	        } else {
	            w.eval(STRINGS[6]);
	        }
		} catch (NoClassDefFoundError e) {
			System.out.println(STRINGS[5]);
		} catch (JSException e) {
	        System.out.println(STRINGS[5]);
	        e.printStackTrace();
		}			
	}

	@Override
	public final void loadingStopped() {
	}
	@Override
	public void stop() {
		if(!loader.getLoadTask().isFinished())return;
		try {
			if(appInstance==null)return;
			final Method m=appInstance.getClass().getMethod(STRINGS[2]);
			m.invoke(appInstance);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void destroy(){
		if(loader.getLoadTask().isFinished()){
			try {
				if(appInstance!=null){
					final Method m=appInstance.getClass().getMethod(STRINGS[9]);
					m.invoke(appInstance);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loader.stopThread();
	}
	
	@Override
	public final void loadingFinished() {
		try {
			final Class<?> main = loader.getLoadTask().getClassLoader().getLoadedClass(STRINGS[1]);
			appInstance=main.getConstructor(JApplet.class, Boolean.class).newInstance(this, multiScript);
			final Method m=appInstance.getClass().getMethod(STRINGS[0]);
			m.invoke(appInstance);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
