/*
 * Holds one schema field's name, its type text and its kind byte, as the schema reader reads them.
 */
package unnamed;

public class FieldDescriptor
{    public String name;
    public String type;
    public byte kind;

    public FieldDescriptor(String name, String type, byte kind)
    {
        this.name = name;
        this.type = type;
        this.kind = kind;
    }
}
