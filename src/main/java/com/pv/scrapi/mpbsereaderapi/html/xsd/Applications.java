/*
 * Groups a list of Application entries with a signature string; both fields are read through
 * getters only.
 */
package com.pv.scrapi.mpbsereaderapi.html.xsd;

import java.util.List;

public class Applications {
    private String signature;
    private List<Application> applications;

    public String getSignature() {
        return signature;
    }

    public List<Application> getApplications() {
        return applications;
    }
}
