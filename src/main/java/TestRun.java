/*
 * Reads a network edge list into a random edge mutation, loads a spanning tree from a file,
 * exports it as a dot file, mutates it once and logs the mutation counts.
 */
import java.util.Random;

import operators.RandomEdgeMutation;
import operators.RandomPath;

import structures.SpanningTree;

import utils.TreeManipulationException;

/**
 * Demonstrates a random edge mutation and dot creation on sample data.
 *
 */
public class TestRun {

	private static final int POPSIZE = 2;
	private static final int NODECOUNT = 20;

	private static final String OUTDIR = "output";
	
	public static void main(String[] args){
		SpanningTree st = null;
		SpanningTree st2 = null;
		new RandomPath(2, OUTDIR, true);
		RandomEdgeMutation rem = new RandomEdgeMutation("network.txt", 0.2f, OUTDIR, true);

		try {
			st = new SpanningTree("span1.txt",1);
			st2 = new SpanningTree(st);
		} catch (TreeManipulationException e) {
			System.err.println(e.getMessage());
			return;
		}

		st.exportAsDotFile(OUTDIR + "/first.dot", null);
		// Must run before createLog, which builds the log path from this directory.
		rem.setLogDir(OUTDIR);
		rem.mutate(st, new Random());
		rem.createLog();
	}

}
