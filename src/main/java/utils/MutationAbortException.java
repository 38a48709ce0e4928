/*
 * Unchecked exception that carries only a message, so no throws clause is needed.
 */
package utils;

public class MutationAbortException extends RuntimeException
{
	private static final long serialVersionUID = -6691515098798394702L;

	public MutationAbortException(String msg)
	{
		super(msg);
	}
}
