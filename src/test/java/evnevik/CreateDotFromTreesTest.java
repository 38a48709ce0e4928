/*
 * Tests the folder-to-dot tool through its main method, capturing standard output to check the
 * messages it prints and the dot files it writes beside tree files.
 */
package evnevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateDotFromTreesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * System.out is swapped for a buffer only while main runs and restored in finally, so an
	 * exception cannot leave later tests printing into the buffer.
	 */
	private String run(String... args) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf));
		try {
			CreateDotFromTrees.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void writesDotBesideEveryTreeAndReportsTheRest() throws Exception {
		File dir = tmp.newFolder("my.trees");
		// The names cover an ordinary extension, a name that is only an extension, and no dot at
		// all; the folder name has a dot too.
		for(String name : new String[] {"a.txt", ".tree", "off_3"})
			Files.copy(Paths.get("span1.txt"), new File(dir, name).toPath());
		Files.write(new File(dir, "notes").toPath(), "no tree\n".getBytes());

		String printed = run(dir.getPath());

		assertTrue(printed.contains("Could not read tree from file."));
		assertTrue(new File(dir, "a.dot").exists());
		assertTrue(new File(dir, ".tree.dot").exists());
		assertTrue(new File(dir, "off_3.dot").exists());
		assertFalse(new File(dir, "notes.dot").exists());
		// No my.dot in the parent folder shows the extension is cut from the file name, not from
		// the dotted folder in its path.
		assertFalse(new File(tmp.getRoot(), "my.dot").exists());
		String dot = new String(Files.readAllBytes(new File(dir, "a.dot").toPath()));
		// span1.txt has 20 nodes, so its tree has 19 edges; splitting on arrows gives one more
		// piece than there are arrows.
		assertEquals(19, dot.split("->").length - 1);
	}

	@Test
	public void printsUsageWithoutAFolder() throws Exception {
		assertTrue(run().startsWith("One argument expected.\nUsage: "));
		// A file given instead of a folder gets its own message and nothing else is printed.
		assertEquals("Directory needed as argument.\n", run("span1.txt"));
	}
}
