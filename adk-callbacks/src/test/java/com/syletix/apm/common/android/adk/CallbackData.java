package com.syletix.apm.common.android.adk;

/**
 * The class that the instrumentor generates when a keystore is configured
 * (CbConstants.CLASS_ADK_CBDATA), holding the keystore password.
 */
final class CallbackData {
    protected static final String STARTUP_KEYSTORE_PW = "secret";
}
