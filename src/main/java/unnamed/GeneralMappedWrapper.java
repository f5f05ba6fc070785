/*
 * Holds a type code and a map of string parameters keyed by byte. The map is filled either by
 * putParameter or by readFrom decoding a DataInputStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

public class GeneralMappedWrapper
{

    //
    // Instance fields
    //

    private int wrapperType;
    private HashMap<Byte, String> parameters;

    /**
     * @return the parameters
     */
    public HashMap<Byte, String> getParameters()
    {
        return parameters;
    }

    /**
     * Add parameter.
     *
     * @param key   key of parameter
     * @param value value
     */
    public void putParameter(byte key, String value)
    {
        // Null and empty values are skipped, so a key is stored only with a non-empty string. A
        // repeated key overwrites the earlier value.
        if (value != null && value.length() > 0)
            this.parameters.put(key, value);
    }

    /**
     * Contructor.
     */
    public GeneralMappedWrapper()
    {
        this.parameters = new HashMap<Byte, String>();
        // -1 stays until readFrom runs, because readFrom stores an unsigned byte in 0..255.
        wrapperType = -1;
    }

    @Override
    public String toString()
    {
        return "GeneralMappedWrapper [wrapperType=" + wrapperType + ", parameters=" + parameters + "]\n";
    }

    public void readFrom(DataInputStream in) throws IOException
    {
        this.wrapperType = in.readUnsignedByte();
        // The layout is an unsigned type byte, an unsigned count (0..255), then count pairs of a
        // signed key byte and a writeUTF string. Unlike putParameter, this stores empty strings
        // and keeps any entries already present.
        int size = in.readUnsignedByte();

        for (int index = 0; index < size; index++)
        {
            this.parameters.put(Byte.valueOf(in.readByte()), in.readUTF());
        }
    }
}
