/*
 * Stores configuration strings in a two-level map, group name to parameter name to value, with
 * synchronized add, read and remove methods that reject a null group or name with
 * InvalidInputException. Groups are created on the first add and dropped when their last parameter
 * is removed, so these methods never leave a group key mapped to an empty map.
 */
package ru.lorvimex.tds.sdk.service;

import java.util.HashMap;
import java.util.Map;

import unnamed.ConfigParametersApi;
import unnamed.InvalidInputException;

public final class ConfigParameters implements ConfigParametersApi {

	public final Map<String,Map<String,String>> groups = new HashMap<>();


	private void checkGroupParamName(String group, String name) {

		if(group == null) {
			throw new InvalidInputException( "Group can not be null");
		}

		if(name == null) {
			throw new InvalidInputException( "Parameter name can not be null");
		}
	}


	/**
	 * Returns a group's parameter map. With create false, an unknown group yields null instead of
	 * a new empty entry, so reads and removes never add groups.
	 */
	private Map<String,String> getGroupMap(String group, boolean create) {

		Map<String,String> groupMap;
		if(groups.containsKey(group)) {
			groupMap = groups.get(group);
		}
		else {
			if(create) {
				groupMap = new HashMap<>();
				groups.put(group, groupMap);
			}
			else {
				groupMap = null;
			}
		}
		return groupMap;
	}


	@Override
	public synchronized void addParam(String group, String name, String value) throws InvalidInputException {

		checkGroupParamName(group, name);
		if(value == null) {
			throw new InvalidInputException( "Parameter value can not be null");
		}

		Map<String,String> groupMap = getGroupMap(group, true);
		// A second add with the same group and name replaces the earlier value.
		groupMap.put(name, value);
	}

	@Override
	public synchronized String getParamValue(String group, String name) throws InvalidInputException {

		checkGroupParamName(group, name);
		
		Map<String,String> groupMap;
		
		String value = null;
		if((groupMap = getGroupMap(group, false)) != null) {
			value = groupMap.get(name);
		}
		return value;
    }
	
	
	public synchronized String removeParam(String group, String name) throws InvalidInputException {
		
		checkGroupParamName(group, name);
		
		Map<String,String> groupMap;
		
		String value = null;
		if((groupMap = getGroupMap(group, false)) != null) {
			
			value = groupMap.remove(name);
			
			if(groupMap.size() == 0) {
				
				groups.remove(group);
			}
		}
		return value;
	}

}
