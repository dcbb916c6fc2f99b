import ZalvoTix.ResourceText;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Reads flags from the Play2Me property: character 0 is web page, 1 is recommend, 2 is statistics
 * and 4 is URL, each on only when '1'. Keeps launch statistics in one record and can open a URL,
 * post the statistics or send an SMS from a form.
 */
final class ScoreReporter implements CommandListener, Runnable {

    /**
     * These four start as true and change only when the matching read*Flag method succeeds. When
     * the property is too short, that method returns false and leaves the field unchanged.
     */
    public static boolean webPageEnabled = true;
    public static boolean recommendEnabled = true;
    public static boolean statisticsEnabled = true;
    public static boolean urlEnabled = true;
    private String url;
    private int opValue;
    private int gaValue;
    /**
     * Holds the last step submitScore reached, the response text or an exception message.
     */
    public static String lastError = "";
    
    /**
     * 1 opens the URL property in run(); 2 posts the statistics.
     */
    private static int mode = 0;

    /**
     * 6 header bytes (2 for the count, 4 for the average) plus 24 hour counters. loadRecord
     * replaces the buffer with the stored record when one exists, so it stays all zero until then.
     */
    private byte[] recordData = new byte[24+6];
	private static String appKey = "Play2Me";
    private String urlKey = "Play2Me-URL";
    private String opKey = "Play2Me-OP";
    private String gaKey = "Play2Me-GA";
    private String txtKey = "Play2Me-TXT";
    
    private String title = "";
    private String label1 = "";
    private String label2 = "";
    private String okLabel = "";
    private String cancelLabel = "";

    String config = "";
    String[] configParts = new String[5];
    
    private String text = "";
    /**
     * Captured in buildSmsForm and restored by commandAction.
     */
    private Displayable previousScreen;
    private static MIDlet midlet;

    /**
     * The form.get indexes follow the append order in buildSmsForm. Any command, not just OK,
     * restores the screen saved there.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
        	Form form = (Form)d;
            TextField to = (TextField) form.get(0);
            TextField from = (TextField) form.get(1);
            StringItem info = (StringItem) form.get(2);

            // The SMS body is the user's text, then ". ", then the info line, e.g. "Hi" and "Try
            // it U?idG=34" give "Hi. Try it U?idG=34".
            final String number = to.getString(), message = from.getString() + ". " + info.getText();
            // The send may block, so it runs on its own thread and not on the one that delivers
            // commands.
            new Thread() {
                public void run() {
                    sendSms(number, message, false);
                }
            }.start();
        }
        // restore previous screen
        Display.getDisplay(midlet).setCurrent(previousScreen);
    }
    
    public final void run() {
    	try {
			if(mode == 1) {
				url = orEmpty(midlet.getAppProperty(urlKey));
				System.out.println("URL web: ."+url+".");
				// notifyDestroyed does not invoke destroyApp, so this path stores no session time.
				midlet.platformRequest( url );
				midlet.notifyDestroyed();
			} else
	        if(mode == 2) submitScore(midlet, 0); 
		} catch (Exception e) {
			// Exceptions go no further than this text.
			lastError = "e "+e;
			try {
				lastError.substring(20);
				lastError.substring(40);
			} catch (Exception e2) {
			}
		}
    }
    
    /**
     * orEmpty turns a missing property into "", so charAt(4) throws and the method returns false.
     * For example, "11010" turns web page, recommend and URL on and statistics off.
     */
    static boolean readUrlFlag(MIDlet _midlet) {
        try {
            String propString = orEmpty(_midlet.getAppProperty(appKey));
            urlEnabled = propString.charAt(4) == '1';
         } catch (Exception e) {
            return false;
        }
        return urlEnabled;
    }

    static boolean readWebPageFlag(MIDlet _midlet) {
        try {
            String propString = orEmpty(_midlet.getAppProperty(appKey));
            webPageEnabled = propString.charAt(0) == '1';
         } catch (Exception e) {
            return false;
        }
        return webPageEnabled;
    }
    
    final void startUrlOpen(MIDlet _midlet) {
        // webPageEnabled keeps its default of true unless readWebPageFlag has run.
        if (!webPageEnabled) return;
        // This line must split into at least five '#'-separated parts, or configParts[4] throws.
        config = ResourceText.readResourceLine("t", 28);
        configParts = ResourceText.splitBy(config, "#");
        title = configParts[0];
        label1 = configParts[1];
        label2 = configParts[2];
        okLabel = configParts[3];
        cancelLabel = configParts[4];
        
    	midlet = _midlet;
        // mode is set before the thread starts, so run() sees 1.
        mode = 1;
        Thread tt = new Thread(this);
        tt.start();
    }

    final void startScorePost(MIDlet _midlet) {
    	midlet = _midlet;
        mode = 2;
        Thread tt = new Thread(this);
        tt.start();
    }

    static boolean readRecommendFlag(MIDlet _midlet) {
        try {
            String propString = orEmpty(_midlet.getAppProperty(appKey));
            recommendEnabled = propString.charAt(1) == '1';
         } catch (Exception e) {
            return false;
        }
        return recommendEnabled;
    }
    
    final void showSmsForm(MIDlet _midlet) {
        // recommendEnabled stays true unless readRecommendFlag has set it.
        if (!recommendEnabled) return;

        config = ResourceText.readResourceLine("t", 28);
        configParts = ResourceText.splitBy(config, "#");
        title = configParts[0];
        label1 = configParts[1];
        label2 = configParts[2];
        okLabel = configParts[3];
        cancelLabel = configParts[4];

        midlet = _midlet;
        url = orEmpty(midlet.getAppProperty(urlKey));
        // A null property gives 0; a non-numeric one throws NumberFormatException, which is not
        // caught here.
        opValue = parseIntOrZero( midlet.getAppProperty(opKey) );
        gaValue = parseIntOrZero( midlet.getAppProperty(gaKey) );
        text = orEmpty( midlet.getAppProperty(txtKey) );
        buildSmsForm();
    }

    /**
     * When TestMode is true, the connection is only opened and closed. On any failure the stack
     * trace is printed and the connection is closed if it was opened.
     */
    static private void sendSms(String to, String info, boolean TestMode) {
        MessageConnection smsConn = null;
        try {
            smsConn = (MessageConnection) Connector.open("sms://" + to);

            if(!TestMode){
                TextMessage txtmesg;

                txtmesg = (TextMessage) smsConn.newMessage(MessageConnection.TEXT_MESSAGE);
                txtmesg.setPayloadText(info);
                smsConn.send(txtmesg);
            }

            smsConn.close();

        } catch (Exception e) {
            e.printStackTrace();
            if (smsConn != null) {
                try {
                    smsConn.close();
                } catch (Exception ex2) {
                }
            }
        }
    }
    


//******************************************************************
// Get the statistics flag
//******************************************************************

    static boolean readStatisticsFlag(MIDlet _midlet) {
        try {
            String propString = orEmpty(_midlet.getAppProperty(appKey));
            statisticsEnabled = propString.charAt(2) == '1';
         } catch (Exception e) {
            return false;
        }
        return statisticsEnabled;
    }

//******************************************************************
// Record the game launch Time
//******************************************************************

    final void recordLaunch(MIDlet _midlet) {
    	midlet = _midlet;
        // This checks recommendEnabled, not statisticsEnabled, so both flags must be on to count a
        // launch.
        if (!recommendEnabled) return;
        loadRecord();
        
        // Big-endian 16-bit count, e.g. bytes 1 and 44 give 300, then 301. A count of 65535 plus 1
        // wraps to stored bytes 0 and 0.
        int numberOfGames = ((recordData[0] & 255) << 8) + (recordData[1] & 255) + 1;
        recordData[0] = (byte)(numberOfGames >> 8 & 255);
        recordData[1] = (byte)(numberOfGames & 255);

        // Count which hour the game was launched
        Calendar today = Calendar.getInstance();

        // The hour is shifted by one: 23 gives bucket 0, 0 gives 1, so the index 6 + time stays in
        // 6..29.
        long time = (today.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        // Each counter is a signed byte, so after 127 it wraps to -128.
        recordData[6+(int)time]++;

        saveRecord();
    }

//******************************************************************
// Calculate new Average Time
//******************************************************************

    final void recordSession(MIDlet _midlet, long gameSessionTime) {
    	midlet = _midlet;
        if (!recommendEnabled) return;
        loadRecord();
        
        // Convert from bytes to long and int
        int numberOfGames = ((recordData[0] & 255) << 8) + (recordData[1] & 255);
        // Running mean ((n-1)*old + session)/n, e.g. n=3, old=100, session=40 gives 240/3 = 80. A
        // count of 0, when no launch was stored, throws ArithmeticException, which is not caught
        // here.
        long averageTime = ((long) (numberOfGames-1) * (((recordData[2] & 255) << 24) + ((recordData[3] & 255) << 16) + ((recordData[4] & 255) << 8) + (recordData[5] & 255)) + gameSessionTime) / numberOfGames;

        // Stored big-endian in bytes 2-5, the same order the line above reads them in.
        recordData[2] = (byte)(averageTime >> 24 & 255);
        recordData[3] = (byte)(averageTime >> 16 & 255);
        recordData[4] = (byte)(averageTime >> 8 & 255);
        recordData[5] = (byte)(averageTime & 255);

        saveRecord();
    }


//******************************************************************
// Send result to the server
//******************************************************************

    private int submitScore(MIDlet _midlet, long Score) {
	   	midlet = _midlet;
        loadRecord();
        url = orEmpty(midlet.getAppProperty(urlKey));
        opValue = parseIntOrZero( midlet.getAppProperty(opKey) );
        gaValue = parseIntOrZero( midlet.getAppProperty(gaKey) );
        // For example, OP 12 and GA 34 give game id 12034.
        int gameId = opValue * 1000 + gaValue;
        
        HttpConnection httpc = null;
        
        // Each record byte is written as a signed decimal followed by '.', e.g.
        // "id=12034&score=0&data=1.44.0.0.0.80.".
        String poststr = "id="+gameId+"&score="+Score+"&data=";
        for(int r=0; r< recordData.length; r++) {
        	poststr = poststr + recordData[r] +".";
        }
        
        byte[] postdata = poststr.getBytes();
        try {
        	lastError = url;
        	System.out.println("URL: ."+url+".");
            httpc = (HttpConnection)Connector.open(url,Connector.READ_WRITE,false);
            httpc.setRequestMethod(HttpConnection.POST);
            httpc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpc.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
            httpc.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            httpc.setRequestProperty("Content-Language", "en-US");
            // The body is plain ASCII digits and punctuation, so the character count equals the
            // byte count of postdata.
            httpc.setRequestProperty("Content-Length", "" + poststr.length());
            OutputStream dstream = httpc.openOutputStream();
            lastError = "openOutputStream";
            int rd = -1;
            System.out.println("data: ."+poststr+".");
            dstream.write(postdata);

            lastError = "write";
            dstream.close();
            lastError = "close()";
            lastError = ""+ httpc.getResponseCode();
            // Only a 200 response is read, and at most 1024 characters of it; they end up in
            // lastError.
            if(httpc.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream istrm = httpc.openInputStream();
                int c = 0;
                lastError = "";
                int len = 1024;
                while( ((rd = istrm.read()) != -1) && c < len ) {
                    lastError = lastError + ((char)rd);
                    c++;
                    poststr = poststr + ((char)rd);
                }
                istrm.close();
            }
            httpc.close();
            // Returns 0 for any response status; only an exception gives -1.
            return 0;
        } catch (Exception ex) {
            try {
            	lastError = ex.getMessage();
            	ex.getMessage().substring(20);
            	ex.getMessage().substring(40);
            	ex.getMessage().substring(60);
            } catch (Exception ex1) {
            }
            if (httpc != null) {
                try {
                    httpc.close();
                } catch (Exception ex2) {
                }
            }
            return -1;
        }
    }
    
//******************************************************************
// Record store methods
//******************************************************************

    private void loadRecord() {
        RecordStore rs = null;

        try {
            // The store is created if it is missing.
            rs = RecordStore.openRecordStore("P2M_" + midlet.getAppProperty("MIDlet-Name"), true);
            // A next ID above 1 means a record has been added before, and record 1 is taken to be
            // the statistics. On any failure recordData keeps its current contents.
            if (rs.getNextRecordID() > 1) {
                recordData = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
        }
    }

    private void saveRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("P2M_" + midlet.getAppProperty("MIDlet-Name"), true);
            // Overwrites record 1 once it exists; otherwise addRecord creates it as the store's
            // first record.
            if (rs.getNextRecordID() > 1) {
                rs.setRecord(1, recordData, 0, recordData.length);
            } else {
                rs.addRecord(recordData, 0, recordData.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
        }
    }
    
    private static int parseIntOrZero(String s) {
        if (s != null) {
            // Throws NumberFormatException for non-numeric text.
            return Integer.parseInt(s);
        }
        return 0;
    }

    private static String orEmpty(String s) {
        if (s != null) {
            return s;
        }
        return "";
    }

    private void buildSmsForm() {
        Form form = new Form(title);
        // Holds a phone number of up to 12 digits.
        TextField to = new TextField(label1, "", 12, TextField.NUMERIC);
        form.append(to);
        // The limit shrinks by the length of the fixed text. If text has 160 or more characters,
        // the size is zero or less and TextField throws IllegalArgumentException.
        TextField from = new TextField(label2, "", 160 - text.length(), TextField.ANY);
        form.append(from);
        // With text "Try it", URL U and GA 34, this shows "Try it U?idG=34"; commandAction sends
        // it after the user's text.
        StringItem info = new StringItem(null, text + " " + url + "?idG=" + gaValue);
        form.append(info);
        form.addCommand(new Command(okLabel, Command.OK, 1));
        form.addCommand(new Command(cancelLabel, Command.CANCEL, 1));
        form.setCommandListener(this);

        // get current screen to restore when leaving
        previousScreen = Display.getDisplay(midlet).getCurrent();
        Display.getDisplay(midlet).setCurrent(form);
    }
}
