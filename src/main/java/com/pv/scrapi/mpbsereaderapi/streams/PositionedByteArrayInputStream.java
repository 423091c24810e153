package com.pv.scrapi.mpbsereaderapi.streams;

import java.io.ByteArrayInputStream;

/**
 * Descendent al clasei ByteArrayInputStream adaugand pozitia curenta.
 * 
 * @see ByteArrayInputStream
 */

public class PositionedByteArrayInputStream extends ByteArrayInputStream {

	public PositionedByteArrayInputStream(byte[] buf) {
		super(buf);
	}

	public long getPosition() {
		return pos;
	}

}
