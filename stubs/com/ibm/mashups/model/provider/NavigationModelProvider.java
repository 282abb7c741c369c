/* Stand-in for the mashup server's API type: gives the navigation model of a request's user. */
package com.ibm.mashups.model.provider;

import com.ibm.mashups.model.NavigationModel;

import javax.servlet.http.HttpServletRequest;

public interface NavigationModelProvider {
    NavigationModel getNavigationModel(HttpServletRequest request);
}
