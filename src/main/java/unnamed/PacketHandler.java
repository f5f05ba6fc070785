/*
 * Decodes the bodies of server messages, one method per message type. Each method reads its fields
 * from the protocol stream in a fixed order and builds a response object. Records built for a
 * request id are kept in recordsById, where a newer record replaces the older one, and later
 * updates and quotes are appended to those stored records. The pending request for an id comes
 * from the packet queue: where a handler offers it the message, handleMessage returning true keeps
 * the message from the listener, and otherwise the listener gets it. Batch entries in the queue
 * redirect snapshots, updates and removals to their target request id.
 */
package unnamed;

import com.veldefen.core.alerts.map.impl.MapObject;
import com.veldefen.ui.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;

class PacketHandler {
    /**
     * Supplies the ring buffer capacity, the series length and the mode that decides whether
     * symbol tables are published at once.
     */
    private final SessionContext context;
    private final MessageSink listener;
    /**
     * Holds the latest record per request id. Several record types share this map, so each typed
     * getter casts whatever is stored.
     */
    private Hashtable<Integer, Message> recordsById;
    /**
     * Source of the pending request for an id (takeMessage, peekMessage). It also holds batch
     * requests that map an id onto a target id.
     */
    private final PacketQueue store;
    /**
     * Collects symbol tables in mode 2 instead of publishing them. Because it is a set, a table
     * that is updated repeatedly appears only once.
     */
    public final HashSet<SymbolTable> dirtyRecords = new HashSet<>();
    /**
     * Set to true by handleReady on status 1 or by setReady. Within this class only setReady can
     * set it back to false.
     */
    private boolean ready;

    public boolean isReady() {
        return this.ready;
    }
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public MessageSink getListener() {
        return this.listener;
    }

    PacketHandler(SessionContext context, MessageSink listener, PacketQueue store) {
        this.context = context;
        this.listener = listener;
        this.recordsById = new Hashtable<>();
        this.store = store;

        this.ready = false;
    }

    // US 区域格式化器，保留两位小数，不分组
    private static NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    static {
        // With these settings, 1234.5 formats as 1234.50.
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
    }

    /**
     * 根据 requestId 获取对应的数据记录
     */
    private SeriesData getTrackRecord(int requestId) {
        // Returns null when no record is stored for the id.
        return (SeriesData) this.recordsById.get(requestId);
    }

    /**
     * 根据 requestId 获取 SymbolTable 记录，类型不符时返回 null
     */
    private SymbolTable getRecord(int requestId) {
        try {
            // If a record of another type is stored, the cast throws. The exception is caught so
            // the caller gets null, and handleSymbol then creates a fresh table.
            return (SymbolTable) this.recordsById.get(requestId);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 根据 requestId 获取滚动缓冲区响应数据
     */
    private RingBufferResponse getSeries(int requestId) {
        // Returns null when no record is stored; handleUpdate then drops the update.
        return (RingBufferResponse) this.recordsById.get(requestId);
    }

    /**
     * 从记录集合中移除指定 requestId 的记录
     */
    public void removeRecord(int requestId) {
        // Removes only the stored record; the packet queue is not touched.
        this.recordsById.remove(Integer.valueOf(requestId));
    }


    /**
     * 读取条目列表，先交给对应请求处理，未处理时发布给监听器
     */
    void readEvents(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();                  // 读取请求ID
        short count = protocol.readShort();                    // 读取数据条目数量
        SymbolInfo[] entries = new SymbolInfo[count];
        // The label comes from the pending request and is resolved before the entries are read.
        // Every entry carries the same request id and label, and the label is "n/a" when no
        // labelled request is pending.
        String label = this.lookupName(requestId);
        for (int i = 0; i < count; i++) {
            boolean flag = protocol.readBoolean();
            int id = protocol.readInt();
            String description = protocol.readString();
            String value = protocol.readString();
            entries[i] = new SymbolInfo(flag, id, description, value, requestId, label);
        }
        AlertsResponse graphResponse = new AlertsResponse(entries, requestId);
        // The pending request gets the first chance at the list. The listener sees it only when
        // there is no request or handleMessage returns false. Unlike a snapshot, this list is not
        // stored in recordsById.
        Packet request = this.lookupRegistry(requestId);
        if (request == null || !request.handleMessage(graphResponse))
            this.listener.publish(graphResponse);
    }


    /**
     * 读取字段定义（压缩块）
     */
    void readSchema(ProtocolInputStream protocol) throws IOException {
        // Everything from the request id to the last field is read through the decompressing
        // stream. The end call must therefore follow the last field, before any plain data is
        // read.
        protocol.beginCompressedBlock();
        int requestId = protocol.readInt();
        // A negative count fails with IOException. The list grows per field read rather than being
        // sized from the declared count.
        int fieldCount = checkCount(protocol.readInt());
        ArrayList<FieldDescriptor> fieldList = new ArrayList<>();
        for (int i = 0; i < fieldCount; i++) {
            String name = protocol.readString();
            String data = protocol.readString();
            byte type = protocol.readByte();
            fieldList.add(new FieldDescriptor(name, data, type));
        }
        protocol.endCompressedBlock();
        FieldDescriptor[] fields = fieldList.toArray(new FieldDescriptor[0]);
        EntryArrayResponse response = new EntryArrayResponse(requestId, fields);
        // The schema replaces any stored record for the id. It is published even when a request
        // was pending, because the request that swapRecord returns is ignored.
        this.swapRecord(response, requestId);
        this.listener.publish(response);
    }


    /**
     * 处理带状态码的通知消息
     */
    void handleNotice(ProtocolInputStream protocol) throws IOException {
        byte state = protocol.readByte();
        String message = protocol.readString();
        this.listener.publish(new CodedStringMessage(state, message));
    }


    /**
     * 处理请求的移除通知
     */
    void handleRemove(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        byte extra = protocol.readByte();
        // Nothing happens when no request is pending, or when the request handles the event itself
        // (handleEvent returns true).
        Packet request = this.lookupRegistry(requestId);
        if (request != null && !request.handleEvent(requestId, extra)) {
            // For a batch, onRemoved runs first. If entries remain, the combined buffer is stored
            // under the batch's target id and nothing is published. Only a finished batch with no
            // entries reports the removal, under the target id. A batch that has no entries and is
            // not done reports nothing.
            if (this.store.hasResponse(requestId)) {
                BatchRequest batchRequest = this.store.getResponse(requestId);
                batchRequest.onRemoved();
                if (batchRequest.hasEntries()) {
                    this.swapRecord(batchRequest.toResponse(), batchRequest.requestId);
                } else if (batchRequest.isDone()) {
                    this.listener.publish(batchRequest.requestId, extra);
                }
                return;
            }
            // A plain request reports the removal under its own id, together with the extra byte.
            this.listener.publish(requestId, extra);
        }
    }

    /**
     * 读取 UTF-8 字符串数据（压缩块）
     */
    void handleText(ProtocolInputStream protocol) throws IOException {
        protocol.beginCompressedBlock();
        int reqId = protocol.readInt();
        // A negative length fails before any bytes are read. readBytes reads in chunks, so memory
        // grows only with the bytes actually received.
        int length = checkCount(protocol.readInt());
        byte[] stringBytes = readBytes(protocol, length);
        // Decoded as standard UTF-8, not the modified UTF-8 that readString uses.
        String strValue = new String(stringBytes, "UTF-8");

        protocol.endCompressedBlock();

        KeyValueResponse strMessage = new KeyValueResponse(strValue, reqId);
        // The text replaces the stored record, and the request returned by the swap gets the first
        // chance at it.
        Packet request = this.swapRecord(strMessage, reqId);
        if (request == null || !request.handleMessage(strMessage)) {
            this.listener.publish(strMessage);
        }
    }

    /**
     * 处理单条更新，追加到对应的序列
     */
    void handleUpdate(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        boolean flag = protocol.readBoolean();
        int id = protocol.readInt();
        String description = protocol.readString();
        String value = protocol.readString();
        // The label is looked up under the id as received, before the batch remapping below.
        String label = this.lookupName(requestId);

        // 批量请求的更新归到其目标请求
        if (this.store.hasResponse(requestId)) {
            requestId = this.store.getResponse(requestId).requestId;
        }

        SymbolInfo graphPoint = new SymbolInfo(flag, id, description, value, requestId, label);
        RingBufferResponse graphResponse = this.getSeries(requestId);
        // If no ring buffer is stored for the possibly remapped id, the update is dropped. Its
        // fields were already consumed, so the stream stays aligned.
        if (graphResponse == null) {
            return;
        }
        graphResponse.add(graphPoint);
        this.listener.publish(graphPoint);
    }

    /**
     * Reads a full entry list, compressed when the leading boolean says so, and stores it as a
     * ring buffer sized by the session's buffer capacity.
     */
    void handleSnapshot(ProtocolInputStream protocol) throws IOException {
        boolean flag = protocol.readBoolean();

        if (flag) {
            protocol.beginCompressedBlock();
        }

        int requestId = protocol.readInt();
        short count = protocol.readShort();
        SymbolInfo[] entries = new SymbolInfo[count];
        String label = this.lookupName(requestId);
        for (int i = 0; i < count; i++) {
            boolean entryFlag = protocol.readBoolean();
            int id = protocol.readInt();
            String description = protocol.readString();
            String value = protocol.readString();
            entries[i] = new SymbolInfo(entryFlag, id, description, value, requestId, label);
        }
        if (flag) {
            protocol.endCompressedBlock();
        }
        RingBufferResponse response = new RingBufferResponse(entries, this.context.getBufferCapacity(), requestId);
        // When the id belongs to a batch, the entries are merged into that batch. The combined
        // buffer, not the snapshot, is then stored and published under the batch's target id.
        if (this.store.hasResponse(requestId)) {
            BatchRequest batch = this.store.getResponse(requestId);
            batch.addEntries(entries);
            RingBufferResponse combined = batch.toResponse();
            this.swapRecord(combined, batch.requestId);
            response = combined;
        } else {
            this.swapRecord(response, requestId);
        }

        this.listener.publish(response);
    }


    /**
     * Reads a multi-series record. Each series has an attribute id, followed either by numPoints
     * strings for a text attribute, or by a precision byte and numPoints delta-coded values for a
     * numeric one.
     */
    void handleMonitorValues(ProtocolInputStream protocol)
            throws IOException {
        boolean isCompressed = protocol.readBoolean();
        if (isCompressed)
            protocol.beginCompressedBlock();

        int requestID = protocol.readInt();
        BaseApplication.logDebug("we received a monitor char response for the reqID " + requestID);
        SeriesData response = new SeriesData(requestID, this.context.getSeriesLength());


        // The point count is unsigned, from 0 to 65535, and the series count runs from 0 to 255.
        // Every series has the same number of points.
        int numPoints = protocol.readUnsignedShort();
        int numSeries = protocol.readUnsignedByte();
        int precision;


        for (int seriesIdx = 0; seriesIdx < numSeries; seriesIdx++) {
            short id = protocol.readShort();
            // classifyAttribute returns only 1 or 2, so each series takes exactly one of the two
            // branches below.
            byte typeInfo = classifyAttribute(id);

            if (typeInfo == 2) {//Text
                String[] seriesData = new String[numPoints];
                for (int i = 0; i < seriesData.length; i++)
                    seriesData[i] = protocol.readUTF();

                response.setStrings(id, seriesData);

            } else if (typeInfo == 1) {//Numeric
                double[] values = new double[numPoints];
                precision = protocol.readUnsignedByte();
                DoubleCodec.readDoubles(values, precision, protocol);

                response.setSeries(id, values);
                // setPrecision is called once per numeric series, so the record keeps the
                // precision of the last numeric series.
                response.setPrecision(precision);
            }
        }


        if (isCompressed)
            protocol.endCompressedBlock();

        // The record is stored before publishing so that later quotes for this id find it through
        // getTrackRecord.
        this.swapRecord(response, requestID);
        this.listener.publish(response);

    }


    /**
     * 处理行情明细，按属性码读取各字段
     */
    void handleDetails(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        QuoteTick quote = new QuoteTick(requestId);
        quote.sequence = protocol.readInt();
        // Each attribute is a tag byte followed by its value. Tags 100 to 106 carry doubles, and
        // tags 107 and 108 carry strings.
        byte attributeCount = protocol.readByte();

        for (int i = 0; i < attributeCount; i++) {
            switch (protocol.readByte()) {
                case 100:
                    quote.timestamp = protocol.readDouble();
                    break;
                case 101:
                    quote.bid = protocol.readDouble();
                    break;
                case 102:
                    quote.ask = protocol.readDouble();
                    break;
                case 103:
                    quote.last = protocol.readDouble();
                    break;
                case 104:
                    quote.price = protocol.readDouble();
                    break;
                case 105:
                    quote.volume = protocol.readDouble();
                    break;
                case 106:
                    quote.dayHigh = protocol.readDouble();
                    break;
                case 107:
                    quote.source = protocol.readUTF();
                    break;
                case 108:
                    quote.market = protocol.readUTF();
                    break;
                default:
                    // An unknown tag is taken to carry a double. Its 8 bytes are read and dropped
                    // so the stream stays aligned.
                    protocol.readDouble();
            }
        }

        // All attributes are consumed before the lookup. A quote for an id with no stored series
        // is therefore dropped without disturbing the stream.
        SeriesData response = this.getTrackRecord(requestId);
        if (response == null)
            return;
        response.addQuote(quote);

        // 未收到时间戳时使用序号
        if (Double.isNaN(quote.timestamp)) {
            // For example, sequence 42 gives timestamp 42.0. This fallback runs after addQuote and
            // before publishing.
            quote.timestamp = quote.sequence;
        }

        this.listener.publish(quote);
    }


    /**
     * 处理就绪消息，状态为 1 时标记为就绪
     */
    void handleReady(ProtocolInputStream protocol) throws IOException {
        byte isReady = protocol.readByte();
        // Any other status leaves ready as it was, and the message is published either way.
        if (isReady == 1)
            this.ready = true;

        String message = protocol.readString();
        TypedStringMessage readyMessage = new TypedStringMessage(isReady, message);

        this.listener.publish(readyMessage);
    }


    /**
     * 处理代码数据，更新或创建代码相关数据记录
     */
    void handleSymbol(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        // When the record is missing or of another type, a new table is created and stored,
        // replacing whatever was under the id.
        SymbolTable record = this.getRecord(requestId);
        Packet request;
        if (record == null) {
            record = new SymbolTable(requestId);
            request = this.swapRecord(record, requestId);
        } else {
            // For an existing table, the names read below are added to it in place.
            request = this.lookupRegistry(requestId);
        }

        int idCount = protocol.readUnsignedShort();

        // 读取 ID 及对应名称
        short[] inviewIds = new short[idCount];
        for (int i = 0; i < idCount; i++) {
            short inviewId = protocol.readShort();
            String inviewName = protocol.readString();
            record.addName(inviewId, inviewName);
            inviewIds[i] = inviewId;
        }
        // The id list replaces the table's previous list, while names accumulate through addName.
        record.setSymbolIds(inviewIds);

        // In mode 2 the table is queued in dirtyRecords and is not published here. The pending
        // request still receives it, but its answer is ignored. In other modes the listener sees
        // the table only when no request consumed it.
        if (this.context.getMode() == 2) {
            //delayed handling
            this.dirtyRecords.add(record);
            if (request != null)
                request.handleMessage(record);
        } else if (request == null || !request.handleMessage(record)) {
            this.listener.publish(record);
        }

    }

    /**
     * 处理区间数据
     */
    void handleLevel(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        int rangeStart = protocol.readInt();
        int rangeEnd = protocol.readInt();
        // The lookup result is unused, but the takeMessage call on the queue still happens before
        // publishing.
        this.lookupRegistry(requestId);
        RangeRequest range = new RangeRequest(requestId, rangeStart, rangeEnd);
        this.listener.publish(range);
    }

    /**
     * 处理请求 ID 与一个整数值
     */
    void handleTick(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        int value = protocol.readInt();

        // No queue lookup is made for this message type.
        IntPairRequest pair = new IntPairRequest(requestId, value);
        this.listener.publish(pair);
    }

    /**
     * 处理条目列表
     */
    void handleChain(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        // A count of zero or less yields an empty list, since the loop does not run.
        int count = protocol.readInt();

        DepthListResponse response = new DepthListResponse(requestId);

        GeneralMappedWrapper entry;
        for (int i = 0; i < count; ++i) {
            entry = new GeneralMappedWrapper();
            // Each wrapper reads its own fields, so GeneralMappedWrapper.readFrom defines the item
            // layout.
            entry.readFrom(protocol);
            response.addItem(entry);
        }

        this.lookupRegistry(requestId);
        this.listener.publish(response);
    }

    /**
     * Uses the same layout as handleChain but builds a TickListResponse.
     */
    void handleAlerts(ProtocolInputStream protocol)
            throws IOException {
        int requestId = protocol.readInt();

        int count = protocol.readInt();
        GeneralMappedWrapper entry;
        TickListResponse response = new TickListResponse(requestId);
        for (int i = 0; i < count; ++i) {
            entry = new GeneralMappedWrapper();
            entry.readFrom(protocol);
            response.addItem(entry);
        }

        this.lookupRegistry(requestId);
        this.listener.publish(response);
    }

    /**
     * Uses the same item-list layout again and builds a HistoryListResponse.
     */
    void handleBasket(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        int count = protocol.readInt();
        HistoryListResponse response = new HistoryListResponse(requestId);
        GeneralMappedWrapper entry;
        for (int i = 0; i < count; ++i) {
            entry = new GeneralMappedWrapper();
            entry.readFrom(protocol);
            response.addItem(entry);
        }

        this.lookupRegistry(requestId);
        this.listener.publish(response);
    }

    void handleGroup(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        int count = checkCount(protocol.readInt());
        // The array starts at no more than 1024 ints and doubles as ids arrive, capped at count,
        // so a large declared count is not allocated before its data is read. For count 3000, the
        // size goes 1024, then 2048 at index 1024, then 3000 at index 2048.
        int[] alertIds = new int[Math.min(count, 1024)];
        for (int i = 0; i < count; ++i) {
            if (i == alertIds.length) {
                alertIds = Arrays.copyOf(alertIds, (int) Math.min((long) count, 2L * i));
            }
            alertIds[i] = protocol.readInt();
        }

        // With count 0, the response carries an empty array.
        AffectedAlertsResponse response = new AffectedAlertsResponse(requestId, alertIds);
        this.lookupRegistry(requestId);
        this.listener.publish(response);
    }

    void handleClose(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();

        CancelRequest cancel = new CancelRequest(requestId);
        this.lookupRegistry(requestId);
        this.listener.publish(cancel);
    }

    void handleInfo(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        // The request is looked up before the four strings are read. The item goes only to that
        // request and is never published, so it is discarded when no request is pending.
        Packet newsRequest = this.lookupRegistry(requestId);

        String part1 = protocol.readUTF();
        String part2 = protocol.readUTF();
        String part3 = protocol.readUTF();
        String part4 = protocol.readUTF();

        NewsDetailItem item = new NewsDetailItem(requestId, part1, part2, part3, part4);
        if (newsRequest != null)
            newsRequest.handleMessage(item);
    }

    void handleMapUpdate(ProtocolInputStream protocol) throws IOException {
        boolean compressed = protocol.readBoolean();
        if (compressed) {
            protocol.beginCompressedBlock();
        }

        int requestId = protocol.readInt();
        // When the flag is set, the map object is read inside the compressed section. The flag is
        // also passed on in the response.
        MapObject mapObject = MapObjectSerializer.readMapObject(protocol);
        if (compressed) {
            protocol.endCompressedBlock();
        }

        MapObjectResponse response = new MapObjectResponse(requestId, mapObject, compressed);
        this.lookupRegistry(requestId);
        this.listener.publish(response);
    }

    /**
     * Uses the same item-list layout as handleChain and builds a SummaryListResponse.
     */
    void handleBatch(ProtocolInputStream protocol)
            throws IOException {
        GeneralMappedWrapper entry;
        int requestId = protocol.readInt();

        int count = protocol.readInt();

        SummaryListResponse response = new SummaryListResponse(requestId);

        for (int i = 0; i < count; ++i) {
            entry = new GeneralMappedWrapper();
            entry.readFrom(protocol);
            response.addItem(entry);
        }

        this.lookupRegistry(requestId);
        this.listener.publish(response);
    }


    void handleCatalog(ProtocolInputStream protocol)
            throws IOException {

        int requestId = protocol.readInt();
        MultiListResponse response = new MultiListResponse(requestId);

        // type 1
        int count = protocol.readInt();
        // Three sections follow, each with its own int count. Section items hold a long id plus
        // four strings, then three strings, then two strings.
        long itemId;
        String part1;
        String part2;
        String part3;
        String part4;
        for (int i = 0; i < count; ++i) {
            itemId = protocol.readLong();

            part1 = protocol.readUTF();
            part2 = protocol.readUTF();
            part3 = protocol.readUTF();
            part4 = protocol.readUTF();

            response.addSymbol(new CatalogItemA(itemId, part1, part2, part3, part4));
        }

        // type 2
        count = protocol.readInt();

        for (int i = 0; i < count; ++i) {
            itemId = protocol.readLong();

            part1 = protocol.readUTF();
            part2 = protocol.readUTF();
            part3 = protocol.readUTF();

            response.addDetail(new CatalogItemB(itemId, part1, part2, part3));
        }


        // type 3
        count = protocol.readInt();

        for (int i = 0; i < count; ++i) {
            itemId = protocol.readLong();

            part1 = protocol.readUTF();
            part2 = protocol.readUTF();

            response.addUpdate(new CatalogItemC(itemId, part1, part2));
        }

        this.lookupRegistry(requestId);
        this.listener.publish(response);
    }

    void handleMetadata(ProtocolInputStream protocol)
            throws IOException {
        int requestId = protocol.readInt();
        boolean withEntries = protocol.readBoolean();
        boolean withAttributes = protocol.readBoolean();

        // Both flags apply to every group. With attributes, a byte-keyed string map follows each
        // name. With entries, an int count and that many records follow. When both are set, the
        // attributes come first.
        GroupListResponse response = new GroupListResponse(requestId, withEntries, withAttributes);
        int groupCount = protocol.readInt();

        GroupListResponse.GroupEntry group;
        for (int i = 0; i < groupCount; ++i) {
            String name = protocol.readUTF();
            group = new GroupListResponse.GroupEntry(name);

            if (withAttributes) {
                group.setAttributes(this.readByteMap(protocol));
            }

            if (withEntries) {
                int entryCount = protocol.readInt();
                ArrayList<AlertBean> entries = new ArrayList<>();

                for (int j = 0; j < entryCount; ++j) {
                    AlertBean entry = this.readRecordEntry(protocol);
                    entries.add(entry);
                }

                group.setEntries(entries);
            }

            response.addGroup(group);
        }

        this.lookupRegistry(requestId);
        this.listener.publish(response);
    }

    private HashMap<Byte, String> readByteMap(DataInputStream stream) throws IOException {
        // Reads up to 255 pairs; a repeated key keeps the later value.
        int count = stream.readUnsignedByte();
        HashMap<Byte, String> map = new HashMap<>();

        for (int i = 0; i < count; ++i) {
            byte key = stream.readByte();
            String value = stream.readUTF();
            map.put(key, value);
        }

        return map;
    }

    private AlertBean readRecordEntry(DataInputStream stream) throws IOException {
        int id = stream.readInt();
        String label = stream.readUTF();
        int kind = stream.readInt();
        String column1 = stream.readUTF();
        String column2 = stream.readUTF();
        String column3 = stream.readUTF();
        String column4 = stream.readUTF();
        String column5 = stream.readUTF();
        String column6 = stream.readUTF();
        String column7 = stream.readUTF();
        String column8 = stream.readUTF();
        String column9 = stream.readUTF();
        String column10 = stream.readUTF();
        String column11 = stream.readUTF();
        String column12 = stream.readUTF();
        String column13 = stream.readUTF();
        long longValue = stream.readLong();
        // The trailing string is read last but passed as the second constructor argument, and the
        // final argument is always an empty string.
        String trailing = stream.readUTF();

        return new AlertBean(id, trailing, label, kind, column1, column2, column3, column4, column5, column6,
                column7, column8, column9, column10, column11, column12, column13, longValue, "");
    }

    void handleLabel(ProtocolInputStream protocol)
            throws IOException {
        // The leading int is read and discarded; only the alert id and the new name are passed on.
        protocol.readInt();
        int alertId = protocol.readInt();
        String newAlertName = protocol.readUTF();

        ServerTriggeredNewsAlertResponse response = new ServerTriggeredNewsAlertResponse(alertId, newAlertName);
        this.listener.publish(response);

    }

    void handleRate(ProtocolInputStream protocol)
            throws IOException {
        // As in handleLabel, the leading int is skipped.
        protocol.readInt();
        int alertId = protocol.readInt();
        double value = protocol.readDouble();

        ServerTriggeredPriceAlertResponse response = new ServerTriggeredPriceAlertResponse(alertId, value);
        this.listener.publish(response);

    }

    /**
     * Fetches the pending request from the queue, then replaces the stored record for the id, and
     * returns that request. The caller decides whether the request sees the message.
     */
    private Packet swapRecord(Message record, int requestId) {
        Packet previous = this.lookupRegistry(requestId);
        this.recordsById.put(requestId, record);
        return previous;
    }

    /**
     * Goes through takeMessage. Handlers that ignore the result still make this call.
     */
    private Packet lookupRegistry(int requestId) {
        return this.store.takeMessage(requestId);
    }

    /**
     * Rejects a negative count read from the wire with IOException; zero passes.
     */
    private static int checkCount(int count) throws IOException {
        if (count < 0) {
            throw new IOException("Invalid count: " + count);
        }
        return count;
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192, growing the output as data arrives.
     * readFully throws EOFException if the stream ends early, and length 0 yields an empty array.
     */
    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            stream.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Uses peekMessage rather than takeMessage. Only request types 3 and 10 supply a label; any
     * other type, or no request at all, gives "n/a".
     */
    private String lookupName(int requestId) {
        Packet request = this.store.peekMessage(requestId);
        if (request != null) {
            if (request.getType() == 3) {
                return ((LabelPacket) request).getLabel();
            }

            if (request.getType() == 10) {
                return ((AlertSetPacket) request).getLabel();
            }
        }

        return "n/a";
    }

    /**
     * The kind byte decides what follows. Kind 5 reads a double and builds a price response, and
     * kind 4 reads a string and builds a news response. Any other kind reads nothing more and
     * builds an activity response, the only branch that keeps the request id.
     */
    void handleValueEvent(ProtocolInputStream protocol) throws IOException {
        int requestId = protocol.readInt();
        String name = protocol.readUTF();
        int alertId = protocol.readInt();
        byte kind = protocol.readByte();

        ServerTriggeredPriceAlertResponse priceResponse;
        if (kind == 5) {
            double value = protocol.readDouble();
            priceResponse = new ServerTriggeredPriceAlertResponse(name, alertId, value);
            this.listener.publish(priceResponse);
        } else if (kind == 4) {
            String text = protocol.readUTF();
            ServerTriggeredNewsAlertResponse newsResponse = new ServerTriggeredNewsAlertResponse(name, alertId, text);
            this.listener.publish(newsResponse);
        } else {
            ServerUserActivityResponse activityResponse = new ServerUserActivityResponse(requestId, name, alertId, kind);
            this.listener.publish(activityResponse);
        }

    }

    // 107 和 108 为文本列，其余为数值列
    private static final byte classifyAttribute(short attributeId) {
        switch (attributeId) {
            case 107:
            case 108:
            {
                return 2;
            }
            default: {
                return 1;
            }
        }
    }

}
