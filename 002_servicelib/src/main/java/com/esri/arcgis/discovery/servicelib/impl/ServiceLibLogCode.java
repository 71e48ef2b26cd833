package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/**
 * Log codes of the server context, its services and the property set conversion.
 * The key of each is its constant name.
 */
public enum ServiceLibLogCode implements LogCode {
    SOC_IS_INITIALIZED(8001),
    SOC_NAME_ALREADY_SET(8002),
    CONTEXT_DISABLED(8003),
    INTERFACE_NOT_IMPL(8004),
    SO_INSTANCE_DEBUG_INFO(8005),
    SO_INSTANCE_RESUMING(8006),
    MISSING_PROPERTIES(8007);

    private final LogCodeImpl impl;

    ServiceLibLogCode(final int code) {
        this.impl = new LogCodeImpl(code, name());
    }

    public ServiceLibLogCode params(final Object... params) {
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
