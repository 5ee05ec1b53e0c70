package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.MinMaxEntity;

public interface MinMaxDao {

    public static final String LICENSE_ITEM = "license";

    public static final String MIN = "min";

    public static final String MAX = "max";

    void setMax(String license, Long id);

    void incMax(String license);

    void setMin(String license, Long id);

    MinMaxEntity getMax(String license);

    MinMaxEntity getMin(String string);

    void update(MinMaxEntity entity);

    void delete(String string);
}
