package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.MinMaxValuesEntity;

public interface MinMaxDao {

    public static final String LICENSE_ITEM = "license";

    public static final String MIN = "min";

    public static final String MAX = "max";

    void setMax(String license, Long id);

    void incMax(String license);

    void setMin(String license, Long id);

    MinMaxValuesEntity getMax(String license);

    MinMaxValuesEntity getMin(String string);

    void update(MinMaxValuesEntity entity);

    void delete(String string);
}
