package operators;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

import org.uncommons.watchmaker.framework.EvolutionaryOperator;

import structures.Node;
import structures.SpanningTree;

import utils.MutationAbortException;
import utils.NodeRelationException;

/**
 * A global edge mutation. The nodes of a copy of the tree are visited in random order and
 * each one is exposed to the chance of getting a new parent, chosen at random among its
 * neighbours in the network.
 *
 */

public class RandomEdgeMutation implements EvolutionaryOperator<SpanningTree>
{
	/**
	 * Delimiter of the edge list file (used while reading). Expressed with regular expression.
	 */
	public static final String EDGELIST_DELIMITER = ",?\\p{javaWhitespace}+";

	/**
	 * Delimiter of the edge list files (used while writing).
	 */
	private static final String WRITE_EDGELIST_DELIMITER = ", ";

	/**
	 * Default encoding of file reading.
	 */
	private static final Charset ENCODING = StandardCharsets.UTF_8;
	
	/**
	 * Directory to save the newly created spanning trees.
	 */
	private String treeDir;
	
	private boolean createDot;
	
	/**
	 * Undirected adjacency of the whole network: node id to the set of neighbour ids. It is read
	 * once and never modified by mutate.
	 */
	private HashMap<Integer, Set<Integer>> networkEdges;
	
	/**
	 * Chance in [0,1] that each non-root node is chosen for mutation; 0 or less disables mutation
	 * entirely.
	 */
	private float probability;
	
	private String logDir;
	
	/**
	 * Initiated mutations, one for each node selected for mutation.
	 */
	private int mutations = 0;
	
	/**
	 * Successful mutations.
	 */
	private int successful = 0;
	
	/**
	 * Tries to mutate a node with a new edge which does not lead to a valid
	 * spanning tree, for example sets a parent which is a descendant of the node.
	 * Once a node is selected, a new parent is searched until a suitable one is found or
	 * until the node has no further possible parent.
	 */
	private int invalid = 0;
	
    /**
     * Reads the network file immediately, so a missing or malformed file fails construction with
     * MutationAbortException.
     */
    public RandomEdgeMutation(String network, float probability, String treeDirectory, boolean createDotFiles) {
    	networkEdges = readEdgelist(network);
    	this.probability=probability;
    	treeDir = treeDirectory;
    	createDot = createDotFiles;
    }

    public List<SpanningTree> apply(List<SpanningTree> selectedCandidates, Random rng) {
        System.out.println("Applying mutation...");
        List<SpanningTree> mutatedPopulation = new ArrayList<SpanningTree>(selectedCandidates.size());
 
        for (Iterator<SpanningTree> iter = 
        		selectedCandidates.iterator(); iter.hasNext();) 
        {
            SpanningTree t = iter.next();
            mutatedPopulation.add(mutate(t, rng));
        }
        System.out.println("...done");
        return mutatedPopulation;
    }
 
    /**
     * Works on a copy of s. The copy is returned if at least one edge changed, and exported if
     * treeDir is set; otherwise the untouched input s is returned.
     */
    public SpanningTree mutate(SpanningTree s, Random rng) {
    	List<Integer> changes = new ArrayList<Integer>();
    	boolean mutated = false;
    	SpanningTree result = new SpanningTree(s);
		if(probability>0f){
			List<Node> nodes = result.getNodes();
			Collections.shuffle(nodes,rng); // the result depends on the visiting order
			for (Node n : nodes) {
				boolean rerolled = false;
				// Assumes every tree node appears in the network; a node without network edges
				// gives null here, which fails on the copy below if that node is selected.
				Set<Integer> edges = networkEdges.get(n.getId());
				// The root (no parent) is never mutated.
				if (n.getParent()!=null&&rng.nextFloat()<probability) {
					mutations++;
					// work on a copy so the network itself stays unchanged
					edges = new HashSet<Integer>(edges);
					// Excludes the current parent so a success always means a real change.
					edges.remove(n.getParentId());
					// Tries random neighbours until one is accepted, each rejected one removed.
					// Every node selected is counted in mutations, even if it ends with no valid
					// parent.
					while(!edges.isEmpty()&&!rerolled){
						 int rand = rng.nextInt(edges.size());
						 Integer newParent = (Integer)edges.toArray()[rand];
						 try {
							 n.setParent(result.getNode(newParent));
							 rerolled = true;
							 mutated=true;
							 // Changes are stored as child/new-parent pairs for highlighting in
							 // the DOT export.
							 changes.add(n.getId());
							 changes.add(newParent);
							 successful++;
						 } catch (NodeRelationException e) {
							 edges.remove(newParent);
							 invalid++;
						 }
					}
				}
			}
		}
		if(mutated&&treeDir!=null){
			// The export name is built from the source file's name, so mutating two trees from the
			// same file overwrites the same output.
			String exportName = treeDir+File.separator+result.getFile().getName()+"_mutated";
			result.exportToFile(exportName, WRITE_EDGELIST_DELIMITER);
			if(createDot)
				result.exportAsDotFile(exportName+".dot",changes);
		} 
		return mutated ? result : s;
    }
    
	/**
	 * Reads all edges of the network into a map of neighbour sets.
	 * @param networkFilename the name of the edge list (file) of the whole social network
	 * without self-references. 
	 * @return Map with node's id as keys and set with neighbour ids as values.
	 * @throws MutationAbortException if a parsing/access error occurs
	 */
	private HashMap<Integer, Set<Integer>> readEdgelist(String networkFilename)
			throws MutationAbortException {
		HashMap<Integer, Set<Integer>> result = new HashMap<Integer, Set<Integer>>();
		File networkFile = new File(networkFilename);
		if(!networkFile.exists())
			throw new MutationAbortException("Network file not found.");
		try(Scanner fileScan = new Scanner(networkFile,ENCODING.name())){
			while(fileScan.hasNextLine()){
				String line = fileScan.nextLine();
				try (Scanner lineScan = new Scanner(line)) {
					lineScan.useDelimiter(EDGELIST_DELIMITER);
					if (lineScan.hasNext()) {
						// Ids must be integers; any other token raises an InputMismatchException,
						// a subclass of NoSuchElementException, so it is reported as a format
						// error.
						int node1 = lineScan.nextInt();
						int node2 = lineScan.nextInt();
						if(lineScan.hasNext()) 
							throw new NoSuchElementException();
						storeEdge(node1, node2, result);
					}
				}
			}
		} catch (NoSuchElementException e) {
			throw new MutationAbortException("Input file does not comply with the format needed for edge lists."); 
		} catch (FileNotFoundException e) {
			throw new MutationAbortException("Could not access network file.");
		}
		return result;
	}
	
	/**
	 * Stores an undirected edge by adding each node to the other's neighbour set.
	 */
	private void storeEdge(int first, int second, Map<Integer, Set<Integer>> edgeSet){
		Set<Integer> nodeSet = edgeSet.get(first);
		if(nodeSet == null){
			nodeSet = new HashSet<Integer>();
			edgeSet.put(first, nodeSet);
		}
		nodeSet.add(second);
		nodeSet = edgeSet.get(second);
		if(nodeSet == null){
			nodeSet = new HashSet<Integer>();
			edgeSet.put(second,nodeSet);
		}
		nodeSet.add(first);
	}

	
	/**
	 * Creates a log file of the mutation's success.
	 */
	public synchronized void createLog(){
		File logFile = new File (logDir+File.separator+"randomEdgeMutation"+".log");
		try (FileWriter writer = new FileWriter(logFile);
				BufferedWriter out = new BufferedWriter(writer)) {
			out.append("Mutations initiated: "+mutations);
			out.newLine();
			out.append("Successful mutations: "+successful);
			out.newLine();
			// Rejected means selected but every candidate parent failed.
			out.append("Rejected mutations: "+(mutations-successful));
			out.newLine();
			out.newLine();
			out.append("Invalid mutation tries: "+invalid);
			out.newLine();
			out.newLine();
			// When mutations is 0 this float division prints NaN rather than throwing.
			out.append("Avg. invalid mutation tries per mutation: "+((float)invalid/mutations));
			out.newLine();
			out.flush();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
	public void setLogDir(String dir){
		logDir=dir;
	}
}
