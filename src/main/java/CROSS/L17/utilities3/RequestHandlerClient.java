/*
 * Handles pipe-delimited requests locally and, for several of them, forwards them to the server
 * handler. processInput splits the request into fields and does local work: restarting or starting
 * the L17 instance, backup, restore, export, import, merge, rebuild and shutdown. It then answers
 * OK, FAILURE or UNKNOWN itself, or passes the unchanged request to the server handler from
 * SingletonHelper and returns that answer. All requests except those starting with RESTART_ or
 * STARTUP must first pass L17Helper.validateCaller on field 1. A separate socket path writes one
 * line to the configured server on TCP port 2002 and reads back the first non-blank reply line,
 * upper-cased.
 */
package CROSS.L17.utilities3;

import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.L17.utilities.Util;
import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.log.LogInit;

import client.interf.IRequestHandlerClient;

import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Date;

import org.apache.logging.log4j.Logger;

public class RequestHandlerClient implements IRequestHandlerClient {

	static final Logger LOGGER = LogInit.getLogger();
	
    private static final int WAITING = 0;
    private static final int SENTKNOCKKNOCK = 1;
    private static final int SENTCLUE = 2;
    private static final int GETPARMS = 3;
    
    public String processInput(String theInput) {
    	//ensure trailing delimiter
		boolean handled = false;
		String theOutput = null;
		boolean goodStatus = false;
		String instanceID = "";
		LOGGER.debug("Client Call: {}--{}", theInput, Strings.shortStackTrace(10));
		// Field 0 is the operation, field 1 the caller and field 2 usually the database. For
		// example, 'EXPORT|C1|DB1' gives args[0]='EXPORT', args[1]='C1' and args[2]='DB1'.
		String[] args = Strings.pad4split(theInput+"|").split("\\|");
		Strings.trimAry(args);
		LOGGER.debug("args[]={}", Strings.aryToString(args, " "));
		
		// This branch runs before the caller check, so RESTART_ requests are not validated. The
		// local instance for caller args[1] must shut down first; if it doesn't, FAILURE is
		// returned before any relaunch.
		if (args[0].startsWith("RESTART_")) {
			try {Os.taskkill_ElevateIfNeeded("ntvdm.exe", null, true);} catch (Throwable e) {LOGGER.error("", e);}
			SingletonHelper.getUIInstance().cancelL17();
			goodStatus = SingletonHelper.getL17Helper().LOCAL_L17Shutdown(args[1]);
			if (!goodStatus) {
				return("FAILURE");
			}
			try {ConfigureStartupsAndAuthority.allowL17ToRun();} catch (Throwable e) {LOGGER.error("", e);}
			String cmd[] = null;
			// iArg is the slot for the joined argument: 1 after the Wine command array, or 4 after
			// ComSpec, /S, /C and the executable.
			int iArg = 1;
    		try {
				String l17Path = SystemCheck.getL17Path();
				if (Os.isWine()) {
					cmd = new String[3];
					cmd[0] = l17Path+"L17.EXE";
					cmd = Os.optWINEenv(cmd);
				} else {
					cmd = new String[5];
					cmd[0] = Os.getComSpec();
					cmd[1] = "/S";
					cmd[2] = "/C";
					cmd[3] = l17Path+"L17.EXE";
					iArg = 4;
				}
				//build db, operation, caller and any options, separated by tilde (~), as the argument after L17.EXE
				// the request was split by pipes -> so rejoin by tildes, taking the operation from 'args[0]'.
				// DB must be in args[2] (anything after is considered an option)
				cmd[iArg] = args[2]+"~"+args[0].substring(8)+"~"+args[1];
				for (int i=3; i<args.length; i++) {
					cmd[iArg] += "~"+args[i];
				}
				Process p = Os.runtimeExec0(cmd, -1, new File(l17Path));
				if(p == null) {
					throw new RuntimeException("Cannot re-launch process L17.EXE!");
				}
				// A null process or a nonzero exit code is raised as an exception. The Throwable
				// handler below then shows a tray warning and returns FAILURE.
				int iRet = CROSS.global.Os.resultOf(p);
				if(iRet != 0) {
					throw new RuntimeException("Cannot re-launch process L17.EXE--error code:"+iRet);
				}
			} catch (IllegalThreadStateException e) {
    			//still alive so meaning no error...
			} catch (Throwable e) {
    			LOGGER.error("Cannot launch Library 1.7!", e);
				Globals.displayTIMsg("Error re-Launching Library 1.7...", "You will need to retry the operation.", TrayIcon.MessageType.WARNING);
				return("FAILURE");
			}
			return("OK");
		}
		
		// A field 1 of exactly SILENT sets the silent flag for the local startup. A null result
		// means the startup failed and is answered with FAILURE without contacting the server.
		if (args[0].startsWith("STARTUP")) {
			handled = true;
			theOutput = SingletonHelper.getL17Helper().LOCAL_L17Startup(true, args[1].compareTo("SILENT")==0);
			LOGGER.debug("Local output: "+theOutput);
			if (theOutput != null) {
				// The instance ID is the host name, an underscore and the startup output, with
				// delimiter and quoting characters removed. For example, host PC1 with output
				// 'A:1' gives 'PC1_A1'.
				instanceID = Os.getHostName()+"_"+theOutput;
				//strip pipe, ampersand, semicolon, colon, double quote, single quote, less than, greater than, tilde
				instanceID = instanceID.replaceAll("\\|", "");
				instanceID = instanceID.replaceAll("\\&", "");
				instanceID = instanceID.replaceAll("\\;", "");
				instanceID = instanceID.replaceAll("\\:", "");
				instanceID = instanceID.replaceAll("\\\"", "");
				instanceID = instanceID.replaceAll("\\'", "");
				instanceID = instanceID.replaceAll("\\<", "");
				instanceID = instanceID.replaceAll("\\>", "");
				instanceID = instanceID.replaceAll("\\~", "");
				L17HelperTrayIcon.autoRecoverMissingDBs("DEFAULT");

				// The original input is replaced, so the server receives only 'STARTUP|' plus the
				// instance ID, and its reply is returned.
				theInput = "STARTUP|"+instanceID;
	    		try {
					theOutput = SingletonHelper.getServerHandler().processInput(theInput);
	    		} finally {
	    			LOGGER.debug("OUTPUT from server: {}", theOutput);
	    		}
	    		return(theOutput);
			} else {
				return("FAILURE");
			}
		} else {
			// Every later branch depends on this check: a caller that is not accepted gets UNKNOWN
			// and the server is never contacted.
			if (!L17Helper.validateCaller(args[1])) {
	    		return("UNKNOWN");
			}
		}

		// PRINT does not return here. Both outcomes fall through to the forwarding at the end,
		// where the server's reply replaces theOutput.
		if (args[0].compareTo("PRINT")==0) {
			handled = true;
			//select REPORT to print
			if (args[2].equalsIgnoreCase("L17 ALL DATA")) {
				//only option for now...
				goodStatus = true;
			} else {
				theOutput = "Invalid Report selected! Try again."+"  "+"Connected";
			}
		} else if (args[0].compareTo("REPLRPTS")==0) {
			handled = true;
			goodStatus = L17HelperTrayIcon.showReplacementReports();
			if (goodStatus) {
				theOutput = "OK";
			} else {
				theOutput = "FAILURE";
			}
    		return(theOutput);
		} else if (args[0].compareTo("EMAIL")==0) {
			handled = true;
			goodStatus = false; //email is not supported
			if (goodStatus) {
				theOutput = "OK";
			} else {
				theOutput = "FAILURE";
			}
    		return(theOutput);
    	} else if (args[0].compareTo("IBACKUP")==0) {
			handled = true;
			// A blank database field becomes null before the helper call; the same is done in
			// EXPORT, IMPORT, MERGE and L17REBUILDDB.
			if (args[2] != null && args[2].trim().length() == 0) {
				args[2] = null;
			}
			goodStatus = L17HelperTrayIcon.iBackupFile(null, args[2], true, false);
			if (goodStatus) {
				theOutput = "OK";
			} else {
				theOutput = "FAILURE";
			}
    		return(theOutput);
		} else if (args[0].compareTo("IRESTORE")==0) {
			handled = true;
			goodStatus = L17HelperTrayIcon.iGetListOfBackups0(null, Util.isClientConfiguredForEnUsLocale(), false);
			if (goodStatus) {
				theOutput = "OK";
			} else {
				theOutput = "FAILURE";
			}
    		return(theOutput);
		} else if (args[0].compareTo("EXPORT")==0) {
			handled = true;
			if (args[2] != null && args[2].trim().length() == 0) {
				args[2] = null;
			}
			goodStatus = L17HelperTrayIcon.exportDB(null, args[2], "EXPORT.TXT", true, IL17TrayIcon.operations.OP_EXPORT, Util.isClientConfiguredForEnUsLocale(), false);
			if (goodStatus) {
				theOutput = "OK";
			} else {
				theOutput = "FAILURE";
			}
    		return(theOutput);
		} else if (args[0].compareTo("IMPORT")==0) {
			handled = true;
			if (args[2] != null && args[2].trim().length() == 0) {
				args[2] = null;
			}
			goodStatus = L17HelperTrayIcon.importDB(null, args[2], null, Util.isClientConfiguredForEnUsLocale(), false);
			if (goodStatus) {
				theOutput = "OK";
			} else {
				theOutput = "FAILURE";
			}
    		return(theOutput);
		} else if (args[0].compareTo("MERGE")==0) {
			handled = true;
			if (args[1] != null && args[1].trim().length() == 0) {
				args[1] = null;
			}
			if (args[2] != null && args[2].trim().length() == 0) {
				args[2] = null;
			}
			goodStatus = L17HelperTrayIcon.mergeDB(null, args[2], null, Util.isClientConfiguredForEnUsLocale(), false);
			if (goodStatus) {
				theOutput = "OK";
			} else {
				theOutput = "FAILURE";
			}
    		return(theOutput);
		} else if (args[0].compareTo("L17REBUILDDB")==0) {
			handled = true;
			if (args[2] != null && args[2].trim().length() == 0) {
				args[2] = null;
			}
			// Unlike the other operations, a rebuild with no database is refused with FAILURE
			// before any helper call.
			if (args[2] == null) {
				theOutput = "FAILURE";
	    		return(theOutput);
			}
			goodStatus = L17HelperTrayIcon.L17Rebuilder0(null, args[2], Util.isClientConfiguredForEnUsLocale(), false);
			if (goodStatus) {
				theOutput = "OK";
				LOGGER.debug("SU-fallthrough to process good client-side status: {}", theInput);
			} else {
				theOutput = "FAILURE";
			}
    		return(theOutput);
		} else {
			// The request goes to the server only after the local shutdown succeeds, and the
			// server's reply is what gets returned.
			if (args[0].equals("SHUTDOWN")) {
				handled = true;
				goodStatus = SingletonHelper.getL17Helper().LOCAL_L17Shutdown(args[1]);
				if (!goodStatus) {
					return("FAILURE");
				}
				theOutput = "OK"; //clearly not over. the server needs to know.
				LOGGER.debug("SU-fallthrough to process: {}", theInput);
				theOutput = SingletonHelper.getServerHandler().processInput(theInput);
	    		return(theOutput);
			}
		}
		
		//fall through to server (allow server to log)...
		LOGGER.debug("OUTPUT (falling through to server-side handler): {}", theOutput);
    	if (!handled) {
    		LOGGER.debug("OUTPUT (not handled): {}", theOutput);
    	}
		// Only PRINT and operations with no local branch reach here. In both sub-branches the
		// request is forwarded and the server's answer is returned, so any local text is replaced.
		if (theOutput == null) {
    		LOGGER.debug("SU-fallthrough to process server-side (null client-side response): {}", theInput);
    		try {
    			theOutput = SingletonHelper.getServerHandler().processInput(theInput);
    		} finally {
    			LOGGER.debug("OUTPUT (from server handler): {}", theOutput);
    		}
		} else {
			LOGGER.debug("SU-fallthrough to process INPUT: {}, OUTPUT: {}", theInput, theOutput);
			//a client-side response exists, however, sending to server anyway!
    		try {
    			theOutput = SingletonHelper.getServerHandler().processInput(theInput);
    		} finally {
    			LOGGER.debug("INPUT: {}, OUTPUT (from server handler): {}", theInput, theOutput);
    		}
		}
		return(theOutput);
    }
	
    /**
     * Each pass resolves SystemCheck.Server, connects on port 2002 and returns the reply. A failed
     * lookup or connect shows a tray message and sleeps 100 ms, and the loop ends with FAILURE
     * when shutdown or exit is signalled or mesleep returns true. An IOException or other
     * Throwable during the exchange skips the sleep and retries at once. The finally block closes
     * the channel on every pass, including after a successful return.
     */
    private String sendRequestToServer(String theInput) {
    	
		String monitorServer = null;
		
		while (true) {

			InetAddress serveraddr = null;
			SocketChannel sc = null;
			Socket s = null;
			
			try {
				if (Threading.isShuttingDown() || Threading.signallingRequestHandlerExit()) {
					break;
				}
		
				// The first pass only records the server name. If a later pass sees a different
				// configured server, null is returned instead of retrying.
				if (monitorServer != null) {
					if (!monitorServer.equals(SystemCheck.Server)) {
						//Server Configuration Changed -- exit on-change
						return(null);
					}
				}
				monitorServer = SystemCheck.Server;

				try {
					serveraddr = InetAddress.getByName(monitorServer);
				} catch (UnknownHostException e) {
					LOGGER.error("", e);
					Globals.displayTIMsg("Server Connect Error!", "The CROSS Library Helper could not locate the server--UnknownHostException", TrayIcon.MessageType.ERROR);
				}
				if (serveraddr != null) {
					InetSocketAddress socketAddress = new InetSocketAddress(serveraddr, 2002);
					if (socketAddress.isUnresolved()) {
						Globals.displayTIMsg("Error--Cannot Locate Server!", "The CROSS Library Helper could not locate your server ("+socketAddress.toString()+")", TrayIcon.MessageType.ERROR);
					} else {
						try {
							sc = SocketChannel.open(socketAddress);
							if (sc.finishConnect()) {
								return(requestRespondOnOpenConnectWithTheirServer(theInput, sc));
							} else {  //Server Connection Error -- disconnected
								LOGGER.error("Connection error to server!  Server is inaccessible--could be shutdown or simply unreachable.");
								Globals.displayTIMsg("Server Connect Error!", "The CROSS Library Helper could not connect to your server--ConnectionError", TrayIcon.MessageType.ERROR);
							}
						} catch (UnknownHostException e) {
							LOGGER.error("", e);
							Globals.displayTIMsg("Server Connect Error!", "The CROSS Library Helper could not locate your server--UnknownHostException ("+socketAddress.toString()+")", TrayIcon.MessageType.ERROR);
						} catch (IOException e) {
							LOGGER.error("", e);
							Globals.displayTIMsg("Server Communications Error!", "The CROSS Library Helper encountered an error while communicating with your server--IOException ("+socketAddress.toString()+")", TrayIcon.MessageType.ERROR);
							continue;
						} catch (Throwable e) {
							LOGGER.error("", e);
							Globals.displayTIMsg("Server Processing Error!", "The CROSS Library Helper encountered an error while communicating with your server--Exception ("+socketAddress.toString()+")", TrayIcon.MessageType.ERROR);
							continue;
						}
					}
				}

				if (Threading.mesleep(100, false, true)) break;	
			
			} finally {
				if (sc != null) {
					try {
						sc.close();
					} catch (IOException ex) {
						LOGGER.error("", ex);
					}
				}
				if (s != null) {
					try {
						s.close();
					} catch (IOException ex) {
						LOGGER.error("", ex);
					}
				}
			}
		}
		
		return("FAILURE");
    }

	/**
	 * The request is sent with a trailing newline, and the write loop repeats because a channel
	 * write may send only part of the buffer. Blank reply lines are skipped, and the first
	 * non-blank line is returned trimmed and upper-cased. End of stream returns null.
	 */
	private static String requestRespondOnOpenConnectWithTheirServer(String theInput, SocketChannel sc) throws Throwable {
		String inputLine;	
		
   	    //encode and output the request to the network...
   	    ByteBuffer byteBuffer = ByteBuffer.wrap((theInput+"\n").getBytes());
   	    while (byteBuffer.remaining() > 0) {sc.write(byteBuffer);}

   	    BufferedReader in = null;
   	    try {
	   	    in = new BufferedReader(new InputStreamReader(sc.socket().getInputStream()));
	   	} catch (IOException ex) {
	   		LOGGER.error("", ex);
			Globals.displayTIMsg("CROSS Library Helper Server Connection failure!", "CROSS Library Helper Server Connection Failure! (TCP 2002)", TrayIcon.MessageType.ERROR);
	   		return(null);
	   	}

   	 	inputLine = "";
   	 	LOGGER.debug("Response Returned @ {}", new Date().toString()); 	 	
		// After a read error the inner read is retried. With the post-increment test, the body
		// runs for retry values 0 through 6, seven attempts, before FAILURE is returned.
		int retry = 0;
		do {
			try {
				do {
					inputLine = in.readLine();
					if (inputLine == null) return(null);
					inputLine = inputLine.trim().toUpperCase();
				} while (inputLine.trim().length() == 0);
		        return(inputLine);
			} catch (IOException  ex) {
				LOGGER.error("Socket Error during communications!", ex);
				Globals.displayTIMsg("CROSS Library Helper Server Connection Failure!", "Network Failure when connecting to the CROSS Library Helper Server! (TCP 2002)", TrayIcon.MessageType.ERROR);
			} catch (Throwable e) {
	   			LOGGER.error("Failure during processing on port: 2002", e);
				Globals.displayTIMsg("CROSS Library Helper Server Connection failure!", "Network Failure when connecting to the CROSS Library Helper Server! (TCP 2002)", TrayIcon.MessageType.ERROR);
			}
		} while (retry++ <= 5);
		return("FAILURE");
	}  

}
