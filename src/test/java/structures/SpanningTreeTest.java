/*
 * Tests the tree read from edge files: parsing and what it refuses, copying, re-rooting, printing,
 * export as an edge list and as a Graphviz dot graph, random generation, and the parent rules of
 * single nodes. The static helpers edges and assertLevels are shared with the operator tests and
 * describe a tree in a way that does not depend on which node is root.
 */
package structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.NodeRelationException;
import utils.TreeManipulationException;

public class SpanningTreeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Undirected edges of a tree as "low-high" strings. */
	public static Set<String> edges(SpanningTree tree) {
		// Each edge is stored as a min-max string so the set stays the same when re-rooting turns
		// a child-parent link around.
		Set<String> result = new HashSet<>();
		for(Node n : tree.getNodes())
			if(n.getParent() != null)
				result.add(Math.min(n.getId(), n.getParentId()) + "-" + Math.max(n.getId(), n.getParentId()));
		return result;
	}

	/** Checks that the root alone has no parent and that every level follows the parent links. */
	public static void assertLevels(SpanningTree tree) {
		for(Node n : tree.getNodes()) {
			// The root must be the only node without a parent, and every other node must have one.
			assertEquals(n == tree.getRoot(), n.getParent() == null);
			// Levels count from 0 at the root; in a chain 1-2-3 rooted at 1, node 3 must be at
			// level 2.
			assertEquals(n.getParent() == null ? 0 : n.getParent().getLevel() + 1, n.getLevel());
			for(Node child : n.getChildren())
				assertSame(n, child.getParent());
		}
	}

	private String write(String content) throws IOException {
		File f = tmp.newFile();
		Files.write(f.toPath(), content.getBytes());
		return f.getPath();
	}

	@Test
	public void readCopyRerootPrintAndExport() throws Exception {
		SpanningTree tree = new SpanningTree("span1.txt", 1);
		assertEquals(20, tree.getNodes().size());
		assertEquals(19, edges(tree).size());
		assertLevels(tree);

		SpanningTree copy = new SpanningTree(tree);
		// Picks 6 when the root is already 5, so the new root always differs from the old one.
		copy.setRoot(tree.getRoot().getId() == 5 ? 6 : 5);
		assertEquals(edges(tree), edges(copy));
		assertNotEquals(tree.getRoot().getId(), copy.getRoot().getId());
		// The original is checked after re-rooting the copy, so the copy must not share nodes with
		// it.
		assertLevels(tree);
		assertLevels(copy);

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf));
		try {
			copy.printTreeDFS();
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		// The printed output must split into exactly 20 lines and include the leaf count.
		assertEquals(20, printed.split("\n").length);
		assertTrue(printed.contains("Number of leaves: "));

		String edgeFile = tmp.getRoot() + "/span";
		copy.exportToFile(edgeFile, ", ");
		// Round trip: the exported edge list, read back as a tree, must give the same edges.
		assertEquals(edges(tree), edges(new SpanningTree(edgeFile, 2)));

		String dotFile = tmp.getRoot() + "/span.dot";
		Node changed = copy.getNode(7);
		// Node 7 and its parent are the highlighted ids, so the edge between them must be drawn
		// blue, from parent to child.
		copy.exportAsDotFile(dotFile, Arrays.asList(7, changed.getParentId()));
		String dot = new String(Files.readAllBytes(new File(dotFile).toPath()));
		assertTrue(dot.startsWith("digraph {\n"));
		assertEquals(19, dot.split("->").length - 1);
		assertTrue(dot.contains("{" + changed.getParentId() + " [color=blue]} -> {7 [color=blue]} [color=blue];"));

		// A random tree of 12 nodes must still be a spanning tree with 11 edges and consistent
		// levels.
		SpanningTree random = SpanningTree.createRandomTree(12, 3);
		assertEquals(12, random.getNodes().size());
		assertEquals(11, edges(random).size());
		assertLevels(random);
	}

	@Test
	public void readingRefusesBadFilesAndSkipsBlankLines() throws Exception {
		// Each must be refused: empty, blank lines only, two separate edges, a cycle, a self loop,
		// a non-number, one id, three ids.
		String[] bad = {"", "\n\n", "1, 2\n3, 4\n", "1, 2\n2, 3\n3, 1\n", "1, 2\n2, 2\n", "1, x\n", "1\n", "1, 2, 3\n"};
		for(String content : bad) {
			try {
				new SpanningTree(write(content), 1);
				fail("accepted: " + content);
			} catch (TreeManipulationException e) {
				// expected
			}
		}
		try {
			new SpanningTree(tmp.getRoot() + "/missing", 1);
			fail("accepted a missing file");
		} catch (TreeManipulationException e) {
			// expected
		}
		// Blank and whitespace-only lines are skipped, and a single space works as a separator as
		// well as a comma and space.
		SpanningTree tree = new SpanningTree(write("1, 2\n\n  \n2 3\n"), 1);
		assertEquals(new HashSet<>(Arrays.asList("1-2", "2-3")), edges(tree));
	}

	@Test
	public void setRootFollowsEveryRootAndRefusesUnknownNode() throws Exception {
		SpanningTree tree = new SpanningTree("span2.txt", 1);
		Set<String> before = edges(tree);
		// Every node becomes root in turn, each time starting from the previous root, and edges
		// and levels must hold after each step.
		for(int id = 1; id <= 20; id++) {
			tree.setRoot(id);
			assertEquals(id, tree.getRoot().getId());
			assertEquals(before, edges(tree));
			assertLevels(tree);
		}
		try {
			// An id that is not in the tree must be refused with an exception.
			tree.setRoot(99);
			fail("unknown root accepted");
		} catch (TreeManipulationException e) {
			// expected
		}
	}

	@Test
	public void setParentRefusesDescendant() throws Exception {
		Node a = new Node(1);
		Node b = new Node(2);
		Node c = new Node(3);
		b.setParent(a);
		c.setParent(b);
		try {
			// c descends from a through b, so making c the parent of a would close a cycle and
			// must throw.
			a.setParent(c);
			fail("descendant accepted as parent");
		} catch (NodeRelationException e) {
			// expected
		}
		// After the refusal a still has no parent and c keeps level 2, so a refused setParent
		// leaves the links as they were.
		assertNull(a.getParent());
		assertEquals(2, c.getLevel());
		// Moving c under a drops its level to 1 and removes it from b's children, leaving b a
		// leaf.
		c.setParent(a);
		assertEquals(1, c.getLevel());
		assertTrue(b.isLeaf());
	}
}
