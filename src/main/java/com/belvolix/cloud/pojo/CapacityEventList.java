/*
 * Wraps a list of CapacityEvent objects in one field; the setter keeps the caller's list reference
 * and the getter hands back that same reference.
 */
package com.belvolix.cloud.pojo;

import java.util.List;

public class CapacityEventList {
    private List<CapacityEvent> devcapacityevents;

    public List<CapacityEvent> getDevcapacityevents() {
        return devcapacityevents;
    }

    public void setDevcapacityevents(List<CapacityEvent> devcapacityevents) {
        this.devcapacityevents = devcapacityevents;
    }
}
