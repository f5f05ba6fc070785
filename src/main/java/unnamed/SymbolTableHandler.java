/*
 * Callback that receives a SymbolTable in addition to status events.
 */
package unnamed;

public interface SymbolTableHandler extends ValueHandler {
	
	public void handle(SymbolTable symbolTable);
}
