package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/**
 * Log codes shared by the utilities. The key of each is its constant name.
 */
public enum CommonLogCode implements LogCode {
    FOLDER_IN_USE(9001),
    STORE_IN_USE_ERR(9002),
    EXP_TIME_POS_MSG(9003),
    INVALID_SVC_NAME(9004),
    INVALID_FOLDER_NAME(9005),
    EMPTY_NAME(9006),
    ILLEGAL_CHAR_IN_NAME(9007),
    RANGE_INVAILD(9008),
    JMX_CONNECTION_FAILED(9009),
    LOG_SVC_CONNXN_FAIL(9010);

    private final LogCodeImpl impl;

    CommonLogCode(final int code) {
        this.impl = new LogCodeImpl(code, name());
    }

    public CommonLogCode params(final Object... params) {
        impl.params(params);
        return this;
    }

    @Override
    public int value() {
        return impl.value();
    }

    /**
     * No message bundle is shipped: the text is the key followed by the parameters.
     */
    @Override
    public String message() {
        return impl.message(null);
    }
}
