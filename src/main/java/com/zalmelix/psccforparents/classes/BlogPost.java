/*
 * Holds one post as public, mutable fields, built either with 0 and empty strings or from fourteen
 * given values. Custom serialization writes the two JSON arrays as text after the default fields,
 * and reading parses them back in the same order. compareTo orders posts by iPost from highest to
 * lowest.
 */
package com.zalmelix.psccforparents.classes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class BlogPost implements Serializable, Comparable<BlogPost>
	{
	public int iPost;
	public String sTitle, sCategory, sDateTime, sSummary, sDetails, sPicture1, sPicture2, sPicture3, sVideoUrl;
	public int iComments;
	/**
	 * A null array stays null across a serialization round trip.
	 */
	public transient JSONArray jaComments, jaPictures;  // transient; written as strings in writeObject/readObject
	public String sPostUrl;

	/**
	 * Both JSON arrays start as null even here, so callers must check them before use.
	 */
	public BlogPost()
		{
		iPost = 0;
		sTitle = "";
		sCategory = "";
		sDateTime = "";
		sSummary = "";
		sDetails = "";
		sPicture1 = "";
		sPicture2 = "";
		sPicture3 = "";
		sVideoUrl = "";
		iComments = 0;
		jaComments = null;
		jaPictures = null;
		sPostUrl = "";
		}

	/** 
	* writeObject method for serialization
	*/ 	
	private void writeObject(ObjectOutputStream out) throws IOException
		{
		// Default fields come first, then comments, then pictures; readObject must read in exactly
		// this order or each cast picks up the wrong string.
		out.defaultWriteObject();
		out.writeObject(jaComments != null ? jaComments.toString() : null);
		out.writeObject(jaPictures != null ? jaPictures.toString() : null);
		}  

	/** 
	* readObject method for object serialization
	*/  
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, JSONException 
		{
		in.defaultReadObject();
		String sComments = (String)in.readObject();
		// Malformed stored text makes the JSONArray constructor throw JSONException, which escapes
		// deserialization.
		jaComments = sComments != null ? new JSONArray(sComments) : null;
		String sPictures = (String)in.readObject();
		jaPictures = sPictures != null ? new JSONArray(sPictures) : null;
		}

	public BlogPost(int iPost, String sTitle, String sCategory, String sDateTime, String sSummary, String sDetails, String sPicture1, String sPicture2, String sPicture3, String sVideoUrl, int iComments, JSONArray jaComments, JSONArray jaPictures, String sPostUrl)
		{
		this.iPost = iPost;
		this.sTitle = sTitle;
		this.sCategory = sCategory;
		this.sDateTime = sDateTime;
		this.sSummary = sSummary;
		this.sDetails = sDetails;
		this.sPicture1 = sPicture1;
		this.sPicture2 = sPicture2;
		this.sPicture3 = sPicture3;
		this.sVideoUrl = sVideoUrl;
		this.iComments = iComments;
		this.jaComments = jaComments;
		this.jaPictures = jaPictures;
		this.sPostUrl = sPostUrl;
		}

	public String getTitle()
		{
		return sTitle;
		}
	
	public void setComments(JSONArray jsoComments)
		{
		this.jaComments = jsoComments;
		}	
	
	/**
	 * Unlike setComments, this also replaces the count; the count and the array are not checked
	 * against each other.
	 */
	public void updateComments(int iComments, JSONArray jsoComments)
		{
		this.iComments = iComments;
		this.jaComments = jsoComments;
		}

	@Override
    public int compareTo(BlogPost obj) 
    	{
    	// Descending by iPost: comparing post 5 with post 9 returns 1, so 9 sorts before 5.
    	int ret;
    	if (this.iPost > obj.iPost)
    		ret = -1;
    	else if (this.iPost == obj.iPost)
    		ret = 0;
    	else
    		ret = 1;
    	return ret;
    	}
	}
