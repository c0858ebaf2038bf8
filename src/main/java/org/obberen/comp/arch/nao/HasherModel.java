/*
 * Factory for Hasher instances, declaring the byte length InDataNode requires every produced hash
 * to have.
 */
package org.obberen.comp.arch.nao;

public interface HasherModel
	extends Model
{
	/* Methods */

	int hashSize();
	Hasher newInstance();
}
