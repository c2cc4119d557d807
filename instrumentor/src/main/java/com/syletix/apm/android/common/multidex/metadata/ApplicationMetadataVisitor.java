/*
 * Walks an application's classes, forwarding each one to the next application visitor while
 * registering it in a MetadataRegistry linked to its superclass entry. Each class gets a
 * ClassMetadataVisitor that records its methods into the same ClassInfo. A superclass that has not
 * been seen yet is added as a name-only placeholder, which is completed if the class itself is
 * visited later.
 */
package com.syletix.apm.android.common.multidex.metadata;

import com.syletix.apm.common.instr.metadata.ClassMetadataCollector;
import com.syletix.apm.common.instr.metadata.ClassMetadataTable;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

public class ApplicationMetadataVisitor extends ClassMetadataCollector {
	private MetadataRegistry metadata;
	private String filter; 
	
	/**
	 * With a null registry the visitor starts a new one; otherwise it adds to the given one. This
	 * is how harvestMetadataForced merges several files.
	 */
	public ApplicationMetadataVisitor(int api, ApplicationVisitor vAppContent, MetadataRegistry metadata) {
		super(api, vAppContent);
		if(metadata==null) {
			this.metadata = new MetadataRegistry();			
		} else {
			this.metadata = metadata;
		}
    }

	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	@Override
	public ClassVisitor visitClass(int access, String name, String[] interfaces, String superName, String[] childInterfaceNames) {
		// The visit is forwarded first, and the returned visitor becomes the continuation wrapped
		// by the ClassMetadataVisitor, so the output chain still sees every class.
		ClassVisitor cv = this.av.visitClass(access, name, interfaces, superName, childInterfaceNames);

		// For example, visiting a class whose superName is Landroid/app/Activity; adds a
		// placeholder under that name if none exists; the new class is then linked to it as its
		// parent.
		ClassInfo parent = this.metadata.findClass(superName, true);
		if(parent==null) {
			parent = new ClassInfo(superName);
			metadata.addClass(parent);
		}
		
		ClassInfo current = metadata.findClass( name, true );
		if( current==null ) {
			current = new ClassInfo(name, access, interfaces, parent, childInterfaceNames);
			metadata.addClass(current);
		} else if( current.isPlaceholder() ) {
			// Class was first registered only by name as a superclass; complete it now
			current.updateClass(access, interfaces, parent, childInterfaceNames);
		} else {
			// For a second full definition of a name, the first entry's data is kept, but the
			// methods visited now are still added to that same entry.
			System.out.println("error");
			System.out.println("\n" + name + " already created?");		
		}

		// Only the filter string is handed on; the class's methods go into current through this
		// visitor.
		ClassMetadataVisitor cmv = new ClassMetadataVisitor(api, cv, name, current);
		cmv.setFilter(filter);
		return cmv;
	}
	
	@Override
	public void visitEnd() {
		this.av.visitEnd();
	}
	
	public MetadataRegistry getMetadata() {
		return this.metadata;
	}

	@Override
	public ClassMetadataTable getMetadataTable() {
		return getMetadata();
	}

}
