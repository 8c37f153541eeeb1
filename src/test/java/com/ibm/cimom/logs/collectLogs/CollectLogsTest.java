package com.ibm.cimom.logs.collectLogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CollectLogs as its users do: a separate java process in the directory to search.
 */
public class CollectLogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Log files at the top, one level down and deeper are zipped with their
	 * content under their full paths; other files are left out.
	 */
	@Test
	public void collectsLogsOfAllLevelsIntoZipInCurrentDirectory() throws Exception {
		// Canonical, so the expected full paths match the child's working directory even where the
		// temp folder sits behind a symbolic link.
		File dir = tmp.getRoot().getCanonicalFile();
		Map<String, String> expected = new HashMap<String, String>();
		expected.put(write(dir, "top.log", "top"), "top");
		expected.put(write(dir, "one/first.log", "first"), "first");
		expected.put(write(dir, "one/two/three/deep.log", "deep"), "deep");
		// Any non-log file, at any depth, must stay out of the zip.
		write(dir, "one/two/notes.txt", "not a log");

		run(dir);

		assertEquals(expected, unzip(new File(dir, "collectedLogs.zip")));
	}

	/**
	 * A destination that exists gets the zip; one that does not is created first.
	 */
	@Test
	public void writesZipIntoExistingOrCreatedDestination() throws Exception {
		File dir = tmp.getRoot().getCanonicalFile();
		String log = write(dir, "app.log", "app");
		assertTrue(new File(dir, "existing").mkdir());

		run(dir, "existing");
		// "created" does not exist before this run.
		run(dir, "created");

		assertEquals(Collections.singletonMap(log, "app"), unzip(new File(dir, "existing/collectedLogs.zip")));
		assertEquals(Collections.singletonMap(log, "app"), unzip(new File(dir, "created/collectedLogs.zip")));
	}

	/**
	 * An empty directory is reported, and no zip is written.
	 */
	@Test
	public void emptyDirectoryIsReportedWithoutZip() throws Exception {
		File dir = tmp.getRoot();

		assertTrue(run(dir).contains("No logfiles found in the directory"));
		assertFalse(new File(dir, "collectedLogs.zip").exists());
	}

	/**
	 * A destination that cannot be created is reported alone: no exception, nothing created.
	 */
	@Test
	public void destinationThatCannotBeCreatedIsReported() throws Exception {
		File dir = tmp.getRoot();
		write(dir, "app.log", "app");

		// Two missing levels; the test expects creation to fail and nothing under "missing" to
		// remain.
		String output = run(dir, "missing/deeper");

		assertTrue(output, output.contains("Failed to create the directory"));
		assertFalse(output, output.contains("Exception"));
		assertFalse(new File(dir, "missing").exists());
		assertFalse(new File(dir, "collectedLogs.zip").exists());
	}

	/**
	 * A log that cannot be read is reported, and the zip is still closed into a readable archive.
	 */
	@Test
	public void unreadableLogIsReportedAndZipIsClosed() throws Exception {
		File dir = tmp.getRoot();
		write(dir, "app.log", "app");
		// A .log name whose target does not exist, so it is listed but opening it fails.
		Files.createSymbolicLink(new File(dir, "gone.log").toPath(), new File(dir, "nowhere").toPath());

		String output = run(dir);

		assertTrue(output, output.contains("FileNotFoundException"));
		assertFalse(output, output.contains("Zipfile has been created"));
		// Throws if the archive was not closed properly; its content is not checked.
		unzip(new File(dir, "collectedLogs.zip"));
	}

	/**
	 * Writes a file below dir, creating its directories.
	 * @return - the file's path
	 */
	private static String write(File dir, String name, String content) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * Runs CollectLogs in dir with the given arguments.
	 * @return - what it printed, errors included
	 */
	private static String run(File dir, String... args) throws Exception {
		// Runs the child on the same compiled classes the test loaded CollectLogs from.
		String classes = new File(CollectLogs.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String[] command = new String[4 + args.length];
		// The same JVM installation as the running test.
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = classes;
		command[3] = CollectLogs.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// Read all output before waitFor, or the child could block on a full pipe and never exit.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Every case, failures included, must exit with 0; the output is the assertion message.
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/**
	 * Reads a zip file.
	 * @return - its entries' names mapped to their content
	 */
	private static Map<String, String> unzip(File zip) throws Exception {
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				entries.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}
}
