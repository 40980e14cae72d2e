import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resource reading for MainCanvas. Every reading loop stops at 0, so readByte gives 0 at the end
 * of a stream, for a null stream and on an error.
 */
public class ResourceUtil
{
	public static InputStream open(String path) { return ResourceUtil.class.getResourceAsStream(path); } // null when missing
	public static int readByte(InputStream in) { try { int b = in.read(); return (b < 0) ? 0 : (byte) b; } catch(Exception e) {} return 0; } // signed byte
	public static void close(InputStream in) { try { in.close(); } catch(Exception e) {} }
	public static int parseInt(String s) { try { return Integer.parseInt(s); } catch(Exception e) {} return 0; }
	public static Image crop(Image img, int x, int y, int w, int h) { return Image.createImage(img, x, y, w, h, Sprite.TRANS_NONE); }
}
