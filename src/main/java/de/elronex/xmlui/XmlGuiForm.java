package de.elronex.xmlui;

import com.eclipsesource.json.JsonObject;

import java.util.Vector;

/**
 * The form that RunForm shows: its name, where OK sends the result, and its fields.
 */
public class XmlGuiForm {
    private String formName;
    private String submitTo;
    public Vector<XmlGuiFormField> fields = new Vector<XmlGuiFormField>();

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getSubmitTo() {
        return submitTo;
    }

    public void setSubmitTo(String submitTo) {
        this.submitTo = submitTo;
    }

    public Vector<XmlGuiFormField> getFields() {
        return fields;
    }

    /**
     * One object with each field's typed value; fields without a value (dividers) are left out.
     */
    public JsonObject getJsonResult() {
        JsonObject result = new JsonObject();
        for (XmlGuiFormField field : fields) {
            JsonObject data = field.getJsonData();
            if (data != null) {
                result.merge(data);
            }
        }
        return result;
    }
}
