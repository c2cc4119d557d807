package com.syletix.apm.android.adk.instr;

import com.syletix.apm.common.instr.InstrumentationFactory;
import com.syletix.apm.common.instr.InstrumentationManager;
import com.syletix.apm.common.instr.metadata.ClassMetadata;

/**
 * Helper class used to remember target objects in current method.
 */
public class HttpTargetRef extends InstrumentationFactory {
  /**
   * Bit values: a reference can carry HTTP_CLIENT and URL_CONNECTION at once.
   */
  public static final int NONE = 0;
  public static final int HTTP_CLIENT = 1;
  public static final int URL_CONNECTION = 2;

  private InstrumentationFactory baseRef;
  /**
   * Caches positive matches only. A failed match sets no bit, so it is checked again on the next
   * call.
   */
  private int flags;

  public HttpTargetRef(String owner, String name, String desc, int flags) {
    this(owner, name, desc, null, flags);
  }

  public HttpTargetRef(String owner, String name, String desc, InstrumentationFactory ref) {
    this(owner, name, desc, ref, 0);
  }

  public HttpTargetRef(String owner, String name, String desc, InstrumentationFactory ref, int flags_in) {
    super(owner, name, desc);
    baseRef = ref;

    flags = flags_in;
  }

  public InstrumentationFactory getBaseRef() {
    return baseRef;
  }

  /**
   * A set bit answers without the metadata lookup. findClass may give null, which the match method
   * allows.
   */
  public boolean isHttpClient() {
    if((flags & HTTP_CLIENT) > 0)
      return true;

    return matchesHttpClient(
        InstrumentationManager.getInstance().getMetadata().findClass(getOwner()));
  }

  public boolean matchesHttpClient(ClassMetadata meta) {
    if((flags & HTTP_CLIENT) > 0)
      return true;

    // Exact owner names are checked before any metadata.
    if (getOwner().equals("Lorg/apache/http/impl/client/DefaultHttpClient;") ||
        getOwner().equals("Lorg/apache/http/impl/client/AbstractHttpClient;") ||
        getOwner().equals("Landroid/net/http/AndroidHttpClient;")) {
      flags |= HTTP_CLIENT;
      return true;
    }

    // partial match ...
    if(meta != null && getOwner().equals(meta.getClassName())) {
      if(meta.isSubclassOf("Lorg/apache/http/impl/client/DefaultHttpClient;") ||
          meta.isSubclassOf("Landroid/net/http/AndroidHttpClient;")) {
        flags |= HTTP_CLIENT;
        return true;
      }

      // Covers other HttpClient implementations that are neither of the two base classes above.
      if(meta.implementsInterface("Lorg/apache/http/client/HttpClient;")) {
        flags |= HTTP_CLIENT;
        return true;
      }
    }

    return false;
  }

  public boolean isUrlConnection() {
    if ((flags & URL_CONNECTION) > 0)
      return true;

    return matchesUrlConnection(
        InstrumentationManager.getInstance().getMetadata().findClass(getOwner()));
  }

  public boolean matchesUrlConnection(ClassMetadata meta) {
    if((flags & URL_CONNECTION) > 0)
      return true;

    // HttpsURLConnection is listed on its own as well, so this exact owner matches without any
    // metadata.
    if(getOwner().equals("Ljava/net/HttpURLConnection;") ||
        getOwner().equals("Ljavax/net/ssl/HttpsURLConnection;")) {
      flags |= URL_CONNECTION;
      return true;
    }

    // partial match ...
    if(meta != null && getOwner().equals(meta.getClassName())) {
      if(meta.isSubclassOf("Ljava/net/HttpURLConnection;") ||
          meta.isSubclassOf("Ljavax/net/ssl/HttpsURLConnection;")) {
        flags |= URL_CONNECTION;
        return true;
      }
    }

    return false;
  }
}
