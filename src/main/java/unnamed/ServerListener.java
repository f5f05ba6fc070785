/*
 * Contract to connect with a symbol table handler, report status and close.
 */
package unnamed;

public interface ServerListener {
    int connect(String host, String path, int port, SymbolTableHandler handler);

    void onStatus(int status, boolean connected);

    void close();
}
