/*
 * Holds one typed parameter as text, keeping the value it was created with beside the current,
 * editable value so that edits can be compared against it. The type code chooses how both values
 * are parsed when checking for a change. Two flags record whether the value differs from the
 * initial one and whether it failed validation. Both flags are only set from outside this class.
 */
package garnelia.freesafev2.main.command_manager;

public class BmsVariable {
    private int id = -1;
    private String name = "";
    private String value = "";
    /**
     * Copied from the constructor's value argument and not touched by setValue, so it stays the
     * baseline for change detection and for the reset in variableValueHasChanged.
     */
    private String initialValue = "";
    /**
     * One of the TYPE_ codes below; the default 0 is TYPE_BOOLEAN.
     */
    private int type = 0;
    private String category = "";
    /**
     * Neither flag is set anywhere in this class; callers set them after comparing and validating
     * the value.
     */
    private boolean flagChange = false;
    private boolean flagInvalid = false;

    /**
     * Boolean values are compared with Integer.parseInt, the same as integers, so they must be
     * integer text such as "0" or "1"; other text makes the comparison fail.
     */
    public static final int TYPE_BOOLEAN = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_INTEGER = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_FLOAT = 4;

    public static final int PARAM_ID_BATTERY_SERIAL_NUMBER = 0x7B; //123

    public BmsVariable(int id,String name,int type,String value,String category){
        this.id = id;
        this.name = name;
        this.value = value;
        this.initialValue = value;
        this.type = type;
        this.category = category;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        // Returns the normalized form, not the raw stored text.
        return bmsValueToNormalValue(value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getInitialValue() {
        return bmsValueToNormalValue(initialValue);
    }

    /**
     * Only the integer and long cases go through string concatenation, which gives back the same
     * text for a non-null input and the text "null" for a null one; every other type returns the
     * input unchanged, null included.
     */
    public String bmsValueToNormalValue(String bmsValue) {
        String normalizedValue = bmsValue;
        switch(this.getType()){
            case BmsVariable.TYPE_BOOLEAN:
                break;
            case BmsVariable.TYPE_INTEGER:
                normalizedValue = "" + bmsValue;
                break;
            case BmsVariable.TYPE_FLOAT:
                break;
            case BmsVariable.TYPE_LONG:
                normalizedValue = "" + bmsValue;
                break;
            default:
                break;
        }
        return normalizedValue;
    }

    public void setInitialValue(String initialValue) {
        this.initialValue = initialValue;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isFlagChange() {
        return flagChange;
    }

    public void setFlagChange(boolean flagChange) {
        this.flagChange = flagChange;
    }

    public boolean isFlagInvalid() {
        return flagInvalid;
    }

    public void setFlagInvalid(boolean flagInvalid) {
        this.flagInvalid = flagInvalid;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Parses both values by type and compares them numerically, so "5" and "05" for an integer
     * count as unchanged, while strings must match exactly. If either value fails to parse, the
     * current value is reset to the initial one and false is returned, which discards the
     * unparsable edit.
     */
    public boolean variableValueHasChanged(){
        boolean result = false;
        try {
            switch (this.getType()) {
                case TYPE_BOOLEAN:
                case TYPE_INTEGER:
                    if (Integer.parseInt(this.getInitialValue()) != Integer.parseInt(this.getValue())) {
                        result = true;
                    }
                    break;
                case TYPE_STRING:
                    if (!(this.getInitialValue().equals(this.getValue()))) {
                        result = true;
                    }
                    break;
                case TYPE_LONG:
                    if (Long.parseLong(this.getInitialValue()) != Long.parseLong(this.getValue())) {
                        result = true;
                    }
                    break;
                case TYPE_FLOAT:
                    if (Float.parseFloat(this.getInitialValue()) != Float.parseFloat(this.getValue())) {
                        result = true;
                    }
                    break;
                default:
                    result = false;
                    break;

            }
        }catch (Exception ex){
            this.setValue(this.getInitialValue());
            result = false;
        }
        return result;
    }
}
