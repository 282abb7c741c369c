/*
 * Stand-in for the application server's local WIM service. Every call is answered from one
 * in-memory directory (see Directory), loaded from the SDO XML data file that the setting
 * wim.dataFile names. Requests and answers use the types of wim.xsd.
 */
package com.ibm.websphere.wim.client;

import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.exception.WIMException;

import commonj.sdo.DataObject;
import commonj.sdo.helper.HelperContext;
import commonj.sdo.impl.HelperProvider;

import java.io.IOException;
import java.io.InputStream;

public class LocalServiceProvider implements Service {
    public static final String WIM_NS = "http://www.ibm.com/websphere/wim";

    static final HelperContext CONTEXT = HelperProvider.getDefaultContext();

    static {
        synchronized (CONTEXT) {
            if (CONTEXT.getTypeHelper().getType(WIM_NS, "RootType") == null) {
                try (InputStream xsd = LocalServiceProvider.class.getResourceAsStream("/com/ibm/websphere/wim/wim.xsd")) {
                    CONTEXT.getXSDHelper().define(xsd, null);
                } catch (IOException e) {
                    throw new ExceptionInInitializerError(e);
                }
            }
        }
    }

    public LocalServiceProvider() throws WIMException {
    }

    /** An empty request or answer. */
    public static DataObject newRoot() {
        return CONTEXT.getDataFactory().create(WIM_NS, "RootType");
    }

    public DataObject createRootDataObject() {
        return newRoot();
    }

    public DataObject get(DataObject root) throws WIMException {
        return Directory.current().get(root);
    }

    public DataObject search(DataObject root) throws WIMException {
        return Directory.current().search(root);
    }

    public DataObject create(DataObject root) throws WIMException {
        return Directory.current().create(root);
    }

    public DataObject getSchema(DataObject root) throws WIMException {
        // Only a PropertyDefinitionControl is read here, and only its entityTypeName; the server's
        // getSchema also answers other schema controls, such as EntityTypeControl.
        DataObject control = Directory.control(root, "PropertyDefinitionControl");
        commonj.sdo.Type type = CONTEXT.getTypeHelper().getType(WIM_NS, control.getString("entityTypeName"));
        if (type == null) {
            throw new WIMException("Unknown entity type " + control.getString("entityTypeName"));
        }
        DataObject answer = newRoot();
        DataObject schema = answer.createDataObject("schema");
        for (Object o : type.getProperties()) {
            commonj.sdo.Property p = (commonj.sdo.Property) o;
            if (!p.isContainment()) {
                DataObject property = schema.createDataObject("propertySchema");
                property.setString("propertyName", p.getName());
                property.setString("dataType", p.getType().getName());
                property.setBoolean("multiValued", p.isMany());
            }
        }
        return answer;
    }
}
