/*
 * Reads and writes fixed-width int, short and double values in a chosen byte order, either from
 * InputStreams or as new byte arrays. Each reader copies exactly the value's size into a buffer
 * with DataInputStream.readFully and decodes it with ByteBuffer, so consecutive calls on one
 * stream read consecutive fields.
 */
package com.ralladex.mvgis.sdk.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class EndianUtil {
	
	/**
	 * Bytes 01 00 00 00 read as little-endian give 1; readAsBigInt gives 16777216. Each reader
	 * waits for all its bytes; a stream that ends before them raises an EOFException.
	 */
	public static int readAsLittleInt(InputStream is) throws IOException{
		byte[] intBytes = new byte[4];
		// The DataInputStream wrapper keeps no buffer of its own, so it takes exactly four bytes
		// from is and leaves the rest for the next call.
		new DataInputStream(is).readFully(intBytes);
		return ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	public static int readAsBigInt(InputStream is) throws IOException{
		byte[] intBytes = new byte[4];
		new DataInputStream(is).readFully(intBytes);
		return ByteBuffer.wrap(intBytes).order(ByteOrder.BIG_ENDIAN).getInt();
	}
	
	public static short readAsLittleShort(InputStream is) throws IOException{
		byte[] intBytes = new byte[2];
		new DataInputStream(is).readFully(intBytes);
		return ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	public static short readAsBigShort(InputStream is) throws IOException{
		byte[] intBytes = new byte[2];
		new DataInputStream(is).readFully(intBytes);
		// No order is set, and a new ByteBuffer is big-endian by default, so bytes 00 01 give 1.
		return ByteBuffer.wrap(intBytes).getShort();
	}
	
	/**
	 * Reads eight bytes, least significant first, and decodes them as an IEEE 754 double.
	 */
	public static double readAsLittleDouble(InputStream is) throws IOException {
		byte[] doubleBytes = new byte[8];
		new DataInputStream(is).readFully(doubleBytes);
		return ByteBuffer.wrap(doubleBytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	}
	
	/**
	 * Returns the buffer's four-byte backing array: 1 gives 00 00 00 01 here, while
	 * toLittleBytes(1) gives 01 00 00 00.
	 */
	public static byte[] toBigBytes(int value) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putInt(value);
		return bb.array();
	}
	
	public static byte[] toLittleBytes(int value) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(value);
		return bb.array();
	}
	
	/**
	 * Writes the value's eight IEEE 754 bytes, most significant first; toLittleBytes(double) gives
	 * the same bytes in reverse order.
	 */
	public static byte[] toBigBytes(double value) {
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putDouble(value);
		return bb.array();
	}
	
	public static byte[] toLittleBytes(double value) {
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putDouble(value);
		return bb.array();
	}
	
	/**
	 * Writes two bytes: (short)1 gives 00 01 here and 01 00 from toLittleBytes(short).
	 */
	public static byte[] toBigBytes(short value) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putShort(value);
		return bb.array();
	}
	
	public static byte[] toLittleBytes(short value) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putShort(value);
		return bb.array();
	}
}
