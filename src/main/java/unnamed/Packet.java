package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * {@code Packet} is the base of requests that are written to a data stream.
 *
 */
public abstract class Packet {
	
	protected final byte type;
	protected final boolean flag;

	public Packet(byte type, boolean flag) {
		
		this.type = type;
		this.flag = flag;
	}
	
	public byte getType() {
		
		return type;
	}

	public abstract int getId();
	
	public boolean isFlag() {
		
		return flag;
	}
	
	/**
	 * The flag as one byte, 1 or 0, for subclasses that write it with writeByte.
	 */
	public byte getFlagByte() {
		
		return isFlag() ? (byte)0x1 : 0x0;
	}

	public abstract void write(DataOutputStream out) throws IOException;
	
	/**
	 * By default the input is not handled; overrides return true once a handler has taken it.
	 */
	public boolean handleEvent(int reqId, byte status) {
		
		return false;
	}
	
	public boolean handleMessage(Message message) {
			
		return false;
	}
}
