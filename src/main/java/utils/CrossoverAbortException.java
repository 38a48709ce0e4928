/*
 * Unchecked exception that carries only a message, so methods that throw it need not declare it.
 */
package utils;

public class CrossoverAbortException extends RuntimeException
{

	private static final long serialVersionUID = 5932482369884669324L;

	public CrossoverAbortException(String msg)
	{
		super(msg);
	}
}
