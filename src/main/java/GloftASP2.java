/*
 * Serves as the MIDlet entry point: the first start shows a new full-screen Renderer and runs it
 * on its own thread, later starts reshow that same canvas and resume it, and a pause is passed on
 * to Renderer.onPause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASP2 extends MIDlet
{
	public static GloftASP2 instance;

	public final void startApp()
	{
		if(GloftASP2.display == null)
			GloftASP2.display = Display.getDisplay(this);
		if(GloftASP2.gameCanvas == null)
		{
			GloftASP2.gameCanvas = new Renderer();
			GloftASP2.gameCanvas.setFullScreenMode(true);
			GloftASP2.display.setCurrent(GloftASP2.gameCanvas);
			new Thread(GloftASP2.gameCanvas).start();
			// Returning here keeps a newly created canvas from also getting onResume.
			return;
		}
		GloftASP2.display.setCurrent(GloftASP2.gameCanvas);
		GloftASP2.gameCanvas.onResume();
	}

	public final void pauseApp()
	{
		Renderer.onPause();
	}

	public final void destroyApp(boolean conditional)
	{
		notifyDestroyed();
	}

	public GloftASP2()
	{
		GloftASP2.instance = this;
	}

	public static Renderer gameCanvas = null;
	public static Display display = null;
}
