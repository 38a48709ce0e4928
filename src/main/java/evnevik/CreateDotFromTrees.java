package evnevik;

import java.io.File;
import java.io.IOException;

import structures.SpanningTree;

import utils.TreeManipulationException;

public class CreateDotFromTrees {

	public static void main(String[] args) {
		// Expects exactly one argument, a directory; every entry in it is read as a tree file.
		if(args.length!=1){
			System.out.println("One argument expected.\n" +
					"Usage: <command> tree folder");
			return;
		}
		File d = new File(args[0]);
		if(!d.isDirectory()){
			System.out.println("Directory needed as argument.");
			return;
		}
		for(File ftree : d.listFiles()){
			try {
				String path = ftree.getCanonicalPath();
				System.out.println(path);
				SpanningTree t = new SpanningTree(path, 1);
				// Only a dot inside the file's own name after its first character is taken as an
				// extension; otherwise (a hidden file such as ".tree", or a dot in a folder name)
				// ".dot" is appended to the full path. Example: "/t/a.txt" becomes "/t/a.dot".
				int lastDotIdx = path.lastIndexOf('.');
				String dotPath = lastDotIdx > path.lastIndexOf(File.separatorChar) + 1 ? 
						(path.substring(0, lastDotIdx) + ".dot") : (path + ".dot");
				System.out.println(lastDotIdx);
				t.exportAsDotFile(dotPath, null);
			} catch (TreeManipulationException e) {
				System.out.println("Could not read tree from file.\n" + e.getMessage());
			} catch (IOException e) {
				System.out.println("Could not retrieve canonical path name of tree file.\n" + e.getMessage());
			}
		}
	}
}
