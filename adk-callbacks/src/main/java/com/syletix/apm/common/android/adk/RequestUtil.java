package com.syletix.apm.common.android.adk;

import com.dynatrace.apm.uem.mobile.android.Global;
import com.dynatrace.apm.uem.mobile.android.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;

class RequestUtil {

	private static final String LOGTAG = CbConstants.LOG_PREFIX + RequestUtil.class.getSimpleName();
	private static final String VALUE_SEP = "=";
	private static final String FAILED_MSG = "Failed to fetch ";
	
	
	/**
	 * Only POST requests are searched; any other request gives null.
	 */
	static String findInRequest(String key, HttpRequest request) { 
		if (request instanceof HttpPost) {
			return findInPostRequest(key, (HttpPost)request); 
		} 
		return null;
	}

	static String findInPostRequest(final String key, final HttpPost request) { 
		String value = null;
		
		if ((request==null) || (key==null) || (key.length()<1)) return value;
		
		int maxLen = 500;
		HttpEntity entity = request.getEntity();
		if ((entity==null) || !entity.isRepeatable()) {
			//seems some POST data is not repeatable; so we can't use entity to look in the POST message
			if (Global.DEBUG) Utility.zlogD(LOGTAG, FAILED_MSG+key);
			return value;
		} else {
			int maxBytes = (int) entity.getContentLength();
			if (maxBytes > maxLen) {maxBytes = maxLen;}
			// an unknown content length is reported as a negative value
			if (maxBytes < 0) {maxBytes = 0;}

			// The capacity only presizes the buffer; writeTo still copies the whole entity,
			// however long.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(maxBytes);
			try {
				entity.writeTo(baos);
				String data =  baos.toString();
				baos = null;
				entity=null;
				// The key is matched at the start of a field in the encoded text, and only the value
				// found is decoded, so an encoded '&' stays in it.
				int start = ("&" + data).indexOf("&" + key + VALUE_SEP);
				int equal = (-1);
				int amp = (-1);
				if (start>=0) {
					equal = data.indexOf(VALUE_SEP,start);
					amp = data.indexOf('&',start);
					// With no '&' after the key, the value runs to the end of the data.
					if ((equal>0) && (amp<0)) amp = data.length();
				}
				// An empty value, as in "a=&b=2" for key "a", yields null.
				if ((amp>(equal+1)) && (equal>start)) {
					value = URLDecoder.decode(data.substring(equal+1,amp), "UTF-8");
				}
			} catch (IOException | IllegalArgumentException e) {
				Utility.zlogD(LOGTAG, FAILED_MSG + key, e);
			}
		}
		return value;
	}
	
}
