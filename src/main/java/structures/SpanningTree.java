package structures;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import utils.NodeRelationException;
import utils.TreeManipulationException;

/**
 * A tree of Node objects kept in a map ordered by node id, with one designated root; each non-root
 * node reaches the root through its parent link.
 */
public class SpanningTree
{
    /**
     * Matches an optional comma followed by at least one whitespace character, so "3 7" and "3, 7"
     * both split into two ids, while "3,7" does not split.
     */
    public static final String EDGELIST_DELIMITER = ",?\\p{javaWhitespace}+";

    private File file;

    /**
     * Ordered by id, so getNodes, printing and both exports visit nodes in ascending id order.
     */
    private TreeMap<Integer, Node> nodes = new TreeMap<Integer, Node>();
    private Node root;

    private int id;
    public int getId() {return id;}
	public void setId(int id) {this.id = id;}

    private static final Charset ENCODING = StandardCharsets.UTF_8;
    private static final String NOCREATION = "Could not create tree ";

    public SpanningTree(Node node, int id)
    {
		this.nodes.put(node.getId(), node);
		this.root = node;
		this.id = id;
		// Clears any parent link the node brought along, so that the root has no parent.
		try{node.setParent(null);}
		catch (NodeRelationException e) {System.err.print(NOCREATION+id+"\n" + e.getMessage());}
    }

    public SpanningTree(SpanningTree toCopy)
    {
    	for(Node node : toCopy.getNodes())
		{
    		// Skips nodes already present, which the Node copy constructor may already have added
    		// to this.nodes while copying another node.
    		if(!this.nodes.containsKey(node.getId()))
				new Node(node, this.nodes);
		}

    	// Looks the root up by id, so it refers to the copied node, not to the node of toCopy.
    	this.root = getNode(toCopy.getRoot().getId());
		this.id = toCopy.getId();

		if(toCopy.getFile() != null)
			this.file = toCopy.getFile().getAbsoluteFile();
	}

    /**
     * Creates a new SpanningTree from a given edgeList file. The file must
     * contain pairs of integers separated by whitespace or a comma, one pair
     * per line. Empty lines are skipped. If the newly created tree contains
     * multiple components, an attempt of creation will result
     * in an exception being thrown.
     *
     * @param filename name of the edgelist file the tree is to be created from
     * @param id numerical id of the new tree
     * @throws TreeManipulationException thrown if fails to create a valid spanning tree
     */
    @SuppressWarnings("Duplicates")
	public SpanningTree(String filename, int id) throws TreeManipulationException
    {
    	this.id = id;
        this.file = new File(filename);

        // try-with-resources syntax over try-finally
        try(Scanner scan = new Scanner(this.file,ENCODING.name()))
        {
        	HashMap<Integer, Set<Integer>> edgeMap = new HashMap<Integer, Set<Integer>>();

            // each line of the file defines an undirected edge between two nodes.
            while(scan.hasNextLine())
            {
            	processLine(scan.nextLine(), edgeMap);
            }
            // Reached only when every line was blank, since any non-blank line either adds nodes
            // or throws.
            if(this.nodes.size() == 0)
            	throw new TreeManipulationException(NOCREATION + id + "\n" +
						filename + " is empty.");

            //randomly choose a root node
            int rootArrayIndex = (int)Math.floor((Math.random()*this.nodes.size()));

            // getNodes is sorted by id, so this picks a uniformly random node, not the node with
            // that id.
            this.root = this.getNodes().get(rootArrayIndex);
            // The traversal consumes edgeMap, removing each parent id from the child's neighbour
            // set, so edgeMap cannot be reused afterwards.
            int visited = createParentRelations(this.getNodes().get(rootArrayIndex).getId(), edgeMap).size();

            // Compares reached nodes against all nodes that appear in edges; fewer reached means
            // at least one node is unreachable from the root.
            if(visited < edgeMap.size()) throw new TreeManipulationException(NOCREATION + id + "\n" +
			   		"The tree is not connected.");

        }
        catch(NoSuchElementException nse)
        {
			// Thrown from processLine on a token that is not an int, a missing second id, or a
			// third token.
			throw new TreeManipulationException(NOCREATION + id + "\n" +
				   		filename + " does not comply with the format"
						+ " needed for spanning tree files.");
		}
        catch(FileNotFoundException | NodeRelationException e)
        {
        	throw new TreeManipulationException(NOCREATION + id + "\n" +
			   		e.getMessage());
		}
    }

    /**
     * Creates nodes in the tree from a given line of the parsed edgeList file if they
     * don't exist already and stores the edge in given map of edges in order to
     * later form the parent-child relations.
     *
     * @param line string of a single line of an edgeList file
     * @param edgeMap map from node id to all its neighbours
     * @throws NoSuchElementException if a line does not contain exactly 2 integer values
     */
	private void processLine(String line, Map<Integer, Set<Integer>> edgeMap) throws NoSuchElementException
    {
		Scanner scan = new Scanner(line);
		scan.useDelimiter(EDGELIST_DELIMITER);
		// A blank or whitespace-only line has no token and adds neither nodes nor an edge.
		if (scan.hasNext())
		{
			int firstNodeId = scan.nextInt();
			int secondNodeId = scan.nextInt();
			if(scan.hasNext())
			{
				scan.close();
				// The scanner is closed before throwing; otherwise it would stay open.
				throw new NoSuchElementException();
			}
			createNodes(firstNodeId, secondNodeId);
			storeEdge(firstNodeId, secondNodeId, edgeMap);
		}
		scan.close();
	}

    /**
     * Stores an edges in a given adjacency map.
     *
     * @param firstNodeId id of the first node
     * @param secondNodeId if of the second node
     * @param edgeMap map from a node id to all its neighbours
     */
	private void storeEdge(int firstNodeId, int secondNodeId, Map<Integer, Set<Integer>> edgeMap)
	{
		// Records the edge in both directions, because the file gives undirected edges and any
		// node may become the root.
		Set<Integer> connectedNodes = edgeMap.get(firstNodeId);
		if(connectedNodes == null)
		{
			connectedNodes = new HashSet<Integer>();
			edgeMap.put(firstNodeId, connectedNodes);
		}
		connectedNodes.add(secondNodeId);

		connectedNodes = edgeMap.get(secondNodeId);
		if(connectedNodes == null)
		{
			connectedNodes = new HashSet<Integer>();
			edgeMap.put(secondNodeId, connectedNodes);
		}
		connectedNodes.add(firstNodeId);
	}

    /**
     * Creates new nodes from given pair of ids.
     *
     * @param firstNodeId id of the first node to be created
     * @param secondNodeId id of the second node to be created
     */
	private void createNodes(int firstNodeId, int secondNodeId)
	{
		try
		{
			// A duplicate id is expected for any node seen on an earlier line, so the exception
			// only means the node already exists and is ignored.
			this.addNode(new Node(firstNodeId));
		}
		catch(TreeManipulationException e){}
		try
		{
			this.addNode(new Node(secondNodeId));
		}
		catch(TreeManipulationException e){}
	}

    /**
     * Creates the parent-child node relations by recursively calling its children.
     *
     * @param parentId id of the node whose children relations will be updated in this recursive step
     * @param edgeMap a map of node pairs of adjacent nodes
     * @return a set of ids of the nodes encountered in this recursive step
     * @throws NodeRelationException if parent-child relation can't be created
     */

	private Set<Integer> createParentRelations(int parentId, Map<Integer, Set<Integer>> edgeMap)
			throws NodeRelationException
	{
		HashSet<Integer> workedOn = new HashSet<Integer>();

		// Neighbours that were already handled as parents were removed earlier, so only unvisited
		// neighbours remain here.
		Set<Integer> childList = edgeMap.get(parentId);
		workedOn.add(parentId);

		for(int childId : childList)
		{
			Node child = this.nodes.get(childId);
			Node parent = this.nodes.get(parentId);
			// On a cycle, a node is reached a second time and setParent is called again; whether
			// that throws depends on Node.
			child.setParent(parent);
			// Removes the back edge so the child's recursion does not walk back to this parent.
			edgeMap.get(childId).remove(parentId);
			workedOn.addAll(createParentRelations(childId, edgeMap));
		}

		return workedOn;
	}

    /**
     * Creates a random spanning tree with the given number of nodes. The tree
     * is built level by level, each level holding a random number of nodes
     * (at most 6) attached to random parents of the previous level.
     *
     * @param nodeCount number of nodes of the created spanning tree
     * @param identifier numerical id of the new tree
     * @return a newly allocated randomly generated spanning tree
     * @throws TreeManipulationException if a node can't be attached to the tree
     */
	public static SpanningTree createRandomTree(int nodeCount, int identifier) throws TreeManipulationException
     {
    	//create new nodes
    	ArrayList<Node> nodes = new ArrayList<Node>();
    	for(int i = 0; i < nodeCount; i++)
		{
			Node n = new Node(i);
			nodes.add(n);
		}
    	//choose root
    	int rootId = (int)Math.floor(Math.random()*nodeCount);
    	SpanningTree tree = new SpanningTree(nodes.get(rootId), identifier);
    	nodes.remove(rootId);

		int maxNodes = 6;

    	ArrayList<Node> actualLevel = new ArrayList<Node>();
    	actualLevel.add(tree.getRoot());
    	int actualNodeCount = 1;

    	ArrayList<Node> nextLevel = new ArrayList<Node>();
    	int nextNodeCount = 0;

		while(!nodes.isEmpty())
		{
			// Between 1 and the number of remaining nodes, capped at maxNodes; for example, 10
			// left gives 1..10, cut to at most 6.
			nextNodeCount = (int)Math.floor(Math.random()*nodes.size())+1;
			if(nextNodeCount > maxNodes) nextNodeCount = maxNodes;

			for(int i = 0; i < nextNodeCount; i++)
			{
				int chosenNodeId = (int)Math.floor(Math.random()*nodes.size());
				nextLevel.add(nodes.get(chosenNodeId));
				nodes.remove(chosenNodeId);
			}

			for(Node node : nextLevel)
			{
				// Each node on the new level gets a random parent from the previous level only, so
				// node level equals loop depth.
				int parentNodeId = (int)Math.floor(Math.random()*actualNodeCount);

				try
				{
					node.setParent(actualLevel.get(parentNodeId));
					tree.addNode(node);
				}
				catch(NodeRelationException | TreeManipulationException e)
				{
					throw new TreeManipulationException(NOCREATION + e.getMessage());
				}
			}

			// Every node on nextLevel was attached, so its size equals nextNodeCount and it can
			// serve as parents next round.
			actualNodeCount = nextNodeCount;
			actualLevel = nextLevel;
			nextLevel = new ArrayList<Node>();
		}

		return tree;
	}

    /**
     * Returns a sorted list of all the tree nodes.
     * @return a sorted list of all the tree nodes
     */
	public ArrayList<Node> getNodes()
    {
    	return new ArrayList<Node>(this.nodes.values());
    }

	public Node getNode(int id)
	{
		return this.nodes.get(id);
	}

    public Node getRoot()
    {
    	return this.root;
    }

    /**
     * Changes the node with given id to be the new root. It may be possible
     * that the tree structure does not permit this root change and thus
     * will fail. This is the case if repositioning the node as the new
     * root would require its parent to become its child and the last parent
     * of this new parent-to-be child to become its parent and so on into
     * infinity. This is only allowed in case of a tree having an edge count
     * of nodecount - 1.
     * @param nodeId id of the new root node
     * @throws TreeManipulationException if the tree has or will have more than one component or a cycle is formed
     */
    public void setRoot(int nodeId) throws TreeManipulationException
    {
    	if(!this.nodes.containsKey(nodeId))
    		throw new TreeManipulationException("Given node doesn't exist in tree.");

    	// The deep copy lets the node map be restored if rerooting fails partway through.
    	SpanningTree backup = new SpanningTree(this);

    	this.root = this.getNode(nodeId);

    	try
		{
			// The old parent is read before clearing, because the edge to it is reversed next.
			Node parent = this.root.getParent();
			this.root.setParent(null);
			giveBirthToParent(this.root, parent);
		}
    	catch(NodeRelationException e)
		{
			// The node map and the root are restored from the backup.
			this.nodes = backup.nodes;
			this.root = backup.root;
			
			throw new TreeManipulationException("Setting the new root would create an invalid spanning tree.");
		}
    }

    /**
     * Assigns a given parent as a direct child to a given node and all the
     * parents of the given parent with the same method. If the given node
     * is equal to the root of the tree, all edges on the way to the tree root
     * will be reversed.
     * @param node the node to which its new parent parent will be assigned
     * @param parent the new direct parent of the node
     * @throws NodeRelationException if a reversed parent-child relation can't be created
     */
    private void giveBirthToParent(Node node, Node parent) throws NodeRelationException
	{
    	if(parent != null)
		{
			// Adds the old parent as a child directly, then setParent makes the reversed link; the
			// next call reverses the edge one step closer to the old root.
			node.getChildren().add(parent);
			Node parentsParent = parent.getParent();
			parent.setParent(node);
			giveBirthToParent(parent, parentsParent);
		}
	}

    /**
     * Adds a node to tree's node collection.
     * @param node the node to be added to the tree
     * @throws TreeManipulationException if the tree already contains a node with this id
     */
	public void addNode(Node node) throws TreeManipulationException
	{
		if(!this.nodes.containsKey(node.getId()))
		{
			this.nodes.put(node.getId(), node);
		}
		else
		{
			throw new TreeManipulationException("Adding of node not allowed. "
					+ "Node with same ID already exists.");
		}
	}

	/**
	 * Simple console method for the inspection of tree structure.
	 */
    public void printTreeDFS()
    {
    	printSubtree(this.root);

		int leafCount = 0;
		int maxLevel = 0;
		for(Node n : this.nodes.values())
		{
			if(n.isLeaf()) leafCount++;
			if(n.getLevel() > maxLevel) maxLevel = n.getLevel();
		}
		System.out.println("Number of leaves: " + leafCount
				+ ", MaxLevel: " + maxLevel);
    }

	@SuppressWarnings("Duplicates")
	private void printSubtree(Node node)
    {
        // The root prints no edge line; every other node prints one edge from its parent.
        if(node.getParent() != null)
        	System.out.println(node.getParent().getId() + " > " + node.getId());

        if(!node.isLeaf())
        {
            for (Node n : node.getChildren())
            {
                printSubtree(n);
            }
        }
    }

    /**
     * Exports the tree as a DOT-file.
     *
     * @param filename file name to which the spanning tree is to be printed
     * @param changedNodes (optional) list of nodes to be colored blue
     */
	public void exportAsDotFile(String filename, List<Integer> changedNodes)
	{
		File file = new File(filename);
		if(file.getParentFile() != null)
			file.getParentFile().mkdirs();

		try(FileWriter output = new FileWriter(file))
		{
			//Start DOT-file formatting
			String lineFeed = "\n";
			output.write("digraph {" + lineFeed);

			for (Node node : this.nodes.values())
			{
				// Only non-root nodes produce an edge, so a single-node tree exports an empty
				// graph.
				if(node.getParent()!=null)
				{
					int id = node.getId();
					int parent = node.getParentId();
					boolean markId = false;
					boolean markParent = false;

					if(changedNodes != null)
					{
						markId = changedNodes.contains(id);
						markParent = changedNodes.contains(parent);
					}

					// An edge is coloured only when both endpoints are in changedNodes; each
					// endpoint is coloured on its own.
					output.write("{" + parent + (markParent?" [color=blue]":"") + "} -> "
										+ "{" + id + (markId?" [color=blue]":"") +"}"
										+(markParent&&markId? " [color=blue]":"") + ";"
										+ lineFeed);
					output.flush();
				}
			}
			output.write("}");
			output.flush();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Exports the tree as an EdgeList-file.
     *
     * @param filename file name to which the spanning tree is to be printed
     * @param delimiter delmiter of choice used between each pair of values
     */
    public void exportToFile(String filename, String delimiter)
	{
		File newFile = new File(filename);

		if(newFile.getParentFile() != null)
			newFile.getParentFile().mkdirs();

		try(FileWriter output = new FileWriter(newFile))
		{

			for (Node node : this.nodes.values())
			{
				if(node.getParent()!=null)
				{
					// Writes "parent delimiter child" lines; with a delimiter that
					// EDGELIST_DELIMITER accepts, the file can be read back by the file
					// constructor.
					output.write(node.getParent().getId()+ delimiter + node.getId() + "\n");
					output.flush();
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// The tree now refers to the exported file, even if writing failed.
		this.file = newFile;
	}

	public File getFile()
	{
		return file;
	}
}
