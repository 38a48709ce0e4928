package melbemex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Tool that converts an edge list with arbitrary node names into an edge list of
 * consecutive integer ids.
 *
 */
public class Converter {

	/**
	 * Delimiter of the edge list file. Expressed with regular expression.
	 */
	private static final String EDGELIST_DELIMITER = ",?\\p{javaWhitespace}+";
	/**
	 * The delimiter used in the converted edge list.
	 */
	private static final String DELIMITER = ", ";
	
	/**
	 * {@link HashMap} which contains a mapping node name => converted id.
	 */
	private static HashMap<String, Integer> nodes = new HashMap<String, Integer>();
	/**
	 * Last id handed out; ids start at 1, so after n distinct names this equals n.
	 */
	private static int counter = 0;
	/**
	 * Method to handle the converted ids of the edge list. If the node is already in the edge list,
	 * the saved id is returned. Otherwise it is a new node in the list and it is put into the map
	 * with the next id, starting at 1.
	 * 
	 * @param nodeName original id of the node.
	 * @return id of the node in the converted file.
	 */
	private static int determineId(String nodeName){
		int id;
		if(nodes.containsKey(nodeName)){
			id = nodes.get(nodeName);
		} else {
			// Pre-increment means the first new name gets 1, not 0.
			id = ++counter;
			nodes.put(nodeName, counter);
		}
		return id;
	}
	
	/**
	 * The method takes two arguments: the edge list file and the target file. The method converts
	 * the edge list file to use consecutive ids starting at 1. Self references are discarded.
	 * Multiple edges are allowed. 
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		if(args.length!=2){
			System.err.println("Two arguments expected.\n" +
					"Usage: <command> source file target file");
			return;
		}
		File originalList = new File(args[0]);
		File convertedList = new File(args[1]);
		// Converter rules: two names per line, blank lines skipped, self references dropped,
		// duplicate edges still written.
		int selfRef = 0;int edges = 0; int doubleEdges = 0;
		try (
				Scanner fileScan = new Scanner(originalList);
				FileWriter writer = new FileWriter(convertedList);
				BufferedWriter out = new BufferedWriter(writer)
			) {
			HashMap<Integer, List<Integer>> adjacency = new HashMap<Integer, List<Integer>>();
			while(fileScan.hasNextLine()){
				String line = fileScan.nextLine();
				try (Scanner lineScan = new Scanner(line)) {
					lineScan.useDelimiter(EDGELIST_DELIMITER);
					// Blank lines yield no token and are skipped without error.
					if (lineScan.hasNext()) {
						String first = lineScan.next();
						// A line with one name throws NoSuchElementException here, and so does a
						// line with three names (see the next check). Either ends the whole
						// conversion, though lines already written stay in the target file.
						String second = lineScan.next();
						if(lineScan.hasNext())
							throw new NoSuchElementException();
						int n1 = determineId(first);
						int n2 = determineId(second);
						// Comparing ids rather than names still catches self references, because
						// equal names always map to the same id.
						if(n1==n2){
							selfRef++;
							System.out.println("Self reference: " + first);
						} else {
							// Counts an edge as double only when the reverse direction was already
							// written. Example: "1, 2" then "2, 1" adds one; "1, 2" twice adds
							// none.
							if(adjacency.containsKey(n2) && adjacency.get(n2).contains(n1))
								doubleEdges++;
							if(adjacency.containsKey(n1))
								adjacency.get(n1).add(n2);
							else {
								ArrayList<Integer> dList = new ArrayList<Integer>();
								dList.add(n2);
								adjacency.put(n1, dList);
							}
							out.write(n1 + DELIMITER + n2);
							out.newLine();
							edges++;
						}
					}
				}
			}
		} catch (NoSuchElementException e) {
			System.err.println("Input file does not comply with the format needed for conversion."); 
		} catch (IOException e) {
			System.err.println("Could not access a file.\n" + e.getMessage());
		}
		// Printed even after a format or IO error, so the counts reflect only the lines processed
		// up to that point.
		System.out.println(counter + " nodes have been found and converted.");
		System.out.println(edges + " edges created (" + doubleEdges + " double edges).");
		System.out.println(selfRef + " self references found and discarded.");
	}
}
