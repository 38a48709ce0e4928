/*
 * Tests the converter that turns lines of two names into lines of numeric id pairs and prints
 * counts of nodes, edges, double edges and self references. Each test starts a fresh run by
 * resetting the static id map and counter through reflection, captures standard output and error
 * into one buffer, and compares both that buffer and the target file with expected text.
 */
package melbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The ids live in static fields for one run of the program; each test is a new run. */
	@Before
	public void newRun() throws Exception {
		// The fields are private and static, so reflection is the only way to reset them between
		// runs; without it ids would keep counting from an earlier test.
		Field nodes = Converter.class.getDeclaredField("nodes");
		nodes.setAccessible(true);
		nodes.set(null, new HashMap<String, Integer>());
		Field counter = Converter.class.getDeclaredField("counter");
		counter.setAccessible(true);
		counter.setInt(null, 0);
	}

	/** Runs the program and returns what it printed, standard error first. */
	private String run(String... args) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out, err = System.err;
		System.setOut(new PrintStream(buf));
		System.setErr(new PrintStream(buf));
		try {
			Converter.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	private String[] convert(String content) throws Exception {
		File source = tmp.newFile();
		File target = tmp.newFile();
		Files.write(source.toPath(), content.getBytes());
		String printed = run(source.getPath(), target.getPath());
		return new String[] {printed, new String(Files.readAllBytes(target.toPath()))};
	}

	@Test
	public void convertsNamesToConsecutiveIds() throws Exception {
		String[] result = convert("alice bob\nbob, carol\n\ncarol carol\nbob alice\ndave alice\nalice bob\n");
		// Ids follow first appearance: alice 1, bob 2, carol 3, dave 4. The comma form and the
		// blank line are accepted, carol carol is dropped, and the reversed bob alice and the
		// repeated alice bob are both still written and counted as the two double edges.
		assertEquals("1, 2\n2, 3\n2, 1\n4, 1\n1, 2\n", result[1]);
		assertEquals("Self reference: carol\n"
				+ "4 nodes have been found and converted.\n"
				+ "5 edges created (2 double edges).\n"
				+ "1 self references found and discarded.\n", result[0]);
	}

	@Test
	public void stopsAtALineWithOneOrThreeNames() throws Exception {
		for(String bad : new String[] {"x\n", "x y z\n"}) {
			// Called by hand because the loop makes two runs inside one test.
			newRun();
			String[] result = convert("a b\n" + bad + "c d\n");
			assertTrue(result[0].startsWith("Input file does not comply with the format needed for conversion.\n"));
			// Only the line before the bad one reaches the target, so conversion stops at a
			// malformed line instead of skipping it.
			assertEquals("1, 2\n", result[1]);
		}
	}

	@Test
	public void printsUsageOnWrongArgumentCount() {
		assertTrue(run("only").startsWith("Two arguments expected.\nUsage: "));
	}
}
