/*
 * Tray UI and database operations for the L17 helper. The constructor adds a blank 16x16 icon when
 * a system tray exists, and messages are always logged but only shown while an icon is set.
 * Backups zip the plain files of a database folder into BACKUP under the L17 folder with a
 * 14-digit timestamped name. Restores unzip such a file back into its database folder: one the
 * user picks, or for a missing database its newest backup. Export, import, merge, rebuild and
 * reports start L17.EXE with a DB~OP[~option] argument, keep the process for cancelL17, and
 * succeed on exit code 0.
 */
package CROSS.L17.utilities2;

import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.Logger;

// The trailing 'standalone' flags are the callers'; they change nothing in the helper.
public class L17HelperTrayIcon implements IL17TrayIcon {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * The stamp sorts as text in time order and is exactly 14 digits long; the listBackups pattern
	 * and the fixed offsets in dbOf and stampOf rely on both.
	 */
	private static final String STAMP = "yyyyMMddHHmmss";

	/**
	 * This field is shared by all instances. The constructor sets it and shutdown clears it, so it
	 * is null when there is no tray, when adding the icon failed, or after shutdown.
	 */
	private static volatile TrayIcon trayIcon = null;

	// the L17 process that an operation started
	private static volatile Process l17Process = null;

	public L17HelperTrayIcon() {
		if (SystemTray.isSupported()) {
			try {
				final TrayIcon ti = new TrayIcon(
						new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "CROSS Library Helper");
				SystemTray.getSystemTray().add(ti);
				trayIcon = ti;
			} catch (final AWTException e) {
				LOGGER.error("Cannot add the tray icon", e);
			}
		}
	}

	@Override
	public void shutdown(final boolean force) {
		// The icon is read and then cleared, so a message shown at the same time sees the old icon
		// or null, and a second shutdown finds nothing to remove.
		final TrayIcon ti = trayIcon;
		trayIcon = null;
		if (ti != null) {
			SystemTray.getSystemTray().remove(ti);
		}
	}

	@Override
	public void cancelL17() {
		final Process p = l17Process;
		// destroy asks the process to end and does not wait for it.
		if (p != null && p.isAlive()) {
			LOGGER.warn("Ending L17.EXE");
			p.destroy();
		}
	}

	public static void displayTrayIconMsg(final String caption, final String text,
			final TrayIcon.MessageType type) {
		LOGGER.info("{}: {} {}", type, caption, text);
		// The call creates the singleton on first use, and its constructor is what sets the static
		// icon read below.
		SingletonHelper.getUIInstance();
		final TrayIcon ti = trayIcon;
		if (ti != null) {
			ti.displayMessage(caption, text, type);
		}
	}

	/**
	 * Shows the error in the tray and returns false, so callers can end with return failure(...)
	 * in one step.
	 */
	private static boolean failure(final String caption, final String text) {
		displayTrayIconMsg(caption, text, TrayIcon.MessageType.ERROR);
		return false;
	}

	// the named database, or the default one when db is null or blank
	private static String dbName(final String db) {
		if (db != null && db.trim().length() > 0) {
			return db.trim();
		}
		// The first line of the defaults file names the database. A missing or empty file gives
		// "", which every caller treats as no database.
		return File.readSingleLineFileNoNull(new File("C:\\cross_jv\\defaultD.txt")).trim();
	}

	// under driveL, or under the L17 folder when driveL is blank (as L17Helper.L17Startup)
	private static java.io.File dbFolder(final String db) {
		String root = SystemCheck.driveL.trim();
		if (root.length() == 0) {
			root = SystemCheck.getL17Path();
		}
		return new java.io.File(root, db);
	}

	private static java.io.File backupFolder() {
		return new java.io.File(SystemCheck.getL17Path(), "BACKUP");
	}

	// backups are named <DB>_<yyyyMMddHHmmss>.zip
	private static String dbOf(final java.io.File zip) {
		// Drops the 19-character suffix made of "_", 14 digits and ".zip". For example, a
		// 23-character name MYDB_<14 digits>.zip keeps 23 − 19 = 4 characters: MYDB.
		return zip.getName().substring(0, zip.getName().length() - 19);
	}

	private static String stampOf(final java.io.File zip) {
		// Takes the characters from length − 18 up to length − 4, which are the 14 digits between
		// the underscore and ".zip"; on a 23-character name that is indexes 5 to 18.
		return zip.getName().substring(zip.getName().length() - 18, zip.getName().length() - 4);
	}

	// newest first
	private static java.io.File[] listBackups() {
		// Only names matching the pattern are kept, so the fixed offsets in dbOf and stampOf
		// always fit. listFiles gives null when the BACKUP folder is missing or unreadable.
		final java.io.File[] zips = backupFolder().listFiles((d, n) -> n.matches(".+_\\d{14}\\.zip"));
		if (zips == null) {
			return new java.io.File[0];
		}
		// Because the stamps are fixed-width digits, comparing them as text orders them by time,
		// and reversing puts the newest first.
		Arrays.sort(zips, Comparator.comparing(L17HelperTrayIcon::stampOf).reversed());
		return zips;
	}

	public static boolean iBackupFile(final Component parent, final String db, final boolean notify,
			final boolean standalone) {
		final String name = dbName(db);
		final java.io.File[] files = dbFolder(name).listFiles();
		// A blank name makes dbFolder list the root folder itself, so the length test is what
		// rejects it.
		if (name.length() == 0 || files == null) {
			return failure("Backup failed!", "There is no database '" + name + "' to back up.");
		}
		final java.io.File folder = backupFolder();
		folder.mkdirs();
		// The stamp has one-second resolution, so two backups of the same database within one
		// second get the same file name and the second overwrites the first.
		final java.io.File zip = new java.io.File(folder,
				name + "_" + new SimpleDateFormat(STAMP).format(new Date()) + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (final java.io.File f : files) {
				// Only plain files are zipped; subfolders are skipped, so every entry name is a
				// bare file name.
				if (f.isFile()) {
					out.putNextEntry(new ZipEntry(f.getName()));
					Files.copy(f.toPath(), out);
					out.closeEntry();
				}
			}
		} catch (final IOException e) {
			LOGGER.error("Backup of {} failed", name, e);
			return failure("Backup failed!", "The backup of " + name + " failed: " + e);
		}
		if (notify) {
			displayTrayIconMsg("Backup complete...", "Database " + name + " is backed up in "
					+ zip.getName(), TrayIcon.MessageType.INFO);
		}
		return true;
	}

	// lets the user pick a backup and restores it
	public static boolean iGetListOfBackups0(final Component parent, final boolean enUs,
			final boolean standalone) {
		final java.io.File[] zips = listBackups();
		if (zips.length == 0) {
			return failure("Restore failed!", "There are no backups to restore.");
		}
		// enUs picks month-first or day-first display. Each label is the database name plus the
		// stamp parsed back from the file name and shown to the minute.
		final SimpleDateFormat shown = new SimpleDateFormat(enUs ? "MM/dd/yyyy HH:mm" : "dd/MM/yyyy HH:mm");
		final String[] choices = new String[zips.length];
		final Object chosen;
		try {
			for (int i = 0; i < zips.length; i++) {
				choices[i] = dbOf(zips[i]) + "  "
						+ shown.format(new SimpleDateFormat(STAMP).parse(stampOf(zips[i])));
			}
			// Returns the chosen label, or null on cancel. A HeadlessException comes when no
			// display is available.
			chosen = JOptionPane.showInputDialog(parent, "Select the backup to restore:",
					"Restore a database", JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
		} catch (final HeadlessException | ParseException e) {
			LOGGER.error("Cannot show the backups", e);
			return failure("Restore failed!", "The list of backups cannot be shown: " + e);
		}
		if (chosen == null) {
			// cancelled
			return false;
		}
		// The chosen label is mapped back by its index. Two identical labels (same database, same
		// minute) resolve to the first one, which is the newer backup because of the sort.
		return restore(zips[Arrays.asList(choices).indexOf(chosen)]);
	}

	private static boolean restore(final java.io.File zip) {
		// Restores into the folder named by the zip, creating the folder when it is missing.
		final java.io.File dir = dbFolder(dbOf(zip));
		dir.mkdirs();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				// Only the last name component of each entry is used, so every file is written
				// directly in dir. Existing files are replaced, and files the zip does not hold
				// are left as they are.
				Files.copy(in, new java.io.File(dir, new java.io.File(e.getName()).getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (final IOException e) {
			LOGGER.error("Restore of {} failed", zip, e);
			return failure("Restore failed!", "The restore of " + zip.getName() + " failed: " + e);
		}
		displayTrayIconMsg("Database restored...", "Database " + dbOf(zip) + " is restored from "
				+ zip.getName(), TrayIcon.MessageType.INFO);
		return true;
	}

	// "DEFAULT" is the default database; a missing one is restored from its newest backup
	public static void autoRecoverMissingDBs(final String which) {
		// Only the literal DEFAULT means the configured default database; any other value is taken
		// as the name itself.
		final String name = "DEFAULT".equals(which) ? dbName(null) : which;
		// Nothing is done when the folder exists, even if it is empty.
		if (name.length() == 0 || dbFolder(name).exists()) {
			return;
		}
		// The list is newest first, so the first match is the newest backup of that database. When
		// there is no match, nothing happens.
		for (final java.io.File zip : listBackups()) {
			if (dbOf(zip).equals(name)) {
				LOGGER.warn("Database {} is missing: restoring {}", name, zip);
				restore(zip);
				return;
			}
		}
	}

	// Starts L17.EXE in the L17 folder with DB~OP[~option] and waits: true when it ends with 0.
	private static boolean runL17(final String db, final String op, final String option) {
		final String name = dbName(db);
		if (name.length() == 0) {
			return failure("Library 1.7 " + op + " failed!", "There is no database to work on.");
		}
		// For example, db MYDB, op EXPORT and option EXPORT.TXT give MYDB~EXPORT~EXPORT.TXT. A
		// null option leaves the last part out, as in MYDB~REBUILD.
		String arg = name + "~" + op;
		if (option != null) {
			arg += "~" + option;
		}
		final String l17Path = SystemCheck.getL17Path();
		String[] cmd = null;
		// On a non-Windows host the program runs directly, with arg written into slot 1 after
		// optWINEenv returns the array. On Windows it runs through ComSpec with /S /C.
		if (Os.isWine()) {
			cmd = new String[2];
			cmd[0] = l17Path + "L17.EXE";
			cmd = Os.optWINEenv(cmd);
			cmd[1] = arg;
		} else {
			cmd = new String[] { Os.getComSpec(), "/S", "/C", l17Path + "L17.EXE", arg };
		}
		ConfigureStartupsAndAuthority.allowL17ToRun();
		// With −1, runtimeExec0 returns at once, so the process can be stored for cancelL17 before
		// this thread blocks in waitFor. The L17 folder is the working directory.
		final Process p = Os.runtimeExec0(cmd, -1, new java.io.File(l17Path));
		if (p == null) {
			return failure("Library 1.7 " + op + " failed!", "L17.EXE cannot be started.");
		}
		// Only the latest process is kept; a concurrent call replaces the one that cancelL17 would
		// end.
		l17Process = p;
		try {
			final int ret = p.waitFor();
			if (ret != 0) {
				return failure("Library 1.7 " + op + " failed!", "L17.EXE ended with " + ret + " for " + arg);
			}
			return true;
		} catch (final InterruptedException e) {
			// The interrupt flag is restored for the caller, and the L17 process is left running.
			Thread.currentThread().interrupt();
			return failure("Library 1.7 " + op + " failed!", "Interrupted while L17.EXE ran " + arg);
		}
	}

	public static boolean exportDB(final Component parent, final String db, final String file,
			final boolean notify, final IL17TrayIcon.operations op, final boolean enUs,
			final boolean standalone) {
		// substring(3) drops the "OP_" prefix, so OP_EXPORT runs EXPORT with file as the option.
		final boolean done = runL17(db, op.name().substring(3), file);
		if (done && notify) {
			displayTrayIconMsg("Export complete...", "Library 1.7 wrote " + file, TrayIcon.MessageType.INFO);
		}
		return done;
	}

	public static boolean importDB(final Component parent, final String db, final String from,
			final boolean enUs, final boolean standalone) {
		return runL17(db, "IMPORT", from);
	}

	public static boolean mergeDB(final Component parent, final String db, final String from,
			final boolean enUs, final boolean standalone) {
		return runL17(db, "MERGE", from);
	}

	public static boolean L17Rebuilder0(final Component parent, final String db, final boolean enUs,
			final boolean standalone) {
		return runL17(db, "REBUILD", null);
	}

	// the default database's replacement reports
	public static boolean showReplacementReports() {
		// A null db makes dbName use the default database.
		return runL17(null, "REPLRPTS", null);
	}
}
