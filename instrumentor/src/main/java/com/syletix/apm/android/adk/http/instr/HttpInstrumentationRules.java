/*
 * Keeps a static table of HTTP call sites to instrument, each HttpTargetRef pairing a target
 * class, method and descriptor with a callback on the shared Callback class. The static
 * initializer seeds rules for URL, HttpURLConnection, HttpClient.execute and the HttpGet and
 * HttpPost constructors. As a metadata filter, accept(ClassMetadata) also appends constructor
 * rules for request and connection subclasses, so classes must pass through it before findRule can
 * match them. findRule scans the table in insertion order and returns the first hit.
 */
package com.syletix.apm.android.adk.http.instr;

import com.syletix.apm.android.adk.instr.HttpTargetRef;
import com.syletix.apm.common.instr.InstrumentationTarget;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.NamedMetadataFilter;
import com.syletix.apm.common.instr.metadata.MethodMetadata;

import java.util.Vector;

public class HttpInstrumentationRules extends NamedMetadataFilter
{
  /**
   * Shared by all instances and still growing after class load, because accept(ClassMetadata)
   * appends to it; insertion order decides which rule findRule returns.
   */
  private static Vector<HttpTargetRef> RULES = new Vector();
  private static final String TARGET_TYPES = "Ljava/net/HttpURLConnection;Lorg/apache/http/client/methods/HttpRequestBase;Lorg/apache/http/client/methods/HttpGet;Lorg/apache/http/client/methods/HttpPost;";
  
  static
  {
    // Descriptors here list a return type followed by parameter types, without parentheses;
    // instance callbacks put the receiver type right after the return type, while this one returns
    // void and takes the new URLConnection.
    InstrumentationTarget openConnectionCallback = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "openConnection", "VLjava/net/URLConnection;");
    RULES.add(new HttpTargetRef("Ljava/net/URL;", "openConnection", "Ljava/net/URLConnection;", openConnectionCallback));
    
    InstrumentationTarget getInputStreamCallback = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "getInputStream", "Ljava/io/InputStream;Ljava/net/HttpURLConnection;");
    // The fifth argument tags the rule with a connection kind, which lets findRule also match an
    // owner other than HttpURLConnection when the query and the rule report the same kind.
    RULES.add(new HttpTargetRef("Ljava/net/HttpURLConnection;", "getInputStream", "Ljava/io/InputStream;", getInputStreamCallback, HttpTargetRef.URL_CONNECTION));
    
    InstrumentationTarget getOutputStreamCallback = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "getOutputStream", "Ljava/io/OutputStream;Ljava/net/HttpURLConnection;");
    RULES.add(new HttpTargetRef("Ljava/net/HttpURLConnection;", "getOutputStream", "Ljava/io/OutputStream;", getOutputStreamCallback, HttpTargetRef.URL_CONNECTION));
    
    InstrumentationTarget getResponseCodeCallback = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "getResponseCode", "ILjava/net/HttpURLConnection;");
    RULES.add(new HttpTargetRef("Ljava/net/HttpURLConnection;", "getResponseCode", "I", getResponseCodeCallback, HttpTargetRef.URL_CONNECTION));
    
    // Eight execute overloads follow; each callback descriptor is the overload's return type, then
    // HttpClient as receiver, then the overload's parameters.
    String executeSig = "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/methods/HttpUriRequest;";
    InstrumentationTarget executeCallback = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "execute", "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;");
    RULES.add(new HttpTargetRef("Lorg/apache/http/client/HttpClient;", "execute", executeSig, executeCallback, HttpTargetRef.HTTP_CLIENT));
    
    String executeSig1 = "Lorg/apache/http/HttpResponse;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;";
    InstrumentationTarget executeCallback1 = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "execute", "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/HttpClient;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;");
    RULES.add(new HttpTargetRef("Lorg/apache/http/client/HttpClient;", "execute", executeSig1, executeCallback1, HttpTargetRef.HTTP_CLIENT));
    
    String executeSig2 = "Ljava/lang/Object;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;";
    InstrumentationTarget executeCallback2 = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "execute", "Ljava/lang/Object;Lorg/apache/http/client/HttpClient;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;");
    RULES.add(new HttpTargetRef("Lorg/apache/http/client/HttpClient;", "execute", executeSig2, executeCallback2, HttpTargetRef.HTTP_CLIENT));
    
    String executeSig3 = "Ljava/lang/Object;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;";
    InstrumentationTarget executeCallback3 = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "execute", "Ljava/lang/Object;Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;");
    RULES.add(new HttpTargetRef("Lorg/apache/http/client/HttpClient;", "execute", executeSig3, executeCallback3, HttpTargetRef.HTTP_CLIENT));
    
    String executeSig4 = "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;";
    InstrumentationTarget executeCallback4 = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "execute", "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;");
    RULES.add(new HttpTargetRef("Lorg/apache/http/client/HttpClient;", "execute", executeSig4, executeCallback4, HttpTargetRef.HTTP_CLIENT));
    
    String executeSig5 = "Lorg/apache/http/HttpResponse;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;";
    InstrumentationTarget executeCallback5 = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "execute", "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/HttpClient;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;");
    RULES.add(new HttpTargetRef("Lorg/apache/http/client/HttpClient;", "execute", executeSig5, executeCallback5, HttpTargetRef.HTTP_CLIENT));
    
    String executeSig6 = "Ljava/lang/Object;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;";
    InstrumentationTarget executeCallback6 = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "execute", "Ljava/lang/Object;Lorg/apache/http/client/HttpClient;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;");
    RULES.add(new HttpTargetRef("Lorg/apache/http/client/HttpClient;", "execute", executeSig6, executeCallback6, HttpTargetRef.HTTP_CLIENT));
    
    String executeSig7 = "Ljava/lang/Object;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;";
    InstrumentationTarget executeCallback7 = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "execute", "Ljava/lang/Object;Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;");
    RULES.add(new HttpTargetRef("Lorg/apache/http/client/HttpClient;", "execute", executeSig7, executeCallback7, HttpTargetRef.HTTP_CLIENT));
    
    InstrumentationTarget newInstanceCallback = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "newInstance", "VLorg/apache/http/client/methods/HttpRequestBase;");
    // A null descriptor makes findRule accept any constructor signature; both classes share one
    // callback that takes the new object as HttpRequestBase.
    RULES.add(new HttpTargetRef("Lorg/apache/http/client/methods/HttpGet;", "<init>", null, newInstanceCallback));
    RULES.add(new HttpTargetRef("Lorg/apache/http/client/methods/HttpPost;", "<init>", null, newInstanceCallback));
  }
  
  public HttpInstrumentationRules(String name)
  {
    super(name);
  }
  
  /**
   * After rejecting null or excluded metadata, the result is just matchesSuperclassName(name).
   * When admitted, the class also gets a constructor rule if it extends a request type or
   * HttpURLConnection. Calling this twice for one class appends an identical second rule, which
   * findRule never reaches because the first matches first.
   */
  public boolean accept(ClassMetadata metadata)
  {
    if ((metadata == null) || (metadata.isExcluded())) {
      return false;
    }
    boolean instrAllowed = metadata.matchesSuperclassName(name);
    if (instrAllowed)
    {
      // Subclasses of HttpRequestBase, HttpGet or HttpPost all map to the HttpRequestBase
      // callback.
      boolean isRequest = metadata.extendsClass("Lorg/apache/http/client/methods/HttpRequestBase;");
      isRequest = (isRequest) || (metadata.extendsClass("Lorg/apache/http/client/methods/HttpGet;"));
      isRequest = (isRequest) || (metadata.extendsClass("Lorg/apache/http/client/methods/HttpPost;"));
      
      String actualType = null;
      if (isRequest) {
        actualType = "Lorg/apache/http/client/methods/HttpRequestBase;";
      } else if (metadata.extendsClass("Ljava/net/HttpURLConnection;")) {
        actualType = "Ljava/net/URLConnection;";
      }
      if (actualType != null)
      {
        // Subclasses get a constructor rule of their own so their instances are reported too
        InstrumentationTarget newInstanceCallback = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", "newInstance", "V" + actualType);
        
        // Keyed by the subclass's own name with a null descriptor, so any of its constructors
        // matches.
        RULES.add(new HttpTargetRef(metadata.getName(), "<init>", null, newInstanceCallback));
      }
    }
    return instrAllowed;
  }
  
  protected String getBaseName()
  {
    return TARGET_TYPES;
  }
  
  /**
   * Always refuses methods; individual calls are matched through the static findRule methods.
   */
  public boolean accept(MethodMetadata method)
  {
    return false;
  }
  
  /**
   * Without metadata, a non-exact owner is matched only through isUrlConnection and isHttpClient.
   * Example: HttpURLConnection, getResponseCode, "I" hits the response-code rule by exact owner
   * and descriptor.
   */
  public static InstrumentationTarget findRule(String owner, String methodName, String desc)
  {
    return findRule(owner, methodName, desc, null);
  }
  
  /**
   * Passing the metadata switches the fallback to matchesUrlConnection and matchesHttpClient; both
   * arguments must be non-null.
   */
  public static InstrumentationTarget findRule(ClassMetadata metadata, MethodMetadata method)
  {
    return findRule(metadata.getName(), method.getName(), method.getDescriptor(), metadata);
  }
  
  /**
   * Returns the first rule's base reference whose owner, method name and descriptor match, else
   * null. Example: HttpGet "<init>" with any descriptor hits the HttpGet rule because its
   * descriptor is null.
   */
  private static InstrumentationTarget findRule(String owner, String methodName, String desc, ClassMetadata metadata)
  {
    for (HttpTargetRef target : RULES)
    {
      boolean isMatch = target.getClassName().equals(owner);
      
      if (!isMatch) {
        // A throwaway ref for the queried owner lets the same kind tests run on both sides: both
        // must be URL connections or both HTTP clients.
        HttpTargetRef ref = new HttpTargetRef(owner, methodName, desc, null);
        isMatch = (metadata != null) ? (ref.matchesUrlConnection(metadata) & target.matchesUrlConnection(metadata)) || (ref.matchesHttpClient(metadata) & target.matchesHttpClient(metadata)) : (ref.isUrlConnection() & target.isUrlConnection()) || (ref.isHttpClient() & target.isHttpClient());
      }
      if ((isMatch) && 
        (target.getMethodName().equals(methodName))) {
        // A non-null rule descriptor must equal desc exactly; a mismatch moves on to the next rule
        // instead of returning.
        if (target.getDescriptor() != null)
        {
          if (target.getDescriptor().equals(desc)) {
            return target.getBaseRef();
          }
        }
        else {
          return target.getBaseRef();
        }
      }
    }
    return null;
  }
  
  /**
   * True only when targetType is registered, its metadata is also in cache, and one of its
   * constructors has exactly methodName and destType; a null cache always gives false.
   */
  public static boolean hasConstructorMatch(String targetType, String methodName, String destType, Vector<ClassMetadata> cache)
  {
    ClassMetadata metadata = InstrumentationRegistry.getInstance().getMetadata().get(targetType);
    if (metadata == null) {
      return false;
    }
    if ((cache != null) && (cache.contains(metadata))) {
      // Methods are first narrowed with NameFragmentFilter on "<init>", then compared by exact
      // name and descriptor string.
      for (MethodMetadata method : (Vector<MethodMetadata>) (Vector) metadata.getMethods(new NameFragmentFilter("<init>"))) {
        if ((method.getName().equals(methodName)) && (method.getDescriptor().equals(destType))) {
          return true;
        }
      }
    }
    return false;
  }
}
