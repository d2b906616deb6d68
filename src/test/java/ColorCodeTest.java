/*
 * JUnit tests run the ColorCode MIDlet headless in MicroEmulator and check its grid editing,
 * scoring, game end, commands and start counting through reflection on its private fields and
 * methods. firstStart launches the emulator, and nextStart starts the MIDlet again on the same
 * record store, so it needs an earlier firstStart. current and shown poll the display until the
 * wanted screen appears. newGame forces a running game with the known code 1,2,3,4; press and
 * command then act as a user would, and the tests read fields such as gsts, tips and colors.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs ColorCode in MicroEmulator's headless mode (in-memory record store). The emulator loads the
 * MIDlet's classes with its own class loader, so their members are reached by reflection.
 */
public class ColorCodeTest
{
  /**
   * Set by current(); shown, the newGame calls and the level-2 constructor all rely on it being
   * set first.
   */
  MIDlet midlet;

  /** A start with a new, empty record store. */
  Displayable firstStart() throws Exception
  {
    // The MIDlet class named ColorCode is loaded from the compiled classes under target/classes.
    Headless.main(new String[] {"--appclasspath", "target/classes", "ColorCode"});
    return current();
  }

  /** The next start on the same record store. */
  Displayable nextStart() throws Exception
  {
    ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return current();
  }

  /** What ColorCode shows, once the emulator's event thread has shown it. */
  Displayable current() throws Exception
  {
    midlet = MIDletBridge.getCurrentMIDlet();
    // Fails if the emulator shows its launcher or another MIDlet instead of ColorCode.
    assertEquals("ColorCode", midlet.getClass().getName());
    return shown(Displayable.class);
  }

  Displayable shown(Class type) throws Exception
  {
    // Screen changes happen on the emulator's event thread, so this polls up to 250 times at 20
    // ms, about five seconds.
    for (int i = 0; i < 250 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++)
    {
      Thread.sleep(20);
    }
    // After a timeout, cast returns null if nothing is shown and throws ClassCastException if
    // another kind of screen is shown.
    return (Displayable)type.cast(Display.getDisplay(midlet).getCurrent());
  }

  /** A running game with the code 1,2,3,4 and the row to edit set to the given colours. */
  Canvas newGame(int c0, int c1, int c2, int c3) throws Exception
  {
    return newGame((Canvas)firstStart(), c0, c1, c2, c3);
  }

  /** The same on this grid. */
  Canvas newGame(Canvas grid, int c0, int c1, int c2, int c3) throws Exception
  {
    // gsts is 1 while a game runs, 2 after a win and 3 after a loss. A fresh deal can score its
    // first guess as a win, so Neustart is repeated until a game is running.
    while (getInt(grid, "gsts") != 1)
    {
      command(grid, "Neustart");
    }
    set(grid, "code", new int[] {1, 2, 3, 4});
    int[] colors = colors(lastRow(grid));
    // colors returns the row's own array, so these writes change the editable row in place.
    colors[0] = c0;colors[1] = c1;colors[2] = c2;colors[3] = c3;
    return grid;
  }

  static Object get(Object o, String name) throws Exception
  {
    // getDeclaredField finds only fields declared on the object's exact class, not inherited ones.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static void set(Object o, String name, Object value) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }

  static int getInt(Object o, String name) throws Exception
  {
    return ((Integer)get(o, name)).intValue();
  }

  static Vector rows(Canvas grid) throws Exception
  {
    // The rows of the grid in order; the last one is the row being edited.
    return (Vector)get(grid, "tips");
  }

  static Object lastRow(Canvas grid) throws Exception
  {
    return rows(grid).lastElement();
  }

  static int[] colors(Object row) throws Exception
  {
    return (int[])get(row, "colors");
  }

  static void press(Canvas grid, int gameAction, int times) throws Exception
  {
    Method m = grid.getClass().getDeclaredMethod("keyPressed", int.class);
    m.setAccessible(true);
    for (int i = 0; i < times; i++)
    {
      // Calls keyPressed directly with the key code of the game action, so the effect is complete
      // before the next assertion.
      m.invoke(grid, grid.getKeyCode(gameAction));
    }
  }

  /** Hands the displayable's own command with this label to its CommandListener. */
  static void command(Displayable d, String label) throws Exception
  {
    // Both methods are not public in the emulator's Displayable, so they are reached by
    // reflection.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    for (Object c : (Vector)commands.invoke(d))
    {
      if (((Command)c).getLabel().equals(label))
      {
        ((CommandListener)listener.invoke(d)).commandAction((Command)c, d);
        return;
      }
    }
    fail("no command " + label);
  }

  static String record() throws Exception
  {
    // Opened with createIfNecessary false, so this throws if no start has written store cc1 yet.
    RecordStore rs = RecordStore.openRecordStore("cc1", false);
    assertEquals(1, rs.getNumRecords());
    String r = new String(rs.getRecord(1));
    rs.closeRecordStore();
    return r;
  }

  @Test
  public void firstStartShowsScoredGuessAndRowToEditAndCountsOneStart() throws Exception
  {
    // A first start deals a code and scores an automatic first guess at once.
    Displayable d = firstStart();
    assertEquals("CCGrid", d.getClass().getName());
    Canvas grid = (Canvas)d;
    Object first = rows(grid).firstElement();
    int[] guess = colors(first);
    int[] code = (int[])get(grid, "code");
    int exact = 0;
    for (int i = 0; i < 4; i++)
    {
      // The automatic guess uses four different colours from 1 to 6.
      assertTrue(guess[i] >= 1 && guess[i] <= 6);
      for (int j = 0; j < i; j++)
      {
        assertTrue(guess[i] != guess[j]);
      }
      if (guess[i] == code[i]) exact++;
    }
    assertEquals(Boolean.TRUE, get(first, "tested"));
    assertEquals(exact, getInt(first, "poscount"));
    boolean won = exact == 4;
    assertEquals(won ? 2 : 1, getInt(grid, "gsts"));
    // A win leaves only the scored row; otherwise a new untested row starts as a copy of the
    // guess.
    assertEquals(won ? 1 : 2, rows(grid).size());
    if (!won)
    {
      assertEquals(Boolean.FALSE, get(lastRow(grid), "tested"));
      assertArrayEquals(guess, colors(lastRow(grid)));
    }
    // The stored record begins with the start count, here 1.
    assertTrue(record().startsWith("1;"));
  }

  @Test
  public void editingMovesTheFrameStepsColoursAndSwapsPegs() throws Exception
  {
    Canvas grid = newGame(2, 4, 5, 6);
    Object row = lastRow(grid);
    // LEFT at peg 0 stays at 0, and four RIGHT presses stop at peg 3.
    press(grid, Canvas.LEFT, 1);
    assertEquals(0, getInt(row, "marked"));
    press(grid, Canvas.RIGHT, 4);
    assertEquals(3, getInt(row, "marked"));
    // UP steps peg 3 down to the next free colour: from 6, colours 5 and 4 are in use, so it lands
    // on 3.
    press(grid, Canvas.UP, 1);
    assertArrayEquals(new int[] {2, 4, 5, 3}, colors(row));
    press(grid, Canvas.DOWN, 1);
    assertArrayEquals(new int[] {2, 4, 5, 6}, colors(row));
    // FIRE picks up peg 3; the frame is hidden while a peg is carried.
    press(grid, Canvas.FIRE, 1);
    assertEquals(3, getInt(row, "dragged"));
    assertEquals(-1, getInt(row, "marked"));
    press(grid, Canvas.LEFT, 2);
    press(grid, Canvas.FIRE, 1);
    // Dropping the peg at position 1 swaps the colours 4 and 6.
    assertArrayEquals(new int[] {2, 6, 5, 4}, colors(row));
    assertEquals(-1, getInt(row, "dragged"));
    assertEquals(3, getInt(row, "marked"));
  }

  @Test
  public void testAddsTheNextRowAndARightGuessWinsAndRevealsTheCode() throws Exception
  {
    Canvas grid = newGame(1, 3, 2, 5);
    command(grid, "Test");
    // A wrong guess is scored and a third row is added as a copy of it.
    assertEquals(3, rows(grid).size());
    assertEquals(Boolean.TRUE, get(rows(grid).elementAt(1), "tested"));
    Object row = lastRow(grid);
    assertEquals(Boolean.FALSE, get(row, "tested"));
    assertArrayEquals(new int[] {1, 3, 2, 5}, colors(row));
    int[] colors = colors(row);
    // Sets the row to 1,2,3,4, the code.
    colors[1] = 2;colors[2] = 3;colors[3] = 4;
    command(grid, "Test");
    assertEquals(2, getInt(grid, "gsts"));
    assertEquals(3, rows(grid).size());
    // A win adds no new row.
    assertEquals("You are a Winner!", ((Alert)shown(Alert.class)).getString());

    Image img = Image.createImage(grid.getWidth(), grid.getHeight());
    Method paint = grid.getClass().getDeclaredMethod("paint", Graphics.class);
    paint.setAccessible(true);
    paint.invoke(grid, img.getGraphics());
    int[] rgbcolor = (int[])get(grid, "rgbcolor");
    int elw = getInt(grid, "elw");
    // y is the vertical middle of the header row, where the code is revealed.
    int y = getInt(grid, "gy") + getInt(grid, "elh")/2;
    for (int i = 0; i < 4; i++)
    {
      int[] px = new int[1];
      // Samples the centre of header cell i+1, which shows code peg i, whose colour is i+1 in the
      // code 1,2,3,4.
      img.getRGB(px, 0, 1, getInt(grid, "gx") + (i + 1)*elw + elw/2, y, 1, 1);
      // getRGB returns ARGB, so the alpha byte is masked off before comparing.
      assertEquals(rgbcolor[i + 1], px[0] & 0xffffff);
    }
  }

  @Test
  public void wrongGuessInTheLastRowOfTheGridEndsTheGameAndFreezesIt() throws Exception
  {
    Canvas grid = newGame(5, 6, 1, 2);
    // Level 1 holds five rows: two after newGame plus three more Tests, so the fourth Test scores
    // a wrong last row and ends the game.
    for (int i = 0; i < 4; i++)
    {
      command(grid, "Test");
    }
    assertEquals(3, getInt(grid, "gsts"));
    assertEquals(5, rows(grid).size());
    assertEquals("nur Zweiter ...", ((Alert)shown(Alert.class)).getString());
    Object row = lastRow(grid);
    press(grid, Canvas.RIGHT, 1);
    press(grid, Canvas.UP, 1);
    // Keys and Test no longer change a finished game: the frame, the colours and the row count
    // stay as they were.
    command(grid, "Test");
    assertEquals(0, getInt(row, "marked"));
    assertArrayEquals(new int[] {5, 6, 1, 2}, colors(row));
    assertEquals(5, rows(grid).size());
    assertEquals(3, getInt(grid, "gsts"));

    // Level 2: the 8x8 grid holds seven rows below its header.
    Canvas big = newGame((Canvas)grid.getClass().getDeclaredConstructor(int.class, midlet.getClass())
        .newInstance(2, midlet), 5, 6, 1, 2);
    // Two rows plus five added by Tests reach seven, and the sixth Test ends the game.
    for (int i = 0; i < 6; i++)
    {
      command(big, "Test");
    }
    assertEquals(3, getInt(big, "gsts"));
    assertEquals(7, rows(big).size());
  }

  @Test
  public void neustartDealsANewGameAndEndeEndsTheMidlet() throws Exception
  {
    Canvas grid = newGame(5, 6, 1, 2);
    command(grid, "Test");
    Object code = get(grid, "code");
    Object first = rows(grid).firstElement();
    command(grid, "Neustart");
    // Neustart deals a new code array and a new scored first row.
    assertNotSame(code, get(grid, "code"));
    assertNotSame(first, rows(grid).firstElement());
    assertEquals(Boolean.TRUE, get(rows(grid).firstElement(), "tested"));
    // One row after a win, two otherwise.
    assertTrue(rows(grid).size() <= 2);
    MIDlet game = midlet;
    command(grid, "Ende");
    // Ende destroys the MIDlet and the emulator returns to its launcher.
    assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    assertNotSame(game, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void afterSixStartsTheLicenceFormKeepsAWrongCodeAndShowsAgain() throws Exception
  {
    Displayable d = firstStart();
    // The first start plus six more starts make seven; the seventh start shows the licence form.
    for (int start = 2; start <= 7; start++)
    {
      assertEquals("CCGrid", d.getClass().getName());
      command(d, "Ende");
      d = nextStart();
    }
    Form form = (Form)d;
    assertEquals("Lizenz", form.getTitle());
    TextField code = null;
    for (int i = 0; i < form.size(); i++)
    {
      // The form's text field takes the unlock code.
      if (form.get(i) instanceof TextField) code = (TextField)form.get(i);
    }
    code.setString("0");
    command(form, "Freischalten");
    assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    // A wrong code still ends the MIDlet and is stored at the end of the record.
    assertTrue(record().endsWith(";0"));
    // The stored wrong code does not unlock, so the next start shows the form again.
    assertEquals("Lizenz", nextStart().getTitle());
  }

  @Test
  public void scoringMarksExactPlacesAndColoursElsewhere() throws Exception
  {
    Canvas grid = newGame(1, 3, 2, 5);
    Object row = lastRow(grid);
    command(grid, "Test");
    // Against 1,2,3,4 the guess 1,3,2,5 has colour 1 in place, and colours 1, 3 and 2 occur in the
    // code; the colour count includes the exact peg.
    assertEquals(1, getInt(row, "poscount"));
    assertEquals(3, getInt(row, "colorcount"));
    assertArrayEquals(new int[] {1, 0, 0, 0}, (int[])get(row, "possts"));
    assertArrayEquals(new int[] {1, 1, 1, 0}, (int[])get(row, "colorsts"));
  }

  @Test
  public void colourStepsStopAtTheSmallestAndLargestFreeColour() throws Exception
  {
    Canvas grid = newGame(2, 4, 5, 6);
    Object row = lastRow(grid);
    // UP from colour 2 reaches 1 and stays there, since there is no lower colour.
    press(grid, Canvas.UP, 2);
    assertEquals(1, colors(row)[0]);
    // DOWN from 1 steps to 2 and then 3; 4, 5 and 6 are in use, so the third press leaves 3.
    press(grid, Canvas.DOWN, 3);
    assertEquals(3, colors(row)[0]);
  }

  @Test
  public void carriedPegStaysInTheRowAndKeepsItsColour() throws Exception
  {
    Canvas grid = newGame(2, 4, 5, 6);
    Object row = lastRow(grid);
    press(grid, Canvas.RIGHT, 1);
    press(grid, Canvas.FIRE, 1);
    press(grid, Canvas.LEFT, 2);
    // UP while a peg is carried leaves every colour unchanged, as the expected result below shows
    // only the swap.
    press(grid, Canvas.UP, 1);
    press(grid, Canvas.FIRE, 1);
    assertArrayEquals(new int[] {4, 2, 5, 6}, colors(row));
    press(grid, Canvas.FIRE, 1);
    press(grid, Canvas.RIGHT, 3);
    press(grid, Canvas.DOWN, 1);
    press(grid, Canvas.FIRE, 1);
    assertArrayEquals(new int[] {4, 6, 5, 2}, colors(row));
  }
}
