// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex.structureWriter;

/**
 * The constant pool of an ApplicationWriter. Callers only hold it; dexlib2 builds the real pool
 * when the file is written.
 */
public class ConstantPool {
}
