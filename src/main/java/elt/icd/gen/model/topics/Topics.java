/*
 * Collects one file's includes in insertion order and its devices in a TreeMap, so getDevices
 * iterates them sorted by key whatever order they arrive in.
 */
package elt.icd.gen.model.topics;

import elt.icd.gen.model.Include;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The model of one topics file: its includes and its devices, the devices ordered by name.
 */
public class Topics {
	private final String fileName;
	private final List<Include> includes = new ArrayList<>();
	private final Map<String, Device> devices = new TreeMap<>();
	private Map<String, Topics> includedTopicsMap;

	public Topics(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public List<Include> getIncludes() {
		return includes;
	}

	public void addInclude(Include include) {
		includes.add(include);
	}

	/**
	 * A live view of the map's values, so it reflects devices added later.
	 */
	public Collection<Device> getDevices() {
		return devices.values();
	}

	/**
	 * putAll keeps one device per key: a later device under an existing key replaces the earlier
	 * one.
	 */
	public void addIncludedDevices(Map<String, Device> devices) {
		this.devices.putAll(devices);
	}

	public void setIncludedTopicsMap(Map<String, Topics> includedTopicsMap) {
		this.includedTopicsMap = includedTopicsMap;
	}
}
