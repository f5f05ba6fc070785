/*
 * Subclass of AlertPushHandler that passes all constructor arguments unchanged to it and sends
 * each published message to QuoteMonitor.onInfoEvent.
 */
package unnamed;

import java.util.concurrent.Executor;

public class DefaultRequest extends AlertPushHandler {
	public DefaultRequest(AppSettings appSettings,
			PacketQueue packetQueue, Executor executor, QuoteSource source,
			String itemsProxy, String quotesProxy, String tradeProxy,
			String historyProxy, String chatProxy) {
		super(appSettings, packetQueue, executor, source, itemsProxy, quotesProxy,
				tradeProxy, historyProxy, chatProxy);
	}

	@Override
	public void publish(CodedStringMessage message) {
		// The inherited publish is not called, so only QuoteMonitor receives the message.
		QuoteMonitor.onInfoEvent(message);
	}
}
