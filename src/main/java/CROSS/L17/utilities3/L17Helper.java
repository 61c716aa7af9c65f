/*
 * Runs a local helper service that prepares its configuration and cleans leftover files at
 * startup, then serves client requests passed through files rather than sockets. A task scheduled
 * every two seconds waits for a request file, hands its first line to a RequestHandlerClient, and
 * writes the upper-cased reply to a private output file that is renamed into the response file
 * once the run ends. Two static maps are shared by every instance: L17Instances records registered
 * client instance IDs and assocDBtoL17 links each instance ID to the database it has open, both
 * keyed by upper-cased IDs. main creates both maps, so the startup, shutdown and lock methods need
 * main to have run first.
 */
package CROSS.L17.utilities3;

import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.CROSSuncaughtExceptionHandler;
import CROSS.global.NullSecurityManager;
import CROSS.global.SignalHandledCaller;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import client.interf.IL17Helper;
import client.interf.IRequestHandlerServer;

import java.awt.GraphicsEnvironment;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public final class L17Helper implements IL17Helper {
	final static Logger LOGGER = LogInit.getLogger();

	/**
	 * Set while a ClientHandler run is active so that a run starting meanwhile returns at once;
	 * volatile so scheduler threads see each other's writes.
	 */
	private static volatile boolean inProgress = false;

	private static String m_strAlias;

	/**
	 * Upper-cased ID from the last L17Startup call on this object; null until then.
	 */
	private String myInstanceID = null;

	final static boolean debug = false;

	private final static String codeVersion = "Release: 2019-09-30  Rev. A";

	/**
	 * Zero means not yet read: initVars resets it and the first L17Startup loads it from the user
	 * data file, raising a result of 0 to 1.
	 */
	private static int iMaxUsersAllowed = 0;

	protected static String l17Path;

	/**
	 * Maps an upper-cased, interned instance ID to the database name that instance has open; each
	 * instance has at most one entry.
	 */
	private volatile static HashMap<String, String> assocDBtoL17;

	/**
	 * Maps each registered upper-cased instance ID to the marker "INSTANCE", which validateCaller
	 * checks for.
	 */
	protected static volatile HashMap<String, String> L17Instances;

	/**
	 * Zero means no client is loaded; LOCAL_L17Startup sets it once to the current time in
	 * seconds, and the shutdown and reset methods put it back to zero.
	 */
	private static volatile long instanceCount = 0;

	static {
        // Installs NullSecurityManager only when none is set; setSecurityManager can throw, for
        // example when the runtime refuses it, and that failure is ignored.
        if (System.getSecurityManager() == null) {
            try {
                System.setSecurityManager(new NullSecurityManager());
            } catch (Throwable th) {
                // ignore
            }
        }
    }

	/**
	 * Shuts down the tray icon UI instance and runs garbage collection.
	 */

	public static void unloadL17TrayIconProcess() throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		try {
			// The finally block logs even when shutdown throws, but the exception still reaches
			// the caller and the GC calls below are then skipped; removeTrayIcon catches it.
			SingletonHelper.getUIInstance().shutdown(true);
		} finally {
			LOGGER.info("unloadL17TrayIconProcess--destroy");
		}
		System.gc();
		Runtime.getRuntime().gc();

		LOGGER.info("unloadL17TrayIconProcess--return after GC");

	}

	public final static int getiMaxUsersAllowed() {
		return iMaxUsersAllowed;
	}

	/**
	 * In install mode the path comes from getL17Path and the install config is written; otherwise
	 * the path is whatever loading the system config returns.
	 */
	private final static void initVars(final boolean bInstall) {

		LOGGER.debug("here--{}", Strings.shortStackTrace(10));

		iMaxUsersAllowed = 0;

		LOGGER.debug("here--{}", Strings.shortStackTrace(10));

		if (bInstall) {
			l17Path = SystemCheck.getL17Path();
			SystemCheck.setInstallConfig();
		} else {
			LOGGER.debug("here--{}", Strings.shortStackTrace(10));
			l17Path = SystemCheck.loadSystemConfigSettings();
		}

		LOGGER.debug("here--{}", Strings.shortStackTrace(10));
	}

	/**
	 * Not installing and waiting, so this call blocks until the wait loop below ends.
	 */
	public static void main(final String[] args) {
		main(false, args, true);
	}

	public final static void main(final boolean bInstall, final String args_in[], final boolean wait) {
		LOGGER.info("L17Helper.main()");

		CROSSuncaughtExceptionHandler.setDefaultUncaughtExceptionHandler();

		// A null or empty argument array becomes INSTALL ONLINE, so starting with no arguments
		// counts as installing and the request listener is never started.
		String[] args = null;
		if (args_in == null) {
			final String[] defaultArgs = { "INSTALL", "ONLINE" };
			args = defaultArgs;
			LOGGER.warn("Startup: args==null -- defaulting to ONLINE mode");
		} else if (args_in.length == 0) {
			final String[] defaultArgs = { "INSTALL", "ONLINE" };
			args = defaultArgs;
			LOGGER.warn("Startup: args.length==0 -- defaulting to ONLINE mode");
		} else {
			args = args_in;
		}
		// The match ignores case, so "install" or "Install" as the first argument also selects
		// install mode, as does bInstall.
		final boolean installing = args[0].compareToIgnoreCase("INSTALL") == 0 || bInstall;

		initVars(installing);

		LOGGER.info("L17Helper Initializing... Code {}--{}", codeVersion,
				Strings.shortStackTrace(10));

		final File fStopForInstall = new File("C:\\crossupd\\install.txt");
		if (File.safeExists(fStopForInstall, true)) {
			File.safeDelete(fStopForInstall);
		}
		Os.isVista_orBetter();
		if (GraphicsEnvironment.isHeadless()) {
			LOGGER.warn("MODE: HEADLESS!");
		} else {
			LOGGER.info("MODE: NOT HEADLESS");
		}

		SingletonHelper.getL17Helper();

		if (installing) {

			// remove launcher files from the update folder
			File.safeDelete("C:\\crossupd\\L17DBRebuilder.jar");
			File.safeDelete("C:\\crossupd\\L17DBRebuilder.jnlp");
			File.safeDelete("C:\\crossupd\\CROSS_L17_Updater.jnlp");
			File.safeDelete("C:\\crossupd\\CROSS_L17_Local_Updater.jnlp");
			File.safeDelete("C:\\crossupd\\CROSS_L17_Offline_Updater.jnlp");
		}

		// Delete any unneeded temp files
		File fTemp = null;
		java.io.File[] fzap = null;
		// Deletes files whose lower-cased name starts with "vdm" and ends with ".tmp": "VDM42.TMP"
		// goes, "vdm42.log" stays. If listFiles returns null the loop throws, and the catch ends
		// the sweep silently.
		try {
			try {
				fTemp = new File(SystemCheck.getL17Path());
				fzap = fTemp.listFiles();
				for (int i = 0; i < fzap.length; i++) {
					String file = fzap[i].getName().toLowerCase();
					if (file.endsWith(".tmp") && file.startsWith("vdm")) {
						File.safeDelete(fzap[i]);
					}
				}
			} catch (final Throwable e) {
				// cleanup is best effort
				fTemp = null;
				fzap = null;
			}
		} finally {
			fTemp = null;
			fzap = null;
		}
		// The same sweep for the update folder, run separately so a failure in the first folder
		// does not skip this one.
		try {
			try {
				fTemp = new File("C:\\crossupd");
				fzap = fTemp.listFiles();
				for (int i = 0; i < fzap.length; i++) {
					String file = fzap[i].getName().toLowerCase();
					if (file.endsWith(".tmp") && file.startsWith("vdm")) {
						File.safeDelete(fzap[i]);
					}
				}
			} catch (final Throwable e) {
				// cleanup is best effort
				fTemp = null;
				fzap = null;
			}
		} finally {
			fTemp = null;
			fzap = null;
		}

		if (installing) {
			File.safeDelete(SystemCheck.getL17Path() + "reset.exe");
		}

		// Shutdown detection is only set up for a service run, never during install.
		if (!installing) {

			App.getApp().initShutdownDetection(false, new SignalHandledCaller(), installing);

		}

		// After the defaulting above this test always passes; the arguments are only logged when
		// there are at least two.
		if (args != null && args.length > 0) {
			if (args.length > 1) {
				for (int i = 0; i < args.length; i++) {
					final String arg = args[i];
					if (i == 0)
						LOGGER.info("L17Helper args[{}]=={}--{}", i, arg,
								Strings.shortStackTrace(10));
					LOGGER.info("L17Helper args[{}]=={}--{}", i, arg,
							Strings.shortStackTrace(10));
				}
			}
			// Fresh maps replace any earlier ones, dropping all registrations; they must exist
			// before serviceInit starts the listener that reads them.
			assocDBtoL17 = new HashMap<String, String>();
			L17Instances = new HashMap<String, String>();
			if (!installing) {

				serviceInit();
			}
		}
		LOGGER.debug("before optional wait");
		// Sleeps in 4-second steps until mesleep returns true, the same result the request poll
		// below treats as a signal to stop.
		if (wait) {
			LOGGER.debug("before waiting for process shutdown");
			while (!Threading.mesleep(4000, false, true)) {
				LOGGER.debug("waiting...");
			}
			LOGGER.warn("Shutdown...done L17Helper.main()");
		}
		return;
	}

	/**
	 * Obtains the server handler singleton first, then schedules the file-based client listener on
	 * the singleton helper.
	 */
	public static final void serviceInit() {
		LOGGER.info("Starting L17Helper (in SERVICE_START mode)... {}--{}",
				codeVersion, Strings.shortStackTrace(15));
		SingletonHelper.getServerHandler();
		// Start filesystem-mapped server handler to clients
		SingletonHelper.getL17Helper().setupL17ClientListener();
		LOGGER.debug("AFTER setupServerListener()");
	}

	@Deprecated
	private static void cleanupUI() {
		removeTrayIcon();
	}

	/**
	 * Each call builds a separate object with its own myInstanceID, while the instance and
	 * database maps stay shared.
	 */
	public static L17Helper newInstance() {
		return new L17Helper();
	}

	/**
	 * Each call builds a new ServerHandler and RequestHandlerServer; only the request server is
	 * handed back.
	 */
	public final IRequestHandlerServer setupServerListener() {
		LOGGER.debug("setupServerListener() begin");
		return new ServerHandler(this).requestServer;

	}

	public final class ServerHandler {

		private final L17Helper helper;

		public RequestHandlerServer requestServer = null;

		public ServerHandler(L17Helper helper) {
			this.helper = helper;
			this.requestServer = new RequestHandlerServer();
		}
	}

	/**
	 * True only when the upper-cased ID is registered with the value "INSTANCE"; a null ID throws
	 * NullPointerException from toUpperCase.
	 */
	protected static final boolean validateCaller(final String instanceID) {
		String val = null;
		if ((val = L17Instances.get(instanceID.toUpperCase().intern())) == null) {
			LOGGER.warn("validateCaller({}) failed: instance not found!--{}", instanceID,
					Strings.shortStackTrace(10));
			return false;
		} else {
			if (val.equals("INSTANCE")) {
				return true;
			} else {
				LOGGER.warn("validateCaller({}) failed: {} != {}--{}", instanceID, val, instanceID,
						Strings.shortStackTrace(10));
				return false;
			}
		}
	}

	@Override
	public final void setupL17ClientListener() {
		Runnable handlerClient = new ClientHandler(this);
		Threading.getTimedExecutor().scheduleWithFixedDelay(handlerClient, 0, 2, TimeUnit.SECONDS);
	}

	private final class ClientHandler implements Runnable {

		// Client communication file handler
		private RequestHandlerClient requestHandler = null;

		/**
		 * Always 0, so the private output file is always resp_0.out.
		 */
		private final int client_id = 0;

		private final File fResponseFromJava;

		public ClientHandler(L17Helper helper) {
			this.requestHandler = new RequestHandlerClient();
			this.fResponseFromJava = new File("C:\\crossupd\\resp_" + client_id + ".out");
			// A stale output file left by an earlier run is removed before the first poll.
			File.safeDelete(this.fResponseFromJava);
		}

		@Override
		public void run() {
			if (inProgress)
				return;
			inProgress = true;
			waitForAndDoClientRequest(fResponseFromJava);
			// Cleared after the run returns, letting the next scheduled run poll again.
			inProgress = false;

			// Reset the hang check's count once a run completes
			//
			if (inProgress) {
				// NOP
			} else {
				// A completed run shows that nothing hangs, so the hang count starts over.
				dumpCount = 0;
			}
		}

		private int dumpCount = 0;

		private void waitForAndDoClientRequest(final File fResponseFromJava) {

			// When a run is marked in progress and the hang count exceeds 100, all stack traces
			// are dumped and threads interrupted.
			if (inProgress && dumpCount > 100) {
				Threading.dumpAllStackTraces();
				Threading.interruptAllThreads(false);
			}

			PrintWriter out = null;
			BufferedReader in = null;
			InputStreamReader isr = null;
			FileInputStream fis = null;
			// REQUEST.TXT is written by the client and RESPONSE.TXT is what it reads back; both
			// live in the shared update folder.
			final File fWork = new File("C:\\CROSSUPD\\REQUEST.TXT");
			final File fResponse = new File("C:\\CROSSUPD\\RESPONSE.TXT");
			FileOutputStream fos = null;
			OutputStreamWriter osw = null;

			try {

				try {

					// The reply goes to the private file first; RESPONSE.TXT only appears when
					// that file is renamed in the finally block after the streams are closed.
					fResponseFromJava.createNewFile();
					fos = new FileOutputStream(fResponseFromJava);
					osw = new OutputStreamWriter(fos);
					out = new PrintWriter(osw);
				} catch (final IOException ex) {
					LOGGER.error("", ex);
					L17HelperTrayIcon.displayTrayIconMsg(
							"CROSS Library Helper local client Connection failure!",
							"The CROSS Library Helper local client connection failure!",
							TrayIcon.MessageType.ERROR);
					return;
				} catch (final Throwable ex) {
					LOGGER.error("", ex);
					return;
				}

				// Poll for a client request file
				//
				do {
					// Polls every 300 ms until a request file exists; if mesleep returns true the
					// run ends, though the finally block still runs.
					if (fWork.safeExists(false)) {
						break;
					}
					if (Threading.mesleep(300, false, true))
						return;
				} while (true);
				// Clears the old response so the rename at the end has a free target and the
				// client cannot read a previous reply.
				File.safeDelete(fResponse);

				// Waits another 300 ms and checks that the request is still there; if it has
				// vanished the run ends without reading.
				if (Threading.mesleep(300, false, true))
					return;
				if (!fWork.safeExists(false))
					return;

				try {
					fis = new FileInputStream(fWork);
					isr = new InputStreamReader(fis);
					in = new BufferedReader(isr);
				} catch (final IOException ex) {
					LOGGER.error("", ex);
					L17HelperTrayIcon.displayTrayIconMsg(
							"CROSS Library Helper local client Connection failure!",
							"The CROSS Library Helper local client connection failure!",
							TrayIcon.MessageType.ERROR);
					return;
				}

				String inputLine = "";
				String outputLine = "";

				LOGGER.debug("Connected or data sent @ {}", new Date().toString());

				try {
					// Only the first line is read. An empty file or a blank line ends the run with
					// nothing written, so the client receives an empty RESPONSE.TXT.
					if ((inputLine = in.readLine()) == null)
						return;

					// For example " open lib " becomes "OPEN LIB" before processing.
					inputLine = inputLine.trim().toUpperCase();
					LOGGER.debug("IN: {}", inputLine);
					if (inputLine.length() < 1)
						return;

					// Send it to the Request Handler to process client
					//
					try {
						// A null reply or any error is logged, wrapped and caught by the Throwable
						// handler below, which shows a tray error; the exit flag is reset in every
						// case.
						outputLine = requestHandler.processInput(inputLine).trim().toUpperCase();
					} catch (final Throwable e) {
						LOGGER.warn("Error INPUT: {}, OUTPUT: {}--{}", inputLine, outputLine,
								Strings.shortStackTrace(8));
						throw new Exception(e);
					} finally {
						Threading.setRequestHandlerExit(false);
					}

					LOGGER.debug("OUT: {}", outputLine);
					out.println(outputLine);
					out.flush();
					return;

				} catch (final IOException ex) {
					LOGGER.error("Local Client Connection Failure!", ex);
					L17HelperTrayIcon.displayTrayIconMsg(
							"CROSS Library Helper local client Connection failure!",
							"CROSS Library Helper local client connection failure!",
							TrayIcon.MessageType.ERROR);
					return;
				} catch (final Throwable ex) {
					LOGGER.error("GENERAL Error during processing!", ex);
					L17HelperTrayIcon.displayTrayIconMsg(
							"CROSS Library Helper processing failure!",
							"The CROSS Library Helper detected a processing failure: "
									+ ex.toString() + " in the Client Request Handler",
							TrayIcon.MessageType.ERROR);
					return;
				}
			} finally {
				// Writers are closed before the rename so the whole reply is in the file, and the
				// request is deleted afterwards so the next poll waits for a new one.
				out = Streams.close(out);
				osw = Streams.close(osw);
				fos = Streams.close(fos);

				in = Streams.close(in);
				isr = Streams.close(isr);
				fis = Streams.close(fis);

				fResponseFromJava.safeRenameTo(fResponse);
				fWork.safeDelete();
			}
		}
	}

	@Override
	public final boolean assocDBtoL17Instance(String dbName, String instanceID) {
		// Any earlier link for this instance is dropped and replaced, so a later call for the same
		// ID wins; the result is always true.
		instanceID = instanceID.toUpperCase().intern();

		if (assocDBtoL17.get(instanceID) != null) {
			// Instance already linked to a db
		}

		unassocDBtoL17Instance(instanceID, dbName);
		assocDBtoL17.put(instanceID, dbName);

		return true;
	}

	@Override
	public final void unassocDBtoL17Instance(String instanceID, String db) {
		instanceID = instanceID.toUpperCase().intern();

		// The link is found by the upper-cased instance ID alone.
		assocDBtoL17.remove(instanceID);
	}

	@Override
	public final String inUseByAnotherInstance(String instanceID, String db, String force) {

		// The caller's own link does not count. The db name must match the stored value exactly,
		// with its case kept.
		for (final String other : assocDBtoL17.keySet()) {
			// Example: with A and B both linked to "lib1", a call for "a" and "lib1" returns
			// IN_USE because of B, while "LIB1" would return OK since the name must match exactly.
			if (!other.equals(instanceID.toUpperCase()) && assocDBtoL17.get(other).equals(db))
				return "IN_USE";
		}

		return "OK";
	}

	@Override
	public final String releaseDBLock(String instanceID, String db) {
		db = db.intern();

		// values().remove deletes one matching entry per call, so the loop repeats until none
		// remain: A and B on "lib1" and C on "lib2" leave only C. The result is always "OK".
		if (assocDBtoL17.containsValue(db)) {
			while (assocDBtoL17.values().remove(db)) {
				// remove every entry mapped to this db
			}
		}

		return "OK";
	}

	@Override
	public final boolean LOCAL_L17Shutdown(String instanceID) {
		// A null ID returns false. Otherwise every registered instance is cleared, not just this
		// one, and the counter returns to zero; database links are kept.
		if (instanceID == null)
			return false;
		else
			instanceID = instanceID.toUpperCase().intern();

		LOGGER.warn("L17Shutdown--{}", Strings.shortStackTrace(10));
		L17Instances.remove(instanceID);
		L17Instances.clear();
		instanceCount = 0;
		return true;
	}

	@Override
	public final boolean L17Shutdown(final String instanceID_in) {

		// Removes just this instance's registration and database link; a null ID throws
		// NullPointerException.
		final String instanceID = instanceID_in.toUpperCase().intern();

		LOGGER.warn("L17Shutdown--{}", Strings.shortStackTrace(10));
		L17Instances.remove(instanceID);
		assocDBtoL17.remove(instanceID);

		if (L17Helper.isAnyClientRunning()) {
		}
		return true;
	} // L17Shutdown()

	protected final static boolean isAnyClientRunning() {
		return !L17Instances.isEmpty();
	}

	public final boolean isAnyClientRunningExtern() {
		final boolean running = isAnyClientRunning();
		LOGGER.debug("Client Running: {}", running);
		return running;
	}

	@Override
	public final String LOCAL_L17Startup(final boolean bForceEditMode, final boolean bSkipTrayIcon) {

		LOGGER.info("LOCAL_L17Startup--{}", Strings.shortStackTrace(15));

		// An empty default database file means no previous database, which is the only case that
		// shows the getting-started tray message.
		final String s = File.readSingleLineFileNoNull(new File("C:\\cross_jv\\defaultD.txt"))
				.trim();
		if (!bSkipTrayIcon) {
			if (s.length() == 0) {
				// no previous DB: display tray icon message
				L17HelperTrayIcon.displayTrayIconMsg("Library 1.7 is ready...",
						"You may begin by clicking on the 'File' menu \n"
								+ " and selecting 'Open (Existing Library)'.",
						TrayIcon.MessageType.INFO);
			}
		}
		// Fixed once per load: a clock reading of 1,700,000,000,999 ms gives "1700000000", and
		// later calls return the same value until a shutdown or reset zeroes it.
		if (instanceCount == 0) {
			final Calendar c = Calendar.getInstance();
			instanceCount = c.getTime().getTime() / 1000L;
		}

		return String.valueOf(instanceCount);
	}

	public final String shutdownClients() {

		// The db open in every running client, or null when they differ
		String dbOpen = isAnyClientRunning() ? assocDBtoL17.get(L17Instances.keySet().iterator().next()) : null;
		int i = 0;
		// Unloads clients and rechecks; i counts 0, 1, 2, 3 before the break, so the unload runs
		// at most four times, ending sooner once no instance is registered.
		while (isAnyClientRunning()) {
			for (final String k : L17Instances.keySet()) {
				final String t = assocDBtoL17.get(k);
				if (dbOpen != null && !dbOpen.equals(t)) {
					dbOpen = null;
				}
			}
			ConfigureStartupsAndAuthority.unloadL17clients(SystemCheck.getL17Path(),
					true /* force */);

			if (i++ > 2)
				break;
		}
		return dbOpen;
	}

	@Override
	public final String L17Startup(final String machineNameAndInstanceID) {
		LOGGER.info("L17Startup (Server-side)--{}", Strings.shortStackTrace(15));

		// The database path is driveL when it is non-blank, otherwise the helper's own path.
		String dbPath = SystemCheck.driveL.trim();
		if (dbPath.length() == 0) {
			dbPath = l17Path;
		}

		if (iMaxUsersAllowed == 0) {
			iMaxUsersAllowed = SystemCheck.getMaxUserCount(l17Path + "\\userdata.reg");
			if (iMaxUsersAllowed == 0) {
				iMaxUsersAllowed = 1;
			}
		}

		LOGGER.debug("Debug #2");

		final String instanceID = machineNameAndInstanceID.toUpperCase().intern();

		myInstanceID = instanceID;

		LOGGER.debug("Debug #3");
		// Register the instance and check it
		try {
			// Registers the ID and checks it at once; a failure is only logged and the method
			// still returns OK.
			L17Instances.put(instanceID, "INSTANCE");
			if (!validateCaller(instanceID)) {
				throw new IllegalStateException("Instance validation invalid for: " + instanceID);
			}
		} catch (final Throwable e) {
			LOGGER.error("", e);
		}
		LOGGER.debug("Debug #4");
		try {
			// A fresh startup begins with no database linked to this instance.
			assocDBtoL17.remove(instanceID);
		} catch (final Throwable e) {
			LOGGER.error("", e);
		}
		LOGGER.debug("Debug #5");
		// For an argument "ws-01_a" the reply is "OK|WS-01_A|" plus the database path and a
		// trailing "|".
		final String result = "OK" + "|" + instanceID + "|" + dbPath + "|";
		LOGGER.debug("Returning from Server-side STARTUP: {} --{}", result,
				Strings.shortStackTrace(15));

		return result;
	} // L17Startup()

	/**
	 * Remove the system tray icon.
	 *
	 */
	public final static void removeTrayIcon() {

		LOGGER.info("Updating TrayIcon with logged out status!");

		try {
			// Any exception from unloading is logged without its details and not rethrown.
			unloadL17TrayIconProcess();
		} catch (final Exception e) {
			LOGGER.warn("failed to unload L17TrayIcon--{}",
					Strings.shortStackTrace(15));
		}
	}

	@Deprecated
	public static boolean setTrayIcon(final IL17TrayIcon ti) {
		// A null icon returns false; any other value shows the single-user message and returns
		// true.
		if (ti == null) {
			LOGGER.info("setTrayIcon_static(L17Helper) -B4 RMIandTrayIconSettings.setTrayIcon(null)");
			return false;
		}
		LOGGER.info("Starting in Single-User MODE!");
		L17HelperTrayIcon.displayTrayIconMsg("Single-User Stand-alone Mode...",
				"The CROSS Library Helper is running in Single-User Stand-alone mode.",
				TrayIcon.MessageType.INFO);

		return true;
	}

	// ---------------------------------------------------------------------------------

	public void dumpThreads() {
		LOGGER.info("Dumping L17Helper Service Threads...");

		Threading.dumpAllStackTraces();
	}

	public void reloadSystemConfigSettings() {
		l17Path = SystemCheck.loadSystemConfigSettings();
	}

	public boolean clientLoaded() {
		// True from the first LOCAL_L17Startup until a shutdown or reset sets the counter back to
		// zero.
		return (instanceCount != 0);
	}

	public void resetClientLoaded() {
		// Unlike LOCAL_L17Shutdown, this also drops every database link.
		instanceCount = 0L;
		LOGGER.warn("L17Shutdown--{}", Strings.shortStackTrace(10));
		L17Instances.clear();
		assocDBtoL17.clear();
	}

	public String getFullDBPathForInstance(final String instanceID) {
		LOGGER.debug("InstanceID: {}", instanceID);
		// Stored keys are upper-cased, so the ID is looked up upper-cased.
		final String ret = assocDBtoL17.get(instanceID.toUpperCase());
		LOGGER.debug("DBPath: {}", ret);
		return ret;
	}

	public static final void setAlias(final String strAlias) {
		m_strAlias = strAlias;
	}

	public static String getAlias() {
		return m_strAlias;
	}

	public String getInstanceID() {
		LOGGER.debug("myInstanceID: {}", myInstanceID);
		return myInstanceID;
	}

}
