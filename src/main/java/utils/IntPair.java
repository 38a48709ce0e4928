package utils;

import java.util.Objects;

/**
 * Pair of a node id and a second id that may be null, such as the parent id of a root. Equal by
 * value, so pairs can be kept in hash sets.
 */
public class IntPair
{
	private int first;
	private Integer second;

	/**
	 * Leaves first at 0 and second null.
	 */
	public IntPair()
	{
	}

	public IntPair(int first, Integer second)
	{
		this.first = first;
		this.second = second;
	}

	public int getFirst()
	{
		return first;
	}

	public void setFirst(int first)
	{
		this.first = first;
	}

	public Integer getSecond()
	{
		return second;
	}

	public void setSecond(Integer second)
	{
		this.second = second;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof IntPair))
			return false;
		IntPair other = (IntPair) obj;
		// Objects.equals lets two null seconds match, so two roots with the same id are equal.
		return first == other.first && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares, which keeps hash sets consistent.
		return Objects.hash(first, second);
	}
}
