import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The game belongs to the logical games and the aim
 * is to determine a hidden code. Six colors are possible.
 */
public class ColorCode extends MIDlet implements CommandListener 
{
	private Command exitCommand;
	private Display display;
	private ccfsc lic;
	private Displayable grd;
	private int lvl=1;
	
	/**
	 * This creates main setup.
	 */
	public ColorCode() 
	{
		// The displayable shown at start depends on lic: its form when getlicsts returns 0,
		// otherwise a new grid at level lvl.
		ccfsc lic = new ccfsc("cc1",5,this);
	    lic.getlicsts();
	    if (lic.getlicsts()==0)
	    {
	      grd=lic.getfrm();
	    }
        else 
        {
          grd=new CCGrid(lvl,this);
        } 
	      
		// The display is fetched here, and startApp shows the chosen grd on it.
		display=Display.getDisplay(this);
	}
	
    /**
     * display start setup<br>
     */
	public void startApp() 
	{
		display.setCurrent(grd);
	}

	/**
	 * Called when application enters the paused state.
	 */
	public void pauseApp() {}

	/**
	 * Called when application enters the 
	 * destroyed state.
	 */
	public void destroyApp(boolean unconditional) {}
	public void commandAction(Command c, Displayable s ) 
	{
		if( c == exitCommand ) 
		{
			destroyApp( false );
			notifyDestroyed();
		}
	}
	
}
