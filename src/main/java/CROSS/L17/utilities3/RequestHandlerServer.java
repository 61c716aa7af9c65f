/*
 * Answers requests forwarded by the client-side handler, splitting the pipe-delimited input the
 * same way. STARTUP and SHUTDOWN are handled without a caller check. L17OPENDB, L17CLOSEDB,
 * USERS_OUT and RELEASE_DB_FOR_WORK first require validateCaller to accept field 1. STARTUP
 * returns the helper's output, while USERS_OUT and RELEASE_DB_FOR_WORK return the helper's string
 * directly. The rest map a boolean to OK or FAILURE, and an unrecognised operation gets
 * FAILURE--REQUEST UNKNOWN.
 */
package CROSS.L17.utilities3;

import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Strings;
import CROSS.log.LogInit;

import client.interf.IRequestHandlerServer;

import java.awt.TrayIcon;

import org.apache.logging.log4j.Logger;

/**
 * Library 1.7 Helper Request Handler Server - This is used by the Library 1.7 Helper to handle  
 * clients requests that have already been dealt with on the client side.
 */
public class RequestHandlerServer implements IRequestHandlerServer {
	
	static final Logger LOGGER = LogInit.getLogger();
	
    @Override
    public String processInput(String theInput) {
    	
    	String theOutput = null;
		String[] args;
		boolean goodStatus = false;

		try {
			args = Strings.pad4split(theInput+"|").split("\\|");
			Strings.trimAry(args);
			if (args[0].equals("STARTUP")) {
				theOutput = SingletonHelper.getL17Helper().L17Startup(args[1]);
				goodStatus = theOutput != null;
			} else if (args[0].equals("SHUTDOWN")){
				goodStatus = SingletonHelper.getL17Helper().L17Shutdown(args[1]);
			} else {
				if (!L17Helper.validateCaller(args[1])) {
					return("UNKNOWN");
				}
				if (args[0].equals("SHUTDOWN")){
					goodStatus = SingletonHelper.getL17Helper().L17Shutdown(args[1]);
				} else if (args[0].equals("L17OPENDB")) {
					// L17OPENDB passes the database (args[2]) before the caller (args[1]).
					// L17CLOSEDB passes them in field order, caller first.
					goodStatus = SingletonHelper.getL17Helper().assocDBtoL17Instance(args[2], args[1]);
					if (goodStatus)
						L17HelperTrayIcon.displayTrayIconMsg("Your database "+args[2]+" is open...", "You may begin working after the highest Accn# is displayed...", TrayIcon.MessageType.INFO);
				} else if (args[0].equals("L17CLOSEDB")) {
					SingletonHelper.getL17Helper().unassocDBtoL17Instance(args[1], args[2]);
					goodStatus = true;
					L17HelperTrayIcon.displayTrayIconMsg("CROSS Library database is closed...", "CROSS Library database "+args[2]+" is closed...", TrayIcon.MessageType.INFO);
				} else if (args[0].equals("USERS_OUT")) {
					return(SingletonHelper.getL17Helper().inUseByAnotherInstance(args[1], args[2], args[3]));
				} else if (args[0].equals("RELEASE_DB_FOR_WORK")) {
					return(SingletonHelper.getL17Helper().releaseDBLock(args[1], args[2]));
				} else {
					theOutput = "FAILURE--REQUEST UNKNOWN";
    				return(theOutput);
				}
			}
			// A null theOutput here means a boolean outcome, so a STARTUP whose helper returned
			// null becomes FAILURE.
			if (theOutput == null) {
				if (goodStatus) {
					theOutput = "OK";
				} else {
					theOutput = "FAILURE";
				}
			}
		} finally {
			// This log runs on every exit, including the early returns, where theOutput may still
			// be null.
			LOGGER.debug("INPUT: {}, OUTPUT (leaving server handler): {}", theInput, theOutput);
		}
		return(theOutput);
    }
	
}
