/* Stand-in for the mashup server's API type: metadata that can be changed. */
package com.ibm.mashups;

import com.ibm.mashups.exceptions.CannotModifyPropertyException;

import java.util.Collection;

public interface ModifiableMetaData extends MetaData {
    String setValue(String name, String value) throws CannotModifyPropertyException;

    boolean setValues(MetaData m) throws CannotModifyPropertyException;

    String removeName(String name) throws CannotModifyPropertyException;

    boolean removeNames(Collection<String> names) throws CannotModifyPropertyException;

    boolean removeNames() throws CannotModifyPropertyException;
}
