/*
 * Holds the settings behind an alert form: conditions, options and groups built up through the add
 * methods, a type id and a selected option index that both start at -1, and a date pattern. Static
 * tables of comparison signs, short ranges and labels are shared by every instance. The collection
 * getters return the live lists, so changes made through them change this object.
 */
package unnamed;

import com.veldefen.core.alerts.component.Sign;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AlertConfig {

    public static final Sign signs[] = new Sign[] {
            Sign.LOWER, Sign.GREATER, Sign.LOWER_EQUALS, Sign.GREATER_EQUALS
    };

    public static final Short ranges[][] = new Short[][] {
            new Short[] {10, 11},
            new Short[] {1, 6}
    };

    public static final String labels[] = new String[] {
            "Email address"
    };

    /**
     * Drawn once when the class is initialised, so every instance in one process sees the same
     * value, and a new process gets a new one.
     */
    public static final String randomSalt = String.valueOf(new SecureRandom().nextLong());

    /**
     * Stays -1 until setTypeId is called.
     */
    private int typeId = -1;

    private List<Annotation> conditions = new ArrayList<Annotation>();

    private List<LabeledCode> options = new ArrayList<LabeledCode>();

    private List<ValueList> groups = new ArrayList<ValueList>();

    /**
     * -1 stands for no option chosen; any other value is stored without a range check.
     */
    private int selectedOption = -1;

    /**
     * A SimpleDateFormat-style pattern: day, dot, abbreviated month name, space, four-digit year.
     */
    private String dateFormat = "dd.MMM yyyy";

    public AlertConfig() {
        super();
    }

    public void addCondition(Annotation annotation) {
        this.conditions.add(annotation);
    }

    public Collection<Annotation> getConditions() {
        return conditions;
    }

    public void addOption(LabeledCode code) {
        this.options.add(code);
    }

    public Collection<LabeledCode> getOptions() {
        return this.options;
    }

    public void addGroup(ValueList group) {
        this.groups.add(group);
    }

    public Collection<ValueList> getGroups() {
        return this.groups;
    }

    @SuppressWarnings({"UnusedDeclaration", "ReturnOfPrimitiveType"})
    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(final int typeId) {
        this.typeId = typeId;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(final String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public int getSelectedOption() {
        return selectedOption;
    }

    public void setSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
    }
}
