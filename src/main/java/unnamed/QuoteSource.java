package unnamed;

/**
 * Hands out increasing ids, for example the type ids of new quote symbols, the ids of views made
 * in code and the request ids of a server connection.
 */
public interface QuoteSource {

    int nextValue();
}
