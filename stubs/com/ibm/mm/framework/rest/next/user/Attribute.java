/* Stand-in for the mashup server's attribute bean: the name, type and values of one user or group attribute. */
package com.ibm.mm.framework.rest.next.user;

import java.util.Collection;

public class Attribute {
    private String attributeName;
    private String type;
    private boolean multiValue;
    private Collection attributeValues;

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMultiValue(boolean multiValue) {
        this.multiValue = multiValue;
    }

    public Collection getAttributeValues() {
        return attributeValues;
    }

    public void setAttributeValues(Collection attributeValues) {
        this.attributeValues = attributeValues;
    }
}
