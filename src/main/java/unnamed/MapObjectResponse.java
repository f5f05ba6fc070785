/*
 * Reply of type 34 holding a request id, a MapObject and a compression preference, all fixed at
 * construction.
 */
package unnamed;

import com.veldefen.core.alerts.map.impl.MapObject;

public class MapObjectResponse extends Message {
    
    private final int requestId;
    private final MapObject data;
    private final boolean preferCompression;

    public MapObjectResponse(int requestId, MapObject data, boolean preferCompression) {

        super((byte) 34);

        this.requestId = requestId;
        this.data = data;
        this.preferCompression = preferCompression;
    }

    public MapObject getData() {
        return data;
    }

    public int getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        // The data part of this text comes from MapObject's own toString.
        return "MapObjectResponse [requestId=" + requestId + ", data=" + data + ", preferCompression=" + preferCompression + "]";
    }
}
