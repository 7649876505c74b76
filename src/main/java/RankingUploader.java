/*
 * Runs ranking-server requests on a background thread. Results go to the shared static status (-1
 * in progress, 0 success, 1 failure) and to GameCanvas.dialogState (2 success, 3 failure). The
 * constructor picks the mode and the server, and run dispatches to fetchUserId, updateRanking or
 * changeMobile. A fetched user id is added to the userinfor record store and kept in userId and
 * responseBytes; the other requests put it at the start of their POST body. run and each request
 * method first compare a guard field with a SplashCanvas.codeTable entry and do nothing on a
 * mismatch.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class RankingUploader extends Thread
{
	static int status;
	static int mode;	
    static boolean useLocalServer = false;
    // host:port of the ranking server, from the MIDlet's Ranking-Server attribute
    static String server;

	/**
	 * Null until a fetch succeeds in this run; while it is null, updateRanking and changeMobile
	 * fetch first.
	 */
	public static byte[] responseBytes;
	public static String userId = "";
	
	// mode 0 fetches the user id, 3 uploads the ranking, 4 changes the mobile number
	public RankingUploader(int modeIn)
	{
		mode=modeIn;
		status=-1; // IN PROGRESS
		// Needs RA.instance, so an uploader can only be built after the splash has called
		// attachInstance.
		server = RA.instance.getAppProperty("Ranking-Server");
		// With the attribute set, requests go straight to that host. Without it they use the fixed
		// proxy form with an X-Online-Host header.
		useLocalServer = server != null;
	}

	public final void run() {
		// On a mismatch with codeTable[17], an entry the splash screen rewrites frame by frame,
		// nothing runs and status stays -1.
		if(updateGuard!=SplashCanvas.codeTable[17]) return;
		
		switch(mode)
		{
		case 0:
			fetchUserId();
			break;
						
		case 3:
			updateRanking();
			if(status==0) // SUCCESS
			{
				// Overrides the 2 that updateRanking sets on success, then restarts music with
				// playMusic(0, -1) if sound is on.
				GameCanvas.dialogState = 0;
				RA.gameScreen.stopMusic();
				if(RA.gameScreen.soundEnabled)
					RA.gameScreen.playMusic(0, -1);		
			}
			break;
			
		case 4:
			// Fetches first so that userId is set before the change; a store that already has
			// records makes this return at once.
			fetchUserId();
			changeMobile();
			if(status==0) 
			{
				// Adopts the typed number only after the server accepted it, then leaves text
				// entry and switches the game to state 7.
				GameCanvas.mobileNumber = GameCanvas.typedText;
				System.out.println(GameCanvas.mobileNumber);
				GameCanvas.textEntryMode = false;
				GameCanvas.changeState(7);
				RA.gameScreen.stopMusic();
				if(RA.gameScreen.soundEnabled)
					RA.gameScreen.playMusic(0, -1);		
				}			
			break;
		}
	}
	public static int changeMobileGuard =57391;
	/*
	 * Tell server to change the user's number. 
	 */
	public static int spareGuard=58029;
	private static void changeMobile() {
		if(changeMobileGuard!=SplashCanvas.codeTable[14]) return;
		HttpConnection hc = null;
		RecordStore rms = null;
		DataOutputStream dos = null;
		try
		{	
			 // Created if absent; record 2 holds the mobile number.
			 rms = RecordStore.openRecordStore("userinfor",true);

			if(responseBytes==null) fetchUserId();
			
			if(useLocalServer)
				hc = (HttpConnection) Connector.open("http://" + server + "/wap/ranking/feedingfrenzy/changemobile.jsp");
			else
			{
				hc = (HttpConnection) Connector.open("http://10.0.0.172:80/wap/ranking/feedingfrenzy/changemobile.jsp", Connector.READ_WRITE, true);
				hc.setRequestProperty("X-Online-Host", "");
			}
			
			String str = "";
			// The body is the user id followed by &mobile=, so id u1 and number 123 give
			// u1&mobile=123.
			str+=userId;
			str+="&mobile="+GameCanvas.typedText;
			System.out.println(str);

			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length counts bytes in the platform default encoding, the same bytes written
			// below.
			hc.setRequestProperty("Content-Length", Integer.toString(str.getBytes().length));
		    
			
			
			dos = hc.openDataOutputStream();
			dos.write(str.getBytes());
			dos.close();
			// the request goes out once its response is asked for, and a refused one changes nothing
			int code = hc.getResponseCode();
			if(code != HttpConnection.HTTP_OK) throw new Exception("changemobile: HTTP " + code);
			
			// Fewer than two records means no number is stored yet, so it is appended; otherwise
			// record 2 is overwritten in place.
			if(rms.getNumRecords() < 2)
				rms.addRecord(GameCanvas.typedText.getBytes(), 0, GameCanvas.typedText.getBytes().length);
			else
				rms.setRecord(2, GameCanvas.typedText.getBytes(), 0, GameCanvas.typedText.getBytes().length);	
			System.out.println("mobile = "+GameCanvas.typedText);
				
			status = 0;

			GameCanvas.dialogState = 2;
			
		}	
		catch(Exception e) 
		{ 
			e.printStackTrace();
			status = 1;
			
			// Failure also restarts the music, because run's success branch is skipped when status
			// is 1.
			GameCanvas.dialogState = 3;
			RA.gameScreen.stopMusic();
			if(RA.gameScreen.soundEnabled)
				RA.gameScreen.playMusic(0, -1);
		
		}
		finally
		{
			try { if(dos!=null) dos.close(); } catch(Exception e) {}
			try { if(hc!=null) hc.close(); } catch(Exception e) {}
			try { if(rms!=null) rms.closeRecordStore(); } catch(Exception e) {}
		}
	}
	public static int fetchIdGuard=4507;
	/**
	 * Requests a new id only when the userinfor store is empty; a filled store ends the call with
	 * no request, and status and dialogState stay unchanged.
	 */
	private static void fetchUserId()
	{	if(fetchIdGuard!=SplashCanvas.codeTable[16]) return;
		HttpConnection hc = null;
        InputStream in = null;
        RecordStore rms = null;
		try
		{
            rms=RecordStore.openRecordStore("userinfor",true);
            if(rms.getNumRecords()==0) {
            	
            } else return;

			if (useLocalServer)
				hc = (HttpConnection) Connector.open("http://" + server + "/wap/ranking/feedingfrenzy/getid.jsp");
			else
			{
				hc = (HttpConnection) Connector.open("http://10.0.0.172:80/wap/ranking/feedingfrenzy/getid.jsp", Connector.READ_WRITE, true);
				hc.setRequestProperty("X-Online-Host", "");
			}
				in = hc.openInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int ch;

                // Reads one byte at a time until the end of the stream.
                while ((ch = in.read()) != -1)
                {
                	bos.write(ch);
                }
				responseBytes = bos.toByteArray();
				userId = "";
				for (int i=0; i<responseBytes.length; i++)
	                {
					// Casts each signed byte to a char, so bytes above 127 become chars from
					// U+FF80 up.
					userId+=(char)responseBytes[i];
	                }
				
                
				
				// The id is the text between </head> and </html>, and +7 skips the seven
				// characters of </head>. For <html><head></head> 42 </html> this yields 42. A
				// missing </html> makes headEnd -1, substring throws, and the failure branch runs.
				int headStart=userId.indexOf("</head>")+7;
				int headEnd=userId.indexOf("</html>");
				userId = userId.substring(headStart,headEnd).trim();
				
                System.out.println("userIDStr = "+userId);
                responseBytes = null;
                // Now holds the trimmed id, which tells later requests that a fetch has happened.
                responseBytes = userId.getBytes();
                
                rms.addRecord(userId.getBytes(), 0, userId.getBytes().length);
                status = 0;
                
                GameCanvas.dialogState = 2;
    		}
		catch(Exception e) 
		{ 
			e.printStackTrace();
			status = 1;
			
			GameCanvas.dialogState = 3;
			RA.gameScreen.stopMusic();
			if(RA.gameScreen.soundEnabled)
				RA.gameScreen.playMusic(0, -1);
		}
		finally
		{
			try { if(in!=null) in.close(); } catch(Exception e) {}
			try { if(hc!=null) hc.close(); } catch(Exception e) {}
			try { if(rms!=null) rms.closeRecordStore(); } catch(Exception e) {}
		}
	}
	public static int updateGuard =58742;;
	/**
	 * Posts the top score, then parses ten name and rank pairs into GameCanvas.wscoreNames and
	 * saves them.
	 */
	private static void updateRanking() {
		if(updateGuard!=SplashCanvas.codeTable[17]) return;
		HttpConnection hc = null;
		
		InputStream in = null;
		DataOutputStream dos = null;
		try
		{
			if(responseBytes==null) fetchUserId();
			if(useLocalServer)
				hc = (HttpConnection) Connector.open("http://" + server + "/wap/ranking/feedingfrenzy/updateranking.jsp");
			else
			{
				hc = (HttpConnection) Connector.open("http://10.0.0.172:80/wap/ranking/feedingfrenzy/updateranking.jsp", Connector.READ_WRITE, true);
				hc.setRequestProperty("X-Online-Host", "");
			}
			String str = "";
			str+=userId;
			// Drops the first three characters of scoreNames[0], so an entry such as ABC1200 sends
			// 1200.
			str+="&score="+GameCanvas.scoreNames[0].substring(3);
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			hc.setRequestProperty("Content-Length", Integer.toString(str.getBytes().length));
						
			
			dos = hc.openDataOutputStream();
			dos.write(str.getBytes());
			dos.close();
			

	        in = hc.openInputStream();
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        int ch;
	        while ((ch = in.read()) != -1)
	        {
			bos.write(ch);
	        }
	        
	        byte[] temp = bos.toByteArray();
	        // Decoded as UTF-8, unlike the char-by-char id reading in fetchUserId.
	        String responseStr = new String(temp, "UTF-8");
			    		
			int headStart=responseStr.indexOf("</head>")+7;
			int headEnd=responseStr.indexOf("</html>");
			responseStr = responseStr.substring(headStart,headEnd).trim();
				
			int rankCount = 0;
			int nameRank = 0;
			String tmpRank="";
			
			// worldRank is the text after the last colon, so a body ending in :77 gives 77.
			GameCanvas.worldRank=responseStr.substring(responseStr.lastIndexOf(':')+1);

// Each entry reads name|rank:. For Ann|00012345:Bob|n: the first pass stores 2345Ann, keeping the
// last four rank digits. The second stores XXXXBob, because the rank is empty or starts with n or
// N. Fewer than ten entries, or a rank under four characters, makes substring throw, and the
// failure branch runs.
while(rankCount<10)
{
	                nameRank=responseStr.indexOf("|");
	                int rankLength=responseStr.indexOf(":");
	                
	                String userName = responseStr.substring(0,nameRank);
	                
	                System.out.println(tmpRank);
	                if((rankLength-nameRank)<=1 || responseStr.charAt(nameRank+1)=='n' || responseStr.charAt(nameRank+1)=='N'){
	                	tmpRank="XXXX";
	                }
	                else
	                {
	                	tmpRank=responseStr.substring(nameRank+1,rankLength);
	                	tmpRank=tmpRank.substring((tmpRank.length()-4));
	                }
	                GameCanvas.wscoreNames[rankCount++] = tmpRank+userName;

	                responseStr=responseStr.substring(rankLength+1);
			
}

		// Saved only after all ten slots are filled.
		GameCanvas.saveWorldScores();    
		status = 0;
	    GameCanvas.dialogState = 2;     
		}
		catch(Exception e) 
		{ 
			e.printStackTrace();
			status = 1;
			GameCanvas.dialogState = 3;

			RA.gameScreen.stopMusic();
			if(RA.gameScreen.soundEnabled)
				RA.gameScreen.playMusic(0, -1);
		}
		finally
		{
			// Each close is guarded separately, so one failing close does not skip the others.
			try { if(dos!=null) dos.close(); } catch(Exception e) {}
			try { if(in!=null) in.close(); } catch(Exception e) {}
			try { if(hc!=null) hc.close(); } catch(Exception e) {}
		}
	}
}
