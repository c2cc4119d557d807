/*
 * Describes one HttpClient execute call for CallbackCore. getUrl takes the request's URI, or its
 * request line when there is none, and completes a relative one with the target host. The method
 * comes from the request line. If the request or its request line is missing, CbConstants.NA is
 * returned.
 */
package com.syletix.apm.common.android.adk;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * State of one HttpClient execute call; target is null for the forms without an HttpHost.
 */
final class UriReqStateParms extends WebReqStateParms {
    final HttpHost target;
    final HttpRequest request;

    UriReqStateParms(HttpHost target, HttpRequest request, CbConstants.WrMethod method,
                     CbConstants.WrStates state, int respCode) {
        super(method, state, respCode);
        this.target = target;
        this.request = request;
    }

    @Override
    String getUrl() {
        if (null == request) return CbConstants.NA;

        String uri = null;
        if (request instanceof HttpUriRequest && null != ((HttpUriRequest) request).getURI()) {
            uri = ((HttpUriRequest) request).getURI().toString();
        } else if (null != request.getRequestLine()) {
            uri = request.getRequestLine().getUri();
        }
        if (null == uri) return CbConstants.NA;

        // a relative request URI is completed with the target host
        if (null != target && !uri.contains("://")) {
            uri = target.toURI() + (uri.startsWith(CbConstants.SLASH) ? "" : CbConstants.SLASH) + uri;
        }
        return uri;
    }

    @Override
    String getRequestMethod() {
        if (null == request || null == request.getRequestLine()) return CbConstants.NA;
        return request.getRequestLine().getMethod();
    }

    @Override
    void addHeader(String name, String value) {
        // addHttpReq tags the request without a record, and the execute call's PRE_EXEC tags the
        // same request again through new parms. This check keeps a single header.
        if (!request.containsHeader(name)) request.addHeader(name, value);
    }

    @Override
    public String toString() {
        return getUrl() + " " + super.toString();
    }
}
