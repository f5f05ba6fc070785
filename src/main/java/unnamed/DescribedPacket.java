/*
 * NamedPacket with type 2 and the flag set, sending params as its code.
 */
package unnamed;

public class DescribedPacket extends NamedPacket {

	public DescribedPacket(String name, String desc, int params, int port, int id) {
		
		super((byte)2, true, name, desc, params, port, id);
	}
}
