/*
 * Runs the sample mutation program once with no arguments and checks the dot file, log and mutated
 * tree it is expected to leave in the output folder.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import structures.SpanningTree;

public class TestRunTest {

	@Test
	public void mutatesSampleTreeIntoOutput() throws Exception {
		// Earlier outputs are deleted first, so every check below sees only files written by this
		// run.
		new File("output/randomEdgeMutation.log").delete();
		new File("output/first.dot").delete();
		new File("output/span1.txt_mutated").delete();

		TestRun.main(new String[0]);

		assertTrue(new String(Files.readAllBytes(new File("output/first.dot").toPath())).startsWith("digraph {"));
		String log = new String(Files.readAllBytes(new File("output/randomEdgeMutation.log").toPath()));
		assertTrue(log.startsWith("Mutations initiated: "));
		// With zero successful mutations no mutated tree is expected; otherwise it must load as a
		// valid tree and have a dot file beside it.
		if(!log.contains("Successful mutations: 0\n")) {
			new SpanningTree("output/span1.txt_mutated", 1);
			assertTrue(new File("output/span1.txt_mutated.dot").exists());
		}
	}
}
