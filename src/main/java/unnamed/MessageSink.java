/*
 * Receives decoded server messages from the packet handler, with one publish overload per message
 * type. For several types the handler calls it only when the matching pending request does not
 * consume the message.
 */
package unnamed;

/**
 * 接收解析后的服务器消息的监听接口
 */
public interface MessageSink {

    /**
     * 当服务器响应到来时，会调用 publish 方法，
     * 将响应数据传递给监听器。
     */

    void publish(int requestId, byte flag);
    void publish(RangeRequest range);

    /**
     * Called with the alert ids read from a group message.
     */
    void publish(AffectedAlertsResponse response);

    void publish(QuoteTick quote);

    /**
     * Called for close notices, which carry only the request id.
     */
    void publish(CancelRequest cancel);

    void publish(IntPairRequest pair);

    void publish(TypedStringMessage message);

    void publish(GroupListResponse response);

    void publish(DepthListResponse response);

    void publish(MultiListResponse response);

    void publish(HistoryListResponse response);

    void publish(TickListResponse response);

    void publish(SummaryListResponse response);

    void publish(CodedStringMessage message);

    void publish(EntryArrayResponse response);

    void publish(MapObjectResponse response);

    void publish(SeriesData response);

    void publish(SymbolInfo message);

    void publish(SymbolTable dataEntry);

    void publish(RingBufferResponse response);

    /**
     * Receives event lists that no pending request consumed.
     */
    void publish(AlertsResponse graphResponse);

    void publish(KeyValueResponse stringResponse);

    void publish(ServerTriggeredNewsAlertResponse response);

    void publish(ServerTriggeredPriceAlertResponse response);

    void publish(ServerUserActivityResponse response);

    void publish(FieldTableResponse response);
}
