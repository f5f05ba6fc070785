/*
 * Packet of type 1 that names a symbol and a market, followed by an optional list of price steps.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class PriceRequest extends Packet {
	
	private ArrayHolder priceSteps;
	private String symbol;
	private String market;
	private int id;

	public PriceRequest(boolean flag, String subscription, String host, int port) {
		
		super((byte)1, flag);
		this.symbol = subscription;
		this.market = host;
		// The last constructor argument, named port, becomes the request id that write sends.
		this.id = port;
	}
	
	@Override
	public int getId() {
		
		return id;
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		
		out.writeByte(type);
		out.writeInt(id);
		out.writeByte(getFlagByte());
		out.writeUTF(symbol);
		out.writeUTF(market);
		
		short[] steps;
		byte stepType;
		
		if (priceSteps == null) {
			
			// With no price steps, a single zero byte stands for an empty list.
			out.writeByte(0);
		}
		else {
			
			steps = priceSteps.getValues();
			stepType = priceSteps.getKind();
			// The count is written as one byte, so only the low 8 bits of the length go out; the
			// kind byte follows, then each step as a short.
			out.writeByte(steps.length);
			out.writeByte(stepType);
		
			for (int step = 0; step < steps.length; ++step) {
				
				out.writeShort(steps[step]);
			}
		}
	}

	public String toString() {
		
		return "Price Requests: [" + symbol + '(' + id + ")]";
	}
}
