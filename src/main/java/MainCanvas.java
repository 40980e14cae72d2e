/*
 * Displays numbered passages from text resources in a bitmap font drawn right to left, choosing
 * one of four glyph forms for each character by whether it joins its neighbours. runApp sets up
 * the shared static state, runs splash, readstore, loadmap, fontlist, fontinit and read in that
 * order, and then enters the keying loop. Each screen and menu blocks in a polling loop that reads
 * and clears AppState.LC every few milliseconds, while keyPressed and keyReleased keep KP current.
 * Drawing goes through G and reaches the screen through repaint, and glyphs are cut lazily from
 * four sheets and cached. The passage number and font index persist in a record store.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements Runnable{
    public static Random RNG;
    public static Image I;
    /**
     * The canvas that the loops repaint and ask for game actions.
     */
    public static MainCanvas T;
    public static Graphics G;
    public static int KC;
    /**
     * Key held at this moment, or 0 after release; helpshow and keying poll it.
     */
    public static int KP;
    /**
     * Only IC[0] is used, as the loop counter in runApp.
     */
    public static int[] IC;
    /**
     * Glyph heights for the first form, indexed by character code; ffh2..ffh4 serve the other
     * three forms the same way.
     */
    public static int[] ffh1;
    /**
     * Cut-once flags for first-form glyphs, indexed by code minus 129: 0 until loadfont1 has
     * filled fnt1 for that code, then -1.
     */
    public static int[] fb1;
    public static Command exitcmd;
    public static int[] fb2;
    public static int[] fb3;
    public static int[] fb4;
    /**
     * Glyph widths for the first form, indexed by character code minus 1.
     */
    public static int[] ffw1;
    public static int[] ffh2;
    public static int[] ffh3;
    public static int[] ffh4;
    /**
     * 1-based index into fname and fpath of the font in use; saved as record 2.
     */
    public static int ffont;
    public static int[] ffw2;
    public static int[] ffw3;
    public static int[] ffw4;
    public static String[] fname;
    /**
     * Whole glyph sheet for the first form; loadfont1 crops single cells out of it.
     */
    public static Image fn1;
    public static Image fn2;
    public static Image fn3;
    public static Image fn4;
    /**
     * Resource name prefix for each font, built by fontlist and used to open the size tables and
     * sheets.
     */
    public static String[] fpath;
    public static int fontmax;
    /**
     * Cropped glyph images, indexed by code minus 129.
     */
    public static Image[] fnt1;
    public static Image[] fnt2;
    public static Image[] fnt3;
    public static Image[] fnt4;
    /**
     * Character codes in glyph-sheet order, read from fontmap.txt; maxmap counts them.
     */
    public static int[] map;
    /**
     * Cell height, taken from a size-table header by loadfontsize; line spacing and vertical
     * panning are multiples of it, as horizontal panning is of w.
     */
    public static int h;
    public static int i;
    public static int j;
    public static Command item;
    public static int keycode;
    /**
     * Inverse of map: mapr[code] is that character's cell index in the sheets.
     */
    public static int[] mapr;
    public static int maxmap;
    /**
     * Pixel height of the current passage, set by read and used to stop vertical panning.
     */
    public static int maxh;
    /**
     * Total glyph width of the widest line, recomputed on every drawing pass.
     */
    public static int maxw;
    /**
     * Lines of the current passage; the first n are in use.
     */
    public static String[] s;
    public static int n;
    public static Command menucmd;
    /**
     * Current passage number, 1..495 once chosen; saved as record 1 and used as the resource name
     * "/<number>.txt".
     */
    public static int number;
    public static Command okcmd;
    public static int w;
    /**
     * Pan offsets: x is passed to odraw as the right margin, y is added to each line's vertical
     * position.
     */
    public static int x;
    /**
     * Spinner step for apaint, 1..8.
     */
    public static int waitshow;
    public static int y;

    public void paint(Graphics g) {
        g.drawImage(I, 0, 0, 20);
    }
/**
 * Any exception ends runApp(); its trace is printed and the MIDlet destroyed.
 */
public void run(){
        try{
              runApp();
        }catch(Exception _ex)
        {
            _ex.printStackTrace();
            AppState.fw.destroyApp(true);
        }
    }

    /**
     * KC keeps the last key pressed, while KP is cleared on release, so the polling loops act on a
     * key for as long as it is held; keying clears KP after * or #, so those step once a press.
     */
    public void keyPressed(int keyCode) {
        KC = keyCode;
        KP = keyCode;
    }

    public void keyReleased(int keyCode) {
        KP = 0;
    }

    /**
     * Writes number to record 1 and ffont to record 2 as decimal strings, so readstore can restore
     * them on the next start.
     */
    public static void savestore() throws Exception {
        RecordStore count0 = RecordStoreUtil.openStore("Count");
        RecordStoreUtil.setRecord(count0,  String.valueOf(number), 1);
        RecordStoreUtil.setRecord(count0,  String.valueOf(ffont), 2);
    }

    /**
     * Restores number and ffont. With fewer than two records, "1" and "5" are appended; on an
     * empty store these become records 1 and 2, so a first start shows passage 1 in font 5.
     */
    public static void readstore() throws Exception {
        RecordStore count1 = RecordStoreUtil.openStore("Count");
        if(RecordStoreUtil.recordCount(count1) >= 2)
        {
        }
        else
        {
            RecordStoreUtil.addRecord(count1,  String.valueOf('1'));
            RecordStoreUtil.addRecord(count1,  String.valueOf('5'));
        }
        number =  ResourceUtil.parseInt(RecordStoreUtil.getRecord(count1,1));
        ffont =  ResourceUtil.parseInt(RecordStoreUtil.getRecord(count1,2));
        loadfontsize(ffont);
    }
/**
 * Shows help.PNG centred and lets the user pan it 7 pixels per 50 ms frame while an arrow or
 * 2/4/6/8 is held; 5 recentres it. OK replaces exit and menu for the duration, and x and y are
 * reset afterwards because keying reuses them.
 */
public static void helpshow() throws Exception {
    Image helpImage = null;
    // The colour is set once before the loop, so every frame clears to the same background.
    G.setColor(240, 240, 255);
    AppState.CD.removeCommand(exitcmd);
    AppState.CD.removeCommand(menucmd);
    AppState.CD.addCommand(okcmd);
    x = 0;
    y = 0;
    Display.getDisplay(AppState.fw).setCurrent(T);
    AppState.CD = T;
    helpImage = Image.createImage("/help.PNG");
    Command command;
    do 
    {
      G.fillRect(0, 0, I.getWidth(), I.getHeight());
      G.drawImage(helpImage, (I.getWidth() - helpImage.getWidth()) / 2 + x, y, 20);
      MainCanvas canvas = T;
      canvas.repaint();
      canvas.serviceRepaints();
      Thread.sleep(50L);
      keycode = KP;
      // UP or 2 raises y, moving the image down.
      if((keycode != 0 ? T.getGameAction(keycode) : 0) == UP | keycode == KEY_NUM2)
        y += 7;
      if((keycode != 0 ? T.getGameAction(keycode) : 0) == DOWN | keycode == KEY_NUM8)
        y -= 7;
      if((keycode != 0 ? T.getGameAction(keycode) : 0) == LEFT | keycode == KEY_NUM4)
        x += 7;
      if((keycode != 0 ? T.getGameAction(keycode) : 0) == RIGHT | keycode == KEY_NUM6)
        x -= 7;
      if(keycode == KEY_NUM5)
      {
        x = 0;
        y = 0;
      }
      // An offset past a full image width or height in either direction snaps back to 0, so the
      // image can't be panned out of reach. Example: a 200-pixel-wide image resets when x reaches
      // 203 after 29 steps.
      if(x > helpImage.getWidth())
        x = 0;
      if(x < -helpImage.getWidth())
        x = 0;
      if(y > helpImage.getHeight())
        y = 0;
      if(y < -helpImage.getHeight())
        y = 0;
      // Taking LC and clearing it consumes each command once; any command other than OK is
      // dropped.
      command = AppState.LC;
      AppState.LC = null;
    } while(command != okcmd);
    AppState.CD.removeCommand(okcmd);
    AppState.CD.addCommand(exitcmd);
    AppState.CD.addCommand(menucmd);
    x = 0;
    y = 0;
}


/**
 * Reads fontmap.txt as decimal numbers, one per line, into map in order, and then builds mapr from
 * them; maxmap ends as the number of entries read.
 */
public static void loadmap() throws Exception {
    int i = 0;
    String s = new String();
    int j = 0;
    InputStream in = ResourceUtil.open("/fontmap.txt");
    if(in != null)
    {
        int n = 0;
        do
        {
            maxmap++;
            s = new String("");
            // Skips any run of CR or LF before the next number.
            for(n = ResourceUtil.readByte(in); n == 10 | n == 13; n = ResourceUtil.readByte(in));
            if(n < 0)
                n += 255;
            // A number ends at CR, LF or a 0 byte, and a 0 byte also ends the outer loop.
            while(n != 10 & n != 0 & n != 13)
            {
                s = new String((new StringBuffer(String.valueOf(s))).append((char)n).toString());
                n = ResourceUtil.readByte(in);
                if(n < 0)
                    n += 255;
            }

            j =  ResourceUtil.parseInt(s);
            map[maxmap - 1] = j;
        } while(n != 0);
    }
    // mapr is the inverse of map: character code to glyph cell index
    for(i = 1; maxmap >= i; i++)
        mapr[map[i - 1] - 0] = i - 1;
}


/**
 * Reads fontlist.txt one line per font: the whole line becomes fname, and fpath gets its first
 * four non-space characters plus, for lines ended by CR or LF, the line's last two characters.
 * Example: the line "Abcd Ef 12" gives fpath "Abcd12", and loadfontsize then opens
 * "/Abcd12h1.siz". The entry that met the 0 byte is discarded by the final decrement.
 */
public static void fontlist() throws Exception {
    int i = 0;
    int j = 0;
    fontmax = 0;
    InputStream in = ResourceUtil.open("/fontlist.txt");
    do
    {
        fontmax++;
        fname[fontmax - 1] = "";
        fpath[fontmax - 1] = "";
        for(j = ResourceUtil.readByte(in); j == 10 | j == 13; j = ResourceUtil.readByte(in));
        if(j < 0)
            j += 255;
        while(j != 10 & j != 0 & j != 13)
        {
            fname[fontmax - 1] = (new StringBuffer(String.valueOf(fname[fontmax - 1]))).append((char)j).toString();
            // The length check stops fpath after four non-space characters.
            if(j != 32 & fpath[fontmax - 1].length() < 4)
                fpath[fontmax - 1] = (new StringBuffer(String.valueOf(fpath[fontmax - 1]))).append((char)j).toString();
            j = ResourceUtil.readByte(in);
            if(j < 0)
                j += 255;
        }

        // The two-character suffix is added only to lines ended by CR or LF.
        if(j != 0)
            fpath[fontmax - 1] = (new StringBuffer(String.valueOf(fpath[fontmax - 1]))).append(fname[fontmax - 1].substring(fname[fontmax - 1].length() - 2, fname[fontmax - 1].length())).toString();
    } while(j != 0);
    fontmax--;
}


/**
 * Opens the eight size tables of font index (1-based), one for heights and one for widths per
 * form. Each starts with one header byte, and all eight are read to advance the streams, but only
 * the h4 header is kept in h and the w4 header in w, giving the sheet cell size. Then one byte per
 * table is read for each of the first maxmap-1 entries of map, so loadmap must run first.
 */
public static void loadfontsize(int index) throws Exception {
    InputStream in0 = null;
    InputStream in1 = null;
    InputStream in2 = null;
    InputStream in3 = null;
    InputStream in4 = null;
    InputStream in5 = null;
    InputStream in6 = null;
    InputStream in7 = null;
    int i = 0;
    in0 = ResourceUtil.open((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                .append(fpath[index - 1]).toString() + "h1.siz");
    in1 = ResourceUtil.open((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                 .append(fpath[index - 1]).toString() + "w1.siz");
    in2 = ResourceUtil.open((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                 .append(fpath[index - 1]).toString() + "h2.siz");
    in3 = ResourceUtil.open((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                 .append(fpath[index - 1]).toString() + "w2.siz");
    in4 = ResourceUtil.open((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                 .append(fpath[index - 1]).toString() + "h3.siz");
    in5 = ResourceUtil.open((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                 .append(fpath[index - 1]).toString() + "w3.siz");
    in6 = ResourceUtil.open((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                 .append(fpath[index - 1]).toString() + "h4.siz");
    in7 = ResourceUtil.open((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                 .append(fpath[index - 1]).toString() + "w4.siz");
    h = ResourceUtil.readByte(in0);
    h = ResourceUtil.readByte(in1);
    h = ResourceUtil.readByte(in2);
    h = ResourceUtil.readByte(in3);
    h = ResourceUtil.readByte(in4);
    h = ResourceUtil.readByte(in5);
    h = ResourceUtil.readByte(in6);
    w = ResourceUtil.readByte(in7);
    for(i = 1; maxmap - 1 >= i; i++)
    {
        // Heights are stored under the code and widths under the code minus 1, matching how
        // loadfont1..4 and odraw read them back.
        ffh1[map[i - 1] - 0] = ResourceUtil.readByte(in0);
        ffw1[map[i - 1] - 1] = ResourceUtil.readByte(in1);
        ffh2[map[i - 1] - 0] = ResourceUtil.readByte(in2);
        ffw2[map[i - 1] - 1] = ResourceUtil.readByte(in3);
        ffh3[map[i - 1] - 0] = ResourceUtil.readByte(in4);
        ffw3[map[i - 1] - 1] = ResourceUtil.readByte(in5);
        ffh4[map[i - 1] - 0] = ResourceUtil.readByte(in6);
        ffw4[map[i - 1] - 1] = ResourceUtil.readByte(in7);
    }

    ResourceUtil.close(in0);
    ResourceUtil.close(in1);
    ResourceUtil.close(in2);
    ResourceUtil.close(in3);
    ResourceUtil.close(in4);
    ResourceUtil.close(in5);
    ResourceUtil.close(in6);
    ResourceUtil.close(in7);
}


/**
 * Prepares font index for drawing: clears every cut-once flag so glyphs are cut again from the new
 * sheets, loads sheets s1..s4 and the size tables, and restarts the spinner at its first step.
 */
public static void fontinit(int index) throws Exception {
    int i = 0;
    waitshow = 1;
    // Codes 129..238 map to flag slots 0..109, the 110 entries runApp allocates.
    for(i = 129; 238 >= i; i++)
    {
        fb1[i - 129] = 0;
        fb2[i - 129] = 0;
        fb3[i - 129] = 0;
        fb4[i - 129] = 0;
    }
    fn1 = Image.createImage((new StringBuffer(String.valueOf(new StringBuffer(String.valueOf((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                                                                                  .append(fpath[index - 1]))))))
                            .append("s1.PNG").toString());
    fn2 = Image.createImage((new StringBuffer(String.valueOf(new StringBuffer(String.valueOf((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                                                                                  .append(fpath[index - 1]))))))
                            .append("s2.PNG").toString());
    fn3 = Image.createImage((new StringBuffer(String.valueOf(new StringBuffer(String.valueOf((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                                                                                  .append(fpath[index - 1]))))))
                            .append("s3.PNG").toString());
    fn4 = Image.createImage((new StringBuffer(String.valueOf(new StringBuffer(String.valueOf((new StringBuffer(String.valueOf(String.valueOf('/'))))
                                                                                                  .append(fpath[index - 1]))))))
                            .append("s4.PNG").toString());
    loadfontsize(index);
}


/**
 * Draws a loading label with a spinner character at (w, h) and shows it at once through
 * serviceRepaints. Each call advances waitshow through 1..8 and wraps, so the spinner turns one
 * step for every glyph cut. The box is sized for the label plus two extra characters.
 */
public static void apaint() throws Exception {
    int[] spinner = {
        47, 45, 92, 124, 47, 45, 92, 124
    };
    int textHeight = 0;
    int textWidth = 0;
    String label = new String();
    label = new String(" loading ... ");
    textHeight = G.getFont().getHeight();
    textWidth = G.getFont().stringWidth(label + "/ ");
    G.setColor(200, 50, 50);
    G.fillRect(w, h, textWidth, textHeight);
    G.setColor(0, 0, 125);
    // waitshow must be in 1..8 here; fontinit sets it to 1 before any glyph is cut.
    G.drawString(label + (char)spinner[waitshow - 1], w, h, 20);
    waitshow++;
    if(waitshow > 8)
        waitshow = 1;
    MainCanvas canvas = T;
    canvas.repaint();
    canvas.serviceRepaints();
}


/**
 * Cuts the first-form glyph for character code index out of sheet fn1. The sheet is six cells
 * wide, so cell mapr[index] sits at column mapr%6 and row mapr/6; cell 13 starts at (w, 2*h).
 * Width and height come from the size tables, and the image is cached in fnt1 at index minus 129.
 */
public static void loadfont1(int index) throws Exception {
    Image image1 = ResourceUtil.crop(fn1, mapr[index - 0] % 6 *
                                      w, mapr[index - 0] /
                                      6 * h,
                              ffw1[index - 1], ffh1[index - 0]);
    fnt1[index - 129] = image1;
    apaint();
}


/**
 * Same as loadfont1 for the second form, using fn2, ffw2 and ffh2 and caching into fnt2.
 */
public static void loadfont2(int index) throws Exception {
    Image image2 = ResourceUtil.crop(fn2, mapr[index - 0] % 6 *
        w, mapr[index - 0] / 6 * h,
                              ffw2[index - 1], ffh2[index - 0]);
    fnt2[index - 129] = image2;
    apaint();
}


/**
 * Same as loadfont1 for the third form, using fn3, ffw3 and ffh3 and caching into fnt3.
 */
public static void loadfont3(int index) throws Exception {
    Image image3 = ResourceUtil.crop(fn3, mapr[index - 0] % 6 *
        w, mapr[index - 0] / 6 * h,
                              ffw3[index - 1], ffh3[index - 0]);
    fnt3[index - 129] = image3;
    apaint();
}


/**
 * Same as loadfont1 for the fourth form, using fn4, ffw4 and ffh4 and caching into fnt4.
 */
public static void loadfont4(int index) throws Exception {
    Image image4 = ResourceUtil.crop(fn4, mapr[index - 0] % 6 *
        w, mapr[index - 0] / 6 * h,
                              ffw4[index - 1], ffh4[index - 0]);
    fnt4[index - 129] = image4;
    apaint();
}


/**
 * Draws one line right to left. penX starts at the screen width minus margin, and each glyph's
 * width is subtracted before the glyph is drawn. Characters outside 129..238 (the range of fnt1)
 * other than space draw nothing and take no width.
 */
public static void odraw(String text, int margin, int y) throws Exception {
    int ch = 0;
    int joinedBefore = 0;
    int joinsAfter = 0;
    // Both flags hold 0 or -1 (all bits set), so ~ negates them and & combines them; a line starts
    // as not joined before but joining onward.
    joinsAfter = -1;
    int penX = 0;
    penX = I.getWidth() - margin;
    int length = 0;
    int index = 0;
    length = text.length();
    int spaceShift = w / 4;
    for(index = 0; length - 1 >= index; index++)
    {
        ch = text.charAt(index);
        // joinsAfter drops to 0 only before a space or at the last character, and goes back to -1
        // after a fourth-form glyph or a space.
        if(index != length - 1)
        {
            if(text.charAt(index + 1) == 32)
                joinsAfter = 0;
        } else
        {
            joinsAfter = 0;
        }
        // One of four glyph forms, chosen by whether the letter joins the previous and the next one
        if(ch > 128 & ch < 239)
            if((~joinedBefore & joinsAfter) != 0)
            {
                // A glyph is cut from its sheet the first time it is needed and is then marked
                // cached by setting its flag to -1.
                if(~fb1[ch - 129] != 0)
                    loadfont1(ch);
                fb1[ch - 129] = -1;
                // penX moves left by the glyph's width before the glyph is drawn, because its
                // anchor is the left edge; spaceShift adds the gap left by earlier spaces.
                penX -= ffw1[ch - 1];
                G.drawImage(fnt1[ch - 129], penX - spaceShift, y, 20);
                // Trace for in-range letters a, b, space, c: a has nothing before it and joins
                // onward, so it takes this first form and sets joinedBefore; b comes before a
                // space, so it takes the third form and clears joinedBefore; the space restores
                // joinsAfter; c is last, so it takes the fourth form.
                joinedBefore = -1;
            } else
            if((joinedBefore & joinsAfter) != 0)
            {
                if(~fb2[ch - 129] != 0)
                    loadfont2(ch);
                fb2[ch - 129] = -1;
                penX -= ffw2[ch - 1];
                G.drawImage(fnt2[ch - 129], penX - spaceShift, y, 20);
            } else
            if((joinedBefore & ~joinsAfter) != 0)
            {
                if(~fb3[ch - 129] != 0)
                    loadfont3(ch);
                fb3[ch - 129] = -1;
                penX -= ffw3[ch - 1];
                G.drawImage(fnt3[ch - 129], penX - spaceShift, y, 20);
                joinedBefore = 0;
            } else
            if((~joinedBefore & ~joinsAfter) != 0)
            {
                if(~fb4[ch - 129] != 0)
                    loadfont4(ch);
                fb4[ch - 129] = -1;
                penX -= ffw4[ch - 1];
                G.drawImage(fnt4[ch - 129], penX - spaceShift, y, 20);
                joinedBefore = 0;
                joinsAfter = -1;
            }
        // A space draws nothing and leaves penX alone, but every later glyph on the line is drawn
        // w/4 further left. With w = 20 the first glyph is shifted 5 pixels, and after two spaces
        // 15.
        if(ch == 32)
        {
            joinedBefore = 0;
            joinsAfter = -1;
            spaceShift += w / 4;
        }
        // After these characters the next glyph starts unjoined
        if((ch == 238) | (ch == 230) | (ch == 209) | (ch == 210) |
            (ch == 142) | (ch == 208) | (ch == 207) | (ch == 199) | (ch == 194))
            joinedBefore = 0;
    }

    // The passage number is drawn in grey at the top centre on every line's call.
    G.setColor(100, 100, 100);
    G.drawString(new StringBuffer(String.valueOf(number)).toString(), I.getWidth() / 2, 0, 20);
    // -penX + width - margin is the sum of the glyph widths drawn, without space shifts; maxw
    // keeps the largest of these over one drawing pass.
    if(maxw < -penX + I.getWidth() - margin)
        maxw = -penX + I.getWidth() - margin;
}


/**
 * Loads passage no from "/<no>.txt" into s and n, reading bytes until a 0 byte. Negative values
 * are lifted into 0..255, only bytes above 128 and spaces are kept, and CR starts a new line, so
 * LF and ASCII letters are dropped. maxh depends on h, so the font sizes must be loaded first.
 */
public static void read(int no) throws Exception {
    String path = null;
    InputStream ins = null;
    int c = 0;
    int prev = 0;
    path = new String((new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(
                (new StringBuffer(String.valueOf(String.valueOf('/'))))
                                .append(no).toString()))))).append(".txt").toString());
    ins = ResourceUtil.open(path);
    if(ins != null)
    {
        c = 1;
        n = 1;
        s[n - 1] = "";
        maxh = 0;
        prev = c;
        while(c != 0)
        {
            c = ResourceUtil.readByte(ins);
            if(c < 0)
                c = c + 256;
            // The pair 225, 199 is replaced by the single glyph 238
            if((prev == 225) & (c == 199))
            {
                // The 225 was appended on the previous pass, so it is removed before 238 goes in.
                s[n - 1] = s[n - 1].substring(0, s[n - 1].length() - 1);
                s[n - 1] = (new StringBuffer(String.valueOf(s[n - 1]))).append((char)238).toString();
            } else
            if(c > 128 | c == 32)
                s[n - 1] = (new StringBuffer(String.valueOf(s[n - 1]))).append((char)c).toString();
            // A trailing CR leaves an empty last line, which still counts in n and maxh.
            if(c == 13)
            {
                n++;
                s[n - 1] = "";
            }
            prev = c;
        }
        maxh = n * h + (n - 1) / 2 * h / 2;
    } else
    {
        // With no resource, an error is shown for two seconds and the MIDlet is destroyed; joining
        // the current thread then waits on itself, so the method does not return unless
        // interrupted.
        Display.getDisplay(AppState.fw).setCurrent(T);
        AppState.CD = T;
        G.setColor(255, 255, 255);
        G.fillRect(0, 0, I.getWidth(), I.getHeight());
        G.setColor(0, 0, 0);
        G.drawString("Resource Not Found!", 1, 1, 20);
        MainCanvas canvas = T;
        canvas.repaint();
        canvas.serviceRepaints();
        Thread.sleep(2000L);
        AppState.fw.destroyApp(true);
        Thread.currentThread().join();
        Thread.sleep(1000L);
    }
}
public static void drawing(int xoff, int yoff) throws Exception {
    int i = 0;
    maxw = 0;
    for(i = 1; n >= i; i++)
        odraw(s[i - 1], xoff, yoff + i * h + (i - 1) / 2 * h / 2);
}
        
/**
 * Shows an about form with a ticker and several lines of text, polling once a second until OK,
 * then returns to the canvas with exit and menu. It serves both as the start screen and as the
 * About entry of the menu.
 */
public static void splash() throws Exception {
    int i = 0;
    x = 0;
    y = 0;
    Display.getDisplay(AppState.fw).setCurrent(AppState.F);
    AppState.CD = AppState.F;
    // A new Form replaces AppState.F on each call, so text appended on an earlier visit does not
    // pile up.
    AppState.F = new Form(new String());
    AppState.F.setCommandListener(AppState.fw);
    Display.getDisplay(AppState.fw).setCurrent(AppState.F);
    AppState.CD = AppState.F;
    AppState.CD.addCommand(okcmd);
    Ticker ticker1 = new Ticker("Divan Hafez");
    AppState.F.setTicker(ticker1);
    G.setColor(0, 0, 100);
    AppState.F.append("Divan Hafez" + (char)13 + (char)10 + (char)13 + (char)10);
    AppState.F.append("Sample Author" + (char)13 + (char)10 + (char)13 +
                 (char)10);
    AppState.F.append("author@mail.example" + (char)13 + (char)10 +
                 (char)13 + (char)10);
    AppState.F.append("1386" + (char)13 + (char)10);
    Command command;
    do
    {
        Thread.sleep(1000L);
        command = AppState.LC;
        AppState.LC = null;
    } while(command != okcmd);
    AppState.CD.removeCommand(okcmd);
    Display.getDisplay(AppState.fw).setCurrent(T);
    AppState.CD = T;
    AppState.CD.addCommand(exitcmd);
    AppState.CD.addCommand(menucmd);
}


/**
 * Shows niyat.PNG centred and picks a passage number at random until OK, then loads and saves that
 * passage with the pan reset. Exit and menu are hidden while waiting.
 */
public static void givefal() throws Exception {
    Image image = null;
    AppState.CD.removeCommand(exitcmd);
    AppState.CD.removeCommand(menucmd);
    AppState.CD.addCommand(okcmd);
    G.setColor(150, 170, 230);
    G.fillRect(0, 0, I.getWidth(), I.getHeight());
    image = Image.createImage("/niyat.PNG");
    G.drawImage(image, (I.getWidth() - image.getWidth()) /
                          2, (I.getHeight() - image.getHeight()) / 2, 20);
    MainCanvas canvas = T;
    canvas.repaint();
    canvas.serviceRepaints();
    Command command;
    do
    {
        // Masking the sign bit keeps the remainder in 0..494, so number is 1..495. A new number is
        // drawn every 10 ms until OK, so the result depends on when OK arrives.
        number = ((RNG.nextInt() & 0x7fffffff) % 495) + 1;
        Thread.sleep(10L);
        command = AppState.LC;
        AppState.LC = null;
    } while(command != okcmd);
    AppState.CD.removeCommand(okcmd);
    AppState.CD.addCommand(exitcmd);
    AppState.CD.addCommand(menucmd);
    x = 0;
    y = 0;
    read(number);
    savestore();
    x = 0;
    y = 0;
}


/**
 * Asks for a passage number in a numeric field of at most three digits, prefilled with the current
 * one, and waits for this screen's select command. A value outside 1..495 shows an error on the
 * canvas until any command arrives, then asks again by calling itself. The accepted number is read
 * and saved, and the pan is reset.
 */
public static void getnumber() throws Exception {
    int i = 0;
    AppState.F = new Form(new String());
    AppState.form = AppState.F;
    AppState.F.setCommandListener(AppState.fw);
    Ticker ticker1 = new Ticker("Divan Hafez");
    AppState.F.setTicker(ticker1);
    AppState.F.append("Number between 1-" +
                 (new StringBuffer(String.valueOf(495))).toString());
    // i is the handle later passed to getTextFieldString to fetch the entered text.
    i = FormItems.createTextField("Number", String.valueOf(number), 3, TextField.NUMERIC);
    Display.getDisplay(AppState.fw).setCurrent(AppState.F);
    AppState.CD = AppState.F;
    // A fresh Command is made on each call and the loop compares by identity, so only this
    // screen's select ends it.
    Command command = new Command("select", Command.SCREEN, 1);
    AppState.CD.addCommand(command);
    Command cmd;
    do
    {
        cmd =  AppState.LC;
        AppState.LC = null;
        Thread.sleep(10L);
    } while(cmd != command);
    number = ResourceUtil.parseInt(FormItems.getTextFieldString(i));
    Display.getDisplay(AppState.fw).setCurrent(T);
    AppState.CD = T;
    if(number < 1 | number > 495)
    {
        AppState.CD.removeCommand(exitcmd);
        AppState.CD.removeCommand(menucmd);
        AppState.CD.addCommand(okcmd);
        G.setColor(100, 100, 100);
        G.fillRect(0, 0, I.getWidth(), I.getHeight());
        G.setColor(225, 170, 170);
        G.drawString("Invalid Enter Number!", 0, 0, 20);
        G.drawString("between 1 - 495", 0, I.getHeight() / 2, 20);
        G.drawString("try again!!!", 0, I.getHeight() -
                       G.getFont().getHeight() * 2, 20);
        MainCanvas canvas = T;
        canvas.repaint();
        canvas.serviceRepaints();
        Command reply;
        do
        {
            Thread.sleep(100L);
            // Any command dismisses the error, not only OK.
            reply = AppState.LC;
            AppState.LC = null;
        } while(reply == null);
        AppState.CD.removeCommand(okcmd);
        AppState.CD.addCommand(exitcmd);
        AppState.CD.addCommand(menucmd);
        getnumber();
    }
    read(number);
    savestore();
    x = 0;
    y = 0;
}


/**
 * Lists the fontmax font names and waits for any command on the list. The selected row plus one
 * becomes ffont; the size tables and sheets are reloaded and the choice is saved. The passage is
 * read again because maxh depends on the new cell height h, and the pan is reset.
 */
public static void chfont() throws Exception {
    int i = 0;
    AppState.L = new List("Select a font", List.IMPLICIT);
    Display.getDisplay(AppState.fw).setCurrent(AppState.L);
    AppState.CD = AppState.L;
    AppState.L.setCommandListener(AppState.fw);
    for(i = 1; fontmax >= i; i++)
        AppState.L.append(fname[i - 1], null);

    Command command = new Command("change", Command.SCREEN, 1);
    AppState.CD.addCommand(command);
    Command cmd;
    do
    {
        Thread.sleep(100L);
        cmd =  AppState.LC;
        AppState.LC = null;
    } while(cmd == null);
    ffont = AppState.L.getSelectedIndex() + 1;
    loadfontsize(ffont);
    fontinit(ffont);
    savestore();
    read(number);
    x = 0;
    y = 0;
    Display.getDisplay(AppState.fw).setCurrent(T);
    AppState.CD = T;
}


/**
 * Polls LC every 10 ms for any command, then dispatches on the selected row.
 */
public static void menushow() throws Exception {
    int falIndex = 0;
    int numberIndex = 0;
    int fontIndex = 0;
    int helpIndex = 0;
    int aboutIndex = 0;
    AppState.L = new List("Divan Hafez", List.IMPLICIT);
    Display.getDisplay(AppState.fw).setCurrent(AppState.L);
    AppState.CD = AppState.L;
    AppState.L.setCommandListener(AppState.fw);
    falIndex = AppState.L.append("Fal", null);
    numberIndex = AppState.L.append("Enter Number", null);
    fontIndex = AppState.L.append("Font", null);
    helpIndex = AppState.L.append("Help", null);
    aboutIndex = AppState.L.append("About", null);
    Command command = new Command("select", Command.SCREEN, 1);
    AppState.CD.addCommand(command);
    Command cmd;
    do
    {
        Thread.sleep(10L);
        cmd =  AppState.LC;
        AppState.LC = null;
    } while(cmd == null);
    // The canvas is made current before dispatch, so keying resumes on it once the chosen screen
    // returns.
    Display.getDisplay(AppState.fw).setCurrent(T);
    AppState.CD = T;
    // Any row other than the first four, Help included, falls through to helpshow.
    if(AppState.L.getSelectedIndex() == falIndex)
        givefal();
    else
    if(AppState.L.getSelectedIndex() == numberIndex)
        getnumber();
    else
    if(AppState.L.getSelectedIndex() == fontIndex)
        chfont();
    else
    if(AppState.L.getSelectedIndex() == aboutIndex)
    {
        splash();
    } else
    {
        helpshow();
    }
}


/**
 * Main loop. It redraws the passage on every pass and, with no sleep, pans by one cell (w or h)
 * per pass while a key is held. Keys 1, 3, 7 and 9 pan diagonally, 5 resets x, 0 resets both, and
 * each press of * and # steps to the previous and next passage, wrapping within 1..495.
 */
public static void keying() throws Exception {
    do
    {
        G.setColor(255, 255, 255);
        G.fillRect(0, 0, I.getWidth(), I.getHeight());
        drawing(x, y);
        MainCanvas canvas = T;
        canvas.repaint();
        canvas.serviceRepaints();
        keycode = KP;
        if(keycode == KEY_STAR | keycode == KEY_POUND)
            KP = 0;
        // UP or 2 raises y by one cell, moving the text down; LEFT or 4 lowers x, which as odraw's
        // right margin moves the text right.
        if((keycode != 0 ? T.getGameAction(keycode) : 0) == UP | keycode == KEY_NUM2)
            y += 1 * h;
        if((keycode != 0 ? T.getGameAction(keycode) : 0) == DOWN | keycode == KEY_NUM8)
            y -= 1 * h;
        if((keycode != 0 ? T.getGameAction(keycode) : 0) == LEFT | keycode == KEY_NUM4)
            x -= 1 * w;
        if((keycode != 0 ? T.getGameAction(keycode) : 0) == RIGHT | keycode == KEY_NUM6)
            x += 1 * w;
        if(keycode == KEY_NUM3)
        {
            x += 1 * w;
            y += 1 * h;
        }
        if(keycode == KEY_NUM1)
        {
            x -= 1 * w;
            y += 1 * h;
        }
        if(keycode == KEY_NUM7)
        {
            x -= 1 * w;
            y -= 1 * h;
        }
        if(keycode == KEY_NUM9)
        {
            x += 1 * w;
            y -= 1 * h;
        }
        if(keycode == KEY_NUM5)
            x = 0;
        if(keycode == KEY_NUM0)
        {
            y = 0;
            x = 0;
        }
        if(keycode == KEY_STAR)
        {
            number--;
            // Wraps, so * on passage 1 goes to 495, as # on 495 goes to 1.
            if(number < 1)
                number = 495;
            read(number);
            savestore();
            x = 0;
            y = 0;
            G.setColor(255, 255, 255);
            G.fillRect(0, 0, I.getWidth(), I.getHeight());
            drawing(x, y);
            canvas = T;
            canvas.repaint();
            canvas.serviceRepaints();
        }
        if(keycode == KEY_POUND)
        {
            number++;
            if(number > 495)
                number = 1;
            read(number);
            savestore();
            x = 0;
            y = 0;
            G.setColor(255, 255, 255);
            G.fillRect(0, 0, I.getWidth(), I.getHeight());
            drawing(x, y);
            canvas = T;
            canvas.repaint();
            canvas.serviceRepaints();
        }
        // Clamps the pan: y may not go below -(maxh - screen height + 2h), x not below width/2 -
        // maxw, and neither above two cells. With maxh = 400, screen height 200 and h = 16, y
        // stops at -232. For a passage shorter than the screen height less four cells, the first
        // clamp raises y and the last lowers it, so such passages sit at y = 2h.
        if(-y > (maxh - I.getHeight()) + 2 * h)
            y = -maxh + I.getHeight() - 2 * h;
        if(x < -maxw + I.getWidth() / 2)
            x = -maxw + I.getWidth() / 2;
        if(x > 2 * w)
            x = 2 * w;
        if(y > 2 * h)
            y = 2 * h;
        // menushow blocks until its chosen screen finishes, and the loop then redraws whatever
        // passage and font it left; only the exit command ends the loop.
        Command cmd =  AppState.LC;
        AppState.LC = null;
        item = cmd;
        if(item == menucmd)
            menushow();
    } while(item != exitcmd);
}
   /**
    * Allocates every shared table, then runs the start sequence in an order the code depends on:
    * loadmap fills map and maxmap for the size loops, fontlist fills fpath, fontinit loads the
    * sheets and sets h and w, and read needs h for maxh. keying then runs until exit, and the
    * MIDlet is destroyed.
    */
   public static void runApp()throws Exception {
        RNG = new Random();
        IC = new int[50 / 2];
        KC = 0;
        KP = 0;
        // Height tables have 256 slots for codes 0..255; width tables have 255 because they are
        // indexed by code minus 1.
        ffh1 = new int[128 + 128];
        ffw1 = new int[128 + 127];
        ffh2 = new int[128 + 128];
        ffw2 = new int[128 + 127];
        ffh3 = new int[128 + 128];
        ffw3 = new int[128 + 127];
        ffh4 = new int[128 + 128];
        ffw4 = new int[128 + 127];
        fname = new String[12];
        for(IC[0] = 0; IC[0] <= 11; IC[0]++)
            fname[IC[0]] = new String();

        fpath = new String[12];
        for(IC[0] = 0; IC[0] <= 11; IC[0]++)
            fpath[IC[0]] = new String();

        // map holds up to 50 characters from fontmap.txt.
        map = new int[10 * 5];
        mapr = new int[128 + 128];
        w = 0;
        h = 0;
        maxmap = 0;
        fontmax = 0;
        maxw = 0;
        maxh = 0;
        // 110 slots cover codes 129..238, and 1x1 placeholders fill every slot with an image
        // before any glyph is cut.
        fnt1 = new Image[238 - 128];
        for(IC[0] = 0; IC[0] <= 237 - 128; IC[0]++)
            fnt1[IC[0]] = Image.createImage(1, 1);

        fnt2 = new Image[238 - 128];
        for(IC[0] = 0; IC[0] <= 237 - 128; IC[0]++)
            fnt2[IC[0]] = Image.createImage(1, 1);

        fnt3 = new Image[238 - 128];
        for(IC[0] = 0; IC[0] <= 237 - 128; IC[0]++)
            fnt3[IC[0]] = Image.createImage(1, 1);

        fnt4 = new Image[238 - 128];
        for(IC[0] = 0; IC[0] <= 237 - 128; IC[0]++)
            fnt4[IC[0]] = Image.createImage(1, 1);

        fb1 = new int[238 - 128];
        fb2 = new int[238 - 128];
        fb3 = new int[238 - 128];
        fb4 = new int[238 - 128];
        fn1 = Image.createImage(1, 1);
        fn2 = Image.createImage(1, 1);
        fn3 = Image.createImage(1, 1);
        fn4 = Image.createImage(1, 1);
        i = 0;
        j = 0;
        x = 0;
        y = 0;
        // s holds up to 55 lines per passage.
        s = new String[55];
        for(IC[0] = 0; IC[0] <= 54; IC[0]++)
            s[IC[0]] = new String();

        n = 0;
        number = 0;
        ffont = 0;
        keycode = 0;
        waitshow = 0;
        // Every polling loop compares against these three commands by identity, so they are
        // created once here and reused.
        okcmd = new Command("OK", Command.OK, 1);
        exitcmd = new Command("exit", Command.EXIT, 1);
        menucmd = new Command("menu", Command.SCREEN, 1);
        splash();
        readstore();
        loadmap();
        fontlist();
        fontinit(ffont);
        read(number);
        x = 0;
        y = 0;
        keying();
        AppState.fw.destroyApp(true);
    }

}
