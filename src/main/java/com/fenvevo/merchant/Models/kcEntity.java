package com.fenvevo.merchant.Models;

/**
 * An object known by an integer id, as kept by EntitiesContainer.
 */
public abstract class kcEntity {
    protected int mId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
}
