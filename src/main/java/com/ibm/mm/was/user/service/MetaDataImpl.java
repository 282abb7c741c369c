/*
 * Name/value metadata backed by a map passed in by the caller, or by no map at all. The map is
 * stored as the same object, so writes through setValue, removeName and removeNames() reach the
 * caller's map. With the no-argument constructor, getNames is empty, getValue gives null, and
 * setValue, removeName and removeNames() change nothing and return null or false.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mashups.MetaData;
import com.ibm.mashups.ModifiableMetaData;
import com.ibm.mashups.exceptions.CannotModifyPropertyException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class MetaDataImpl implements MetaData,ModifiableMetaData {
	private final Map<String, String> attMap;
	public MetaDataImpl() {

		this.attMap=null;
	}
	public MetaDataImpl(Map<String,String> m){

		this.attMap=m;
	}
	
	public Collection<String> getNames() {
		if (attMap==null)
			return Collections.emptySet();
		// Returns the map's own key set, so later changes to the map show up in it.
		return attMap.keySet();
	}

	public String getValue(String name) {
		if (attMap!=null)
			return attMap.get(name);
		return null;
	}
	/**
	 * Returns the previous value as Map.put does, or null when there was none or when no map is
	 * held.
	 */
	public String setValue(String name, String value) throws CannotModifyPropertyException {
		if (attMap!=null)
			return attMap.put(name,value);
		return null;
	}


	public boolean setValues(MetaData m) throws CannotModifyPropertyException {
		return false;
	}
	
	 

	public String removeName(String name)
			throws CannotModifyPropertyException {
		if (attMap!=null)
			return attMap.remove(name);
		return null;
	}
	public boolean removeNames(Collection<String> names)
			throws CannotModifyPropertyException {
		return false;
	}
	/**
	 * Clears the map and returns true even when it was already empty; returns false only when no
	 * map is held.
	 */
	public boolean removeNames() throws CannotModifyPropertyException {
		if (attMap!=null) {
			attMap.clear();
			return true;
		}
		return false;
	}
	/**
	 * Renders entries as key=value joined by commas in the map's iteration order, e.g. entries a=1
	 * and b=2 give com.ibm.mm.was.user.service.MetaDataImpl[a=1,b=2]; no map or an empty map gives
	 * the class name followed by [].
	 */
	public String toString() {
		final StringBuilder sb=new StringBuilder(MetaDataImpl.class.getName()).append("[");
		if (attMap!=null) {
			final Iterator<Map.Entry<String, String>> it=attMap.entrySet().iterator();
			while (it.hasNext()) {
				final Map.Entry<String,String> e=it.next();
				sb.append(e.getKey()).append("=").append(e.getValue());
				if (it.hasNext())
					sb.append(",");
			}
			
		}
		sb.append("]");
		return sb.toString();
	}

 
}
