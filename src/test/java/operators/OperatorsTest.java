/*
 * Tests the path crossover and the edge mutation, alone and chained in a Watchmaker pipeline, on
 * the sample trees span1.txt and span2.txt and the graph in network.txt. Results are judged as
 * spanning trees: node and edge counts, edges drawn only from the network or the parents, and
 * consistent levels, using the helpers shared from SpanningTreeTest. Written tree files, dot files
 * and logs go to a temporary folder.
 */
package operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static structures.SpanningTreeTest.assertLevels;
import static structures.SpanningTreeTest.edges;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.uncommons.watchmaker.framework.EvolutionaryOperator;
import org.uncommons.watchmaker.framework.operators.EvolutionPipeline;

import structures.Node;
import structures.SpanningTree;
import utils.MutationAbortException;

public class OperatorsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Network edges are stored in the same low-high form as SpanningTreeTest.edges, so a tree's
	 * edge set can be tested as a subset of the network.
	 */
	private Set<String> network() throws Exception {
		Set<String> result = new HashSet<>();
		for(String line : Files.readAllLines(new File("network.txt").toPath())) {
			String[] ids = line.split(", ");
			int a = Integer.parseInt(ids[0]), b = Integer.parseInt(ids[1]);
			result.add(Math.min(a, b) + "-" + Math.max(a, b));
		}
		return result;
	}

	private String read(String dir, String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}

	@Test
	public void pipelineCrossesOverThenMutates() throws Exception {
		String dir = tmp.getRoot().getPath();
		SpanningTree first = new SpanningTree("span1.txt", 1);
		SpanningTree second = new SpanningTree("span2.txt", 2);
		RandomPath rp = new RandomPath(3, dir, true);
		RandomEdgeMutation rem = new RandomEdgeMutation("network.txt", 0.5f, dir, true);
		List<EvolutionaryOperator<SpanningTree>> ops = new ArrayList<>();
		ops.add(rp);
		ops.add(rem);

		// A fixed seed makes the run repeatable: crossover runs first on the two parents, then
		// mutation on its output.
		List<SpanningTree> result = new EvolutionPipeline<>(ops).apply(Arrays.asList(first, second), new Random(5));

		assertEquals(2, result.size());
		Set<String> network = network();
		for(SpanningTree t : result) {
			// The crossover was built with next id 3, so the two offspring must carry ids 3 and 4.
			assertTrue(t.getId() == 3 || t.getId() == 4);
			// The name must hold the offspring id, a bracketed digit pair, a parenthesized number
			// pair, and then the suffix that mutation adds.
			assertTrue(t.getFile().getName().matches("off_" + t.getId() + "_\\[\\d-\\d\\]\\(\\d+,\\d+\\)_mutated"));
			assertTrue(new File(t.getFile() + ".dot").exists());
			assertEquals(20, t.getNodes().size());
			// Twenty nodes joined by 19 distinct edges, all within the network, means the result
			// is still a spanning tree of it.
			assertEquals(19, edges(t).size());
			assertTrue(network.containsAll(edges(t)));
			assertLevels(t);
		}
		rp.setLogDir(dir);
		rem.setLogDir(dir);
		rp.createLog();
		rem.createLog();
		// Two parents give exactly one mating, and it must be counted as successful.
		assertTrue(read(dir, "randomPath.log").startsWith("Matings done: 1\nSuccessful matings: 1\n"));
		assertTrue(read(dir, "randomEdgeMutation.log").startsWith("Mutations initiated: "));
	}

	@Test
	public void mateSwapsAPathIntoSpanningTreesOfTheSameNodes() throws Exception {
		String dir = tmp.getRoot().getPath();
		SpanningTree first = new SpanningTree("span1.txt", 1);
		SpanningTree second = new SpanningTree("span2.txt", 2);
		Set<String> firstEdges = edges(first), secondEdges = edges(second);
		Set<String> union = new HashSet<>(firstEdges);
		union.addAll(secondEdges);
		for(int seed = 0; seed < 20; seed++) {
			// A new operator per seed starts each time at id 10, so offspring ids are always 10
			// and 11.
			List<SpanningTree> offspring = new RandomPath(10, dir, false).mate(first, second, new Random(seed));
			assertEquals(10, offspring.get(0).getId());
			assertEquals(11, offspring.get(1).getId());
			// The first parent's edges must be unchanged after mating, so mate must not alter its
			// inputs.
			assertEquals(firstEdges, edges(first));
			for(SpanningTree t : offspring) {
				// Reading the written file back must give the same edges, so the file on disk
				// matches the tree in memory.
				assertEquals(edges(t), edges(new SpanningTree(t.getFile().getPath(), 0)));
				assertEquals(20, t.getNodes().size());
				assertTrue(union.containsAll(edges(t)));
				assertLevels(t);
			}
			// For all 20 seeds each offspring must differ from the parent it is compared with.
			assertNotEquals(firstEdges, edges(offspring.get(0)));
			assertNotEquals(secondEdges, edges(offspring.get(1)));
		}
	}

	@Test
	public void smallTreesAndOddOneOutPassUnchanged() throws Exception {
		// A one-edge tree is the smallest input; with two such parents apply must return both
		// unchanged instead of failing.
		File pair = tmp.newFile();
		Files.write(pair.toPath(), "1, 2\n".getBytes());
		SpanningTree a = new SpanningTree(pair.getPath(), 1);
		SpanningTree b = new SpanningTree(pair.getPath(), 2);
		RandomPath rp = new RandomPath(5, null, false);
		List<SpanningTree> result = rp.apply(Arrays.asList(a, b), new Random(1));
		assertEquals(2, result.size());
		assertTrue(result.containsAll(Arrays.asList(a, b)));
		// A single tree has no partner, so it must come back alone and unchanged.
		SpanningTree c = new SpanningTree("span1.txt", 3);
		assertEquals(Arrays.asList(c), rp.apply(Arrays.asList(c), new Random(1)));
	}

	@Test
	public void mutationWithoutTreeFolderReturnsTheChangedCopy() throws Exception {
		SpanningTree tree = new SpanningTree("span1.txt", 1);
		// Probability 1 forces a mutation: the result is a new object with different edges that
		// all lie in the network.
		SpanningTree mutated = new RandomEdgeMutation("network.txt", 1f, null, false).mutate(tree, new Random(3));
		assertNotSame(tree, mutated);
		assertNotEquals(edges(tree), edges(mutated));
		assertTrue(network().containsAll(edges(mutated)));
		assertLevels(mutated);
		// At probability 0 the very same instance is returned, not a copy.
		assertSame(tree, new RandomEdgeMutation("network.txt", 0f, null, false).mutate(tree, new Random(3)));
	}

	@Test
	public void mutationRefusesMissingOrMalformedNetwork() throws Exception {
		File bad = tmp.newFile();
		Files.write(bad.toPath(), "1, 2\n3, x\n".getBytes());
		// Both a missing file and a line with a non-number must make the constructor throw, before
		// any mutation is tried.
		for(String network : new String[] {tmp.getRoot() + "/missing", bad.getPath()}) {
			try {
				new RandomEdgeMutation(network, 1f, null, false);
				fail("accepted " + network);
			} catch (MutationAbortException e) {
				// expected
			}
		}
	}
}
