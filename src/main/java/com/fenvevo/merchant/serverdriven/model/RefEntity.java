/*
 * Base class for entities identified by a string ref. The static getEntity helper, used by
 * subclasses, returns the first entity in a list whose ref equals the given one. It returns null
 * if the list or ref is null or nothing matches.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

/**
 * Ref entity base
 */
public class RefEntity implements Serializable {
    protected String ref;

    protected static <T extends RefEntity> T getEntity(List<T> entities, String ref) {
        if (entities != null && ref != null) {
            for (T e : entities) {
                // Exact, case-sensitive comparison. It calls getRef() on each list element, so an
                // element with a null ref throws NullPointerException before any later element is
                // checked.
                if (e.getRef().equals(ref)) {
                    return e;
                }
            }
        }

        return null;
    }

    public String getRef() {
        return ref;
    }

    protected void setRef(String ref) {
        this.ref = ref;
    }

    @Override
    public String toString() {
        // Prints as "BaseEntity" regardless of the subclass.
        return String.format("BaseEntity{ref=%s}", ref);
    }

}
