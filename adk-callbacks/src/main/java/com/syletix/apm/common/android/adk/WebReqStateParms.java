package com.syletix.apm.common.android.adk;

/**
 * State of one wrapped web request call, handed to CallbackCore at PRE_EXEC, POST_EXEC_OK and
 * POST_EXEC_ERR. The same object is passed for all three states of one call.
 */
abstract class WebReqStateParms {
    final CbConstants.WrMethod method;
    CbConstants.WrStates state;
    int respCode;
    String reason = null;

    WebReqStateParms(CbConstants.WrMethod method, CbConstants.WrStates state, int respCode) {
        this.method = method;
        this.state = state;
        this.respCode = respCode;
    }

    /**
     * The URL of the request, or CbConstants.NA when it can't be told.
     */
    abstract String getUrl();

    abstract String getRequestMethod();

    /**
     * Adds a request header; throws IllegalStateException when the request has gone out already.
     */
    abstract void addHeader(String name, String value);

    @Override
    public String toString() {
        return method + " " + state + " " + respCode + " " + reason;
    }
}
