package galvira;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Manages the several loading threads (application loading; loading animation etc.)
 *
 */
public class GalviRa implements Runnable {
	private final Container container;
	private final AppLifecycle owner;
	private volatile Thread loadThread;
	private Thread assetThread;
	private BufferedImage backBuffer;
	private Graphics2D backGraphics;
	private Graphics2D screenGraphics;
	private AppUpdater loadTask;
	//XOR-masked string table
	private static final String[] STRINGS = {
		decode("!\022\017\004X\033\010\011"), decode(">\011\017\022E\034\001@X\002"), decode(">\011\017\022I\000F\013\004^\035\024TV"), decode("$\003\034\037J\013\017\000\021\002\\H"), decode(">\011\017\022E\034\001N\020M\033\012\013\022"),
		decode(">\007\033\030O\032\017\000\021\002\\H"), decode("7\036\032\004M\021\022\007\030K\\H@"), decode("'\026\012\027X\027\024"), decode(">\011\017\022E\034\001N\027B\033\013\017\002E\035\010"), decode("6\017\017\032C\025")
	};
	private static final Color textColor = new Color(0xFFF3C0);
	private static final Font textFont = new Font(STRINGS[9], Font.PLAIN, 9);
	
	private static String decode(final String s){
		final char[] cs=s.toCharArray();
		for(int i=0;i<cs.length;i++){
			final int key;
			switch(i%5){
			case 0: key=114; break;
			case 1: key=102; break;
			case 2: key=110; break;
			case 3: key=118; break;
			default: key=44; break;
			}
			cs[i]=(char)(cs[i]^key);
		}
		return new String(cs).intern();
	}
	
	/**
	 * Constructs the loader.
	 * @param container The container to use for loader display
	 * @param owner the owner notified of loading events
	 */
	public GalviRa(Container container, AppLifecycle owner){
		this.container=container;
		this.owner=owner;
		backBuffer = container.getGraphicsConfiguration().createCompatibleImage(container.getWidth(), container.getHeight());
		backGraphics = backBuffer.createGraphics();
	}
	/**
	 * Starts loading the application files and the loading animation.
	 * @param code_base
	 * @param offline
	 */
	public void startLoading(URL code_base, boolean offline)
	{
		loadTask = new AppUpdater(offline);
		assetThread = new Thread( loadTask, STRINGS[7] );
		assetThread.start();
		if(loadThread == null)
		{
			loadThread = new Thread(this, STRINGS[8]);
			loadThread.start();
		}

	}
	/**
	 * Initiates the loading of application files from remote location.
	 * @param remote_code_base
	 * @param jar
	 * @param main_class main class
	 */
	public void startRemoteLoading(URL remote_code_base, URL jar, String main_class){
		loadTask=new AppUpdater(remote_code_base,jar,main_class);
		assetThread=new Thread(loadTask, STRINGS[7]);
		assetThread.start();
		if(loadThread == null){
			loadThread = new Thread(this, STRINGS[8]);
			loadThread.start();
		}
	}
	/**
	 * Execution of the loading thread
	 */
	public void run()
	{
		owner.loadingStarted();
		Thread thisThread = Thread.currentThread();
		Font oldFont;
		String message;
		
		while(loadThread == thisThread && !loadTask.isFinished() && !thisThread.isInterrupted())
		{
			try
			{
				Graphics2D g = backGraphics;
				oldFont=g.getFont();
				g.setFont(textFont);
				g.setColor(Color.black);
				g.fillRect(0, 0, container.getWidth(), container.getHeight());
				if(loadTask != null)
				{
					LoadState s=loadTask.getState();
					if(s==null || s.ordinal()<LoadState.EXTRACTING.ordinal()){
						drawProgress( g, STRINGS[1]);
					} else {
						switch(s){
						case EXTRACTING: 
							message = STRINGS[6];
							break;
						case VERIFYING:
							message = STRINGS[3];
							break;
						case LAUNCHING: 
							message = STRINGS[5];
							break;
						case COMPLETE:
							message = STRINGS[0];
							break;
						default: 
							message = STRINGS[4];
							break;
						}
						drawProgress( g, message );
					}
				} else {
					RC4Cipher.drawCentered(g, STRINGS[1], 352, 240, 0, 0);
				}
				g.setFont(oldFont);
				screenGraphics = (Graphics2D) container.getGraphics();
				screenGraphics.drawImage(backBuffer, 0, 0, null);
				screenGraphics.dispose();
			}
			catch ( Exception e )
			{
				if(loadThread == thisThread) e.printStackTrace();
				System.out.println(STRINGS[2]+e);
			}
			try
			{
				Thread.sleep( 10 );
			}
			catch ( InterruptedException ie )
			{
			}
		}
		if(loadTask.isFinished() && loadThread != null)
		{
			Graphics2D g = backGraphics;
			backGraphics.setColor(Color.black);
			g.fillRect(0, 0, container.getWidth(), container.getHeight());
			screenGraphics = (Graphics2D) container.getGraphics();
			screenGraphics.drawImage(backBuffer, 0, 0, null);
			screenGraphics.dispose();
			backBuffer.flush();
			backGraphics.dispose();
			owner.loadingFinished();
		}
		owner.loadingStopped();
	}
	/**
	 * loading animation rendered to the back buffer
	 * @param g
	 * @param mesg
	 */
	private void drawProgress( Graphics2D g, String mesg )
	{
		int width = container.getWidth();
		int height = container.getHeight();
		int enclosing_rect_width = 100;
		int enclosing_rect_height = 20;
		int rect_x = width - enclosing_rect_width >> 1;
		int rect_y = (height - enclosing_rect_height >> 1) - 10;
		int progress_bar_width = 0;
		int totalFiles=loadTask.getCount();
		if(totalFiles>0) progress_bar_width = (int)((float)loadTask.getProgress() / totalFiles * (enclosing_rect_width - 6));

	       g.setColor(Color.white);
	       g.drawRect(rect_x,rect_y, enclosing_rect_width-1,enclosing_rect_height-1);
	       g.setColor(Color.green);
	       g.fillRect(rect_x+3, rect_y+3, progress_bar_width, enclosing_rect_height-6);
	       g.setColor(textColor);
	       RC4Cipher.drawCentered(g, mesg, width>>1, rect_y+34, 0, 0);
	}
	/**
	 * Recreates the back buffer at the container's current size.
	 */
	public final void rebuildBackBuffer(){
		backBuffer = container.getGraphicsConfiguration().createCompatibleImage(container.getWidth(), container.getHeight());
		backGraphics = backBuffer.createGraphics();		
	}
	/**
	 * @return The loader state object
	 */
	public final AppUpdater getLoadTask(){
		return loadTask;
	}
	/**
	 * Schedules the loader for stopping (does not actually stop)
	 */
	public void stopThread(){
		loadThread=null;
	}
	/**
	 * @return true if the thread is stopped
	 */
	public final boolean isStopped(){
		return loadThread==null;
	}
}
