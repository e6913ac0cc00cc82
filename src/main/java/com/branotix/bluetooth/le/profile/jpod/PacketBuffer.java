/*
 * Fixed-capacity byte buffer written from a single position; every write is silently cut to the
 * room left. slice then cuts the bytes written since the last slice into equal-sized child
 * buffers, each a copy with its own address and packet id, and remembers how far it got.
 */
package com.branotix.bluetooth.le.profile.jpod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PacketBuffer {
	
	public final int id;
	public final int capacity;
	public final int address;
	public int mark = -1;
	private byte[] data;
	private int position;
	private int sliceOffset;
	
	public PacketBuffer(int address, int capacity, int packetId, byte[] data, int posIn, int length) {
		this.address = address;
		this.capacity = capacity;
		this.id = packetId;
		this.data = new byte[capacity];
		// The constructor copies at most capacity bytes of the given data.
		if (data != null && length > 0)
			writeBytes(data, posIn, length);
	}
	
	public PacketBuffer(int address, int capacity, int packetId) {
		this(address, capacity, packetId, null,0, 0);
	}

	public void putLong(long val, int size) {
		size = Math.min(capacity - position, size);
		byte[] data = this.data;
		for (int i = 0; i < size; i++) {
			data[position++] = (byte) ((val >>> (i * 8)) & 0xff); // LSB first!
		}
	}
	public void appendAll(byte[] bytes) {
		writeBytes(bytes, 0, bytes.length);
	}
	public void writeBytes(byte bytes[], int offs, int length) {
		if (bytes == null || length == 0)
			return;

		length = Math.min(capacity - position, length);
		System.arraycopy(bytes, offs, this.data, this.position, length);
		position += length;
	}
	public byte[] getData() {
		return data;
	}
	
	public void fill(int value, int count) {
		count = Math.min(capacity - position, count);
		byte[] data = this.data;
		for (int i = 0; i < count; i++) {
			data[position++] = (byte) value;
		}
	}
	public boolean hasAvailable(int length) {
		// Counts bytes written but not yet sliced.
		return position - sliceOffset >= length;
	}
	public int getPosition() {
		return position;
	}
	public int remaining() {
		return capacity - position;
	}
	public void setPosition(int position) {
		// Out-of-range positions are ignored rather than clamped.
		if (position >= 0 && position <= capacity)
			this.position = position;
	}
	public void skip(int count) {
		position += Math.min(capacity - position, count);
	}
	
	public List<PacketBuffer> slice(int length) {
		return sliceInternal(length, false);
	}
	
	List<PacketBuffer> sliceInternal(int length, boolean rewind) {
		if (length <= 0)
			return Collections.<PacketBuffer> emptyList();
		
		int start = rewind ? 0 : sliceOffset;
		// Example: id 10, position 50, sliceOffset 0 and length 20 give two children with ids 10
		// and 11 at address and address + 20; sliceOffset becomes 40, leaving 10 bytes for a later
		// slice.
		int count = (position - start) / length;
		// The id advances by the number of whole slices before start, so a rewind renumbers from
		// id; a negative id gives -1 to all children.
		int pktId = (id >= 0) ? id + (start / length) : -1;
		List<PacketBuffer> list = new ArrayList<>(count);
		
		for (int i = 0; i < count; i++) {
			PacketBuffer b = new PacketBuffer(address + start, length, pktId, data, start, length);
			list.add(b);
			start += length;
			if (pktId != -1)
				pktId++;
		}
		
		sliceOffset = start;
		
		return list;
	}
	
	@Override
	public String toString() {
		return "{id=" + id + ", addr=0x" + Integer.toHexString(address) + 
				", cap=" + capacity + ", len=" + position +
				", sliceOff=" + sliceOffset + "}";
	}
}
