/*
 * Runs a code-breaking game on a canvas: setcode draws a hidden code of four different colors out
 * of six, and the player edits one guess row, a Tip, at a time. Key presses go to the newest Tip,
 * which recolors the marked peg, moves the marker, or picks up a peg and drops it to swap two
 * positions. The Test command scores that Tip against the code and then either ends the game or
 * appends a new Tip that starts from the previous guess. The geometry from setdimensions is shared
 * by findId, getX and getY, which place the header in grid row 1 and tip n in row n+1. gsts gates
 * input: keys and Test act only while it is 1.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * ensures one grid in which the game is played (6x6 or 8x8)<br>
 */
public class CCGrid extends Canvas implements CommandListener
{
  MIDlet anw;
  Display disp;
  Command cend;Command cneu;Command ctest;
  Random rand;
  /**
   * Holds four distinct color numbers from 1 to 6 once setcode has run.
   */
  int[] code = {0, 0, 0, 0};
  Vector tips;
  int lvl = 1;
  /**
   * Cells per grid row, cells per grid column and their product; the number of rows also limits
   * how many tips fit.
   */
  int elcountb;int elcounth;int elcount;
  int cw;int ch;
  /**
   * Side lengths of the square grid; setdimensions cuts both to a multiple of the cell count.
   */
  int gw;int gh;
  int gx;int gy;
  int elw;int elh;
  int gsts=0;	//1 = running, 2 = code found, 3 = only second place
  /**
   * Maps a color number to RGB; codes and tips use indices 1 to 6.
   */
  int[] rgbcolor = {0, 255, 0x770000, 0xff0000, 0xff00ff, 0xffff00, 0xdd00};
  
  /**
   * One guess row of the player.
   */
  class Tip
  {
    CCGrid grd;
    int tipnr=0;
    boolean tested=false;
    int[] colors;
    /**
     * Entry is 1 when this peg's color occurs anywhere in the code; set by compare.
     */
    int[] colorsts;
    /**
     * Entry is 1 when this peg matches the code at the same position; set by compare.
     */
    int[] possts;
    int colorcount=0;
    int poscount=0;
    /**
     * Index 0 to 3 of the highlighted peg; set to -1 while a peg is dragged.
     */
    int marked=0;
    /**
     * Index of the picked-up peg, or -1 when nothing is dragged.
     */
    int dragged=-1;
    /**
     * Offset from dragged to the drop slot; goLeft and goRight keep dragged + movedby within 0 to
     * 3.
     */
    int movedby=0;

    /**
     * tipnr = 1, creates random tip, otherwise tip is taken from before!
     * @param nr
     * @param grd_
     */
public    Tip(int nr, CCGrid grd_)
    {
      grd=grd_;
      tipnr=nr;
      int curcolor = 0;
      colors=new int[4];
      colorsts=new int[4];
      possts=new int[4];
      for (int i = 0; i < 4; i++)
      {
    	  // The first tip gets four distinct random colors; drawing against the still-zero array
    	  // works because every draw is 1 to 6.
    	  if (tipnr==1)
          {
           curcolor=getzfzahl(6);
          for (;elinlist(curcolor,colors);curcolor=getzfzahl(6)){}
          colors[i]=curcolor;
      
          }
        colorsts[i] = 0;
        possts[i] = 0;
        
      }
	  if (tipnr != 1)
      {for (int c=0;c<4;c++)
        {
    	  // Copies the newest stored tip, so a new Tip must be built before it is added to tips,
    	  // and tips must not be empty.
    	  colors[c]=((Tip)grd.tips.lastElement()).colors[c];
        }
      }
    }
    /**
     * colorcount includes exact hits. Example: code {1,2,3,4}, guess {1,3,5,2} gives poscount 1
     * (index 0) and colorcount 3 (1, 3 and 2 occur in the code).
     */
    protected boolean compare()
    {
      colorcount = 0;
      poscount = 0;
      for (int i = 0; i < 4; i++)
      {
        if (colors[i] == grd.code[i])
        {
          possts[i] = 1;poscount++;
          colorsts[i] = 1;colorcount++;
        }
        else //colors[i] != code[i]
        {
          possts[i] = 0;
          if (elinlist(colors[i],grd.code))
          {
            colorsts[i] = 1;colorcount++;
          }else {colorsts[i] = 0;}
        }
      }
      tested = true;
      return poscount == 4;
    }
    
    /**
     * the color of the actually marked element is set to the next smaller free color
     */
public    boolean colorUp()
    {
     if (dragged != -1)
     {
      return false;
     }
     // Builds, in ascending order, the free colors plus the current one; with four distinct colors
     // that makes three entries, so the four-slot array suffices. Example: colors {1,2,3,4} with
     // the peg at index 2 gives {3,5,6} and actnr 0, so Up leaves 3 and Down moves to 5.
     int actcolor = colors[marked];
     int[] switchcolors = new int[4];
     int cnr = 0;
     int actnr = 0;
     for (int c = 1; c < 7; c++)
     {
      if (!elinlist(c,colors))
      {
           switchcolors[cnr] = c;
       cnr++;
      }
      if (c == actcolor)
      {
       switchcolors[cnr] = c;
       actnr = cnr;
       cnr++;
      }
     }
     // At the lowest candidate nothing changes, yet true is still returned; false comes only while
     // dragging.
     if (actnr > 0)
     {
       colors[marked] = switchcolors[actnr - 1];
     }
     return true;
    }
public    boolean colorDown()
    {
     if (dragged != -1)
     {
      return false;
     }
     int actcolor = colors[marked];
     int[] switchcolors = new int[4];
     int cnr = 0;
     int actnr = 0;
     for (int c = 1; c < 7; c++)
     {
      if (!elinlist(c,colors))
      {
       switchcolors[cnr] = c;
       cnr++;
      }
      if (c == actcolor)
      {
       switchcolors[cnr] = c;
       actnr = cnr;
       cnr++;
      }
     }
     // Moves to the next higher free color unless the current one is already the highest
     // candidate.
     if ((actnr + 1) < cnr)
     {
       colors[marked] = switchcolors[actnr + 1];
     }
      return true;
    }
public boolean goRight()
    {
     if (dragged != -1)
     {
      // Example: dragged 2, movedby 1 reaches slot 3; one more press gives 4, which is clamped
      // back to movedby 1 and returns false.
      movedby++;
      if ((dragged + movedby) > 3)
      {
       movedby = 3 - dragged;
       return false;
      }
     }
     else
     {
      marked++;
      if (marked > 3)
      {
       marked = 3;
       return false;
      }
     }
     return true;
    }
public boolean goLeft()
    {
     if (dragged != -1)
     {
      movedby--;
      if ((dragged + movedby) < 0)
      {
       // Clamps the drop slot to index 0, i.e. movedby = -dragged.
       movedby = dragged*-1;
       return false;
      }
     }
     else
     {
      marked--;
      if (marked < 0)
      {
       marked = 0;
       return false;
      }
     }
     return true;
    }
public boolean doFire()
    {
     //dragged is set back to -1 on the drop,
     //marked is set back to the start point
      if (dragged == -1)
     {
      // The first press picks up the marked peg; marked becomes -1, so no peg shows the red frame
      // during the drag.
      dragged = marked; //start
      marked = -1;
      movedby = 0;
     }
     else
     {
      //drop
      int movcolor = colors[dragged];
      // The second press swaps the two colors, so the tip keeps its set of distinct colors;
      // dropping with movedby 0 changes nothing.
      int oldcolor = colors[dragged + movedby];
      colors[dragged + movedby] = movcolor;
      colors[dragged] = oldcolor;
      marked = dragged;
      dragged = -1;
     }
     return true;
    }
    /**
     * the tip is printed ...
     */
public    boolean print(Graphics g)
    {
     int id=0;
     int x=0;int y=0;
     int rgbfarbe=0;

     // lvl is the enclosing grid's level; row background and hit counts are drawn only at level 1.
     if (lvl == 1)
     {
      if (tested)
      {
        g.setColor(0x888888);
      }
      else
      {
        g.setColor(0xffffff);
      }
      // Covers six cells of row tipnr + 1, grey once tested, white while editable.
      g.fillRect(getX(findId(1,tipnr + 1)) + 1,getY(findId(1,tipnr + 1)),6*elw - 1,elh);
      g.setColor(0);
      if (tested)
      {
        // Exact hits go in column 1 and color hits in column 6, around the pegs in columns 2 to 5.
        g.drawString(""+poscount,getX(findId(1,tipnr + 1)) + elw/2,getY(findId(1,tipnr + 1)),Graphics.TOP|Graphics.HCENTER);
      }
      if (tested)
      {
        g.drawString(""+colorcount,getX(findId(6,tipnr + 1)) + elw/2,getY(findId(6,tipnr + 1)),Graphics.TOP|Graphics.HCENTER);
      }
     }
     for (int i = 0; i < 4; i++)
     {
        if (dragged != i)
        {
          // Peg i sits in column i + 2 of row tipnr + 1, so tip 1 is drawn in the row under the
          // header.
          id = findId(i + 2,tipnr + 1);
          x = getX(id);
          y = getY(id);
          rgbfarbe = translateColor(colors[i]);
          g.setColor(rgbfarbe);
          g.fillArc(x + elw/8,y + elh/8,elw - elw/4,elh - elh/4,0,360);
          if (marked == i && (!tested))
          {
            g.setColor(0xff0000);
            g.drawRect(x + elw/8,y + elh/8,elw - elw/4,elh - elh/4);
          }
      if (lvl == 1 && tested)
      {
        g.setColor(0);
        if (possts[i] == 1)
        {
          // A check mark means the right color in the right place, a double arrow means the color
          // is elsewhere in the code, and a cross means it is not in the code.
          g.drawLine(x + elw/4,y + elh/2,x + elw/2,y + elh*3/4);
          g.drawLine(x + elw/2,y + elh*3/4,x + elw*3/4,y + elh/4);
        }
        else
        {
          if (colorsts[i] == 1)
          {
            g.drawLine(x + elw/6,y + elh/2,x + elw*5/6,y + elh/2);
            g.drawLine(x + elw/6,y + elh/2,x + elw*2/6,y + elh*4/10);
            g.drawLine(x + elw/6,y + elh/2,x + elw*2/6,y + elh*6/10);
            g.drawLine(x + elw*5/6,y + elh/2,x + elw*4/6,y + elh*4/10);
            g.drawLine(x + elw*5/6,y + elh/2,x + elw*4/6,y + elh*6/10);
          }
          else
          {
            g.drawLine(x + elw/4,y + elh/4,x + elw*3/4,y + elh*3/4);
            g.drawLine(x + elw*3/4,y + elh/4,x + elw*1/4,y + elh*3/4);
          }
        }
      }
        }
      }
      if (dragged != -1)
     {
      id = findId(dragged + movedby + 2,tipnr + 1);
      x = getX(id);
      y = getY(id);
      rgbfarbe = translateColor(colors[dragged]);
      g.setColor(rgbfarbe);
      // The dragged peg is drawn last at its drop slot, raised a quarter cell so it stands out.
      g.fillArc(x + elw/8,y + elh/8 - elh/4,elw - elw/4,elh - elh/4,0,360);
     }
      return true;
    }
  }
  
public  CCGrid(int lvl_,ColorCode anw_)
  {
     anw = anw_;
     disp = Display.getDisplay(anw);
     rand = new Random();
     tips=new Vector();
     // Uses getWidth and getHeight, and must run before any painting since all drawing depends on
     // the cell sizes.
     setdimensions(lvl_);
     initgame();
     setCommandListener(this);
     ctest = new Command("Test",Command.SCREEN,1);
     addCommand(ctest);
     cend = new Command("Ende",Command.SCREEN,2);
     addCommand(cend);
     cneu = new Command("Neustart",Command.SCREEN,2);
     addCommand(cneu);
  }

  protected void setdimensions(int lvl_)
  {
     lvl = lvl_;
     if (lvl == 1)
     {
      elcountb = 6;elcounth = 6;elcount = 36;
     }
     else
     {
      elcountb = 8;elcounth = 8;elcount = 64;
     }
     cw = getWidth();ch = getHeight();
     gw = cw;gh = ch;
    // Takes the shorter canvas side minus 5 as a square. Example: 240x320 at level 1 gives 235,
    // cut to 234, gx 3, gy 43, cells 39 wide.
    if (gw < gh)
     {
      gh = gw - 5;
     gw = gw - 5;
     }
     else
     {
      gw = gh - 5;
     gh = gh - 5;
     }
     gw = gw - gw%elcountb;
     gh = gh - gh%elcounth;
     gx = (cw - gw)/2;gy = (ch - gh)/2;
     elw = gw/elcountb;
     elh = gh/elcounth;
  }
  
  protected void initgame()
  {
     // Clearing tips first makes the new first tip the only element before the next Tip copies it.
     if (tips.size()>0)
     {
      tips.removeAllElements();
     }
     setcode();
     Tip tip = new Tip(1,this);
     tips.addElement(tip);
     // Scores the random first guess at once; if it already equals the code the game is won with
     // no key input.
     boolean won = tip.compare();
     if (won)
     {
      gsts = 2;
     }
     else
     {
      // The grid holds elcounth - 1 tips below the header, so a failed guess in its last row ends
      // the game with state 3: the fifth at level 1, the seventh at level 2.
      if (tip.tipnr > elcounth - 2)
      {
        gsts = 3;
        showInfo("nur Zweiter ...");
     return;
      }
      gsts = 1;
      // The second tip starts as a copy of the first one's colors.
      Tip ntip = new Tip(tips.size() + 1,this);
      tips.addElement(ntip);
     }
    }
    
  protected boolean setcode()
  {
   int curcode = 0;
   int[] newcode = {0, 0, 0, 0};
   // A fresh all-zero array lets elinlist reject only colors already drawn, since draws are 1 to
   // 6; the retry loop yields four distinct colors.
   code=newcode;
   for (int i = 0; i < 4; i++)
   {
     curcode=getzfzahl(6);
     for (;elinlist(curcode,code);curcode=getzfzahl(6)){}
   code[i] = curcode;
   }
   return true;
  }
  
  /**
   * Linear membership test over the whole array.
   */
  protected boolean elinlist(int el, int[] list)
  {
  for(int i=0;i<list.length;i++)
  {
    if (el == list[i])
     {
      return true;
     }
  }
  return false;
  }

 
  public void commandAction(Command c,Displayable d)
  {
  	if (c==cend)
    {
  		anw.notifyDestroyed();
    }
  	if (c==cneu)
    { 
      // Restart is accepted in any state; it draws a new code and a new first tip.
      initgame();
      repaint();
    }
  	// Test is ignored unless the game is running. A new tip is appended only after a failed guess
  	// that is not in the grid's last row.
  	if (c==ctest && gsts == 1)
    {
      Tip ltip = (Tip)tips.lastElement();
      boolean won = ltip.compare();
      // Repaints before a new tip is added, so the scored row shows even when the game ends here.
      repaint();
      if (won)
      {
        gsts = 2;
       showWinnerInfo();
      }
      else
      {
       if (ltip.tipnr > elcounth - 2)
       {
        gsts = 3;
       showInfo("nur Zweiter ...");
      return;
       }
       gsts = 1;
       Tip ntip = new Tip(tips.size() + 1,this);
       tips.addElement(ntip);
       repaint();
      }
    }
  }
  
  /**
   * Turns a 1-based column and row into a row-major cell index. Example with 6 columns:
   * findId(2,2) = 7.
   */
  protected int findId(int col,int row)
  {
    return (row-1)*elcountb+col-1;
  }
  
  protected int getX(int id)
  {
   // Example: id 7 with 6 columns is column 1, so x = gx + gw/6; getY gives row 7/6 = 1, so y = gy
   // + gh/6.
   int elx = gx + ((id%elcountb)*gw/elcountb);
   return elx;
  }
  
  protected int getY(int id)
  {
   int ely = gy + ((id/elcountb)*gh/elcounth);
   return ely;
  }
  
  protected int translateColor(int color)
  {
    return rgbcolor[color];
  }

  protected void paint(Graphics g)
  {
  	g.setColor(150,150,250);
  	g.fillRect(0,0,getWidth(),getHeight());
  	g.setColor(0);
    ausgabe(g);
  }

public String[] split(String str, String trz)
  {
 return split(str,trz,0,0);
  }

  /**
   * Splits from offset start at each occurrence of trz; empty pieces between adjacent separators
   * are kept, while a trailing separator adds none. Example: "a,,b," with "," gives "a", "", "b".
   */
  protected String[] split(String str, String trz, int start, int anz)
  {
   Vector vec = new Vector();
   int idx1 = start;
   String wstr = str.substring(idx1);
   int i = 0;
   while (wstr.length() > 0)
   {
   int idx2 = wstr.indexOf(trz);
   if (idx2 > -1)
   {
   vec.addElement(wstr.substring(0,idx2));
   wstr = wstr.substring(idx2 + trz.length());
   i++;
   }
   else
   {
   vec.addElement(wstr);
   wstr = "";
   i++;
   }
   }
  String[] strarr = new String[vec.size()];
  for (i = 0; i < vec.size(); i++)
   {
   strarr[i] = (String)vec.elementAt(i);
   }
   return strarr;
  }
  
  public void ausgabe(Graphics g)
  {
    int x = 0;int y = 0;int id = 0;
    
    // Fills one extra pixel so the right and bottom edges are covered too.
    g.setColor(0x888888);
    g.fillRect(gx,gy,gw + 1,gh + 1);
    
    Font gfont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_LARGE);
    g.setFont(gfont);
    
    
    // The header row is drawn only at level 1; at level 2 only the tips appear.
    if (lvl == 1)
    {
      y = getY(0);x = getX(0);
      g.setColor(0x888888);
      g.fillRect(x,y,6*elw,elh);
      g.setColor(0);
      g.fillArc(x + elw/8,y + elh/8,elw - elw/4,elh - elh/4,0,360);
     g.setColor(0x888888);
      g.fillArc(x + elw/4,y + elh/4,elw - elw/2,elh - elh/2,0,360);
      g.setColor(0);
      g.fillArc(x + elw/3,y + elh/3,elw/3,elh/3,0,360);
      g.drawLine(x,y + elh/2,x + elw,y + elh/2);
      g.drawLine(x + elw/2,y,x + elw/2,y + elh);
      // The code is shown only after a win; in every other state the four header slots show "?".
      if (gsts == 2)
      {
        for (int fc = 1; fc < 5; fc++)
         {
          x = getX(fc);
          g.setColor(translateColor(code[fc - 1]));
          g.fillArc(x + elw/8,y + elh/8,elw - elw/4,elh - elh/4,0,360);
        }
      }
      else
      {
        for (int fc = 1; fc < 5; fc++)
        {
          x = getX(fc);
          g.setColor(0xdddddd);
          g.fillArc(x + elw/8,y + elh/8,elw - elw/4,elh - elh/4,0,360);
          g.setColor(0);
          g.drawString("?",x + elw/2,y + elh/7,Graphics.TOP|Graphics.HCENTER);
        }
      }
      
      x = getX(5);
      // Draws the six colors as a palette in column 6; stripes start elh/6 apart, and the first
      // five are elh/5 tall, so each overlaps the next.
      for (int i = 1; i< 7; i++)
      {
        g.setColor(translateColor(i));
        if (i < 6)
        {
          g.fillRect(x + 1,y + (i - 1)*elh/6,elw - 1,elh/5);
        }
        else
        {
          g.fillRect(x + 1,y + (i - 1)*elh/6,elw - 1,elh/6);
        }
      }
      g.setColor(0);
      x = getX(0);
      g.drawLine(x,y + elh - 1,x + 6*elw,y + elh - 1);
    }
    
    Enumeration els = tips.elements();
    while (els.hasMoreElements())
    {
      Tip acttip = (Tip)els.nextElement();
      acttip.print(g);
    }
  }
  
  protected void showWinnerInfo()
  {
   Alert al=new Alert("WINNER","You are a Winner!",null,null);
   // The alert closes after 2000 ms and then returns to this canvas.
   al.setTimeout(2000);
   disp.setCurrent(al,this);
  }
  
  protected void showInfo(String txt)
  {
   Alert al=new Alert("INFO",txt,null,null);
   al.setTimeout(5000);
   disp.setCurrent(al,this);
  }
   
  protected int getzfzahl(int max)
  {
   // Maps a random int into 1 to max by remainder and offset. Example: max 6 and a draw of 14 give
   // 14 % 6 + 1 = 3.
   int zz = Math.abs(rand.nextInt())%max + 1;
  return zz;
  }
  
  protected void keyPressed(int keyCode)
{
	  int ga = this.getGameAction(keyCode);
      // Once the game is won or lost, keys are ignored until a restart sets gsts back to 1.
      if (gsts != 1)
      {
        return;
      }
      // Only the newest tip is editable; older tips are only drawn.
      Tip acttip = (Tip)tips.lastElement();
  	  switch (ga)
  	  {
  		  case Canvas.DOWN:
      {
        acttip.colorDown();
      repaint();
      break;
      }
  		  case Canvas.UP:
      {
        // Up steps to the next lower free color number and Down to the next higher one.
        acttip.colorUp();
      repaint();
      break;
      }
  		  case Canvas.LEFT:
      {
        acttip.goLeft();
      repaint();
      break;
      }
  		  case Canvas.RIGHT:
      {
        acttip.goRight();
      repaint();
      break;
      }
  		  case Canvas.FIRE:
      {
        acttip.doFire();
      repaint();
      break;
      }
  	  }

  }
  protected void keyRepeated(int keyCode)
  {
    // Holding a key repeats the same action, for example scrolling through colors.
    keyPressed(keyCode);
  }
}
