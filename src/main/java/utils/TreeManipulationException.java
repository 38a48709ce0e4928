/*
 * Checked exception that carries only a message; SpanningTree throws it when building, rerooting
 * or adding nodes fails.
 */
package utils;

public class TreeManipulationException extends Exception
{
	private static final long serialVersionUID = 2966300168312855018L;

	public TreeManipulationException(String msg)
	{
		super(msg);
	}
}
