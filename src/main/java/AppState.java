import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. fw is its running instance, CD the Displayable now shown, LC the
 * last command (set by the host's event thread, polled and cleared by the app thread), F and L
 * the form and list MainCanvas shows, form the one FormItems works on.
 */
public class AppState extends MIDlet implements CommandListener
{
	public static AppState fw;
	public static Displayable CD;
	public static volatile Command LC;
	public static Form F;
	public static Form form;
	public static List L;

	/**
	 * paint() only draws I, so everything is drawn into I through G; runApp() runs the app on its
	 * own thread.
	 */
	public void startApp() {
		fw = this;
		MainCanvas.T = new MainCanvas();
		MainCanvas.I = Image.createImage(MainCanvas.T.getWidth(), MainCanvas.T.getHeight());
		MainCanvas.G = MainCanvas.I.getGraphics();
		MainCanvas.T.setCommandListener(this);
		Display.getDisplay(this).setCurrent(MainCanvas.T);
		CD = MainCanvas.T;
		new Thread(MainCanvas.T).start();
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) { notifyDestroyed(); }

	public void commandAction(Command c, Displayable d) { LC = c; }
}
