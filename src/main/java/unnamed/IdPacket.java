/*
 * Packet of type 5 whose body is only its id, so write emits exactly five bytes: the type byte and
 * then a four-byte int.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class IdPacket extends Packet {
	
	private int id;

	public IdPacket(int id) {
		
		super((byte)0x5, false);
		this.id = id;
	}
	
	@Override
	public int getId() {
		
		return id;
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		
		out.writeByte(type);
		out.writeInt(id);
	}	
}
