import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource reading for MainCanvas. Every reading loop stops at 0, so rb gives 0 at the end of a
 * stream, for a null stream and on an error.
 */
public class ResourceUtil
{
	public static InputStream r(String path) { return ResourceUtil.class.getResourceAsStream(path); } // null when missing
	public static int rb(InputStream in) { try { int b = in.read(); return (b < 0) ? 0 : (byte) b; } catch(Exception e) {} return 0; } // signed byte
	public static void r(InputStream in) { try { in.close(); } catch(Exception e) {} }
	public static int parseInt(String s) { try { return Integer.parseInt(s); } catch(Exception e) {} return 0; }
	public static Image ii(Image img, int x, int y, int w, int h) { return Image.createImage(img, x, y, w, h, 0); } // 0 is Sprite.TRANS_NONE
	public static int gc(String s, int index) { return s.charAt(index); }
}
