/*
 * Checked exception that carries only a message; SpanningTree catches it from parent links and
 * rethrows it wrapped.
 */
package utils;

public class NodeRelationException extends Exception
{
	private static final long serialVersionUID = 7933671086557899961L;

	public NodeRelationException(String msg)
	{
		super(msg);
	}
}
