import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.uncommons.watchmaker.framework.EvolutionaryOperator;
import org.uncommons.watchmaker.framework.operators.EvolutionPipeline;

import operators.RandomEdgeMutation;
import operators.RandomPath;

import structures.SpanningTree;

import utils.TreeManipulationException;

/**
 * Runs a path crossover and then an edge mutation once, in a Watchmaker pipeline, on sample data.
 *
 */
public class PipelineRun {

	private static final String OUTDIR = "output";

	/**
	 * Reads span1.txt and span2.txt, applies the pipeline once against network.txt, prints the
	 * resulting trees and writes both logs.
	 */
	public static void main(String[] args){
		List<SpanningTree> population = new ArrayList<SpanningTree>();
		try {
			population.add(new SpanningTree("span1.txt", 1));
			population.add(new SpanningTree("span2.txt", 2));
		} catch (TreeManipulationException e) {
			System.err.println(e.getMessage());
			return;
		}

		// The first argument is the id of the first offspring, so the crossover yields trees 3 and
		// 4.
		RandomPath rp = new RandomPath(3, OUTDIR, true);
		RandomEdgeMutation rem = new RandomEdgeMutation("network.txt", 0.2f, OUTDIR, true);
		List<EvolutionaryOperator<SpanningTree>> operators = new ArrayList<EvolutionaryOperator<SpanningTree>>();
		operators.add(rp);
		operators.add(rem);
		EvolutionPipeline<SpanningTree> pipeline = new EvolutionPipeline<SpanningTree>(operators);

		// The pipeline runs the operators in list order, so the mutation only ever sees the
		// offspring of the crossover.
		for(SpanningTree t : pipeline.apply(population, new Random()))
			System.out.println("Tree " + t.getId() + ": " + t.getFile());

		// The logs are written only after the pipeline has run, so they cover this single
		// application.
		rp.setLogDir(OUTDIR);
		rem.setLogDir(OUTDIR);
		rp.createLog();
		rem.createLog();
	}

}
