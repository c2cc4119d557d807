/*
 * Describes one call target and decides whether its owner class is an Apache or Android HTTP
 * client or a java.net URL connection. Each check first tests a cached bit in flags, then compares
 * the class name in type-descriptor form against fixed library classes, then falls back to class
 * metadata for the same class, testing superclass or interface. A positive result sets the bit, so
 * later queries return at once. A negative result is not cached, so each later query repeats the
 * checks and the registry lookup.
 */
package com.syletix.apm.android.adk.instr;

import com.syletix.apm.common.instr.InstrumentationTarget;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.instr.metadata.ClassMetadata;

/**
 * Helper class used to remember target objects in current method.
 */
public class HttpTargetRef extends InstrumentationTarget {
  /**
   * Bit values for flags; NONE leaves both bits clear, so the matchers must inspect the class.
   */
  public static final int NONE = 0;
  public static final int HTTP_CLIENT = 1;
  public static final int URL_CONNECTION = 2;

  /**
   * Optional related target supplied by the caller, stored and returned unchanged; it is null when
   * the flags-only constructor is used.
   */
  private InstrumentationTarget baseRef;
  /**
   * Bit set of HTTP_CLIENT and URL_CONNECTION that may be preset by the caller and gains bits as
   * matchers succeed, so the object changes after construction.
   */
  private int flags;

  public HttpTargetRef(String owner, String name, String desc, int flags) {
    this(owner, name, desc, null, flags);
  }

  public HttpTargetRef(String owner, String name, String desc, InstrumentationTarget ref) {
    this(owner, name, desc, ref, 0);
  }

  public HttpTargetRef(String owner, String name, String desc, InstrumentationTarget ref, int flags_in) {
    super(owner, name, desc);
    baseRef = ref;

    flags = flags_in;
  }

  public InstrumentationTarget getBaseRef() {
    return baseRef;
  }

  public boolean isHttpClient() {
    if((flags & HTTP_CLIENT) > 0)
      return true;

    // The registry may hold no metadata for this class; with a null argument only the fixed-name
    // checks can succeed.
    return matchesHttpClient(
        InstrumentationRegistry.getInstance().getMetadata().get(getClassName()));
  }

  public boolean matchesHttpClient(ClassMetadata meta) {
    if((flags & HTTP_CLIENT) > 0)
      return true;

    // Names are compared in descriptor form, so a dotted name such as
    // org.apache.http.impl.client.DefaultHttpClient never matches.
    if (getClassName().equals("Lorg/apache/http/impl/client/DefaultHttpClient;") ||
        getClassName().equals("Lorg/apache/http/impl/client/AbstractHttpClient;") ||
        getClassName().equals("Landroid/net/http/AndroidHttpClient;")) {
      flags |= HTTP_CLIENT;
      return true;
    }

    // partial match ...
    if(meta != null && getClassName().equals(meta.getName())) {
      // Metadata counts only when it describes this same class; a subclass of either client class,
      // or any class implementing the HttpClient interface, is treated as a client.
      if(meta.extendsClass("Lorg/apache/http/impl/client/DefaultHttpClient;") ||
          meta.extendsClass("Landroid/net/http/AndroidHttpClient;")) {
        flags |= HTTP_CLIENT;
        return true;
      }

      if(meta.implementsInterface("Lorg/apache/http/client/HttpClient;")) {
        flags |= HTTP_CLIENT;
        return true;
      }
    }

    // Failure leaves flags untouched, so the next call runs every check again.
    return false;
  }

  public boolean isUrlConnection() {
    if ((flags & URL_CONNECTION) > 0)
      return true;

    return matchesUrlConnection(
        InstrumentationRegistry.getInstance().getMetadata().get(getClassName()));
  }

  public boolean matchesUrlConnection(ClassMetadata meta) {
    if((flags & URL_CONNECTION) > 0)
      return true;

    if(getClassName().equals("Ljava/net/HttpURLConnection;") ||
        getClassName().equals("Ljavax/net/ssl/HttpsURLConnection;")) {
      flags |= URL_CONNECTION;
      return true;
    }

    // partial match ...
    if(meta != null && getClassName().equals(meta.getName())) {
      // Unlike the client check there is no interface test: only the two connection classes and
      // their subclasses qualify.
      if(meta.extendsClass("Ljava/net/HttpURLConnection;") ||
          meta.extendsClass("Ljavax/net/ssl/HttpsURLConnection;")) {
        flags |= URL_CONNECTION;
        return true;
      }
    }

    return false;
  }
}
