/*
 * Holds one form field parsed from JSON and, once RunForm.DisplayForm has run, the widget built
 * for it in obj. getData reads the widget's current value as text for validation and logging.
 * getJsonData converts that value into a typed JSON entry keyed by name. Both dispatch on type and
 * return null when obj is not set yet or the type has no widget, such as "divider".
 */
package de.elronex.xmlui;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

public class XmlGuiFormField  {
    String name;
    String label;
    String type;
    boolean required;
    String options;
    String initialValue;

    /**
     * Widget for this field, which is an XmlGuiEditBox, XmlGuiPickOne or XmlGuiCheckBox depending
     * on type. It stays null until the form is displayed.
     */
    Object obj;

    public XmlGuiFormField()
    {

    }

    public String getName() {
        return (name);
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getLabel() {
        return (label);
    }

    public void setLabel(String aName) {
        label = aName;
    }

    public String getType() {
        return (type);
    }

    public void setType(String aType) {
        type = aType;
    }

    public boolean isRequired() {
        return (required);
    }

    public void setRequired(boolean aRequired) {
        required = aRequired;
    }

    public String getOptions() {
        return (options);
    }

    public void setOptions(String aOptions) {
            options = aOptions;
    }

    public String getInitialValue() {
        return (initialValue);
    }

    public void setInitialValue(String aInitialValue) {
        initialValue = aInitialValue;
    }

    /**
     * Reads the live widget value through getData, so the output changes as the user edits. Before
     * display, the value shows as null.
     */
    @Override
    public String toString()
    {
        StringBuilder buffer;
        buffer = new StringBuilder();

        buffer.append("Field Name: ").append(name).append("\n");
        buffer.append("Field Label: ").append(label).append("\n");
        buffer.append("Field Type: ").append(type).append("\n");
        buffer.append("Required? : ").append(required).append("\n");
        buffer.append("Options : ").append(options).append("\n");
        buffer.append("Value : ").append(getData()).append("\n");

        return (buffer.toString());
    }

    public String getFormattedResult() {
        return (name + "= [" + getData() + "]");
    }

    /**
     * Wraps the text from getData, so numbers and checkbox states stay strings here, unlike in
     * getJsonData.
     */
    public JsonObject getJsonResult()
    {
        return (new JsonObject().add(name, (String)getData()));
    }

    /**
     * Text and numeric fields share the edit box, so both return its raw text, which may be "".
     */
    public Object getData() {
        if (type.equals("text") || type.equals("numeric")) {
            if (obj != null) {
                return (((XmlGuiEditBox)obj).getValue());
            }
        }
        if (type.equals("choice")) {
            if (obj != null) {
                return (((XmlGuiPickOne)obj).getValue());
            }
        }
        if (type.equals("checkbox")) {
            if (obj != null) {
                return (((XmlGuiCheckBox)obj).getValue());
            }
        }

        return (null);
    }

    /**
     * Numeric fields become JSON numbers where possible: "" gives null, "42" gives the int 42 and
     * "-3.5" the double -3.5. "99999999999" matches the integer pattern but overflows parseInt,
     * and "1." matches neither pattern, so both fall through to a JSON string. Checkboxes become
     * JSON booleans; choices and text stay strings.
     */
    public JsonObject getJsonData()
    {
        if (type.equals("text") || type.equals("numeric")) {
            if (obj != null) {
                XmlGuiEditBox edit = (XmlGuiEditBox)obj;
                if (type.equals("numeric")) {
                    try {
                        if (Util.isEmptyString(edit.getValue())) { // possible no value for numeric. (gets weird values 0)
                            return (new JsonObject().add(name,  Json.NULL));
                        }
                        if (Util.isIntegerPattern(edit.getValue())) {
                            return (new JsonObject().add(name, Integer.parseInt(edit.getValue())));
                        } else if (Util.isDoublePattern(edit.getValue())) {
                            return (new JsonObject().add(name, Double.parseDouble(edit.getValue())));
                        }
                    } catch (NumberFormatException e) {
                        // fall through and return the raw text value
                    }
                }
                return (new JsonObject().add(name, edit.getValue()));
            }
        }
        if (type.equals("choice")) {
            if (obj != null) {
                XmlGuiPickOne pick = (XmlGuiPickOne)obj;
                return (new JsonObject().add(name, pick.getValue()));
            }
        }
        if (type.equals("checkbox")) {
            if (obj != null) {
                XmlGuiCheckBox chk = (XmlGuiCheckBox) obj;
                return (new JsonObject().add(name, "true".equals(chk.getValue())));
            }
        }
        return (null);
    }
}
