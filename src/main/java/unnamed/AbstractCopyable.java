/*
 * Makes clone() public and abstract, so every concrete subclass must write its own copy.
 */
package unnamed;

public abstract class AbstractCopyable implements Duplicable
{
	@Override
	public abstract Object clone();
}
