/*
 * Extends StreamingClient and acts as its own MessageSink, and every publish overload here has an
 * empty body, so each message handed to it is dropped. This suits callers that only need to open a
 * connection and see whether it holds. MainServerTask creates one per loop iteration, starts it
 * with its listener, waits for a result, and always disconnects it afterwards.
 */
package unnamed;

import java.util.concurrent.Executor;

public class ServerConnection extends StreamingClient implements MessageSink {

	/**
	 * Creates a new instance.
	 *
	 * @param requestfeed
	 *            the requests.
	 * @param executor
	 *            the thread pool.
	 * @param path
	 *            the service path.
	 * @param password
	 *            the password.
	 */
	public ServerConnection(PacketQueue requestfeed, Executor executor,
			String host, String url, String path, String userName,
			String password) {
		// All connection settings go to StreamingClient unchanged, and this class keeps no fields
		// of its own.
		super(requestfeed, executor, host, url, path, userName, password);
	}

	@Override
	protected MessageSink createStateFactory() {
		// Returning this avoids a separate sink object, so whatever the base client passes to the
		// sink it gets here reaches the empty publish methods below.
		return this;
	}

	@Override
	public void publish(int type, byte value) {
	}
	
	@Override
	public void publish(RangeRequest message) {
	}
	
	@Override
	public void publish(AffectedAlertsResponse message) {
	}
	
	@Override
	public void publish(QuoteTick message) {			
	}
	
	@Override
	public void publish(CancelRequest message) {
	}
	
	@Override
	public void publish(IntPairRequest message) {
	}
	
	@Override
	public void publish(TypedStringMessage message) {
	}
	
	@Override
	public void publish(GroupListResponse message) {		
	}
	
	@Override
	public void publish(DepthListResponse message) {			
	}
	
	@Override
	public void publish(MultiListResponse message) {
	}
	
	@Override
	public void publish(HistoryListResponse message) {
	}
	
	@Override
	public void publish(TickListResponse message) {		
	}
	
	@Override
	public void publish(SummaryListResponse message) {
	}
	
	@Override
	public void publish(CodedStringMessage message) {
	}
	
	@Override
	public void publish(EntryArrayResponse message) {
	}
	
	@Override
	public void publish(MapObjectResponse message) {
	}
	
	@Override
	public void publish(SeriesData message) {
	}
	
	@Override
	public void publish(SymbolInfo message) {
	}
	
	@Override
	public void publish(SymbolTable message) {
	}
	
	@Override
	public void publish(RingBufferResponse message) {
	}
	
	@Override
	public void publish(AlertsResponse message) {
	}
	
	@Override
	public void publish(KeyValueResponse message) {
	}
	
	@Override
	public void publish(ServerTriggeredNewsAlertResponse message) {
	}
	
	@Override
	public void publish(ServerTriggeredPriceAlertResponse message) {
	}
	
	@Override
	public void publish(ServerUserActivityResponse message) {
	}

	@Override
	public void publish(FieldTableResponse message) {
	}
}
