/*
 * Pairs a string key with a string value and adds static helpers that build, filter and search
 * lists of pairs. list and sort turn each top-level member of a JSON object's text into a pair,
 * and sort then orders the pairs by value through compareTo. The class also acts as a Comparator
 * that orders by value ignoring case, and toString shows only the value.
 */
package com.zalmelix.psccforparents.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValue implements Comparator<KeyValue>, Comparable<KeyValue>, Serializable 
	{
	public String sKey;
    public String sValue;

    public KeyValue(String key, String value)
    	{
        this.sKey = key;
        this.sValue = value;
        }
    
	public static List<KeyValue> filter(List<KeyValue> kv, String fields)
		{
		// The split trims whitespace around commas, so "a, b ,c" gives keys a, b and c; matching
		// is then exact and case-sensitive.
		List<String> listString = Arrays.asList(fields.split("\\s*,\\s*"));
		List<KeyValue> filteredData = new ArrayList<>();
		for (int i=0; i<kv.size(); i++)
			{
			// Kept pairs stay in input order, and pairs whose key is not listed are dropped.
			if (listString.contains(kv.get(i).getKey()))
				{
				filteredData.add(kv.get(i));
				}
			}
		return filteredData;
		}
	
	/**
	 * Returns the first pair whose key matches ignoring case, or null when none does; a null list
	 * or an element with a null key throws inside the loop, is caught, and also gives null.
	 */
	public static KeyValue findByKey(String sKey, ArrayList<KeyValue> kv)
		{
		KeyValue kvRet = null;
		try
			{
			for (int i=0; i<kv.size(); i++)
				{
				if (kv.get(i).getKey().equalsIgnoreCase(sKey))
					{
					kvRet = kv.get(i);
					break;
					}
				}
			} 
		catch (Exception e) 
			{
			kvRet = null;
			}
		return kvRet;
		}  
	
	public static List<KeyValue> list(String data)
		{
		List<KeyValue> kv = new ArrayList<>();		
		String key = null;
		String value = null;
		try 
			{
		    JSONObject dataObject = new JSONObject(data); 
		    for (Iterator<String> i = dataObject.keys(); i.hasNext();)
		    	{
		    	key = i.next();
		    	// If a JSONException occurs partway through, the loop stops and the pairs already
		    	// added are still returned.
		    	value = dataObject.getString(key);
		    	kv.add(new KeyValue(key, value));
		    	}
			} 
		catch (JSONException e) 
			{
			}
		return kv;
		}
	
	public static List<KeyValue> sort(String data)
		{
		List<KeyValue> kv = new ArrayList<>();		
		String key = null;
		String value = null;
		try 
			{
		    JSONObject dataObject = new JSONObject(data); 
		    for (Iterator<String> i = dataObject.keys(); i.hasNext();)
		    	{
		    	key = i.next();
		    	value = dataObject.getString(key);
		    	kv.add(new KeyValue(key, value));
		    	}
			} 
		catch (JSONException e) 
			{
			}
		// Uses compareTo, which is case-sensitive, so "Zebra" sorts before "apple" because
		// uppercase letters come first in code-point order.
		Collections.sort(kv);
		return kv;
		}

	public String getKey()
		{
		return sKey;
		}

    public String getValue()
    	{
        return sValue;
    	}

    public String toString()
    	{
        return sValue;
    	}

    @Override
	public int compare(KeyValue o1, KeyValue o2) {
		// Ignores case, unlike compareTo, so the same list can sort differently depending on which
		// one is used.
		return o1.getValue().compareToIgnoreCase(o2.getValue());
	}
   
	@Override
	public int compareTo(KeyValue kv) 
		{
		return sValue.compareTo(kv.getValue());
		}
	}
