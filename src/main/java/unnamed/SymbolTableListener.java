/*
 * Listener that receives a SymbolTable in addition to status events.
 */
package unnamed;

public interface SymbolTableListener extends ValueHandler {
	
	public void handle(SymbolTable symbolTable);
}
