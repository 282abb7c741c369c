/* Stand-in for the application server's registry search result. */
package com.ibm.websphere.security;

import java.util.List;

public class Result {
    private final List list;

    public Result(List list) {
        this.list = list;
    }

    public List getList() {
        return list;
    }
}
