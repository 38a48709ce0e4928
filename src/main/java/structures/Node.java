package structures;

import java.util.HashSet;
import java.util.Map;

import utils.NodeRelationException;

/**
 * Tree node whose parent link and the parent's child set are kept in step. The level is the
 * parent's level plus one, and 0 for a root.
 */
public class Node {
	
	private final int id;
	private Node parent;
	private HashSet<Node> children;
	private int level;
	
	public Node(int id) {
		this.id = id;
		parent = null;
		children = new HashSet<>();
		level = 0;
	}
	
	/** Clone constructor */
	public Node(Node toCopy, Map<Integer, Node> existentNodes) {
		id = toCopy.getId();
		existentNodes.put(getId(), this);
		
		// Clone structure
		if(toCopy.getParent() == null)
			this.parent = null;
		else if(existentNodes.containsKey(toCopy.getParent().getId())) {
			this.parent = existentNodes.get(toCopy.getParent().getId());
		}
		else {
			this.parent = new Node(toCopy.getParent(), existentNodes);
		}
		children = new HashSet<>();
		for(Node node : toCopy.getChildren()) {
			if(existentNodes.containsKey(node.getId()))
				this.children.add(existentNodes.get(node.getId()));
			else {
				children.add(new Node(node, existentNodes));
			}
		}
		
		// Clone info
		this.level = toCopy.getLevel();
	}
	
	public int getId() {
		return id;
	}

	public Node getParent() {
		return parent;
	}
	
	public Integer getParentId() {
		Integer id = null;
		if(parent != null)
			id = parent.getId();
		return id;
	}
	
	public HashSet<Node> getChildren() {
		return children;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Throws before any change if node is this node or a descendant of it. Passing null makes this node
	 * a root at level 0.
	 */
	public void setParent(Node node) throws NodeRelationException {
		if(node != null) {
			// Ensure that the parent is not already a descendant of this node!
			if(this == node || this.isAncestorOf(node))
				throw new NodeRelationException("Setting node " + node.getId() 
					+ " as parent of node " + this.getId() + " would create a circle.");
		}
		
		int oldLevel = this.getLevel();
		
		if(this.getParent() != null)
			this.getParent().getChildren().remove(this);
		parent = node;
		if(node != null) {
			node.addChild(this);
			this.level = node.getLevel() + 1;
		}
		else {
			this.level = 0;
		}
		// Children must still sit at oldLevel + 1; they and their subtrees are shifted to follow
		// this node's new level.
		updateChildLevels(oldLevel);
	}
	
	private void updateChildLevels(int oldLevel) throws NodeRelationException {
		
		// Every child must have been one level below this node's old level
		for(Node node : children) {
			
			// Throwing here happens after the parent link has already changed, so the tree is left
			// partly updated.
			if(oldLevel + 1 != node.getLevel())
				throw new NodeRelationException("Disallowed child relation detected while updating node levels."
						+ "\nParent: Node " + this.getId() + " on level " + oldLevel
						+ ", Child: Node " + node.getId() + " on level " + node.getLevel());
			
			int oldChildLevel = node.getLevel();
			node.level = this.getLevel() + 1;
			node.updateChildLevels(oldChildLevel);
		}
	}

	private void addChild(Node node) {
		if(!children.contains(node))
			children.add(node);
	}
	
	public boolean isLeaf() {
		return children.isEmpty();
	}
	
	/**
	 * Checks if this node is an ancestor of the node given as parameter.
	 * @param node A node that is a (maybe indirect) descendant of this node.
	 * @return True if the node given as parameter is a descendant of this node,
	 * 			false otherwise.
	 */
	public boolean isAncestorOf(Node node) {
		// Walks the ancestors of node. It returns false when node is this node itself.
		for(; node.getParent() != null; node = node.getParent()) {
			if(this == node.getParent())
				return true;
		}
		
		return false;
	}
}
