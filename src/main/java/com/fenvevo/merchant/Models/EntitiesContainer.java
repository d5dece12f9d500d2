package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;

import java.util.HashMap;

/**
 * Generic class that can keep in memory instances of <CLASS_OBJECT> without duplicates.
 * <CLASS_OBJECT> must extend kcEntity
 */
public abstract class EntitiesContainer<CLASS_OBJECT extends kcEntity> extends EventDispatcher<kcEvent>
        implements EventDispatcher.kcEventListener {

    private static final String TAG = "kcEntitiesContainer";
    protected HashMap<Integer, CLASS_OBJECT> mEntities = new HashMap<Integer, CLASS_OBJECT>();

    protected EntitiesContainer() {
    }

    /**
     * Add an entity
     *
     * @param entity entity to be added
     */
    public void addEntity(CLASS_OBJECT entity) {
        // An entity whose id is already present replaces the earlier one, which keeps the map free
        // of duplicates.
        mEntities.put(entity.getId(), entity);
    }

    /**
     * Retrieve the total number of registered entities
     */
    public int count() {
        return mEntities.size();
    }

    /**
     * Get the internal data.
     *
     * @return HashMap of entities with key being the Entity ID returned by getId
     */
    public HashMap<Integer, CLASS_OBJECT> getEntities() {
        // Returns the live map, not a copy, so changes made through it change this container.
        return mEntities;
    }

    /**
     * get a specific entity
     *
     * @param id the entity ID
     * @return entity instance, or null if none is registered under this ID
     */
    public kcEntity getEntity(int id) {
        // The return type is kcEntity, so callers need a cast to get CLASS_OBJECT.
        if (mEntities.containsKey(id))
            return mEntities.get(id);

        return null;
    }

    /**
     * A null entity or an id that is not registered is ignored.
     */
    public void removeEntity(CLASS_OBJECT entity) {
        if (entity == null)
            return;

        Integer key = entity.getId();

        if (mEntities.containsKey(key))
            mEntities.remove(key);
    }

}
