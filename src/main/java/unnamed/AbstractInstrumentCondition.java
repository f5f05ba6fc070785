/*
 * Holds the Instrument a copyable condition applies to; it stays null until setInstrument is
 * called.
 */
package unnamed;

public abstract class AbstractInstrumentCondition extends AbstractCopyable
{
	private Instrument instrument = null;
	
	public Instrument getInstrument()
	{
		return instrument;
	}
	
	public void setInstrument(Instrument instrument)
	{
		this.instrument = instrument;
	}	
}
