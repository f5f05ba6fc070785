/*
 * Packet of type 0x25 that sends an id, a flag and a MapObject, and delegates the object's
 * encoding to MapObjectSerializer. Constructors given no id use -1, and setId lets the id be
 * filled in after construction.
 */
package unnamed;

import com.veldefen.core.alerts.map.impl.MapObject;

import java.io.DataOutputStream;
import java.io.IOException;

public class MapObjectPacket extends Packet {
    
    private int id;
    private final MapObject mapObject;

    public MapObjectPacket() {

        this(-1);
    }

    public MapObjectPacket(int id) {

        // The MapObject is left null here and reaches the serializer unchanged.
        this(id, false, null);
    }

    public MapObjectPacket(MapObject mapObject) {

        this(-1, false, mapObject);
    }

    public MapObjectPacket(int id, boolean flag, MapObject mapObject) {
        
        super((byte) 0x25, flag);
        
        this.id = id;
        this.mapObject = mapObject;
    }

    @Override
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        
        this.id = id;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        
        out.writeByte(type);
        out.writeInt(id);
        // writeBoolean emits 1 or 0, which is the same byte getFlagByte would produce.
        out.writeBoolean(isFlag());
        
        MapObjectSerializer.writeMapObject(out, mapObject);
    }
}
