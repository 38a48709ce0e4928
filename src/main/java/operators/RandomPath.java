package operators;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import org.uncommons.watchmaker.framework.EvolutionaryOperator;

import structures.Node;
import structures.SpanningTree;

import utils.CrossoverAbortException;
import utils.IntPair;
import utils.NodeRelationException;
import utils.TreeManipulationException;

/**
 * Crossover operator that swaps the path between one node pair across two parent trees. The
 * counters are per-instance statistics and are only read by createLog.
 */
public class RandomPath implements EvolutionaryOperator<SpanningTree> {

	private static final int MAX_TRIES = 1000;
	private static final String EDGELISTDELIMITER = ", ";
	
	private String treeDir;
	private String logDir = "";
	private boolean createDot;
	private int idOffset = 0;
	
	private int matings = 0;
	private int offspringCount = 0;
	private int multiTries = 0;
	private int equalPaths = 0;
	private int injectFails = 0;
	private int nodePairCreations = 0;
	private int successful = 0;
	
	
	public RandomPath(int offset, String treeDirectory, boolean createDotFiles) {
		treeDir = treeDirectory;
		createDot = createDotFiles;
		idOffset = offset;
	}
	
	/**
	 * Applies a random path crossover operator on each parent pair
	 * to obtain two offspring. The parent pairs are chosen randomly,
	 * the crossover consists of swapping the paths between a randomly
	 * chosen node pair in both parents, as long as the paths differ - if
	 * they are equal or cannot be injected, a new node pair is chosen.
	 * If no suitable path is found, the crossover fails and the parents
	 * continue to the next generation.
	 */
	@Override
	public List<SpanningTree> apply(List<SpanningTree> candidateList, Random rng) {
		
		System.out.println("Applying crossover...");
				
		// Shuffle the population so selection can be done in order of current list
		List<SpanningTree> candidateClone = new ArrayList<>(candidateList);
		// Shuffling a copy leaves the caller's list order untouched. Pairing consecutive elements
		// afterwards means each candidate mates at most once.
		Collections.shuffle(candidateClone, rng);
		List<SpanningTree> result = new ArrayList<>(candidateList.size());
				
		// Take two parents for mating, or a single one (if the population size is odd)
		Iterator<SpanningTree> iter = candidateClone.iterator();
		while(iter.hasNext()) {
			SpanningTree firstParent = iter.next();
			if(iter.hasNext()) {
				SpanningTree secondParent = iter.next();
				result.addAll(mate(firstParent, secondParent, rng));
			}
			else {
				// With an odd population the last candidate passes through unchanged, so the
				// result is always as long as the input.
				result.add(firstParent);				
			}
		}
		System.out.println("...done");
		
		return result;
	}
	
	public List<SpanningTree> mate(SpanningTree firstParent, SpanningTree secondParent, Random rng) {
		matings++;
		List<SpanningTree> result = new ArrayList<SpanningTree>(2);
		List<Integer> firstChanges = new ArrayList<>();
		List<Integer> secondChanges = new ArrayList<>();
		// Both parents are assumed to hold the same node ids, because the root and node pairs are
		// chosen in the first offspring and then looked up by id in the second.
		int nodeCount = firstParent.getNodes().size();
		
		// Minimum size for crossover: 3 nodes
		// Smaller trees: Don't crossover, simply return parents
		if(nodeCount < 3) {
			result.add(firstParent);
			result.add(secondParent);
			return result;
		}
		
		//Crossover
		SpanningTree firstOff = new SpanningTree(firstParent);
		SpanningTree secondOff = new SpanningTree(secondParent);
		
		// Make a randomly chosen node of the first offspring the root
		// of both offspring, so paths between node pairs are built
		// relative to the same root in both trees.
		int newRootId = -1;
		SpanningTree tree = null;
		try {
			int randomVal = rng.nextInt(nodeCount);

			tree = firstOff;
			newRootId = tree.getNodes().get(randomVal).getId();
			// Both offspring get the same root so node levels, and therefore the paths found by
			// findPath, are comparable.
			tree.setRoot(newRootId);
			newRootId = tree.getNodes().get(randomVal).getId();
			tree = secondOff;
			tree.setRoot(newRootId);
		} 
		catch (TreeManipulationException e) {
			throw new CrossoverAbortException("Could not choose node " + newRootId + 
					" as root in tree " + tree.getId() + " while mating.\n" + e.getMessage());
		}
		
		boolean done = false;
		// Number of unordered node pairs, e.g. 5 nodes give 10. Since tries starts at 1, at most
		// maxComb - 1 pairs are tried; e.g. 3 nodes allow 2.
		final int maxComb = nodeCount * (nodeCount - 1) / 2;
		IntPair nodeIds = null;
		HashSet<IntPair> triedPairs = new HashSet<>();
		
		for(int tries = 1; !done && (tries < MAX_TRIES) && (tries < maxComb); tries++) {
									
			// Choose nodes for path
			do {
				nodePairCreations++;
				nodeIds = chooseNodeIds(firstOff.getNodes(), rng);
			}
            // A new pair is drawn only when both orientations were already recorded. Adding either
            // orientation marks the pair as tried, which relies on IntPair equality and hashing.
            while(!triedPairs.add(nodeIds)                                          // Pair already tried as (first, second)
				&& !triedPairs.add(new IntPair(nodeIds.getSecond(), nodeIds.getFirst()))        // ... and as (second, first)
				&& multiTries++ >= 0);                                              // Count the retry (always true)
		
										
			ArrayList<IntPair> firstPath = findPath(firstOff, nodeIds);
			ArrayList<IntPair> secondPath = findPath(secondOff, nodeIds);
				
			// Paths with the same node sequence would swap to no change, so the pair is counted
			// and skipped.
			if(!pathsAreEqual(firstPath, secondPath)) {
				
				// Inject each offsprings path into the other offspring
				// If an error occures, undo the changes and try again
				// with another node pair.
				List<IntPair> firstParBackup;
				// The first injection returns the old parents of firstOff, needed to revert it if
				// the second injection fails. A failing injection reverts its own changes before
				// returning null.
				if((firstParBackup = injectPath(secondPath, firstOff, firstChanges)) == null 
					|| injectPath(firstPath, secondOff, secondChanges) == null) {
					// One of the paths could not be injected, undo
					// all the changes and try again with other node pair.
					
					if(firstParBackup != null)
						undoChanges(firstParBackup, firstOff, firstChanges);
					
					injectFails++;
				}
				else {
					// Success, both paths were injected => Crossover complete!
					successful++;
					done = true;
				}
			}
			else
				equalPaths++;
		}
		
		
		// If crossover was done, add children with increased id 
		// count to result else return parents
		if(done) {
			// Ids are assigned only on success and are consecutive from idOffset, e.g. offset 100
			// gives 100 and 101, then 102 and 103.
			firstOff.setId(idOffset + offspringCount++);
			secondOff.setId(idOffset + offspringCount++);
			
			
			// Optional: Write new spanning trees to file
			if(treeDir != null) {
				String triedPath = done ? "(" + nodeIds.getFirst() + "," + nodeIds.getSecond() + ")" : "(-,-)";
				String firstExportName = treeDir + File.separator 
					+ "off_" + firstOff.getId() + "_[" + firstParent.getId() + "-" + secondParent.getId() + "]"
					+ triedPath;
				String secondExportName = treeDir + File.separator 
					+ "off_" + secondOff.getId() + "_[" + secondParent.getId() + "-" + firstParent.getId() + "]"
					+ triedPath;
				
				firstOff.exportToFile(firstExportName, EDGELISTDELIMITER);
				secondOff.exportToFile(secondExportName, EDGELISTDELIMITER);
				
				if(createDot) {
					firstOff.exportAsDotFile(firstExportName + ".dot", firstChanges);
					secondOff.exportAsDotFile(secondExportName + ".dot", secondChanges);
				}
			}
			
			result.add(firstOff);
			result.add(secondOff);
		}
		else {
			result.add(firstParent);
			result.add(secondParent);
		}
		
		return result;
	}
	
	/**
	 * Needs at least two nodes, otherwise the loop below never ends. mate only calls this with
	 * three or more.
	 */
	private IntPair chooseNodeIds(ArrayList<Node> nodes, Random rng) {
		
		int firstRand = rng.nextInt(nodes.size());
		int secondRand = firstRand;
		
		// Make sure firstRand != secondRand
		while(secondRand == firstRand)
			secondRand = rng.nextInt(nodes.size());
		
		IntPair nodeIds = new IntPair();
		nodeIds.setFirst(nodes.get(firstRand).getId());
		nodeIds.setSecond(nodes.get(secondRand).getId());
		
		return nodeIds;
	}
	
	/**
	 * Climbs from the deeper end until both ends meet. The result holds (node, parent) pairs, with
	 * the lowest common ancestor last. It relies on node levels matching the current root.
	 */
	private ArrayList<IntPair> findPath(SpanningTree tree, IntPair nodeIds) {
		
		Node pathStart = tree.getNode(nodeIds.getFirst());
		Node pathEnd = tree.getNode(nodeIds.getSecond());
				
		ArrayList<IntPair> result = new ArrayList<>();
		while(pathStart != pathEnd) {
			
			// Add nodes on same level together
			if(pathStart.getLevel() == pathEnd.getLevel()) {
				// Stepping both sides together on equal levels lets them reach the common ancestor
				// at the same time.
				result.add(new IntPair(pathStart.getId(), pathStart.getParentId()));
				result.add(new IntPair(pathEnd.getId(), pathEnd.getParentId()));
				
				pathStart = pathStart.getParent();
				pathEnd = pathEnd.getParent();
			}
			else if(pathEnd.getLevel() > pathStart.getLevel()) {
				// Add current node of the end side
				result.add(new IntPair(pathEnd.getId(), pathEnd.getParentId()));
				// Continue finding parents
				pathEnd = pathEnd.getParent();
			}
			else {
				// Add current node of the start side
				result.add(new IntPair(pathStart.getId(), pathStart.getParentId()));
				// Continue finding parents
				pathStart = pathStart.getParent();
			}
		}
		// Add last node of path (must be common parent node of tree start and tree end)
		result.add(new IntPair(pathStart.getId(), pathStart.getParentId()));
		
		return result;
	}

	/**
	 * Only node ids are compared, in order; parent ids are ignored.
	 */
	private boolean pathsAreEqual(ArrayList<IntPair> first, ArrayList<IntPair> second) {

		if(first.size() != second.size())
			return false;

		for(int i = 0; i < first.size(); i++) {
			if(first.get(i).getFirst() != second.get(i).getFirst())
				return false;
		}
		return true;
	}
	
	private List<IntPair> injectPath(List<IntPair> path, SpanningTree tree, List<Integer> changedNodes) {
		
		// Start before the last node (common ancestor)
		ListIterator<IntPair> iter = path.listIterator(path.size() - 1); 
		while(iter.hasPrevious()) {
			
			IntPair pathElem = iter.previous();
			Node treeNode = tree.getNode(pathElem.getFirst());
			Integer oldParent = treeNode.getParentId();

			try {
				treeNode.setParent(tree.getNode(pathElem.getSecond()));
				pathElem.setSecond(oldParent); // Swap for undo
				changedNodes.add(pathElem.getFirst());
			}
			catch (NodeRelationException e) {
				// Could not inject path because of creating
				// a circle, undo changes
				undoChanges(path.subList(iter.nextIndex() + 1, path.size() - 1), tree, changedNodes);

				// As there is no way to fix it at this point, return null 
				// => Abort and try again with another path
				return null;
			}
		}
		
		// Add last node, as it changed too but doesn't need to be injected
		changedNodes.add(path.get(path.size() - 1).getFirst());
		
		// Return path without the last element (= common ancestor)
		// as it's not injected and does not change
		return path.subList(0, path.size() - 1);
	}

	/**
	 * Restores each node to the parent stored as the pair's second value. It clears changedNodes
	 * completely, so no changed nodes remain recorded for that tree.
	 */
	private void undoChanges(List<IntPair> backupList, SpanningTree tree, List<Integer> changedNodes) {
		
		ListIterator<IntPair> iter = backupList.listIterator();
		while(iter.hasNext()) {
			
			IntPair backup = iter.next();
			Node undoNode = tree.getNode(backup.getFirst());
			
			try {
				undoNode.setParent(tree.getNode(backup.getSecond()));
			}
			catch (NodeRelationException e) {
				// The second time round shouldn't throw any more exceptions,
				// as the tree state before the first changes should not have
				// any problems to begin with.
				System.err.println("Error undoing the changes of evolution.\n" + e.getMessage());
			}
		}
		changedNodes.clear();
	}
	
	public synchronized void createLog() {
		
		// Write log file with the mating, node pair, injection
		// and equal path statistics
		File log = new File(logDir + File.separator + "randomPath.log");
		
		try(BufferedWriter out = new BufferedWriter(new FileWriter(log))) {
			
				out.append("Matings done: " + matings);
				out.newLine();
				out.append("Successful matings: " + successful);
				out.newLine();
				out.newLine();
				out.append("Total node pairs created: " + nodePairCreations);
				out.newLine();
				out.append("Multiple node pair tries: " + multiTries);
				out.newLine();
				out.append("Failed path injections: " + injectFails);
				out.newLine();
				out.append("Equal paths ignored: " + equalPaths);
				out.newLine();
				out.newLine();
				// With zero matings these float divisions give NaN rather than throwing.
				out.append("Avg. node pairs per mating: " + (float) nodePairCreations / matings);
				out.newLine();
				out.append("Avg. multiple tries per mating: " + (float) multiTries / matings);
				out.newLine();
				out.append("Avg. failed path injections per mating: " + (float) injectFails / matings);
				out.newLine();
				out.append("Avg. equal paths ignored per mating: " + (float) equalPaths / matings);
				out.newLine();
				out.flush();
		}
		catch(IOException e) {
			System.err.println(e.getMessage());				
		}
	}
	
	public void setLogDir(String dir) {
		logDir = dir;
	}
}
