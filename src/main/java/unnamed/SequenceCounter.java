package unnamed;

public class SequenceCounter implements QuoteSource {

	private int value;

	public SequenceCounter() {
		this(1);
	}

	public SequenceCounter(final int startValue) {
		// Stored one lower so the first nextValue() returns startValue. The value wraps on overflow.
		value = startValue - 1;
	}

	@Override
	public final synchronized int nextValue() {
		return ++value;
	}

}
