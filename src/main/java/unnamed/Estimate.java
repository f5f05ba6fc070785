package unnamed;

/**
 * A row of the estimates section of the config: its name and the field codes whose values fill
 * it, separated by "|" (for example "19460|19463").
 */
public class Estimate {
    private String name;
    private String fields;

    public Estimate(String name, String fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public String getFields() {
        return fields;
    }
}
