/*
 * Selects Android classes and methods that implement known UI, location, refresh and HTTP response
 * listener callbacks for instrumentation, and maps each listener method to a callback target. A
 * static initializer fills a shared table of listener signatures and derives a list of bindings
 * from it. Some table keys carry a suffix to keep same-named methods of different interfaces
 * apart. Each constructor prunes the shared table by a list of skipped listeners.
 * accept(ClassMetadata) admits listener implementers and Activity subclasses that define a
 * matching method, accept(MethodMetadata) checks one method's name, owning interface and
 * descriptor, and the static findCallback returns the bound target for a method.
 */
package com.syletix.apm.android.adk.http.instr;

import com.syletix.apm.android.adk.instr.HttpTargetRef;
import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.instr.InstrumentationTarget;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.instr.metadata.NamedMetadataFilter;
import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.MethodMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps a static table of listener methods keyed by method name, plus bindings that pair each
 * listener method with the target that findCallback returns.
 */
public class ListenerInstrumentation extends NamedMetadataFilter {

	private static final String LOG_TAG = "APKit-" + ListenerInstrumentation.class.getSimpleName();
	/**
	 * Resolved during class initialization, so ControllerRegistry must already return a controller
	 * when this class is first loaded.
	 */
	private static final ILogger LOGGER = ControllerRegistry.getController().getLogger();
	
	/**
	 * Shared by every instance. Entries that a constructor removes stay removed for all later
	 * instances and for both accept methods.
	 */
	private static HashMap<String, InstrumentationTarget> listeners = new HashMap<String, InstrumentationTarget>();
	/**
	 * Filled once by the static initializer, in insertion order. findCallback returns the first
	 * match, so that order matters. Constructors never remove bindings, so a listener excluded
	 * from the table keeps its binding.
	 */
	private static Vector<HttpTargetRef> bindings = new Vector<HttpTargetRef>();

	/** add tag to listener method name to disambiguate **/
	private static final String SHERLOCK_SUFFIX = "-sherlock";
	private static final String GOOGLE_PLAY_SUFFIX = "-googlePlay";
	/**
	 * Order matters: matchesListenerMethod tries the sherlock key before the googlePlay key and
	 * takes the first one present.
	 */
	private static final ArrayList<String> SUFFIXES = new ArrayList<String>(2);
	static {
		SUFFIXES.add(SHERLOCK_SUFFIX);
		SUFFIXES.add(GOOGLE_PLAY_SUFFIX);
	}


	static {

		/* View.OnClickListener$onClick */
		String method = "onClick";		
		// Descriptors list the return type first, then the parameter types: "VLandroid/view/View;"
		// is a void method taking a View. Plain method names serve as keys, and a second interface
		// with the same method name gets a suffixed key.
		listeners.put( method, new InstrumentationTarget("Landroid/view/View$OnClickListener;", method, "VLandroid/view/View;") );
		
		/* AdapterView.OnItemClickListener$onItemClick */ 
		String args = "VLandroid/widget/AdapterView;Landroid/view/View;IJ";
		method = "onItemClick";
		listeners.put( method, new InstrumentationTarget("Landroid/widget/AdapterView$OnItemClickListener;", method, args));
		
		/* AdapterView.OnItemSelectedListener$onItemSelected */
		method = "onItemSelected";
		// Reuses args from onItemClick, since both callbacks share the same parameter list.
		listeners.put( method, new InstrumentationTarget("Landroid/widget/AdapterView$OnItemSelectedListener;", method, args));
		
		/* IcsAdapterView.OnItemSelectedListener$onItemSelected (SHERLOCK)*/
		method = "onItemSelected";	
		String tag = method + SHERLOCK_SUFFIX;
		// The key "onItemSelected-sherlock" keeps this entry from replacing the plain one, because
		// HashMap.put overwrites an existing key.
		listeners.put( tag, new InstrumentationTarget("Lcom/actionbarsherlock/internal/widget/IcsAdapterView$OnItemSelectedListener;", method, "VLcom/actionbarsherlock/internal/widget/IcsAdapterView;Landroid/view/View;IJ"));
		
		/* MenuItem.OnMenuItemClickListener$onMenuItemClick */
		method = "onMenuItemClick";
		listeners.put( method, new InstrumentationTarget("Landroid/view/MenuItem$OnMenuItemClickListener;", method, "ZLandroid/view/MenuItem;"));
		
		/* MenuItem.OnMenuItemClickListener$onMenuItemClick (SHERLOCK)*/
		method = "onMenuItemClick";
		tag = method + SHERLOCK_SUFFIX;
		listeners.put( tag, new InstrumentationTarget("Lcom/actionbarsherlock/view/MenuItem$OnMenuItemClickListener;", method, "ZLcom/actionbarsherlock/view/MenuItem;"));
		
		/* ViewPager.OnPageChangeListener$onPageSelected */
		method = "onPageSelected";
		listeners.put( method, new InstrumentationTarget("Landroid/support/v4/view/ViewPager$OnPageChangeListener;", method, "VI"));
		
		/* Activity$onOptionsItemSelected */
		method = "onOptionsItemSelected";
		listeners.put( method, new InstrumentationTarget("Landroid/app/Activity;", method, "ZLandroid/view/MenuItem;"));
		
		/* Activity$onOptionsItemSelected (SHERLOCK)*/
		method = "onOptionsItemSelected";
		tag = method + SHERLOCK_SUFFIX;
		// Same class as the plain entry; the two differ only in the MenuItem parameter type, which
		// matchesOptionsItemSelected compares.
		listeners.put( tag, new InstrumentationTarget("Landroid/app/Activity;", method, "ZLcom/actionbarsherlock/view/MenuItem;"));

		/* ResponseHandler$handleResponse */
		method = "handleResponse";
		args = "Ljava/lang/Object;Lorg/apache/http/HttpResponse;";
		listeners.put( method, new InstrumentationTarget("Lorg/apache/http/client/ResponseHandler;", method, args));
		
		/* LocationListener$onLocationChanged */
		method = "onLocationChanged";
		args = "VLandroid/location/Location;";
		listeners.put( method, new InstrumentationTarget("Landroid/location/LocationListener;", method, args));
		
		/* com.google.android.gms.location.LocationListener$onLocationChanged */
		method = "onLocationChanged";
		tag = method + GOOGLE_PLAY_SUFFIX;
		// Reuses args from the plain LocationListener entry, so both entries share one descriptor.
		listeners.put( tag, new InstrumentationTarget("Lcom/google/android/gms/location/LocationListener;", method, args));
		
		/* OnRefreshListener$onRefresh */
		method = "onRefresh";
		listeners.put( method, new InstrumentationTarget("Landroid/support/v4/widget/SwipeRefreshLayout$OnRefreshListener;", method, "V"));
		
		String base;
		InstrumentationTarget baseRef;
		InstrumentationTarget callbackRef;
				
		/* consolidate callback reference */

		baseRef = listeners.get("onClick");
		// This runs once at class initialization, before any constructor prunes the table, so each
		// lookup here finds the entry just put.
		if (null != baseRef) {
			base = baseRef.getMethodName();
			// For onClick the callback keeps the listener's own descriptor,
			// "VLandroid/view/View;".
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, baseRef.getDescriptor());
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));
		}
		
		// args is reassigned here and reused by the next three bindings, so the callbacks for
		// onItemClick, onItemSelected and its sherlock variant all get "VLandroid/view/View;I".
		// Moving a binding across a reassignment changes its callback descriptor.
		args = "VLandroid/view/View;I";	
		baseRef = listeners.get("onItemClick");
		if (null != baseRef) {
			base = baseRef.getMethodName();
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, args);
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));
		}
		
		baseRef = listeners.get("onItemSelected");
		if (null != baseRef) {
			base = baseRef.getMethodName();
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, args);
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));
		}
								
		baseRef = listeners.get("onItemSelected" + SHERLOCK_SUFFIX);
		if (null != baseRef) {
			base = baseRef.getMethodName();
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, args);
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));
		}
		
		// The two onMenuItemClick and two onOptionsItemSelected bindings share this void
		// descriptor taking one Object, whatever MenuItem type the listener uses.
		args = "VLjava/lang/Object;";
		baseRef = listeners.get("onMenuItemClick");
		if (null != baseRef) {
			base = baseRef.getMethodName();
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, args);
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));		
		}
		
		baseRef = listeners.get("onMenuItemClick" + SHERLOCK_SUFFIX);
		if (null != baseRef) {
			base = baseRef.getMethodName();
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, args);
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));		
		}
				
		baseRef = listeners.get("onOptionsItemSelected");
		if (null != baseRef) {
			base = baseRef.getMethodName();
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, args);
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));		
		}
		
		baseRef = listeners.get("onOptionsItemSelected" + SHERLOCK_SUFFIX);
		if (null != baseRef) {
			base = baseRef.getMethodName();
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, args);
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));		
		}
		
		baseRef = listeners.get("onPageSelected");
		if (null != baseRef) {
			base = baseRef.getMethodName();
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, baseRef.getDescriptor());
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));
		}
		
		baseRef = listeners.get("handleResponse");
		if (null != baseRef) {
			base = baseRef.getMethodName();
			// The callback receives the ResponseHandler itself plus the response, unlike the
			// listener's own descriptor.
			args = "VLorg/apache/http/client/ResponseHandler;Lorg/apache/http/HttpResponse;";
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, args);
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));
		}
		
		/* map onLocationChanged to the GPS location setter */
		
		base = "onLocationChanged";
		// setGpsLocation takes the Location and returns int. Both location listeners bind to this
		// one target.
		args = "ILandroid/location/Location;";
		final InstrumentationTarget dynatraceSetGps = new InstrumentationTarget("Lcom/dynatrace/apm/uem/mobile/android/DynatraceUEM;", "setGpsLocation", args);
		
		baseRef = listeners.get(base);
		if (null != baseRef) {
			// Both location bindings point at one shared target object. findCallback takes the
			// first binding whose name and descriptor match, and here either binding returns that
			// same target.
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), dynatraceSetGps));
		}
		baseRef = listeners.get("onLocationChanged" + GOOGLE_PLAY_SUFFIX);
		if (null != baseRef) {
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), dynatraceSetGps));
		}
		
		/* map onRefresh to the callback interface */
		
		base = "onRefresh";
		
		baseRef = listeners.get(base);
		if (null != baseRef) {
			base = baseRef.getMethodName();
			callbackRef = new InstrumentationTarget("Lcom/syletix/apm/common/android/adk/Callback;", base, baseRef.getDescriptor());
			bindings.add(new HttpTargetRef(baseRef.getClassName(), baseRef.getMethodName(), baseRef.getDescriptor(), callbackRef));		
		}
		
	}

	private static final void excludeSkippedListeners(Vector<String> skippedListeners) {
		String lhs;
		String rhs;
		int index;
		// Iterates over a copy so entries can be removed from listeners inside the loop without a
		// ConcurrentModificationException.
		HashMap<String, InstrumentationTarget> listenersCopy = new HashMap<String, InstrumentationTarget>(listeners);
		
		for (String listener : skippedListeners) {
			lhs = "";
			index = listener.lastIndexOf("/");
			// Splits at the last slash. "onRefresh" has none (index -1), so lhs stays "" and rhs
			// is the whole string. "Landroid/location/LocationListener" gives lhs
			// "Landroid/location" and rhs "LocationListener".
			if (index < 1) {
				rhs = listener;
			} else {
				lhs = listener.substring(0, index);
				rhs = listener.substring(index + 1, listener.length());
			}

			/* exclude corresponding listener */
			for (Map.Entry<String, InstrumentationTarget> entry : listenersCopy.entrySet()) {
				InstrumentationTarget target = entry.getValue();
				// lhs must prefix the class name, and rhs must end either the class name before
				// its ';' or the method name. Traced: "onRefresh" matches by method name.
				// "Landroid/location/LocationListener" matches only the plain location entry,
				// because the googlePlay class does not start with "Landroid/location".
				if (target.getClassName().startsWith(lhs) && (target.getClassName().endsWith(rhs + ";") || target.getMethodName().endsWith(rhs))) {
					
					/* found one */
					
					if (LOGGER.logDebug()) {
						LOGGER.logDebug(LOG_TAG, String.format("Skip listener %s", target.getFullName()));
					}
					// Every matching entry goes: "onItemSelected" removes both the plain and the
					// sherlock entry.
					listeners.remove(entry.getKey());
				}
			}
		}
	}
	
	public ListenerInstrumentation(final String name, final Vector<String> skippedListeners) {
		super(name);
	
		// Mutates the shared static table, so exclusions from one instance also apply to every
		// other instance.
		excludeSkippedListeners(skippedListeners);
		if (LOGGER.logDebug()) {
			for (HttpTargetRef binding : bindings) {
				LOGGER.logDebug(LOG_TAG, "Map " + binding.getFullName() + " to " + binding.getBaseRef().getFullName());
			}			
		}

	}
	
	/**
	 * Accepts classes implementing one of the listeners, or deriving from Activity,
	 * as long as they define at least one matching method.
	 *       
	 * @param candidate
	 * @return true if the class is accepted
	 */
	public boolean accept(final ClassMetadata candidate) {
		// The first loop only decides whether the class is a listener implementer; the final
		// result still depends on its methods.
		boolean acceptClass = false;
	
		/* nothing to check */
		if (null == candidate) {
			return acceptClass;
		}
		
		// Breaks at the first interface the class implements. Iteration order over the HashMap is
		// unspecified, but only the boolean is kept, so the order does not change the result.
		for (InstrumentationTarget listener : listeners.values()) {
			acceptClass = candidate.isInstanceOf(listener.getClassName());
			if (acceptClass) {
				if (LOGGER.logDebug()) {
					LOGGER.logDebug(LOG_TAG, "Candidate listener class " + candidate.getName());
				}
				break;
			}
		}
		
		/* even if not a listener, look for onOptionsItemSelected() */
		if (!acceptClass) {
			// A class that implements no listener is still considered if it extends Activity,
			// because it may override onOptionsItemSelected.
			if (!candidate.extendsClass("Landroid/app/Activity;")) {
				return false;
			}
			if (LOGGER.logDebug()) {
				LOGGER.logDebug(LOG_TAG, "Candidate activity class " + candidate.getName());
			}
		}
		
		/* accept only classes defining at least one matching method */
		
		Vector<MethodMetadata> methods = candidate.getMethods(this);
		// Being a listener or Activity is not enough: a null or empty method list rejects the
		// class.
		if (null == methods || methods.isEmpty()) {
			acceptClass = false;
		} else {
			acceptClass = true;
			if (LOGGER.logDebug()) {
				LOGGER.logDebug(LOG_TAG, "Accepting class " + candidate.getName());
			}
		}
		
		return acceptClass;
	}

	public boolean accept(final MethodMetadata candidate) {
		
		if (candidate.isAbstract()) {
			return false;
		}
		
		// Looks up the owning class's metadata by the method's tag. The checks below need it to
		// test interfaces and superclasses.
		ClassMetadata metadata = InstrumentationRegistry.getInstance().getMetadata().get(candidate.getTag());
		
		/* as onOptionsItemSelected can be overridden in the activity, 
		 *  we have to check that first */
		
		if (matchesOptionsItemSelected(metadata, candidate)) {
			if (LOGGER.logDebug()) {
				LOGGER.logDebug(LOG_TAG, "Accepting (activity) listener method " +  candidate.getName());
			}			
			return true;
		} 
		
		// Looks up only the plain key. If a constructor removed the plain entry, methods of
		// suffixed interfaces with the same name are rejected here too.
		InstrumentationTarget baseRef = listeners.get(candidate.getName());
		if (null == baseRef) {
			return false;
		}
		
		baseRef = matchesListenerMethod(baseRef, candidate, metadata);
		if (null == baseRef) {
			return false;
		}
		
		// The candidate must match the descriptor of the entry whose interface the class
		// implements, plain or suffixed, exactly. A null descriptor rejects.
		boolean acceptRequest = (baseRef.getDescriptor() == null) ? false : baseRef.getDescriptor().equals(candidate.getDescriptor()); 		
		if (acceptRequest) {
			if (LOGGER.logDebug()) {
				LOGGER.logDebug(LOG_TAG, "Accepting listener method " +  candidate.getName());
			}			
		}
		
		return acceptRequest;
	}

	/**
	 * Note : listener method name may be suffixed to be identified and differenciated
	 * 		 according to the target implementation (sherlock, googleplay).
	 * 
	 * @param baseRef
	 * @param candidate
	 * @param metadata
	 * @return the entry whose interface the class implements, or null
	 */
	private InstrumentationTarget matchesListenerMethod(InstrumentationTarget baseRef, MethodMetadata candidate, ClassMetadata metadata) {
		
		// Example: a class implementing the sherlock OnMenuItemClickListener fails this test
		// against the plain interface. The loop below then finds the "onMenuItemClick-sherlock"
		// entry, and the class passes the isInstanceOf test for that entry's interface.
		boolean matchesBase = metadata.isInstanceOf(baseRef.getClassName());
		if (matchesBase) {
			return baseRef;
		}
		
		/* otherwise try the suffixed variants */

		InstrumentationTarget fallback = null;
		// Stops at the first suffixed key present, so only one variant is tried. For
		// onLocationChanged, "-sherlock" is absent and the "-googlePlay" entry is taken.
		for (String tag : SUFFIXES) {
			fallback = listeners.get(candidate.getName() + tag);
			if (null != fallback) {
				break;
			}
		}
		
		matchesBase = fallback == null ? false : metadata.isInstanceOf(fallback.getClassName());
		return matchesBase ? fallback : null;
		
	}
	
	private boolean matchesOptionsItemSelected(ClassMetadata metadata, MethodMetadata candidate) {
		
		final String onOptionsItemSelected = "onOptionsItemSelected";
		boolean acceptRequest = false;
		
		// Returns false for every method name without a plain entry, and also for any name other
		// than onOptionsItemSelected.
		InstrumentationTarget baseRef = listeners.get(candidate.getName());
		if (null == baseRef) {
			return acceptRequest;
		}
		
		if (onOptionsItemSelected.equals(candidate.getName())) {
			
			/* restrain to candidates deriving from Activity */
			
			if (metadata.extendsClass("Landroid/app/Activity;")) {
				// First tries the plain descriptor "ZLandroid/view/MenuItem;". If that fails and
				// the sherlock entry is still present, it tries
				// "ZLcom/actionbarsherlock/view/MenuItem;".
				acceptRequest = baseRef.getMethodName().equals(candidate.getName()) && baseRef.getDescriptor().equals(candidate.getDescriptor());
				if (!acceptRequest) {
					baseRef = listeners.get(candidate.getName() + SHERLOCK_SUFFIX);
					if (null != baseRef) {
						acceptRequest = baseRef.getMethodName().equals(candidate.getName()) && baseRef.getDescriptor().equals(candidate.getDescriptor());
					}
				}
			}
			
		} 

		return acceptRequest;
		
	}


	@Override
	protected String getBaseName() {
		return null;
	}

	/**
	 * className serves only to fetch its metadata and check that it is among classes; it is never
	 * compared with a binding's class name. The binding is chosen by methodName and descriptor
	 * alone, and null is returned when the metadata is absent, classes is null, the class is not
	 * listed, or no binding matches.
	 */
	public static InstrumentationTarget findCallback(String className, String methodName, String descriptor, Vector<ClassMetadata> classes) {
		
		ClassMetadata metadata = InstrumentationRegistry.getInstance().getMetadata().get(className);
		if (null == metadata) {
			return null;
		}
		
		/* restrain to the given candidate classes */
				
		if (classes == null || !classes.contains(metadata)) {
			return null;
		}
			
		InstrumentationTarget callbackOut = null;

		// Example: "onItemSelected" with the sherlock descriptor skips the plain binding, whose
		// descriptor differs, and returns the sherlock binding's callback with
		// "VLandroid/view/View;I".
		for (HttpTargetRef binding : bindings) {
			if (!binding.getMethodName().equals(methodName)) {
				continue;
			}
			// A binding with a null descriptor matches any descriptor for its method name.
			if (binding.getDescriptor() != null && !binding.getDescriptor().equals(descriptor)) {
				continue;
			}
			callbackOut = binding.getBaseRef();
			break;
		}

		return callbackOut;
	}

}
