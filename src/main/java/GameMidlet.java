/*
 * Runs the application as a MIDlet and gives the game canvas static services: resource and
 * record-store I/O, UI text from language files, sound playback over MMAPI Players, and a
 * table-driven menu. The constructor stores the instance in midlet, which every static loader
 * needs. It then builds the canvas with the palette and fonts read from resources and starts the
 * canvas thread. Sound requests pass from requestSound through queueSound or QueueWorker to
 * startSound, which loads Players with playSound; playerUpdate feeds stop and end events back
 * through releaseSound and onSoundEnded. Menus are rows of menuData, loaded by openMenu, measured
 * and drawn by one per-type walk, and their commands run in handleCommand.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A single instance is kept in midlet, and nearly all state and behaviour is static, so other
 * classes call these helpers without a reference. Player events arrive through playerUpdate.
 */
public class GameMidlet extends MIDlet
  implements CommandListener, PlayerListener
{
  /**
   * Characters that end a token in wrapText. The break character stays with the token it ends, so
   * "a,b" splits into "a," and "b".
   */
  public static char[] wordBreaks = { '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!' };
  public static final Random random = new Random();
  public static String platformUrl;
  /**
   * Number of palette entries read by loadColorTable; it stays -1 until a count has been read.
   */
  int entryCount = -1;
  /**
   * Result of the last record-store call: 0 on success, -1 for a failed read or a general write
   * failure, and -2 when a write lacks space or the store is not found.
   */
  static int recordStatus = 0;
  /**
   * Shared serialization buffer. resetOutputBuffer empties it, and flushOutputBuffer writes its
   * bytes as the single record of a store.
   */
  static ByteArrayOutputStream outBuffer;
  static DataOutputStream outStream;
  /**
   * Stream pair over the last record read by openInputRecord.
   */
  static ByteArrayInputStream inBuffer;
  static DataInputStream inStream;
  /**
   * Body of the loaded language file, after its two-byte length header. Byte 0 selects the text
   * encoding used by getText, and a table of two-byte little-endian offsets starts at byte 3.
   */
  static byte[] langData;
  /**
   * Language mode read by loadLangHeader: 0 means no language files, 1 always uses the default, 2
   * uses the requested name and 3 looks the name up in langTable.
   */
  static byte langMode = 0;

  /**
   * File name used when no mapping matches or when a requested file is missing.
   */
  static String langDefault = "";

  /**
   * Rows of requested name and file name; filled only in mode 3.
   */
  static String[][] langTable = null;

  // per sound: id, file number, format index, priority, flag bits, random group, follow-up sound, ...
  public static final int[][] soundTable = { { 0, 0, 0, 0, 0, -1, 1, 12303 }, { 1, 1, 0, 1, 8, -1, -1, 35505 }, { 2, 2, 0, 1, 8, 1, -1, 35671 }, { 3, 3, 0, 1, 8, 1, -1, 36771 }, { 4, 4, 0, 1, 8, 1, -1, 32196 }, { 5, 10, 0, 5, 0, -1, -1, 3268 }, { 6, 11, 0, 5, 0, -1, -1, 3003 }, { 7, 12, 1, 2, 0, -1, -1, 491 }, { 8, 13, 1, 3, 0, -1, -1, 596 }, { 9, 14, 1, 4, 0, -1, -1, 523 } };

  /**
   * Indexed like soundTable and holds Player objects. A row that shares a file with another row
   * points at that row's entry through playerSlots instead of using its own.
   */
  public static Object[] players;
  /**
   * Per row: [0] the loaded sound id, [1] the file number and [2] the index into players of the
   * Player in use. -1 in all three means nothing is loaded.
   */
  public static int[][] playerSlots;
  /**
   * Per row: -1 unloaded, 0 started, 1 stopped, 2 reached the end of media, 3 paused by
   * pauseSounds, 4 requested but not started.
   */
  public static byte[] playerStatus;
  /**
   * Sound id that pauseSounds remembers for each paused row, so resumeSounds can request it again.
   */
  public static int[] savedStatus;
  public static long[] startTimes;
  /**
   * Volume applied in startSound to rows without flag bit 5.
   */
  public static short musicVolume = 100;

  /**
   * Volume applied to rows with flag bit 5.
   */
  public static short sfxVolume = 100;

  /**
   * Indexed by the format column of soundTable, parallel to mimeTypes. playSound uses both arrays
   * to build the resource name and the Player content type.
   */
  public static final String[] soundExtensions = { ".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf", ".wav" };

  public static final String[] mimeTypes = { "audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "", "audio/x-wav" };

  /**
   * Number of soundTable rows, set by initSounds; every per-row array has this length.
   */
  public static int soundCount = 0;
  public static QueueWorker soundThread;
  static boolean soundEnabled = true;

  /**
   * When true, a sound of equal priority may start over another sound or stop it. When false, it
   * must have a strictly higher priority.
   */
  static boolean ascendingPriority = true;
  /**
   * In queue mode queueSound holds one pending sound for playPendingSound, and stopIfNotCurrent
   * stops every sound instead of a single one.
   */
  static boolean queueMode = true;
  /**
   * Count of failed Player loads. playSound retries itself while this count is at most 2.
   */
  static int retryCount = 0;
  /**
   * Attempts made within one startSound call to get a prefetched Player. It is capped at three and
   * reset afterwards.
   */
  public static int loadAttempts = 0;
  static boolean ready = false;
  /**
   * Sound id waiting for playPendingSound, or -1 when none is waiting.
   */
  static int pendingSound = -1;
  /**
   * Set while sounds are paused; playerUpdate ignores events and queueSound drops requests during
   * that time.
   */
  static boolean paused = false;
  /**
   * Vertical offset of the menu content: 0 at the top and negative when scrolled down.
   */
  static int scrollOffset = 0;
  /**
   * Total height of the current menu's items, as computed by measureMenu.
   */
  static int contentHeight = 0;
  /**
   * These two flags control the scroll arrows drawn in the bottom bar.
   */
  public static boolean canScrollUp = false;
  public static boolean canScrollDown = false;
  // each menu item takes four shorts: text id, argument, item type, group
  static short[][] menuData = { { 80, 17, 101, -1, 61, 8, 101, -1, 63, 7, 100, -1, 71, 2, 100, -1, 62, 3, 100, -1, 64, 4, 100, -1, 60, 1, 101, -1 }, { 15, -1, 50, -1, 16, 5, 101, -1, 18, 6, 101, -1, 17, 7, 101, -1 }, { 75, -1, 50, -1, 77, 0, 102, 1, 76, 1, 102, 1, 78, 2, 102, 1 }, { 62, -1, 50, -1, 7, 11, 100, -1, 27, 9, 100, -1, 26, 8, 100, -1, 29, 10, 100, -1 }, { 64, -1, 50, -1, -1, 1, 60, -1 }, { 84, -1, 50, -1, 83, -1, 50, -1 }, { 74, 2, 101, -1, 73, 3, 101, -1, 71, 2, 100, -1, 62, 3, 100, -1, 64, 4, 100, -1 }, { 63, -1, 50, -1, -1, 3, 60, -1 }, { 26, -1, 50, -1, -1, 2, 60, -1 }, { 27, -1, 50, -1, 28, -1, 55, -1 }, { 29, -1, 50, -1, -1, 2, 65, -1, -1, 4, 60, -1, -1, 4, 65, -1, -1, 5, 60, -1, -1, 8, 65, -1, -1, 7, 60, -1, -1, 6, 65, -1, -1, 8, 60, -1, -1, 10, 65, -1, -1, 6, 60, -1 }, { 7, -1, 50, -1, 35, -1, 55, -1 }, { 75, -1, 50, -1, 11, -1, 55, -1 }, { -1, -1, 50, -1 }, { 63, -1, 50, -1, 9, -1, 55, -1 }, { 80, -1, 50, -1, 59, 15, 101, -1, 86, 16, 100, -1 }, { 86, -1, 50, -1, 10, -1, 55, -1 } };

  /**
   * Cleared by the commands that leave the menu for the game.
   */
  static boolean running = true;
  /**
   * Index into menuData of the menu on screen, or -1 when no menu is shown.
   */
  static int currentMenu = -1;
  /**
   * Position of the selected item within the current menu, counted over all items including
   * headers and text.
   */
  static int selectedItem = 0;
  /**
   * Holds Integer pairs pushed as menu first, then selected item, so popMenu pops the item first.
   */
  static Stack menuStack = new Stack();
  /**
   * Text for each item position. Text-block items leave theirs null and use itemLines instead.
   */
  static String[] itemTexts = null;
  /**
   * Wrapped lines for each item of type 55 or 60, in menu order.
   */
  static String[][] itemLines = null;
  static int drawCount = 0;
  /**
   * Number of visible items in the current menu.
   */
  static int itemTotal = 0;
  /**
   * Check-box values: 1 means checked and 2 unchecked. A box's index is its ordinal among the
   * check boxes of its menu, and the array is saved as record store 0.
   */
  static byte[] checkBoxes = { 2, 1, 2, 1, 2, 1, 2 };
  /**
   * Number of leading entries that commands 18 and 19 clear.
   */
  static byte checkBoxCount = 3;
  static GameCanvas canvas = null;
  static GameMidlet midlet = null;

  /**
   * Opens a resource relative to this class and wraps it in a DataInputStream. A missing resource
   * and a lookup error both end in NullPointerException, so callers catch one exception for every
   * failure.
   */
  public static InputStream openResource(String path)
    throws NullPointerException
  {
    DataInputStream dataStream = null;
    try
    {
      InputStream resourceStream = midlet.getClass().getResourceAsStream(path);
      if (resourceStream != null)
        dataStream = new DataInputStream(resourceStream);
    }
    catch (Exception e)
    {
    }
    if (dataStream == null)
      throw new NullPointerException();
    return dataStream;
  }

  /**
   * Reads up to length bytes into buffer, at most 1023 bytes per call, and returns how many
   * arrived. It stops at length, at end of stream, on a read of zero bytes or on an exception. For
   * length 2500, a stream that fills every request delivers 1023, 1023, then 454. A result below
   * length means the data is incomplete.
   */
  public static int readFully(InputStream stream, byte[] buffer, int length)
  {
    int i = 0;
    try
    {
      int j;
      do
      {
        if (i >= length)
          return i;
        // Each request asks for the smaller of 1023 and the number of bytes still missing.
        j = stream.read(buffer, i, 1023 > length - i ? length - i : 1023);
        if (j < 0)
          break;
        i += j;
      }
      while (j != 0);
    }
    catch (Exception e)
    {
    }
    return i;
  }

  /**
   * The instance is stored first because every static helper that reaches resources goes through
   * midlet.getClass(). The canvas is built only when none exists yet. It receives its palette and
   * fonts before its thread starts, and is then shown and put in state 1.
   */
  public GameMidlet()
  {
    midlet = this;
    if (canvas == null)
    {
      canvas = new GameCanvas(this);
      canvas.palette = loadColorTable();
      canvas.fonts = loadFonts();
      canvas.gameThread = new Thread(canvas);
      canvas.gameThread.start();
      Display.getDisplay(this).setCurrent(canvas);
      canvas.setState(1);
    }
  }

  /**
   * Wraps text into lines narrower than maxWidth pixels and treats '\n' as a forced break.
   * Finished lines collect in str2, separated by '\n', while n counts the breaks. At the end str2
   * is cut into n+1 trimmed lines. With indent above 0, each line gets that many leading spaces,
   * and maxWidth shrinks by their width: indent 2 with a 4-pixel space takes 8 pixels off.
   */
  public static String[] wrapText(String text, Font font, int maxWidth, int indent)
  {
    int i = text.length();
    int m = 0;
    int n = 0;
    String str1 = "";
    String str2 = "";
    if (indent > 0)
      maxWidth -= indent * font.charWidth(' ');
    // Each pass removes one token from the front of text.
    while (text.length() > 0)
    {
      i = text.length();
      // Finds the earliest break character. When none occurs, i stays at the text length and the
      // rest of the text forms one token.
      for (int i1 = 0; i1 < wordBreaks.length; i1++)
      {
        int i2 = text.indexOf(wordBreaks[i1]);
        if ((i2 < i) && (i2 != -1))
          i = i2;
      }
      String word;
      if (i == text.length())
      {
        word = text.substring(0, i);
        text = "";
      }
      else
      {
        word = text.substring(0, i + 1);
        text = text.substring(i + 1, text.length());
      }
      int i3;
      // A token is measured without its surrounding whitespace, except a one-character token such
      // as a lone space or newline, which is measured as it is.
      if (word.length() <= 1)
        i3 = font.charsWidth(word.toCharArray(), 0, word.length());
      else
        i3 = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
      int spaceWidth = 0;
      // A token that lost whitespace to trim adds one space width to the running line width m.
      if (word.trim().length() != word.length())
        spaceWidth = font.charWidth(' ');
      // The token joins the current line only if the line stays strictly under maxWidth and holds
      // no newline yet. A newline inside str1 means that line is finished.
      if ((m + i3 < maxWidth) && (str1.indexOf('\n') == -1))
      {
        str1 = str1 + word;
        m += i3 + spaceWidth;
      }
      else if (i3 > maxWidth)
      {
        // the word is wider than a line, so it is split by characters
        int i5 = 0;
        while (i5 < word.length())
        {
          if (m + font.charWidth(word.charAt(i5)) < maxWidth)
          {
            m += font.charWidth(word.charAt(i5));
            i5++;
            continue;
          }
          if (i5 > 1)
          {
            str1 = str1 + word.substring(0, i5 - 1);
            word = word.substring(i5 - 1, word.length());
            i3 = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
          }
          // Once the remainder of the split word fits, the current line is flushed and the
          // remainder starts a new line.
          if (i3 < maxWidth)
          {
            if (str1.indexOf('\n') == 0)
              n++;
            str2 = str2 + str1;
            if ((str1.indexOf('\n') == -1) || (str1.indexOf('\n') == 0))
              str2 = str2 + '\n';
            str1 = word;
            m = i3 + spaceWidth;
            n++;
            break;
          }
          // If the remainder still does not fit, the current line is flushed and the character
          // scan restarts on an empty line.
          if (str1.indexOf('\n') == 0)
            n++;
          str2 = str2 + str1;
          if ((str1.indexOf("\n") == -1) || (str1.indexOf('\n') == 0))
            str2 = str2 + '\n';
          str1 = "";
          n++;
          m = 0;
          i5 = 0;
        }
      }
      else
      {
        // The token does not fit, so the current line is closed and the token starts the next
        // line.
        if (str1.length() > 0)
        {
          str2 = str2 + str1;
          if ((str1.indexOf('\n') == -1) && (word.indexOf('\n') != 0))
            str2 = str2 + '\n';
          if ((word.indexOf('\n') != 0) || ((text.indexOf('\n') == 0) && (word.indexOf('\n') == 0)) || (str1.indexOf('\n') != -1))
            n++;
        }
        str1 = word;
        m = i3 + spaceWidth;
      }
      // The last token flushes the line in progress into str2.
      if ((text.length() == 0) && (word.length() > 0))
        str2 = str2 + str1;
    }
    // n counts the breaks, so the text holds n+1 lines.
    String[] lines = new String[n + 1];
    String str3 = "";
    if (indent > 0)
    {
      for (i = 0; i < indent; i++)
        str3 = str3 + ' ';
    }
    int j = 0;
    int k;
    // Cuts str2 at each '\n' until n+1 lines are taken or no newline remains.
    for (k = 0; (j != -1) && (n + 1 != k); k++)
    {
      j = str2.indexOf("\n");
      if (j == -1)
        lines[k] = str2.substring(0, str2.length());
      else
        lines[k] = str2.substring(0, j);
      lines[k] = lines[k].trim();
      if (indent > 0)
        lines[k] = (str3 + lines[k]);
      if ((j >= str2.length()) || (j == -1))
      {
        str2 = "";
        break;
      }
      str2 = str2.substring(j + 1, str2.length());
    }
    if ((n > 0) && (str2.length() > 0))
      if (indent > 0)
        lines[k] = (str3 + str2);
      else
        lines[k] = str2;
    return lines;
  }

  /**
   * Returns a value from low to high inclusive, swapping the bounds when they are reversed. For 3
   * and 5 it returns 3 plus a remainder modulo 3, so 3, 4 or 5. Masking the sign bit makes nextInt
   * nonnegative before the modulo.
   */
  public static final int randomInRange(int low, int high)
  {
    if (high == low)
      return low;
    if (high < low)
    {
      int i = low;
      low = high;
      high = i;
    }
    return low + ((random.nextInt() & 0x7FFFFFFF) % (high - low + 1));
  }

  /**
   * Returns a value from 0 to bound-1, or 0 when bound is zero or negative.
   */
  public static final int randomBelow(int bound)
  {
    return bound > 0 ? (random.nextInt() & 0x7FFFFFFF) % bound : 0;
  }

  /**
   * Reads resource /mi as a length followed by that many bytes, and keeps the bytes as platformUrl
   * only when all of them arrived. When a URL exists, menu 0 gets a command item with text 66 and
   * command 4, placed after the item with text 62, or at the end when no such item exists. Any
   * read error leaves platformUrl null and the menu unchanged.
   */
  public static void loadPlatformUrl()
  {
    InputStream stream = null;
    platformUrl = null;
    try
    {
      stream = midlet.getClass().getResourceAsStream("/mi");
      byte[] header = new byte[2];
      readFully(stream, header, 2);
      // The length is big-endian: bytes 1 and 2 give 258.
      int i = header[0] & 0xFF;
      i = i << 8 | header[1] & 0xFF;
      if (i > 0)
      {
        byte[] data = new byte[i];
        if (readFully(stream, data, i) == i)
          platformUrl = new String(data);
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (Exception e)
      {
      }
    }
    if (platformUrl != null)
    {
      // In menu 0 as shown, text 62 is at position 4, so the new item goes to position 5.
      int j = findItemIndex(0, 62);
      if (j == -1)
        j = menuData[0].length / 4 - 1;
      insertMenuItem(0, j + 1, 66, 4, 101, -1);
    }
  }

  /**
   * Hands platformUrl to the platform and returns its answer. Returns false when there is no URL
   * or the request throws.
   */
  public static boolean openPlatformUrl()
  {
    boolean bool = false;
    if (platformUrl != null)
      try
      {
        bool = midlet.platformRequest(platformUrl);
      }
      catch (Exception e)
      {
      }
    return bool;
  }

  /**
   * Reads resource c as an int count followed by that many ints. Returns null when even the count
   * cannot be read; entries after a failed read stay 0.
   */
  public int[] loadColorTable()
  {
    int[] table = null;
    DataInputStream dataStream = null;
    try
    {
      dataStream = new DataInputStream(openResource("c"));
      this.entryCount = dataStream.readInt();
      table = new int[this.entryCount];
      for (int i = 0; i < this.entryCount; i++)
        table[i] = dataStream.readInt();
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        dataStream.close();
      }
      catch (Exception e)
      {
      }
    }
    return table;
  }

  /**
   * Starts with three default fonts and replaces them with those described in resource f: a short
   * count, then one short of flag bits per font. Bit 0 selects monospace, taking precedence over
   * bit 2 (proportional). Bit 4 selects small, taking precedence over bit 5 (large). Bits 6, 7 and
   * 8 add bold, italic and underline, so 0x50 gives a small bold system font. A failed read keeps
   * the fonts built so far.
   */
  public static Font[] loadFonts()
  {
    Font[] fonts = new Font[3];
    for (int i = 0; i < 3; i++)
      fonts[i] = Font.getDefaultFont();
    DataInputStream dataStream = null;
    try
    {
      dataStream = new DataInputStream(openResource("f"));
      short count = dataStream.readShort();
      for (int j = 0; j < count; j++)
      {
        short k = dataStream.readShort();
        int face = Font.FACE_SYSTEM;
        int size = Font.SIZE_MEDIUM;
        int style = Font.STYLE_PLAIN;
        if ((k >> 0 & 0x1) == 1)
          face = Font.FACE_MONOSPACE;
        else if ((k >> 2 & 0x1) == 1)
          face = Font.FACE_PROPORTIONAL;
        if ((k >> 4 & 0x1) == 1)
          size = Font.SIZE_SMALL;
        else if ((k >> 5 & 0x1) == 1)
          size = Font.SIZE_LARGE;
        if ((k >> 6 & 0x1) == 1)
          style = Font.STYLE_BOLD;
        if ((k >> 7 & 0x1) == 1)
          style |= Font.STYLE_ITALIC;
        if ((k >> 8 & 0x1) == 1)
          style |= Font.STYLE_UNDERLINED;
        fonts[j] = Font.getFont(face, style, size);
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        dataStream.close();
      }
      catch (Exception e)
      {
      }
    }
    return fonts;
  }

  /**
   * Tests for the store named "RECSTR" plus id, so id 0 names "RECSTR0". The store is opened
   * without create, and any exception counts as absent.
   */
  public static final boolean recordStoreExists(int id)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("RECSTR" + id, false);
    }
    catch (Exception e)
    {
      return false;
    }
    if (store != null)
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    return true;
  }

  /**
   * Deletes record 1 when it is the only record, then deletes the whole store. Does nothing when
   * the store is absent.
   */
  public static final void deleteRecordStore(int id)
  {
    if (!recordStoreExists(id))
      return;
    try
    {
      RecordStore store = RecordStore.openRecordStore("RECSTR" + id, false);
      if (store.getNumRecords() == 1)
        store.deleteRecord(1);
      store.closeRecordStore();
      RecordStore.deleteRecordStore("RECSTR" + id);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns record 1 of the store. Returns null, with recordStatus -1, when the store or the
   * record cannot be read.
   */
  public static final byte[] readRecord(int id)
  {
    byte[] data = null;
    recordStatus = -1;
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("RECSTR" + id, false);
      data = store.getRecord(1);
      recordStatus = 0;
    }
    catch (Exception e)
    {
      data = null;
      recordStatus = -1;
    }
    if (store != null)
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    return data;
  }

  /**
   * Stores data as record 1, creating the store when needed, and returns recordStatus. A new store
   * first gets a one-byte placeholder so that record 1 exists for setRecord. The write needs free
   * space of at least twice the data size: 100 bytes need 200 available, otherwise the status is
   * -2. A store created by this call is deleted again when the write does not go through.
   */
  public static final int writeRecord(int id, byte[] data)
  {
    recordStatus = 0;
    RecordStore store = null;
    int i = 0;
    try
    {
      store = RecordStore.openRecordStore("RECSTR" + id, true);
      if (store.getNumRecords() < 1)
      {
        store.addRecord(data, 0, 1);
        i = 1;
      }
      if (store.getSizeAvailable() < data.length * 2)
        recordStatus = -2;
      else
      {
        store.setRecord(1, data, 0, data.length);
        i = 0;
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      recordStatus = -2;
    }
    catch (Exception e)
    {
      recordStatus = -1;
    }
    if (store != null)
      try
      {
        store.closeRecordStore();
        if (i != 0)
          deleteRecordStore(id);
      }
      catch (Exception e)
      {
      }
    return recordStatus;
  }

  /**
   * Reuses one buffer and one stream; reset empties the bytes while the DataOutputStream stays
   * attached to the buffer.
   */
  public static void resetOutputBuffer()
  {
    if (outBuffer == null)
      outBuffer = new ByteArrayOutputStream();
    else
      outBuffer.reset();
    if (outStream == null)
      outStream = new DataOutputStream(outBuffer);
  }

  /**
   * Writes nothing when the buffer is empty or was never created.
   */
  public static void flushOutputBuffer(int id)
  {
    if (outBuffer != null)
    {
      byte[] data = outBuffer.toByteArray();
      if (data.length > 0)
        writeRecord(id, data);
    }
  }

  /**
   * Also resets the output buffer, so a later write starts from an empty buffer.
   */
  public static void openInputRecord(int id)
  {
    resetOutputBuffer();
    byte[] data = readRecord(id);
    inBuffer = new ByteArrayInputStream(data);
    inStream = new DataInputStream(inBuffer);
  }

  /**
   * Reads /ldf in this order: one skipped byte, the mode byte, a length byte with the default
   * name, and, in mode 3, a count byte followed by pairs of length-prefixed requested names and
   * file names. Returns 0 on success and -1 when the resource is absent or unreadable. It must run
   * before loadLanguageFile, which reads langMode, langDefault and langTable.
   */
  public static int loadLangHeader()
  {
    InputStream stream = null;
    try
    {
      stream = midlet.getClass().getResourceAsStream("/ldf");
    }
    catch (Exception e)
    {
      return -1;
    }
    if (stream == null)
      return -1;
    try
    {
      stream.read();
      langMode = (byte)stream.read();
      byte[] data = new byte[(byte)stream.read()];
      stream.read(data);
      langDefault = new String(data);
      if (langMode == 3)
      {
        byte entries = (byte)stream.read();
        langTable = new String[entries][2];
        for (int k = 0; k < entries; k++)
        {
          data = new byte[(byte)stream.read()];
          stream.read(data);
          langTable[k][0] = new String(data);
          data = new byte[(byte)stream.read()];
          stream.read(data);
          langTable[k][1] = new String(data);
        }
      }
    }
    catch (Exception e)
    {
      return -1;
    }
    int i;
    try
    {
      stream.close();
      i = 0;
    }
    catch (Exception e)
    {
      i = -1;
    }
    return i;
  }

  /**
   * Chooses a language file name by langMode, loads /lang/<name>.lng, and falls back to the
   * default file when the chosen one is missing. Mode 0 returns -1 and loads nothing; mode 3 with
   * no matching row uses the default name. The file begins with its total length as a two-byte
   * little-endian value, so bytes 0x10 0x00 give 16 and 14 bytes follow. langData is replaced only
   * when all of them arrive.
   */
  public static int loadLanguageFile(String language)
  {
    int i = 0;
    InputStream stream = null;
    String str = null;
    try
    {
      switch (langMode)
      {
      case 0:
        i = -1;
        break;
      case 1:
        str = langDefault;
        break;
      case 2:
        str = language;
        break;
      case 3:
        int j = 1;
        for (int k = 0; (k < langTable.length) && (j != 0); k++)
          if (langTable[k][0].compareTo(language) == 0)
          {
            str = langTable[k][1];
            j = 0;
          }
        break;
      }
      if (i == -1)
        return i;
      if (str == null)
        str = langDefault;
      stream = midlet.getClass().getResourceAsStream("/lang/" + str + "." + "lng");
      if ((stream == null) && (str.compareTo(langDefault) != 0))
        stream = midlet.getClass().getResourceAsStream("/lang/" + langDefault + "." + "lng");
      if (stream == null)
        return -1;
      byte[] header = new byte[2];
      stream.read(header, 0, 2);
      int m = (header[1] & 0xFF) << 8 | header[0] & 0xFF;
      m -= 2;
      if (m < 0)
        return -1;
      byte[] data = new byte[m];
      if (readFully(stream, data, m) == m)
        langData = data;
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (Exception e)
      {
      }
    }
    return i;
  }

  /**
   * Returns the UI string for id from langData. Entry k spans from offset k to offset k+1 of the
   * offset table, where each offset is two bytes little-endian and the table starts at byte 3. For
   * id 0 the start comes from bytes 3 and 4 and the end from bytes 5 and 6; id 1 starts where id 0
   * ends. Mode 0 returns a fixed placeholder without reading langData.
   */
  public static String getText(int id)
  {
    String str = "";
    if (langMode == 0)
      return "BAADFOOD";
    id++;
    id *= 2;
    if ((id >= 0) && (id < langData.length))
    {
      int i = (langData[(id + 4)] & 0xFF) << 8 | langData[(id + 3)] & 0xFF;
      int j = (langData[(id + 2)] & 0xFF) << 8 | langData[(id + 1)] & 0xFF;
      byte[] bytes = new byte[i - j];
      System.arraycopy(langData, j, bytes, 0, bytes.length);
      // langData[0] selects the decoding. 0 takes one byte per character. 1 reads UTF-16
      // little-endian and turns carriage returns into newlines. 2 reads modified UTF-8 with
      // readUTF after putting a big-endian length in front of the bytes.
      switch (langData[0])
      {
      case 0:
        for (int k = 0; k < bytes.length; k++)
          str = str + (char)(bytes[k] & 0xFF);
        break;
      case 1:
        StringBuffer buffer = new StringBuffer(bytes.length / 2);
        for (int m = 0; m < bytes.length - 1; m += 2)
          buffer.append((char)((bytes[(m + 1)] & 0xFF) << 8 | bytes[m] & 0xFF));
        str = buffer.toString().replace('\r', '\n');
        break;
      case 2:
        byte[] utfBytes = new byte[bytes.length + 2];
        utfBytes[0] = (byte)(bytes.length >>> 8);
        utfBytes[1] = (byte)bytes.length;
        System.arraycopy(bytes, 0, utfBytes, 2, bytes.length);
        try
        {
          str = new DataInputStream(new ByteArrayInputStream(utfBytes)).readUTF().replace('\r', '\n');
        }
        catch (Exception e)
        {
        }
      }
    }
    else
    {
      str = "";
    }
    return str;
  }

  /**
   * Loads the Player for soundTable row index and records it in playerSlots. A row that already
   * has a file loaded does nothing, and a row whose file another row has loaded shares that row's
   * Player. Otherwise the resource is /sound/ plus a two-digit file number plus the format's
   * extension, so file 3 in format 0 opens /sound/03.mid as audio/midi. Realize, prefetch and
   * listener registration each fail on their own without stopping the later steps.
   */
  public static void playSound(int index)
  {
    if (index >= 0)
    {
      int i = soundTable[index][0];
      int j = soundTable[index][1];
      int k = soundTable[index][2];
      int m = 1;
      if (playerSlots[index][1] != -1)
        m = 0;
      if (m != 0)
        for (int n = 0; n < soundCount; n++)
          if (playerSlots[n][1] == j)
          {
            m = 0;
            playerSlots[index][0] = i;
            playerSlots[index][1] = playerSlots[n][1];
            playerSlots[index][2] = n;
            break;
          }
      if (m != 0)
      {
        String str1 = "";
        // Numbers below 10 get a leading zero; file 12 in format 1 gives /sound/12.amr.
        if (j < 10)
          str1 = "0";
        String str2 = "/sound/" + str1 + j + soundExtensions[k];
        String str3 = mimeTypes[k];
        InputStream stream = null;
        try
        {
          stream = openResource(str2);
        }
        catch (Exception e)
        {
        }
        try
        {
          stream.available();
          players[index] = Manager.createPlayer(stream, str3);
        }
        catch (Exception e)
        {
        }
        Player player = (Player)players[index];
        try
        {
          player.realize();
        }
        catch (Exception e)
        {
        }
        try
        {
          player.prefetch();
        }
        catch (Exception e)
        {
        }
        try
        {
          player.addPlayerListener(midlet);
        }
        catch (Exception e)
        {
        }
        players[index] = player;
        playerSlots[index][0] = i;
        playerSlots[index][2] = index;
        playerSlots[index][1] = j;
        try
        {
          stream.close();
        }
        catch (Exception e)
        {
        }
      }
      // A missing Player clears every row that shares its file, so the retry loads the file from
      // scratch.
      if (players[playerSlots[index][2]] == null)
      {
        for (int i1 = 0; i1 < soundCount; i1++)
          if (playerSlots[i1][1] == playerSlots[index][1])
          {
            playerSlots[i1][2] = -1;
            playerSlots[i1][1] = -1;
            playerSlots[i1][0] = -1;
          }
        retryCount += 1;
        if (retryCount <= 2)
          playSound(index);
      }
    }
  }

  /**
   * Starts a sound if its priority is high enough and a prefetched Player can be obtained. The bar
   * is the highest priority among rows with status 0; with no such row it is Integer.MIN_VALUE, so
   * anything starts. With ascendingPriority, a priority 2 sound cannot start while a priority 3
   * sound plays, but another priority 3 sound can. stopOtherSounds runs before the Player is
   * loaded and started.
   */
  public static void startSound(int soundId)
  {
    Player player = null;
    int i = findSoundIndex(soundId);
    int j = Integer.MIN_VALUE;
    if (i >= 0)
    {
      for (int k = 0; k < soundCount; k++)
        if (playerStatus[k] == 0)
        {
          int m = soundTable[k][3];
          if (j < m)
            j = m;
        }
      int k = 0;
      if (i >= 0)
      {
        int m = soundTable[i][3];
        if (ascendingPriority)
          k = m >= j ? 1 : 0;
        else
          k = m > j ? 1 : 0;
      }
      if (k != 0)
      {
        stopOtherSounds(soundId);
        int m = playerSlots[i][2];
        int n = 0;
        while ((n == 0) && (loadAttempts < 3))
        {
          if (m < 0)
          {
            playSound(i);
            m = playerSlots[i][2];
          }
          if ((m >= 0) && (players[m] != null))
          {
            player = (Player)players[m];
            // A Player that is not PREFETCHED counts as not ready: all sounds are released and
            // loading is tried again, with at most three attempts.
            n = player.getState() == Player.PREFETCHED ? 1 : 0;
            if (n == 0)
              stopAllSounds();
          }
          loadAttempts += 1;
        }
        loadAttempts = 0;
        if (n != 0)
        {
          try
          {
            int i1 = player.getState();
            // A CLOSED Player cannot be prefetched again.
            if ((i1 != Player.PREFETCHED) && (i1 != Player.CLOSED))
              player.prefetch();
          }
          catch (Exception e)
          {
            return;
          }
          try
          {
            // A loop count of 1 plays the media once. Repeats come only from onSoundEnded
            // requesting the sound again.
            player.setLoopCount(1);
            player.start();
            playerStatus[i] = 0;
          }
          catch (Exception e)
          {
          }
          try
          {
            VolumeControl volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            // Flag bit 5 selects the effects volume, otherwise the music volume. Both map 0..125
            // onto VolumeControl's 0..100, so the default 100 gives 100*100/125 = 80.
            if ((soundTable[i][4] >> 5 & 0x1) == 1)
              volumeControl.setLevel(0 + 100 * sfxVolume / 125);
            else
              volumeControl.setLevel(0 + 100 * musicVolume / 125);
          }
          catch (Exception e)
          {
          }
        }
      }
    }
  }

  /**
   * Stops the Player used by a sound's row and marks the row stopped.
   */
  public static void stopSound(int soundId)
  {
    if (soundId >= 0)
    {
      int i = findSoundIndex(soundId);
      int j = playerSlots[i][2];
      // The row is marked before stop() so that the resulting STOPPED event, which playerUpdate
      // handles only for rows with status 0, does not release the sound a second time.
      playerStatus[i] = 1;
      if (j >= 0)
      {
        Player player = (Player)players[j];
        try
        {
          if (player.getState() != Player.CLOSED)
            player.stop();
        }
        catch (Exception e)
        {
        }
        playerStatus[i] = 1;
        int k;
        // Flag bit 1 keeps the Player loaded after a stop. Without it the Player is deallocated
        // (PREFETCHED) or closed (REALIZED, UNREALIZED) and the slot is reset to unloaded.
        if ((soundTable[i][4] >> 1 & 0x1) != 1)
          k = 1;
        else
          k = 0;
        if (k != 0)
        {
          try
          {
            if (player.getState() == Player.PREFETCHED)
              player.deallocate();
            if ((player.getState() == Player.REALIZED) || (player.getState() == Player.UNREALIZED))
              player.close();
          }
          catch (Exception e)
          {
          }
          players[i] = null;
          playerSlots[i][0] = -1;
          playerSlots[i][1] = -1;
          playerSlots[i][2] = -1;
          playerStatus[i] = -1;
        }
      }
    }
  }

  /**
   * Handles Player events. It finds which players entry sent the event, then the row with status 0
   * that uses that entry. STOPPED releases the sound. END_OF_MEDIA releases it, marks the row 2
   * and lets onSoundEnded request a follow-up or a repeat. Events that arrive while paused are
   * ignored, so pauseSounds can release sounds without this method reacting.
   */
  public void playerUpdate(Player player, String event, Object eventData)
  {
    if (paused)
      return;
    int i = -1;
    for (int j = 0; j < soundCount; j++)
      if (player == players[j])
      {
        i = j;
        break;
      }
    int j = -1;
    int k = -1;
    for (int m = 0; m < soundCount; m++)
      if ((i == playerSlots[m][2]) && (playerStatus[m] == 0))
      {
        j = playerSlots[m][0];
        k = findSoundIndex(j);
        break;
      }
    if (k >= 0)
      if (event == STOPPED)
        releaseSound(j);
      else if (event == END_OF_MEDIA)
      {
        releaseSound(j);
        playerStatus[k] = 2;
        onSoundEnded(k);
      }
  }

  /**
   * Allocates the per-row arrays on the first call only, then resets every row to unloaded on each
   * call. Rows with flag bit 0 get their Player loaded now, and any row with flag bit 2 starts
   * soundThread. ready is set last.
   */
  public static void initSounds()
  {
    soundCount = soundTable.length;
    if (players == null)
    {
      players = new Object[soundCount];
      playerSlots = new int[soundCount][4];
      playerStatus = new byte[soundCount];
      savedStatus = new int[soundCount];
      startTimes = new long[soundCount];
    }
    for (int i = 0; i < soundCount; i++)
    {
      playerSlots[i][0] = -1;
      playerSlots[i][1] = -1;
      playerSlots[i][2] = -1;
      playerStatus[i] = -1;
      savedStatus[i] = -1;
      startTimes[i] = -1L;
      players[i] = null;
    }
    // Requests garbage collection after every Player reference is dropped and before new Players
    // are created.
    System.gc();
    int i = 0;
    for (int j = 0; j < soundCount; j++)
    {
      int k = soundTable[j][4];
      int m = (k >> 2 & 0x1) == 1 ? 1 : 0;
      int n = (k >> 0 & 0x1) == 1 ? 1 : 0;
      if ((n != 0) && (players[j] == null))
        playSound(j);
      if (m != 0)
        i = 1;
    }
    if (i != 0)
    {
      if (soundThread == null)
        soundThread = new QueueWorker();
      soundThread.start();
    }
    ready = true;
  }

  /**
   * Turns a sound request into a start or a queue entry. A row in a random group plays a random
   * member of that group: ids 2, 3 and 4 share group 1, so requesting any of them plays one of the
   * three. While soundEnabled, a row already at status 0 is not requested again. Rows with flag
   * bit 2 go to QueueWorker and others to queueSound, and the requested row is marked 4 unless it
   * is playing.
   */
  public static void requestSound(int soundId)
  {
    if (soundId >= 0)
    {
      int i = findSoundIndex(soundId);
      if (i >= 0)
      {
        int j = soundTable[i][4];
        // checkBoxes[1] enables sounds with flag bit 3 and checkBoxes[2] the others, with
        // value 1 meaning on. Sound index 0 is exempt from the second check, so it can play with
        // only the bit-3 sounds off.
        if ((checkBoxes[1] != 1) && (checkBoxes[2] != 1))
          return;
        if ((((j >> 3 & 0x1) == 1) && (checkBoxes[1] != 1)) || (((j >> 3 & 0x1) != 1) && (checkBoxes[2] != 1) && (i != 0)))
          return;
        int k = (j >> 2 & 0x1) == 1 ? 1 : 0;
        int m = soundId;
        if (soundTable[i][5] >= 0)
        {
          Vector candidates = new Vector(1, 1);
          int n = soundTable[i][5];
          for (int i1 = 0; i1 < soundCount; i1++)
          {
            if ((soundTable[i][5] >= 0) && (soundTable[i1][5] == n))
              candidates.addElement(new Integer(soundTable[i1][0]));
          }
          int size = candidates.size();
          if (size > 1)
            m = ((Integer)candidates.elementAt(randomBelow(size))).intValue();
        }
        int i3 = 1;
        if ((soundEnabled) && (playerStatus[i] == 0))
          i3 = 0;
        if (i3 != 0)
        {
          if (k != 0)
          {
            if (!QueueWorker.started)
            {
              soundThread = new QueueWorker();
              soundThread.start();
            }
            QueueWorker.enqueue(m);
          }
          else
          {
            queueSound(m);
          }
          if (playerStatus[i] != 0)
            playerStatus[i] = 4;
        }
      }
    }
  }

  /**
   * Stops rows whose priority is at or below that of soundId, or strictly below it without
   * ascendingPriority. Only started or requested rows are considered, but rows that reached their
   * end are always included. A row with flag bit 4 is stopped only when its flag bit 3 matches
   * that of soundId. Rows without bit 4 are stopped regardless. Each candidate's loaded id goes to
   * stopIfNotCurrent, which spares soundId itself.
   */
  public static void stopOtherSounds(int soundId)
  {
    int i = findSoundIndex(soundId);
    if (i >= 0)
    {
      int j = soundTable[i][3];
      int k = (soundTable[i][4] >> 3 & 0x1) == 1 ? 1 : 0;
      for (int m = 0; m < soundCount; m++)
      {
        int n;
        if (ascendingPriority)
          n = soundTable[m][3] <= j ? 1 : 0;
        else
          n = soundTable[m][3] < j ? 1 : 0;
        if ((playerStatus[m] != 0) && (playerStatus[m] != 4))
          n = 0;
        if (playerStatus[m] == 2)
          n = 1;
        if (n != 0)
        {
          int i1 = playerSlots[m][0];
          int i2 = soundTable[m][4];
          int i3 = (i2 >> 3 & 0x1) == 1 ? 1 : 0;
          int i4 = (i2 >> 4 & 0x1) == 1 ? 1 : 0;
          int i5 = 0;
          if (i4 != 0)
          {
            if (((i3 != 0) && (k != 0)) || ((i3 == 0) && (k == 0)))
              i5 = 1;
          }
          else
            i5 = 1;
          if (i5 != 0)
            stopIfNotCurrent(i1, soundId);
        }
      }
    }
  }

  /**
   * Stops soundId unless it is the current sound and is still started or requested. Only rows
   * above index 0 are handled here, so row 0 is never stopped through this method. In queue mode
   * every sound stops; otherwise only this row is marked stopped and released.
   */
  public static void stopIfNotCurrent(int soundId, int currentId)
  {
    int i = 1;
    int j = findSoundIndex(soundId);
    if (j > 0)
    {
      if ((soundEnabled) && (soundId == currentId) && ((playerStatus[j] == 0) || (playerStatus[j] == 4)))
        i = 0;
      if (i != 0)
      {
        if (queueMode)
        {
          stopAllSounds();
        }
        else
        {
          playerStatus[j] = 1;
          releaseSound(soundId);
        }
      }
    }
  }

  /**
   * Negative ids, such as the -1 of an empty slot, are ignored. Rows with flag bit 2 are stopped
   * through QueueWorker and all others through stopSound.
   */
  public static void releaseSound(int soundId)
  {
    if (soundId >= 0)
    {
      int i = findSoundIndex(soundId);
      int j = (soundTable[i][4] >> 2 & 0x1) == 1 ? 1 : 0;
      if (j == 0)
        stopSound(soundId);
      else
        QueueWorker.stopSound(soundId);
    }
  }

  /**
   * Requests whatever comes after a row that ended. A follow-up id above 0 takes precedence: row 0
   * names 1, so when id 0 ends, id 1 is requested. Otherwise only rows with flag bit 3 that
   * reached the end (status 2) continue. Such a row requests a random group member other than
   * itself, or its own id when the group has at most one other member. Row 1 has no group, so it
   * repeats itself. Returns true when a request was made.
   */
  public static boolean onSoundEnded(int index)
  {
    boolean bool = false;
    // Read from the table: releaseSound has already reset the slot to -1 when the sound ended.
    int i = soundTable[index][0];
    if (index >= 0)
    {
      int j = (soundTable[index][4] >> 3 & 0x1) == 1 ? 1 : 0;
      int k = playerStatus[index] == 2 ? 1 : 0;
      if (soundTable[index][6] > 0)
      {
        playerStatus[index] = 2;
        requestSound(soundTable[index][6]);
        return true;
      }
      if ((j != 0) && (k != 0))
      {
        int m = i;
        if (soundTable[index][5] >= 0)
        {
          int n = soundTable[index][5];
          Vector candidates = new Vector(1, 1);
          for (int i1 = 0; i1 < soundCount; i1++)
            if ((soundTable[index][5] >= 0) && (soundTable[i1][5] == n) && (i != soundTable[i1][0]))
              candidates.addElement(new Integer(soundTable[i1][0]));
          int size = candidates.size();
          if (size > 1)
            while (m == i)
              m = ((Integer)candidates.elementAt(randomBelow(size))).intValue();
        }
        if (m < 0)
          m = soundTable[index][0];
        playerStatus[index] = 2;
        requestSound(m);
        bool = true;
      }
    }
    return bool;
  }

  /**
   * Releases each row's loaded id; unloaded rows hold -1, which releaseSound ignores.
   */
  public static void stopAllSounds()
  {
    for (int i = 0; i < soundCount; i++)
      releaseSound(playerSlots[i][0]);
  }

  /**
   * Ignored while paused. In queue mode only one sound waits: a new sound replaces the pending one
   * unless its priority is lower, or lower or equal without ascendingPriority. A pending priority
   * 3 sound stays when a priority 2 sound arrives. Outside queue mode the sound starts at once.
   */
  public static void queueSound(int soundId)
  {
    if (!paused)
    {
      if (queueMode)
      {
        int i = 1;
        if (pendingSound >= 0)
        {
          int j = findSoundIndex(pendingSound);
          int k = findSoundIndex(soundId);
          int m = soundTable[j][3];
          int n = soundTable[k][3];
          int i1;
          if (ascendingPriority)
            i1 = n < m ? 1 : 0;
          else
            i1 = n <= m ? 1 : 0;
          if (i1 != 0)
            i = 0;
        }
        if (i != 0)
          pendingSound = soundId;
      }
      else
      {
        startSound(soundId);
      }
      findSoundIndex(pendingSound);
    }
  }

  /**
   * Starts the pending sound, if there is one, and empties the slot.
   */
  public static void playPendingSound()
  {
    if (pendingSound >= 0)
    {
      findSoundIndex(pendingSound);
      startSound(pendingSound);
      pendingSound = -1;
    }
  }

  /**
   * paused is set before anything is released, so the Player events this causes are ignored. Each
   * started or requested row stores its id in savedStatus and is marked 3.
   */
  public static void pauseSounds()
  {
    if (!paused)
    {
      System.currentTimeMillis();
    }
    paused = true;
    for (int i = 0; i < soundCount; i++)
      if ((playerStatus[i] == 0) || (playerStatus[i] == 4))
      {
        int j = playerSlots[i][0];
        savedStatus[i] = j;
        releaseSound(j);
        playerStatus[i] = 3;
      }
  }

  /**
   * paused is cleared first because queueSound drops requests while paused. Then every row marked
   * 3 is requested again.
   */
  public static void resumeSounds()
  {
    paused = false;
    for (int i = 0; i < soundCount; i++)
      if (playerStatus[i] == 3)
        requestSound(savedStatus[i]);
  }

  /**
   * Finds the row for a sound id. A row whose loaded id matches is preferred, then a row whose
   * table id matches; returns -1 when neither exists. An id of -1 matches the first unloaded row.
   * In the shown table each id equals its row index.
   */
  public static int findSoundIndex(int soundId)
  {
    int i = -1;
    for (int j = 0; j < soundCount; j++)
      if (playerSlots[j][0] == soundId)
      {
        i = j;
        break;
      }
    if (i == -1)
      for (int j = 0; j < soundCount; j++)
        if (soundTable[j][0] == soundId)
        {
          i = j;
          break;
        }
    return i;
  }

  /**
   * Returns the playerStatus of the sound's row, or -1 for an unknown id.
   */
  public static int getSoundStatus(int soundId)
  {
    int i = findSoundIndex(soundId);
    byte b = -1;
    if (i >= 0)
      b = playerStatus[i];
    return b;
  }

  /**
   * Sums the heights of the first itemTotal items by calling each draw method with a null
   * Graphics, which only returns the height. It walks the items exactly as drawMenu does, so the
   * measured content height matches what is drawn. itemLines must already be built.
   */
  static int measureMenu(int menu)
  {
    int i = 0;
    short[] items = menuData[menu];
    itemTotal = countVisibleItems(menu);
    int j = 0;
    int k = 0;
    int m = 0;
    for (int n = 0; n < itemTotal; n++)
    {
      String str1 = null;
      if ((itemTexts != null) && (itemTexts[n] != null))
        str1 = itemTexts[n];
      switch (items[(n << 2) + 2])
      {
      case 50:
        i += drawHeader(null, str1, 0, m++);
        break;
      case 55:
      case 60:
        String[] lines = itemLines[j];
        j++;
        i += drawTextLines(null, lines, 0);
        break;
      case 65:
        i += drawIcon(null, items[(n << 2) + 1], 0);
        break;
      case 102:
        i += drawMenuItem(null, str1, 0, n == selectedItem, k);
        k++;
        break;
      default:
        i += drawTextItem(null, str1, 0, n == selectedItem, null);
      }
    }
    return i;
  }

  public static String[] buildMenuText(int textId, Font font, int width)
  {
    String[] lines = null;
    switch (textId)
    {
    case 1:
      char[] dateChars = new String("17-10-2007").toCharArray();
      lines = wrapText("(c) 20" + dateChars[8] + dateChars[9] + "," + '\n' + getText(102) + '\n' + getText(7) + '\n' + "v." + midlet.getAppProperty("MIDlet-Version"), font, width, 0);
      break;
    case 2:
      lines = wrapText(getText(36) + ": " + '\n' + getText(44) + ", " + getText(41) + ": " + getText(4) + '\n' + '\n' + getText(46) + ", " + getText(39) + ": " + getText(2) + '\n' + '\n' + getText(48) + ", " + getText(40) + ": " + getText(3) + '\n' + '\n' + getText(50) + ", " + getText(38) + ": " + getText(1) + '\n' + '\n' + getText(47) + ", " + getText(37) + ": " + getText(0) + '\n' + '\n' + getText(42) + ": " + getText(90) + '\n' + '\n' + getText(55) + ": " + getText(73) + " " + '\n' + '\n' + getText(61) + ": " + '\n' + getText(46) + ", " + getText(39) + ": " + getText(6) + '\n' + '\n' + getText(48) + ", " + getText(40) + ": " + getText(5), font, width, 0);
      break;
    case 3:
      String str2 = getText(25);
      getText(24);
      lines = wrapText(getText(16) + " " + '\n' + " " + str2 + " " + String.valueOf(canvas.bestScores[0]) + '\n' + '\n' + getText(18) + " " + '\n' + " " + str2 + " " + String.valueOf(canvas.bestScores[1]) + '\n' + '\n' + getText(17) + " " + '\n' + " " + str2 + " " + String.valueOf(canvas.bestScores[2]) + '\n' + '\n', font, width, 0);
      break;
    case 4:
      lines = wrapText(getText(95) + '\n' + getText(31) + '\n', font, width, 0);
      break;
    case 5:
      lines = wrapText(getText(98) + '\n' + getText(34) + '\n', font, width, 0);
      break;
    case 6:
      lines = wrapText(getText(97) + '\n' + getText(33) + '\n', font, width, 0);
      break;
    case 7:
      lines = wrapText(getText(94) + '\n' + getText(30) + '\n', font, width, 0);
      break;
    case 8:
      lines = wrapText(getText(96) + '\n' + getText(32) + '\n', font, width, 0);
    }
    return lines;
  }

  /**
   * Draws a check-box item with its label and returns its height, labelHeight + 5. An unselected
   * item off screen is skipped, while the selected item is always drawn and scrolled into view.
   * The box is half the label height and is centred in the 19-pixel margin left of the item:
   * labelHeight 20 gives a 10-pixel box at x 4, 5 pixels below y.
   */
  public static int drawMenuItem(Graphics g, String label, int y, boolean selected, int flagIndex)
  {
    Font font = canvas.fontLabel;
    int i = canvas.labelHeight;
    int j = i + 5;
    if (g != null)
    {
      g.setClip(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setFont(font);
      if (selected)
      {
        g.setColor(canvas.palette[14]);
        g.fillRect(19, y - 1, GameCanvas.screenWidth - 40 + 2, i + 2);
        g.setColor(canvas.palette[12]);
        g.fillRect(20, y, GameCanvas.screenWidth - 40, i);
        GameCanvas.spriteRect[79] = (short)y;
        GameCanvas.spriteRect[80] = (short)(GameCanvas.screenWidth - 40 + 2);
        canvas.drawTextBlock(label, 13, canvas.fontLabel, g, 3, 4, canvas.palette[1], canvas.palette[2]);
        scrollToItem(y, j, selectedItem);
      }
      else if ((y > -j) && (y <= GameCanvas.screenHeight))
      {
        g.setColor(canvas.palette[13]);
        g.fillRect(19, y - 1, GameCanvas.screenWidth - 40 + 2, i + 2);
        g.setColor(canvas.palette[11]);
        g.fillRect(20, y, GameCanvas.screenWidth - 40, i);
        GameCanvas.spriteRect[1] = (short)y;
        GameCanvas.spriteRect[2] = (short)(GameCanvas.screenWidth - 40 + 2);
        canvas.drawTextBlock(label, 0, canvas.fontLabel, g, 3, 4, canvas.palette[0], canvas.palette[2]);
      }
      g.setClip(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if ((y > -j) && (y <= GameCanvas.screenHeight))
      {
        // check box in front of the item
        byte b = checkBoxes[flagIndex];
        int i1 = i >> 1;
        int n = 19 - i1 >> 1;
        int k = (i - i1 >> 1) + y;
        g.setColor(canvas.palette[18]);
        g.fillRect(n, k, i1, i1);
        g.setColor(canvas.palette[19]);
        g.drawRect(n, k, i1, i1);
        if (b == 1)
        {
          g.setColor(canvas.palette[15]);
          g.fillRect(n + 2, k + 2, i1 - 3, i1 - 3);
        }
      }
    }
    return j;
  }

  /**
   * Draws a plain item and returns its height, labelHeight + 5. The selected item gets a
   * full-width highlight and is scrolled into view. Other items get an inset bar starting 20
   * pixels from the left and are drawn only when on screen. A non-null suffix is appended after a
   * space.
   */
  public static int drawTextItem(Graphics g, String label, int y, boolean selected, String suffix)
  {
    canvas.fontLabel.stringWidth(label);
    int j = canvas.labelHeight;
    int k = j + 5;
    if (g != null)
    {
      if (suffix != null)
        label = label + " " + suffix;
      g.setClip(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setFont(canvas.fontLabel);
      if (selected)
      {
        g.setColor(canvas.palette[14]);
        g.fillRect(0, y - 1, GameCanvas.screenWidth, j + 2);
        g.setColor(canvas.palette[12]);
        g.fillRect(0, y, GameCanvas.screenWidth, j);
        GameCanvas.spriteRect[25] = (short)y;
        GameCanvas.spriteRect[26] = (short)GameCanvas.screenWidth;
        canvas.drawTextBlock(label, 4, canvas.fontLabel, g, 3, 4, canvas.palette[1], canvas.palette[2]);
        scrollToItem(y, k, selectedItem);
      }
      else if ((y > -k) && (y <= GameCanvas.screenHeight))
      {
        g.setColor(canvas.palette[13]);
        g.fillRect(19, y - 1, GameCanvas.screenWidth - 40 + 2, j + 2);
        g.setColor(canvas.palette[11]);
        g.fillRect(20, y, GameCanvas.screenWidth - 40, j);
        GameCanvas.spriteRect[1] = (short)y;
        GameCanvas.spriteRect[2] = (short)(GameCanvas.screenWidth - 40);
        canvas.drawTextBlock(label, 0, canvas.fontLabel, g, 3, 4, canvas.palette[0], canvas.palette[2]);
      }
    }
    return k;
  }

  /**
   * Adjusts scrollOffset so the item from y to y + height lies between y 79 and screenHeight minus
   * labelHeight. With screenHeight 320 and labelHeight 20, an item ending at 330 moves the content
   * up by 30. The first selectable item always resets scrolling to 0, so anything above it stays
   * visible. The new offset takes effect at the next drawMenu.
   */
  public static void scrollToItem(int y, int height, int item)
  {
    int i = y + height;
    int j = canvas.labelHeight;
    int k = GameCanvas.screenHeight - j;
    if (i > k)
      scrollOffset -= i - k;
    else if (y < 79)
      scrollOffset += 79 - y;
    if (item == findFirstSelectable(currentMenu))
      scrollOffset = 0;
  }

  /**
   * Draws image layoutTable[icon][0] centred horizontally and loads it on first use. Column 3 is
   * the image width and column 4 its height; the returned height adds 5.
   */
  public static int drawIcon(Graphics g, int icon, int y)
  {
    int i = GameCanvas.layoutTable[icon][3];
    int j = GameCanvas.layoutTable[icon][4];
    int k = GameCanvas.layoutTable[icon][0];
    if (g != null)
    {
      if (canvas.images[k] == null)
        canvas.loadImage(k, false);
      g.setClip(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight - canvas.titleHeight);
      if ((y > -j) && (y < GameCanvas.screenHeight))
        canvas.drawImageAt(g, k, (GameCanvas.screenWidth >> 1) - (i >> 1), y);
    }
    return j + 5;
  }

  /**
   * Fills a band of bodyHeight per line and draws the lines at x 3. Returns the band height plus
   * 10; a null array takes no space.
   */
  public static int drawTextLines(Graphics g, String[] lines, int y)
  {
    if (lines == null)
      return 0;
    int count = lines.length;
    int lineHeight = canvas.bodyHeight;
    int i = lineHeight * count;
    if (g != null)
    {
      int j = y;
      g.setClip(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight - canvas.titleHeight);
      g.setColor(canvas.palette[11]);
      g.fillRect(0, j, GameCanvas.screenWidth, i);
      g.setColor(canvas.palette[1]);
      g.setFont(canvas.fontBody);
      for (int k = 0; k < count; k++)
      {
        if ((y < GameCanvas.screenHeight) && (j > 0))
        {
          g.setColor(canvas.palette[1]);
          if (lines[k] != null)
            g.drawString(lines[k], 3, j, 20);
        }
        j += lineHeight;
      }
    }
    return i + 10;
  }

  /**
   * Draws a title band and returns titleHeight + 5. headerIndex, counted within each menu, gives
   * every header its own spriteRect block at (8 + headerIndex) * 6, so header 0 writes entries 49
   * and 50.
   */
  public static int drawHeader(Graphics g, String title, int y, int headerIndex)
  {
    if (g != null)
    {
      g.setFont(canvas.fontTitle);
      g.setClip(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(canvas.palette[10]);
      g.fillRect(0, y - 1, GameCanvas.screenWidth, canvas.titleHeight + 2);
      g.setColor(canvas.palette[12]);
      g.fillRect(0, y, GameCanvas.screenWidth, canvas.titleHeight);
      GameCanvas.spriteRect[(8 + headerIndex) * 6 + 1] = (short)y;
      GameCanvas.spriteRect[(8 + headerIndex) * 6 + 2] = (short)GameCanvas.screenWidth;
      canvas.drawTextBlock(title, 8 + headerIndex, canvas.fontTitle, g, 3, 4, canvas.palette[10], canvas.palette[2]);
    }
    return canvas.titleHeight + 5;
  }

  /**
   * Draws the bottom bar and returns its height, titleHeight. A left icon appears when the menu
   * has selectable items, a right icon when menuStack allows going back, and scroll arrows sit
   * near the centre. The icons are centred vertically: with screenHeight 320, titleHeight 30 and
   * an icon 16 pixels high, they are drawn at 320 - 15 - 8 = 297.
   */
  public static int drawBottomBar(Graphics g)
  {
    int i = canvas.titleHeight;
    int j = GameCanvas.screenHeight - i;
    int k = GameCanvas.screenHeight - (i >> 1) - (GameCanvas.layoutTable[0][4] >> 1);
    if (g != null)
    {
      g.setClip(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(canvas.palette[7]);
      g.fillRect(0, j, GameCanvas.screenWidth, canvas.titleHeight);
      g.setColor(canvas.palette[8]);
      g.drawLine(0, j, GameCanvas.screenWidth, j);
      g.setColor(canvas.palette[9]);
      g.drawLine(0, j + 1, GameCanvas.screenWidth, j + 1);
      int m = countActionItems(currentMenu) > 0 ? 1 : 0;
      int n = menuStack.size() > 0 ? 1 : 0;
      if (m != 0)
        canvas.drawLayoutImage(g, 1, 1, 5, k);
      if (n != 0)
      {
        int i1 = GameCanvas.layoutTable[0][3];
        canvas.drawLayoutImage(g, 1, 2, GameCanvas.screenWidth - 5 - i1, k);
      }
      if (canScrollUp)
      {
        int i2 = GameCanvas.layoutTable[0][3];
        canvas.drawLayoutImage(g, 1, 5, (GameCanvas.screenWidth >> 1) - 5 - i2, k);
      }
      if (canScrollDown)
        canvas.drawLayoutImage(g, 1, 4, (GameCanvas.screenWidth >> 1) + 5, k);
    }
    return i;
  }

  /**
   * Draws the same bar with both side icons chosen by the caller; -1 leaves a side empty.
   */
  public static int drawBottomBarWith(Graphics g, int leftIcon, int rightIcon)
  {
    int i = GameCanvas.screenHeight - canvas.titleHeight;
    int j = GameCanvas.screenHeight - (canvas.titleHeight >> 1) - (GameCanvas.layoutTable[0][4] >> 1);
    if (g != null)
    {
      g.setClip(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(canvas.palette[7]);
      g.fillRect(0, i, GameCanvas.screenWidth, canvas.titleHeight);
      g.setColor(canvas.palette[8]);
      g.drawLine(0, i, GameCanvas.screenWidth, i);
      g.setColor(canvas.palette[9]);
      g.drawLine(0, i + 1, GameCanvas.screenWidth, i + 1);
      if (leftIcon != -1)
        canvas.drawLayoutImage(g, 1, leftIcon, 5, j);
      if (rightIcon != -1)
      {
        int k = GameCanvas.layoutTable[0][3];
        canvas.drawLayoutImage(g, 1, rightIcon, GameCanvas.screenWidth - 5 - k, j);
      }
      if (canScrollUp)
      {
        int m = GameCanvas.layoutTable[0][3];
        canvas.drawLayoutImage(g, 1, 5, (GameCanvas.screenWidth >> 1) - 5 - m, j);
      }
      if (canScrollDown)
        canvas.drawLayoutImage(g, 1, 4, (GameCanvas.screenWidth >> 1) + 5, j);
    }
    return canvas.titleHeight;
  }

  /**
   * Scrolls 40 pixels, but only when the content is taller than the area between y 78 and the
   * bottom bar. It stops at the offset where the end of the content sits just above the bar.
   * Content 400 pixels high on a 320 screen with a 30-pixel bar gives a limit of -(400 - 320 + 78
   * + 30) = -188, and at that limit the down arrow is hidden.
   */
  public static void scrollDown()
  {
    if (contentHeight > GameCanvas.screenHeight - 78 - canvas.titleHeight)
    {
      canScrollUp = true;
      scrollOffset -= 40;
      // Calling drawBottomBar with null only returns the bar height.
      int i = -(contentHeight - GameCanvas.screenHeight + 78 + drawBottomBar(null));
      if (scrollOffset < i)
      {
        scrollOffset = i;
        canScrollDown = false;
      }
    }
  }

  /**
   * Scrolls back 40 pixels, stopping at 0 where the up arrow is hidden. The down arrow returns
   * whenever the content is taller than the view.
   */
  public static void scrollUp()
  {
    scrollOffset += 40;
    if (contentHeight > GameCanvas.screenHeight - 78 - canvas.titleHeight)
      canScrollDown = true;
    if (scrollOffset > 0)
    {
      scrollOffset = 0;
      canScrollUp = false;
    }
  }

  /**
   * Runs a command number, taken from the argument of a type 101 item or passed in directly.
   * Several commands end by clearing running, which hands control from the menu to the game.
   * Commands 5, 6, 7 and 15 end up in 16.
   */
  static void handleCommand(int command)
  {
    switch (command)
    {
    // Command 1 ends the MIDlet.
    case 1:
      midlet.destroyApp(false);
      break;
    case 2:
      running = false;
      canvas.resumeGame();
      break;
    // Command 3 closes the in-game menu, returns to the main menu with an empty back stack, and
    // restarts sound id 1.
    case 3:
      if (canvas.menuOpen)
      {
        canvas.menuOpen = false;
        canvas.resumeToMenu = false;
      }
      canvas.setState(3);
      menuStack.removeAllElements();
      openMenu(0);
      stopAllSounds();
      requestSound(1);
      break;
    // Command 4 opens the platform URL when one was loaded and menu 5 otherwise; a refused request
    // falls back to menu 0.
    case 4:
      if (platformUrl != null)
      {
        if (openPlatformUrl())
        {
          canvas.setState(5);
        }
        else
        {
          openMenu(0);
        }
      }
      else
        openMenu(5);
      break;
    case 5:
      canvas.difficulty = 0;
      handleCommand(16);
      break;
    case 6:
      canvas.difficulty = 1;
      handleCommand(16);
      break;
    case 7:
      canvas.difficulty = 2;
      handleCommand(16);
      break;
    case 8:
      if (canvas.menuOpen)
        canvas.resumeGame();
      canvas.setState(6);
      running = false;
      break;
    // Command 11 saves the check boxes and aligns the sounds with them. All sounds stop when both
    // sound boxes are off, or when id 0 is not playing and box 1 is off. With box 1 on, id 1 is
    // requested if the parent menu is menu 0. Otherwise id 2 is requested when ids 2 to 4 are all
    // silent. The entry two below the top of menuStack is the menu that opened this one.
    case 11:
      saveCheckBoxes();
      if ((checkBoxes[2] != 1) && (checkBoxes[1] != 1))
        stopAllSounds();
      else if (getSoundStatus(0) != 0)
        if (checkBoxes[1] != 1)
          stopAllSounds();
        else if (((Integer)menuStack.elementAt(menuStack.size() - 2)).intValue() == 0)
        {
          if (getSoundStatus(1) != 0)
            requestSound(1);
        }
        else if ((getSoundStatus(2) != 0) && (getSoundStatus(3) != 0) && (getSoundStatus(4) != 0))
          requestSound(2);
      popMenu();
      break;
    case 12:
      openMenu(14);
      break;
    // Command 13 clears the best scores and levels, saves them through the canvas and reopens menu
    // 7.
    case 13:
      for (int i = 0; i < canvas.bestScores.length; i++)
      {
        canvas.bestScores[i] = 0;
        canvas.bestLevels[i] = 0;
      }
      canvas.saveGameState();
      openMenu(7);
      break;
    // Command 14 prepares a new game and shows or hides the later difficulty items of menu 1.
    // Index 10 is the type of item 2 (command 6) and index 14 that of item 3 (command 7), and type
    // -1 hides an item. With maxUnlockedPicture 55, the first becomes visible because 55 + 1 >=
    // 56.
    case 14:
      canvas.levelPicture = 50;
      canvas.score = 0;
      canvas.lives = 0;
      canvas.level = 1;
      if (canvas.maxUnlockedPicture + 1 >= 56)
        menuData[1][10] = 101;
      else
        menuData[1][10] = -1;
      if (canvas.maxUnlockedPicture + 1 >= 61)
        menuData[1][14] = 101;
      else
        menuData[1][14] = -1;
      openMenu(1);
      break;
    case 15:
      handleCommand(16);
      break;
    // Command 16 enters the game. The starting pictures 50, 56 and 61 match the unlock thresholds
    // used for menu 1. Lives come from the first column of difficultyTable, and the score
    // continues from lastScore.
    case 16:
      if (canvas.menuOpen)
      {
        canvas.menuOpen = false;
        canvas.resumeToMenu = false;
      }
      // Only level 1 resets the picture for the chosen difficulty, so a later level continues from
      // lastScore.
      if (canvas.level == 1)
      {
        switch (canvas.difficulty)
        {
        case 0:
          canvas.levelPicture = 50;
          canvas.level = 1;
          break;
        case 1:
          canvas.levelPicture = 56;
          canvas.level = 1;
          break;
        case 2:
          canvas.levelPicture = 61;
          canvas.level = 1;
        }
        canvas.lastScore = 0;
        canvas.prevLives = canvas.difficultyTable[canvas.difficulty][0];
      }
      stopAllSounds();
      requestSound(2);
      canvas.setState(13);
      canvas.score = canvas.lastScore;
      if (canvas.prevLives > 0)
        canvas.lives = canvas.prevLives;
      running = false;
      break;
    // Command 17 pushes the current menu as a submenu would. It then opens menu 15 when a level
    // beyond the first was reached. Otherwise it opens menu 1 for a new game with the unlock rules
    // of command 14, except that items are never hidden again here.
    case 17:
      menuStack.push(new Integer(currentMenu));
      menuStack.push(new Integer(selectedItem));
      if (canvas.level > 1)
      {
        openMenu(15);
      }
      else
      {
        if (canvas.maxUnlockedPicture + 1 >= 56)
          menuData[1][10] = 101;
        if (canvas.maxUnlockedPicture + 1 >= 61)
          menuData[1][14] = 101;
        openMenu(1);
        canvas.levelPicture = 50;
        canvas.score = 0;
        canvas.lastScore = 0;
        canvas.level = 1;
        canvas.lives = 0;
      }
      break;
    // Command 18: when box 0 is checked, the first checkBoxCount boxes are cleared and box 1 is
    // checked. It then saves, requests sound 0 and opens menu 0.
    case 18:
      if (checkBoxes[0] == 1)
      {
        for (int i = 0; i < checkBoxCount; i++)
          checkBoxes[i] = 2;
        checkBoxes[1] = 1;
      }
      saveCheckBoxes();
      requestSound(0);
      openMenu(0);
      break;
    // Command 19 checks only box 0, saves and opens menu 0.
    case 19:
      for (int i = 0; i < checkBoxCount; i++)
        checkBoxes[i] = 2;
      checkBoxes[0] = 1;
      saveCheckBoxes();
      openMenu(0);
      break;
    // Command 20 discards unsaved check-box changes by reloading record 0, then goes back.
    case 20:
      restoreCheckBoxes();
      popMenu();
      break;
    }
  }

  /**
   * Counts items whose type is between 50 and 199. The types are 50 header, 55 text from its text
   * id, 60 text from buildMenuText, 65 icon, 100 submenu, 101 command and 102 check box. Items of
   * any other type, such as -1, are not counted.
   */
  static int countVisibleItems(int menu)
  {
    short s = 0;
    short[] items = menuData[menu];
    int i = items.length / 4;
    int j = 0;
    for (int k = 0; k < i; k++)
    {
      short s1 = items[(j + 2)];
      j += 4;
      if ((s1 > 49) && (s1 < 200))
        s = (short)(s + 1);
    }
    return s;
  }

  /**
   * Counts selectable items, those of type 100 to 199.
   */
  static int countActionItems(int menu)
  {
    short s = 0;
    short[] items = menuData[menu];
    int i = items.length / 4;
    int j = 0;
    for (int k = 0; k < i; k++)
    {
      short s1 = items[(j + 2)];
      j += 4;
      if ((s1 > 99) && (s1 < 200))
        s = (short)(s + 1);
    }
    return s;
  }

  /**
   * The text id is the first of the item's four shorts.
   */
  static String getItemText(short menu, short item)
  {
    return getText(menuData[menu][((item << 2) + 0)]);
  }

  /**
   * Returns the position of the first selectable item, or -1 when there is none. n is always two
   * above a multiple of four, so the n <= length test ends the loop just past the last item.
   */
  static int findFirstSelectable(int menu)
  {
    int i = -1;
    countVisibleItems(menu);
    short[] items = menuData[menu];
    int k = 0;
    for (int m = 0; k == 0; m++)
    {
      int n = (m << 2) + 2;
      if (n <= items.length)
      {
        short s = items[n];
        if ((s > 99) && (s < 200))
        {
          i = m;
          k = 1;
        }
      }
      else
      {
        k = 1;
      }
    }
    return i;
  }

  /**
   * Returns the position of the first item with textId, or -1 for an unknown menu or text.
   */
  static int findItemIndex(int menu, int textId)
  {
    if ((menu < 0) || (menu >= menuData.length))
      return -1;
    short[] items = menuData[menu];
    for (int i = 0; i < items.length; i += 4)
      if (items[(i + 0)] == textId)
        return i / 4;
    return -1;
  }

  /**
   * Inserts an item at position, which may range from 0 to the item count, and grows the row by
   * four shorts; out-of-range values change nothing. A new array replaces the row, so references
   * taken earlier still see the old items.
   */
  static void insertMenuItem(int menu, int position, int textId, int argument, int type, int group)
  {
    if ((menu < 0) || (menu >= menuData.length))
      return;
    short[] oldItems = menuData[menu];
    int i = position * 4;
    if ((i < 0) || (i > oldItems.length))
      return;
    short[] newItems = new short[oldItems.length + 4];
    if (i == 0)
      System.arraycopy(oldItems, 0, newItems, 4, oldItems.length);
    else if (i == oldItems.length)
      System.arraycopy(oldItems, 0, newItems, 0, oldItems.length);
    else
    {
      System.arraycopy(oldItems, 0, newItems, 0, i);
      System.arraycopy(oldItems, i, newItems, i + 4, oldItems.length - i);
    }
    newItems[(i + 0)] = (short)textId;
    newItems[(i + 1)] = (short)argument;
    newItems[(i + 2)] = (short)type;
    newItems[(i + 3)] = (short)group;
    menuData[menu] = newItems;
  }

  /**
   * Moves the selection down in a menu with selectable items, clamped at the last item. It
   * recurses past items typed 1 to 99, so headers and text blocks are skipped. A menu without
   * selectable items scrolls instead.
   */
  static void selectNext()
  {
    int i = countActionItems(currentMenu) > 0 ? 1 : 0;
    if (i != 0)
    {
      canScrollUp = true;
      canScrollDown = true;
      short[] items = menuData[currentMenu];
      selectedItem += 1;
      if (selectedItem >= itemTotal)
        selectedItem = (itemTotal - 1);
      if (selectedItem <= findFirstSelectable(currentMenu))
        canScrollUp = false;
      if (selectedItem >= itemTotal - 1)
        canScrollDown = false;
      else
      {
        GameCanvas.spriteOffset[14] = 0;
        GameCanvas.spriteOffset[41] = 0;
      }
      short s = items[(selectedItem * 4 + 2)];
      if ((s > 0) && (s < 100))
        selectNext();
    }
    else
    {
      scrollDown();
    }
  }

  /**
   * Mirror of selectNext. Moving above the first item lands on the first selectable one.
   */
  static void selectPrevious()
  {
    int i = countActionItems(currentMenu) > 0 ? 1 : 0;
    if (i != 0)
    {
      canScrollUp = true;
      canScrollDown = true;
      short[] items = menuData[currentMenu];
      selectedItem -= 1;
      if (selectedItem < 0)
        selectedItem = findFirstSelectable(currentMenu);
      if (selectedItem <= findFirstSelectable(currentMenu))
        canScrollUp = false;
      else
      {
        GameCanvas.spriteOffset[14] = 0;
        GameCanvas.spriteOffset[41] = 0;
      }
      if (selectedItem >= countActionItems(currentMenu))
        canScrollDown = false;
      short s = items[(selectedItem * 4 + 2)];
      if ((s > 0) && (s < 100))
        selectPrevious();
    }
    else
    {
      scrollUp();
    }
  }

  /**
   * Acts on the selected item. Type 100 pushes the current menu and item and opens the menu in the
   * argument, type 101 runs handleCommand with the argument, and type 102 checks the box. Other
   * types do nothing.
   */
  static void activateSelected()
  {
    if (selectedItem >= 0)
    {
      short[] items = menuData[currentMenu];
      int i = selectedItem * 4;
      int j = items[(i + 1)];
      int k = items[(i + 3)];
      switch (items[(i + 2)])
      {
      case 100:
        menuStack.push(new Integer(currentMenu));
        menuStack.push(new Integer(selectedItem));
        openMenu(j);
        break;
      case 101:
        handleCommand(j);
        break;
      case 102:
        int m = -1;
        int n = 0;
        // m becomes the ordinal of the selected check box among the check boxes of this menu,
        // which is its index into checkBoxes.
        while (n <= selectedItem)
        {
          if (menuData[currentMenu][((n << 2) + 2)] == 102)
            m++;
          n++;
        }
        int i1 = countVisibleItems(currentMenu);
        // Group -1 makes a box independent. Boxes sharing a group of 0 or more act as radio
        // buttons: menu 2's three boxes share group 1, so only one stays checked.
        if (k >= 0)
        {
          // clear the other check boxes of the same group
          int i2 = 0;
          for (int i3 = 0; i3 < i1; i3++)
          {
            short[] menuItems = menuData[currentMenu];
            if (menuItems[((i3 << 2) + 2)] == 102)
            {
              if (menuItems[((i3 << 2) + 3)] == k)
                checkBoxes[i2] = 2;
              i2++;
            }
          }
        }
        checkBoxes[m] = 1;
      }
    }
  }

  /**
   * Rebuilds the per-item state after currentMenu changes: item texts, wrapped lines for text
   * items, content height and the first selectable item. items comes from currentMenu, which
   * openMenu has already set to menu. Scroll state and arrows are reset first so the new menu
   * opens at the top.
   */
  static void loadMenu(short menu)
  {
    scrollOffset = 0;
    GameCanvas.spriteOffset[14] = 0;
    GameCanvas.spriteOffset[41] = 0;
    canScrollUp = false;
    canScrollDown = false;
    short[] items = menuData[currentMenu];
    itemTotal = countVisibleItems(menu);
    if ((itemTexts == null) || (itemTexts.length != itemTotal))
      itemTexts = new String[itemTotal];
    int i = 0;
    int j = 0;
    for (short s = 0; s < itemTotal; s = (short)(s + 1))
    {
      switch (items[((s << 2) + 2)])
      {
      case 55:
      case 60:
        i++;
        break;
      // Check boxes fall through so they also get their label text.
      case 102:
        j++;
      default:
        itemTexts[s] = getItemText(menu, s);
      }
    }
    if (j > 0)
    {
      // checkBoxes is only replaced when it is shorter than the number of check boxes, so saved
      // values survive menu reloads.
      if ((checkBoxes == null) || (checkBoxes.length < j))
        checkBoxes = new byte[j];
      int k = 0;
      for (short s = 0; s < itemTotal; s = (short)(s + 1))
        if (items[((s << 2) + 2)] == 102)
          k++;
    }
    if (i > 0)
    {
      itemLines = new String[i][];
      int m = 0;
      for (short s = 0; s < itemTotal; s = (short)(s + 1))
      {
        int n = items[((s << 2) + 2)];
        if (n == 55)
        {
          // The width leaves 3 pixels on each side, matching the x of 3 used by drawTextLines.
          itemLines[m] = wrapText(getItemText(menu, s), canvas.fontLabel, GameCanvas.screenWidth - 6, 0);
          m++;
        }
        else if (n == 60)
        {
          int i1 = items[((s << 2) + 1)];
          itemLines[m] = buildMenuText(i1, canvas.fontLabel, GameCanvas.screenWidth - 6);
          m++;
        }
      }
    }
    contentHeight = measureMenu(menu);
    if (countActionItems(currentMenu) <= 0)
      canScrollUp = false;
    if (contentHeight > GameCanvas.screenHeight - 78 - canvas.titleHeight)
      canScrollDown = true;
    selectedItem = findFirstSelectable(menu);
  }

  /**
   * Drops the item caches; the menu argument is not used.
   */
  static void clearMenu(int menu)
  {
    itemTexts = null;
    itemLines = null;
    itemTotal = 0;
  }

  /**
   * Draws the logo, the items from y scrollOffset + 79 downward, and a bottom bar. The item walk
   * matches measureMenu so the heights agree, and k counts check boxes to find each one's value.
   * Menu 7 shows its left icon only when some best score is nonzero. Menus 14, 12, 16, 2 and 6 use
   * fixed icons, and all others use drawBottomBar.
   */
  static void drawMenu(Graphics g)
  {
    drawCount = 0;
    if (currentMenu == -1)
      return;
    canvas.drawBackground(g, 30);
    canvas.drawImageAt(g, 2, (GameCanvas.screenWidth >> 1) - 69, 0);
    g.setFont(canvas.fontTitle);
    g.setClip(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight);
    short[] items = menuData[currentMenu];
    // Starts one pixel below y 78, the top of the clipped menu area.
    int i = scrollOffset + 78 + 1;
    int j = 0;
    int k = 0;
    int m = 0;
    for (int n = 0; n < itemTotal; n++)
    {
      String text = null;
      if ((itemTexts != null) && (itemTexts[n] != null))
        text = itemTexts[n];
      switch (items[((n << 2) + 2)])
      {
      case 50:
        i += drawHeader(g, text, i, m++);
        break;
      case 55:
      case 60:
        String[] lines = itemLines[j];
        j++;
        i += drawTextLines(g, lines, i);
        break;
      case 65:
        i += drawIcon(g, items[((n << 2) + 1)], i);
        break;
      case 102:
        i += drawMenuItem(g, text, i, n == selectedItem, k);
        k++;
        break;
      default:
        boolean selected = n == selectedItem;
        drawCount += 1;
        i += drawTextItem(g, text, i, selected, null);
      }
    }
    if (selectedItem > findFirstSelectable(currentMenu))
      canScrollUp = true;
    if ((countActionItems(currentMenu) != 0) && (selectedItem < countActionItems(currentMenu) - 1))
      canScrollDown = true;
    if (currentMenu == 7)
    {
      if ((canvas.bestScores[0] == 0) && (canvas.bestScores[1] == 0) && (canvas.bestScores[2] == 0))
        drawBottomBarWith(g, -1, 2);
      else
        drawBottomBarWith(g, 6, 2);
    }
    else if ((currentMenu == 14) || (currentMenu == 12) || (currentMenu == 16) || (currentMenu == 2))
      drawBottomBarWith(g, 1, 0);
    else if (currentMenu == 6)
      drawBottomBarWith(g, 1, 2);
    else
      drawBottomBar(g);
  }

  /**
   * Pops the item and then the menu, reversing the push order, and reopens the menu. The selection
   * is restored after openMenu because loadMenu resets it.
   */
  static void popMenu()
  {
    if (!menuStack.empty())
    {
      int i = ((Integer)menuStack.pop()).intValue();
      int j = ((Integer)menuStack.pop()).intValue();
      openMenu(j);
      selectedItem = i;
    }
  }

  /**
   * Clears the old caches, switches currentMenu and then loads. loadMenu reads currentMenu, so
   * this order matters.
   */
  static void openMenu(int menu)
  {
    short s = (short)menu;
    clearMenu(currentMenu);
    currentMenu = s;
    loadMenu(s);
  }

  /**
   * Loads the saved boxes, or saves the current ones when store 0 does not exist yet.
   */
  static void restoreCheckBoxes()
  {
    if (recordStoreExists(0))
      checkBoxes = readRecord(0);
    else
      saveCheckBoxes();
  }

  /**
   * Writes the check boxes as the single record of store 0.
   */
  static void saveCheckBoxes()
  {
    writeRecord(0, checkBoxes);
  }

  /**
   * Ends the MIDlet with no further cleanup in this method.
   */
  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  /**
   * Passes the pause on to the canvas when one exists.
   */
  public void pauseApp()
  {
    if (canvas != null)
      canvas.pauseGame();
  }

  /**
   * All setup runs in the constructor, so this method has nothing to do on start or resume.
   */
  protected void startApp()
  {
  }

  /**
   * No Command objects are handled.
   */
  public void commandAction(Command command, Displayable displayable)
  {
  }
}
