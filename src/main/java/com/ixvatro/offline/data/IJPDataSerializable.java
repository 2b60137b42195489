package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;

/**
 * A record of the offline data that is stored as bytes.
 */
public interface IJPDataSerializable {

	/**
	 * Reads the record from b at index.
	 * 
	 * @return the index right behind the record
	 */
	int deserialize(byte[] b, int index) throws MobileOfflineJPException;

	/** the key the record is found by */
	Object getKey();

	/**
	 * Must equal the length of serialize()'s result and the bytes deserialize reads.
	 */
	int getRequiredBytes();

	byte[] serialize();
}
