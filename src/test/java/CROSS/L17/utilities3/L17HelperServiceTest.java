/*
 * End-to-end tests of the running helper service. startService builds a fresh l17 folder with
 * database MYDB (two files), a stale vdm1.tmp and a stub L17.EXE, points the settings at it, and
 * starts the service once for the whole class. Before each test, the client-loaded state is reset
 * and the default-database file and L17.LOG are deleted. Requests go through RequestHandlerClient,
 * the server handler, or the request and response files. Results are checked by replies, helper
 * state, zip contents and the argument lines the stub writes to L17.LOG.
 */
package CROSS.L17.utilities3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CROSS.concurrent.SingletonHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs in target/work: the code's C:\... paths are file names there.
class L17HelperServiceTest {

	static final Path L17 = Paths.get("l17").toAbsolutePath();
	static final Path MYDB = L17.resolve("MYDB");
	static final Path LOG = L17.resolve("L17.LOG");
	static final Path DEFAULT_DB = Paths.get("C:\\cross_jv\\defaultD.txt");
	static final Path REQUEST = Paths.get("C:\\CROSSUPD\\REQUEST.TXT");
	static final Path RESPONSE = Paths.get("C:\\CROSSUPD\\RESPONSE.TXT");

	final RequestHandlerClient client = new RequestHandlerClient();

	@BeforeAll
	static void startService() throws Exception {
		if (Files.exists(L17)) {
			try (Stream<Path> old = Files.walk(L17)) {
				// Reverse order puts children before their parents, so each folder is already
				// empty when its own delete runs.
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Files.deleteIfExists(REQUEST);
		Files.createDirectories(MYDB);
		Files.writeString(MYDB.resolve("a.dat"), "a");
		Files.writeString(MYDB.resolve("b.dat"), "b");
		Files.writeString(L17.resolve("vdm1.tmp"), "");
		Files.copy(Paths.get("../../stubs/L17.EXE"), L17.resolve("L17.EXE"));
		// The configured path ends with a slash, the same folder the STARTUP reply is expected to
		// report.
		Files.writeString(Paths.get("C:\\cross_jv\\L17Helper.cfg"), "L17PATH=" + L17 + "/\n");
		// The helper and its handlers are singletons, so every test shares this one service.
		L17Helper.main(false, new String[] { "SERVICE_START" }, false);
	}

	@BeforeEach
	void clean() throws Exception {
		// After the reset, IDs from earlier tests are unknown again, as
		// helperCallsMatchIdsUpperCasedAndReset shows.
		helper().resetClientLoaded();
		Files.deleteIfExists(DEFAULT_DB);
		Files.deleteIfExists(LOG);
	}

	static L17Helper helper() {
		return (L17Helper) SingletonHelper.getL17Helper();
	}

	String startup() {
		// Field 1 of the OK|id|folder| reply is the instance ID.
		return client.processInput("STARTUP|SILENT").split("\\|")[1];
	}

	// as the L17 client does: write the request file, wait for the reply file
	static String request(final String line) throws Exception {
		Files.deleteIfExists(RESPONSE);
		Files.writeString(REQUEST, line + "\n");
		// The service deletes REQUEST.TXT once it is handled. The loop waits at most 100 × 100 ms
		// = 10 s, then reads the reply, which throws if no RESPONSE.TXT was written.
		for (int i = 0; i < 100 && Files.exists(REQUEST); i++) {
			Thread.sleep(100);
		}
		return Files.readString(RESPONSE).trim();
	}

	static List<String> log() throws Exception {
		return Files.readAllLines(LOG);
	}

	@Test
	void serviceAnswersRequestFiles() throws Exception {
		// Starting the service removed the stale vdm1.tmp written in startService.
		assertFalse(Files.exists(L17.resolve("vdm1.tmp")));
		final String reply = request("STARTUP|SILENT");
		// The ID is a name, an underscore and ten digits. The folder comes upper-cased with its
		// trailing slash, and the reply ends with '|'.
		assertTrue(reply.matches("OK\\|.+_\\d{10}\\|" + (L17 + "/").toUpperCase() + "\\|"), reply);
		final String id = reply.split("\\|")[1];
		assertEquals("FAILURE--REQUEST UNKNOWN", request("NOSUCH|" + id));
		assertEquals("OK", request("SHUTDOWN|" + id));
		// After SHUTDOWN, the ID is no longer known.
		assertEquals("UNKNOWN", request("L17OPENDB|" + id + "|X"));
		// An empty request line gets an empty reply.
		assertEquals("", request(""));
	}

	@Test
	void openAndCloseKeepAndDropTheLink() {
		final String id = startup();
		assertEquals("OK", client.processInput("L17OPENDB|" + id + "|MYDB"));
		assertEquals("MYDB", helper().getFullDBPathForInstance(id));
		assertEquals("OK", client.processInput("L17CLOSEDB|" + id + "|MYDB"));
		assertNull(helper().getFullDBPathForInstance(id));
	}

	@Test
	void usersOutCountsOnlyOtherInstances() {
		final String id = startup();
		client.processInput("L17OPENDB|" + id + "|MYDB");
		assertEquals("OK", client.processInput("USERS_OUT|" + id + "|MYDB|"));
		// A second instance with ID OTHER is registered directly through the server handler.
		SingletonHelper.getServerHandler().processInput("STARTUP|OTHER");
		client.processInput("L17OPENDB|OTHER|MYDB");
		// Only OTHER's link makes MYDB in use; the asker's own link is not counted.
		assertEquals("IN_USE", client.processInput("USERS_OUT|" + id + "|MYDB|"));
	}

	@Test
	void releaseDropsEveryLink() {
		final String id = startup();
		SingletonHelper.getServerHandler().processInput("STARTUP|OTHER");
		client.processInput("L17OPENDB|" + id + "|MYDB");
		client.processInput("L17OPENDB|OTHER|MYDB");
		// Release drops the links of every instance to MYDB, not only the caller's.
		assertEquals("OK", client.processInput("RELEASE_DB_FOR_WORK|" + id + "|MYDB"));
		assertNull(helper().getFullDBPathForInstance(id));
		assertNull(helper().getFullDBPathForInstance("OTHER"));
	}

	@Test
	void printIsHandedToTheServerSide() {
		// The reply is the same one that the unknown NOSUCH request gets.
		assertEquals("FAILURE--REQUEST UNKNOWN", client.processInput("PRINT|" + startup() + "|L17 ALL DATA"));
	}

	@Test
	void emailIsNotSupported() {
		assertEquals("FAILURE", client.processInput("EMAIL|" + startup()));
	}

	@Test
	void helperCallsMatchIdsUpperCasedAndReset() {
		final String id = startup();
		client.processInput("L17OPENDB|" + id + "|MYDB");
		// IDs match regardless of case.
		assertEquals("MYDB", helper().getFullDBPathForInstance(id.toLowerCase()));
		helper().resetClientLoaded();
		assertFalse(helper().clientLoaded());
		assertEquals("UNKNOWN", client.processInput("L17OPENDB|" + id + "|MYDB"));
	}

	@Test
	void backupZipsTheDatabaseFolder() throws Exception {
		final String id = startup();
		assertEquals("OK", client.processInput("IBACKUP|" + id + "|MYDB"));
		// Paths compare as text and the 14-digit stamp sorts by time, so max picks the newest
		// backup, even when earlier tests left older zips here.
		try (Stream<Path> zips = Files.list(L17.resolve("BACKUP"));
				ZipFile zip = new ZipFile(zips.max(Comparator.naturalOrder()).get().toFile())) {
			assertEquals(Set.of("a.dat", "b.dat"), zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
		}
		// A database folder that doesn't exist makes the backup fail.
		assertEquals("FAILURE", client.processInput("IBACKUP|" + id + "|NODB"));
	}

	// clicks a button of the dialog once it shows
	static void answerDialog(final String button) {
		// The search runs on its own thread because the request under test blocks in the modal
		// dialog. It polls every 100 ms for up to 10 s and posts the click to the event thread.
		new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				for (final Window w : Window.getWindows()) {
					final JButton b = w.isShowing() ? find(w, button) : null;
					if (b != null) {
						SwingUtilities.invokeLater(b::doClick);
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	/**
	 * Depth-first search through nested containers for a button whose text is exactly equal to
	 * text.
	 */
	static JButton find(final Container c, final String text) {
		for (final Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			final JButton b = child instanceof Container ? find((Container) child, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	void restoreBringsBackTheChosenBackup() throws Exception {
		final String id = startup();
		client.processInput("IBACKUP|" + id + "|MYDB");
		Files.delete(MYDB.resolve("a.dat"));
		answerDialog("Cancel");
		// Cancel makes IRESTORE fail and leaves the folder as it was, so a.dat stays deleted.
		assertEquals("FAILURE", client.processInput("IRESTORE|" + id));
		assertFalse(Files.exists(MYDB.resolve("a.dat")));
		answerDialog("OK");
		// OK accepts the preselected first choice, the newest backup, which brings a.dat back.
		assertEquals("OK", client.processInput("IRESTORE|" + id));
		assertEquals("a", Files.readString(MYDB.resolve("a.dat")));
	}

	@Test
	void startupRestoresAMissingDefaultDatabase() throws Exception {
		Files.writeString(DEFAULT_DB, "MYDB\n");
		// With MYDB as the default, a blank database field backs up the default database.
		client.processInput("IBACKUP|" + startup() + "|");
		Files.delete(MYDB.resolve("a.dat"));
		Files.delete(MYDB.resolve("b.dat"));
		Files.delete(MYDB);
		// The next STARTUP finds MYDB gone and restores it from its newest backup.
		startup();
		assertEquals("b", Files.readString(MYDB.resolve("b.dat")));
	}

	@Test
	void operationsRunL17AndAnswerItsResult() throws Exception {
		final String id = startup();
		// The expected log shows that L17REBUILDDB runs REBUILD and that EXPORT gets EXPORT.TXT as
		// its option.
		for (final String op : new String[] { "EXPORT", "IMPORT", "MERGE", "L17REBUILDDB" }) {
			assertEquals("OK", client.processInput(op + "|" + id + "|MYDB"), op);
			// NODB still starts L17.EXE, as its log lines show, so this FAILURE comes from the
			// stub's nonzero exit code.
			assertEquals("FAILURE", client.processInput(op + "|" + id + "|NODB"), op);
		}
		// the blank field is kept by pad4split: no database given
		assertEquals("FAILURE", client.processInput("L17REBUILDDB|" + id + "|"));
		// The blank-field call adds no line: with no default-database file, runL17 fails before
		// starting L17.EXE.
		assertEquals(List.of("MYDB~EXPORT~EXPORT.TXT", "NODB~EXPORT~EXPORT.TXT", "MYDB~IMPORT", "NODB~IMPORT",
				"MYDB~MERGE", "NODB~MERGE", "MYDB~REBUILD", "NODB~REBUILD"), log());
	}

	@Test
	void replacementReportsUseTheDefaultDatabase() throws Exception {
		final String id = startup();
		// With no default-database file, the request fails before L17.EXE starts.
		assertEquals("FAILURE", client.processInput("REPLRPTS|" + id));
		Files.writeString(DEFAULT_DB, "MYDB\n");
		assertEquals("OK", client.processInput("REPLRPTS|" + id));
		assertEquals(List.of("MYDB~REPLRPTS"), log());
	}

	@Test
	void restartUnregistersAndStartsL17() throws Exception {
		final String id = startup();
		assertEquals("OK", client.processInput("RESTART_OPEN|" + id + "|MYDB|X"));
		assertFalse(L17Helper.validateCaller(id));
		// L17.EXE is started in the background after the reply, so the test polls for the log for
		// up to 5 s.
		for (int i = 0; i < 50 && !Files.exists(LOG); i++) {
			Thread.sleep(100);
		}
		// OPEN receives the old instance ID and the extra field as its options.
		assertEquals(List.of("MYDB~OPEN~" + id + "~X"), log());
	}
}
