/*
 * Thread-safe bit mask that starts with bit 1 set; bits are ORed in and tested in groups.
 */
package unnamed;

public class FlagSet {
	private int flags = 1;
    
    public synchronized void addFlags(int f) {
                    flags |= f;
    }
    public synchronized boolean hasFlags(int f) {
                    // True only if every bit of f is set: with flags 5, hasFlags(4) holds but
                    // hasFlags(6) does not.
                    return (flags & f) == f;
    }
    public synchronized void clearFlags() {
                    this.flags = 0;
    }
    
    public synchronized boolean isFlag1() {
    	return hasFlags(1);
    }
    
    public synchronized boolean isFlag64() {
    	return hasFlags(64);
    }
    
	public synchronized boolean isFlag2() {
		return hasFlags(2);
	}
	
    public synchronized boolean isFlag4() {
    	return hasFlags(4);
    }
}
