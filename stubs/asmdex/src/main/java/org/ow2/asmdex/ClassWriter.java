// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.jf.dexlib2.AnnotationVisibility;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.immutable.ImmutableAnnotation;
import org.jf.dexlib2.immutable.ImmutableAnnotationElement;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableField;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.value.ImmutableStringEncodedValue;

/**
 * Collects one class for an ApplicationWriter. A field counts from its visitField on, a method from
 * its visitEnd. Signatures and exceptions arrive as the class's dalvik annotations, so their array
 * arguments are not used.
 */
class ClassWriter extends ClassVisitor {

	private int access;
	private String name;
	private String superName;
	private List<String> interfaces;
	private String sourceFile;
	private final List<Annotation> annotations = new ArrayList<Annotation>();
	private final List<Supplier<ImmutableField>> fields = new ArrayList<Supplier<ImmutableField>>();
	final List<ImmutableMethod> methods = new ArrayList<ImmutableMethod>();

	ClassWriter(int api, int access, String name, String superName, String[] interfaces) {
		super(api, null);
		visit(0, access, name, null, superName, interfaces);
	}

	@Override
	public void visit(int version, int access, String name, String[] signature,
			String superName, String[] interfaces) {
		this.access = access;
		this.name = name;
		this.superName = superName;
		this.interfaces = interfaces == null ? Collections.<String>emptyList()
				: Arrays.asList(interfaces);
	}

	@Override
	public void visitSource(String source, String debug) {
		sourceFile = source;
	}

	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return collect(api, annotations, desc, visible);
	}

	@Override
	public FieldVisitor visitField(final int access, final String name, final String desc,
			String[] signature, Object value) {
		final EncodedValue initial = value instanceof String
				? new ImmutableStringEncodedValue((String) value) : (EncodedValue) value;
		final List<Annotation> fieldAnnotations = new ArrayList<Annotation>();
		fields.add(() -> new ImmutableField(this.name, name, desc, access, initial,
				fieldAnnotations, null));
		return new FieldVisitor(api, null) {
			@Override
			public AnnotationVisitor visitAnnotation(String type, boolean visible) {
				return collect(api, fieldAnnotations, type, visible);
			}
		};
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String[] signature,
			String[] exceptions) {
		return new MethodWriter(this, access, name, desc);
	}

	String getName() {
		return name;
	}

	ClassDef toClassDef() {
		List<ImmutableField> built = new ArrayList<ImmutableField>();
		for (Supplier<ImmutableField> field : fields) {
			built.add(field.get());
		}
		return new ImmutableClassDef(name, access, superName, interfaces, sourceFile, annotations,
				built, methods);
	}

	/**
	 * An annotation visitor that adds the annotation to the collection at its visitEnd. A visible
	 * annotation is kept at run time, a dalvik one is a system annotation, others are build-time.
	 */
	static AnnotationVisitor collect(int api, final Collection<Annotation> into,
			final String type, boolean visible) {
		final int visibility = visible ? AnnotationVisibility.RUNTIME
				: type.startsWith("Ldalvik/annotation/") ? AnnotationVisibility.SYSTEM
				: AnnotationVisibility.BUILD;
		final List<AnnotationElement> elements = new ArrayList<AnnotationElement>();
		return new AnnotationVisitor(api, null) {
			@Override
			public void visit(String name, Object value) {
				elements.add(new ImmutableAnnotationElement(name, (EncodedValue) value));
			}

			@Override
			public void visitEnd() {
				into.add(new ImmutableAnnotation(visibility, type, elements));
			}
		};
	}
}
