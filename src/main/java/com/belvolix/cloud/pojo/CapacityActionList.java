/*
 * Wraps a list of CapacityAction entries in one field, so the whole batch can be passed around as
 * a single object.
 */
package com.belvolix.cloud.pojo;

import java.util.List;

public class CapacityActionList {
    /**
     * The list is stored and returned by reference and is null until the setter runs, so check it
     * before iterating.
     */
    private List<CapacityAction> devcapacityactions;

    public List<CapacityAction> getDevcapacityactions() {
        return devcapacityactions;
    }

    public void setDevcapacityactions(List<CapacityAction> devcapacityactions) {
        this.devcapacityactions = devcapacityactions;
    }
}
