/*
 * Declares storage for named items that each hold a minimum and a maximum, read back as
 * MinMaxEntity objects.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.MinMaxEntity;

public interface MinMaxDao {

    public static final String LICENSE_ITEM = "license";

    public static final String MIN = "min";

    public static final String MAX = "max";

    void setMax(String item, Long value);

    /**
     * Takes only the item name, so the size of the step is left to the implementation.
     */
    void incMax(String item);

    void setMin(String item, Long value);

    MinMaxEntity getMax(String item);

    MinMaxEntity getMin(String item);

    void update(MinMaxEntity entity);

    void delete(String item);
}
