/*
 * Keeps a licence record "nr;ac;fc" in a MIDP record store, holding a start counter, an
 * installation number and an unlock code. The constructor reads the newest record, creating one
 * first if the store is empty. It counts the app as licensed when the stored code equals the value
 * calcfc derives from the installation number, and as in its trial phase while the counter is at
 * most maxtest. If unlicensed, it writes the record back with the counter raised by one. getlicsts
 * reports the result, and getfrm builds a form whose command stores a user-entered code and ends
 * the MIDlet.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Freischalt-Klasse
// für Microedition-Programme
public class ccfsc implements CommandListener 
	{
	/**
	 * licds holds the raw text of the record last read; nr, ac and fc are the values readlic
	 * parses from it.
	 */
	String licds="";
	int ac=0;
	int fc=10;
	int nr=0;
	boolean readok = false;
	boolean licensed = false;
	boolean testing = false;
	
	Form frmlic;
	TextField edt_fc;
	
	int maxtest=5;
	String dbname="cclic";
	String test="hallo";
	
	MIDlet anw;
	Display disp;
	Random rand;
	Command cend;
	Command cfc;
	
	public ccfsc(String dbName, int maxTest, MIDlet midlet)
	{
		anw=midlet;
		disp=Display.getDisplay(anw);
		// An empty name or a maxTest of zero or less keeps the defaults "cclic" and 5.
		if (!"".equals(dbName)) dbname=dbName;
		if (maxTest>0) maxtest=maxTest;
		rand=new Random();
		readok=readlic();
		if (readok) {
			licensed=(calcfc(ac)==fc);
			// This compares the counter as read, before setlic adds one, so with maxtest 5 the
			// stored values 0 through 5 count as trial.
			if (nr<=maxtest) testing=true;
			if (!licensed) setlic();
		}
		else {
			licensed=false;
			testing=false;
			}
		} // ccfsc
	
	public void commandAction (Command c, Displayable d)
		{
		if (c==cend) anw.notifyDestroyed();
		if (c==cfc) {
			// The entered code replaces fc, and setlic stores it with the counter raised, so the
			// next start checks it against calcfc.
			fc=Integer.parseInt(edt_fc.getString());
			setlic();
			anw.notifyDestroyed();
			}
		}

	public Form getfrm()
		{
		frmlic=new Form ("Lizenz");
		frmlic.append("Installationsnummer: "+ac);
		frmlic.append("Die Testphase ist abgelaufen. Bitte Freischaltcode eingeben.");
		edt_fc=new TextField("FS-Code: ",""+fc,8,TextField.NUMERIC);
		frmlic.append(edt_fc);
		frmlic.append("Details zur Freischaltung unter http://www.freischaltung.example (vom PC) oder unter http://wap.freischaltung.example (vom Handy)");
		cfc=new Command("Freischalten",Command.SCREEN,1);
		frmlic.addCommand(cfc);
		cend=new Command("Ende",Command.EXIT,2);
		frmlic.addCommand(cend);
		frmlic.setCommandListener(this);
		
		return frmlic;
		}
	
	
	/**
	 * Returns 0 if the record could not be read, 1 for trial and 2 for licensed; licensed wins
	 * when both flags are set.
	 */
	public int getlicsts()
		{
		int sts=0;
		if (readok) 
			{
			if (testing) sts=1;
			if (licensed) sts=2;
			}
		else
			{
			sts=0;
			}
		return sts;
		}
	
	protected boolean initlic() 
		{
		try
			{
			generateac();
			String ds=""+nr+";"+ac+";"+fc;
			byte[] dsbytes=ds.getBytes();
			
			RecordStore rslic=RecordStore.openRecordStore(dbname, true);
			if(getlastrecid(rslic)==0)
				{
				rslic.addRecord(dsbytes,0,dsbytes.length);
				}
			else
				{
				rslic.setRecord(getlastrecid(rslic),dsbytes,0,dsbytes.length);
				}
			rslic.closeRecordStore();
			}
		catch(Exception e)
			{
			return false;
			}
		return true;	
		}

	protected int generateac () 
		{
		// getzfzahl(100000) yields 1 to 100000, so ac lies in 100001 to 200000.
		ac=getzfzahl(100000)+100000;
		return ac;
		}

	protected int getzfzahl (int max)
		{
		int zz=0;
		zz=Math.abs(rand.nextInt())%max+1;
		return zz;
		}
		
	protected boolean setlic()
		{
		try
			{
			RecordStore rslic=RecordStore.openRecordStore(dbname, true);
			String ds=""+(nr+1)+";"+ac+";"+fc;
			byte[] dsbytes=ds.getBytes();
			rslic.setRecord(getlastrecid(rslic),dsbytes,0,dsbytes.length);
			rslic.closeRecordStore();
			}
		catch(Exception e)
			{
			return false;
			}
		return true;
		}

	// Datensatz "nr;ac;fc" lesen
	protected boolean readlic()
		{
		int trz1=0;
		int trz2=0;
		try
			{
			RecordStore rslic=RecordStore.openRecordStore(dbname, true);
			// An empty store is first filled by initlic, which draws a new installation number and
			// writes counter 0.
			if(getlastrecid(rslic)==0)
				{
				rslic.closeRecordStore();
				initlic();
				rslic=RecordStore.openRecordStore(dbname, true);
				}
			byte[] dsbytes=rslic.getRecord(getlastrecid(rslic));
			licds=new String(dsbytes);		
			test=licds+"("+getlastrecid(rslic)+")";
	
			trz1=licds.indexOf(";");
			trz2=licds.indexOf(";",trz1+1);
			test+=trz1+" "+trz2;
			// Both separators must exist with text before the first; otherwise fixed values are
			// used, and calcfc(25) gives 268, not 26.
			if ((trz1>0) && (trz2>trz1))
				{
				nr=Integer.parseInt(licds.substring(0,trz1));
				ac=Integer.parseInt(licds.substring(trz1+1,trz2));
				fc=Integer.parseInt(licds.substring(trz2+1));
				}
			else
				{
				nr=10;
				ac=25;
				fc=26;
				}
			test+=" "+nr+" "+ac+" "+fc;
			
			rslic.closeRecordStore();
			}
		catch(Exception e)
			{
			return false;
			}
		// A record text shorter than two characters counts as unreadable even after parsing.
		if(licds.length()<2) 
			{
			return false;
			}
		return true;
		}

	protected boolean dellic()
		{
		try
			{
			RecordStore.deleteRecordStore(dbname);
			}
		catch(Exception e)
			{
			return false;
			}
		return true;
		}
	
	protected int getlastrecid(RecordStore rs)
		{
		int rid=0;
		try 
			{
			// The loop keeps the id of the final element of an unordered enumeration; it returns 0
			// for an empty store or on error.
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			while(re.hasNextElement()) 
				{
				rid=re.nextRecordId();
				}
			}
		catch(Exception e)
			{
			return 0;
			}
		return rid;
		}
		
	// Freischaltcode aus der Installationsnummer berechnen
	protected int calcfc (int ac) 
		{
		int tfc=0;
		// Example: ac 123456 gives tfc1 23456, tfc2 4560 and tfc3 228, so the code is 23456 + 4560
		// - 228 + 5 = 27793.
		int tfc1=ac%100000;
		int tfc2=(tfc1%1000)*10;
		int tfc3=(tfc1%1000)/2;	
		tfc=tfc1+tfc2-tfc3+5;
		return tfc;
		}
	
	/**
	 * test gathers the record text, its id, the separator positions and the parsed values as
	 * readlic builds them.
	 */
	public String gettest()
		{
		return test;
		}
		
	}
