/*
 * Holds one post as public fields, built with index 0 and empty strings or from six given values.
 * compareTo orders posts by iIndex, highest first.
 */
package com.zalmelix.psccforparents.classes;

import java.io.Serializable;

public class FacebookPost implements Serializable, Comparable<FacebookPost>
	{
	public int iIndex;
	public String sTitle, sDetails, sDateTime, sPicture, sAttachments;

	public FacebookPost()
		{
		iIndex = 0;
		sTitle = "";
		sDetails = "";
		sDateTime = "";
		sPicture = "";
		sAttachments = "";
		}

	public FacebookPost(int iIndex, String sTitle, String sDetails, String sDateTime, String sPicture, String sAttachments)
		{
		this.iIndex = iIndex;
		this.sTitle = sTitle;
		this.sDetails = sDetails;
		this.sDateTime = sDateTime;
		this.sPicture = sPicture;
		this.sAttachments = sAttachments;
		}

	public String getTitle()
		{
		return sTitle;
		}

	@Override
	public int compareTo(FacebookPost obj)
		{
		// For indexes 3 and 7, calling this on 3 returns 1, so 7 comes first after sorting.
		int ret;
		if (this.iIndex > obj.iIndex)
			ret = -1;
		else if (this.iIndex == obj.iIndex)
			ret = 0;
		else
			ret = 1;
		return ret;
		}
	}
