/*
 * Keeps per-key device data in two in-memory maps, one for serializable objects such as HeadInfo
 * and one for comma-joined strings, and writes each map to its own private file with Java
 * serialization. Callers load once, read and write through the typed helpers, then save to write
 * both maps back; a failure while loading or saving is swallowed, leaving the maps as they stood
 * at that point.
 */
package com.branotix.bluetooth.le.profile.jpod;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

class DeviceCache {
	Map<String, Object> objects = new HashMap<String, Object>();
	Map<String, String> strings = new HashMap<String, String>();

	/**
	 * A missing key splits to a single empty string, so the array is never empty.
	 */
	String[] getStringArray(String key) {
		String value = strings.get(key);
		if (value == null)
			value = "";
		return value.split(",");
	}
	
	/**
	 * Returns null both for a missing key and for a key holding another type.
	 */
	public JPodRecord.HeadInfo getHeadInfo(String key) {
		try {
			JPodRecord.HeadInfo result = (JPodRecord.HeadInfo) objects.get(key);
			return result;
		} catch (ClassCastException e) {
			return null;
		}
	}
	
	long getLong(String key) {
		String[] value = getStringArray(key);
		if (value != null && value.length > 0 && !value[0].isEmpty())
			return Long.parseLong(value[0]);
		return -1;
	}
	/**
	 * If the first file loads but the second fails, objects is replaced while strings keeps its
	 * old contents.
	 */
	void load(Context context) {
		try {
			FileInputStream fisObjects     = context.openFileInput("fpod_devcache0.dat");
			try {
				ObjectInputStream isObjects = new ObjectInputStream(fisObjects);
				objects = (Map<String, Object>) isObjects.readObject();
				isObjects.close();
			} finally {
				fisObjects.close();
			}
			
			FileInputStream fisStrings  = context.openFileInput("fpod_devcache1.dat");
			try {
				ObjectInputStream isStrings = new ObjectInputStream(fisStrings);
				strings  = (Map<String, String>) isStrings.readObject();
				isStrings.close();
			} finally {
				fisStrings.close();
			}
		} catch (Exception e) {}
	}
	
	public void remove(String key) {
		if (key == null) {
			objects.clear();
			strings.clear();
		} else {
			objects.remove(key);
			strings.remove(key);
		}
	}
	
	void save(Context context) {
		try {
			FileOutputStream fosObjects    = context.openFileOutput("fpod_devcache0.dat", Context.MODE_PRIVATE);
			ObjectOutputStream osObjects = new ObjectOutputStream(fosObjects);
			osObjects.writeObject(objects);
			osObjects.close();
			
			FileOutputStream fosStrings    = context.openFileOutput("fpod_devcache1.dat", Context.MODE_PRIVATE);
			ObjectOutputStream osStrings = new ObjectOutputStream(fosStrings);
			osStrings.writeObject(strings);
			osStrings.close();
		} catch (Exception e) {}
	}
	
	void putStringArray(String key, String[] value) {
		if (value == null || value.length == 0) {
			strings.remove(key);
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String part: value) {
			if (!first)
				sb.append(',');
			first = false;
			sb.append(part);
		}
		strings.put(key, sb.toString());
	}
	
	public void putHeadInfo(String key, JPodRecord.HeadInfo value) {
		if (value == null || TextUtils.isEmpty(key))
			return;
		
		// An existing entry is updated in place through copy, so holders of that HeadInfo see the
		// change; a new entry stores a clone, not the caller's object.
		JPodRecord.HeadInfo prev = getHeadInfo(key);
		if (prev == null)
			objects.put(key, value.clone());
		else
			prev.copy(value);
	}
	
	void putLong(String key, long value) {
		String[] strings = getStringArray(key);
		if (strings.length == 0) {
			strings = new String[1];
		}
		
		// Only the first element is replaced, so a stored "5,a" becomes "7,a" after putLong(key,
		// 7); -1 is stored as empty, which getLong reads back as -1.
		strings[0] = value == -1 ? "" : Long.toString(value);
		
		putStringArray(key, strings);
	}
}
