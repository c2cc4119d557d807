/*
 * Builds a small hierarchy in a ClassMetadataTable and registers it with InstrumentationRegistry
 * before any check runs. extendsClass must be true only for superclasses. implementsInterface must
 * not count an interface declared by a superclass. isInstanceOf must count the class itself, its
 * superclasses and interfaces reached through them.
 */
package com.syletix.apm.common.instr.metadata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syletix.apm.common.instr.InstrumentationRegistry;

import org.junit.Test;

/**
 * The hierarchy rules that the activity, listener and web request filters rest on.
 */
public class ClassMetadataTest {

	@Test
	public void hierarchyChecksFollowSuperclassesAndInheritedInterfaces() {
		ClassMetadataTable table = new ClassMetadataTable();
		ClassMetadata listener = new ClassMetadata("Landroid/view/View$OnClickListener;");
		// sub lists the click listener among its interfaces, so main reaches the listener only
		// through base and then sub.
		ClassMetadata sub = new ClassMetadata("La/SubListener;", 0x601, null, null, new String[] { listener.getName() });
		ClassMetadata base = new ClassMetadata("La/Base;", 1, null, new ClassMetadata("Landroid/app/Activity;"),
				new String[] { sub.getName() });
		ClassMetadata main = new ClassMetadata("La/Main;", 1, null, base, null);
		table.add(listener);
		table.add(sub);
		table.add(base);
		table.add(main);
		InstrumentationRegistry.getInstance().setMetadata(table);

		assertTrue(main.extendsClass("Landroid/app/Activity;"));
		assertFalse(main.extendsClass("La/Main;"));
		// The argument joins two type descriptors. It matches because Landroid/app/Activity; is
		// one of them and is main's superclass through base.
		assertTrue(main.matchesSuperclassName("Lx/Other;Landroid/app/Activity;"));
		assertFalse(main.implementsInterface(sub.getName()));
		// Unlike extendsClass above, isInstanceOf is true for the class's own name.
		assertTrue(main.isInstanceOf("La/Main;"));
		assertTrue(main.isInstanceOf(sub.getName()));
		assertTrue(main.isInstanceOf(listener.getName()));
		assertFalse(main.isInstanceOf("Landroid/view/View$OnLongClickListener;"));
		assertTrue(listener.isExcluded());
		assertFalse(main.isExcluded());
	}
}
