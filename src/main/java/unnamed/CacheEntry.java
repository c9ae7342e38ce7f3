/*
 * Holds one cached byte array and how often it was read.
 */
package unnamed;

class CacheEntry {

	byte[]	data	= null;
	int		hits	= 0;

	CacheEntry(byte[] value) {
		this.data = value;
	}

}
