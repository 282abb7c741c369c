/* Stand-in for the application server's WIM service interface: requests and answers are SDO data objects. */
package com.ibm.websphere.wim;

import com.ibm.websphere.wim.exception.WIMException;

import commonj.sdo.DataObject;

import java.rmi.RemoteException;

public interface Service {
    DataObject createRootDataObject() throws WIMException, RemoteException;

    DataObject get(DataObject root) throws WIMException, RemoteException;

    DataObject search(DataObject root) throws WIMException, RemoteException;

    DataObject create(DataObject root) throws WIMException, RemoteException;

    DataObject getSchema(DataObject root) throws WIMException, RemoteException;
}
