/*
 * Holds one notice as public fields, built with 0 and empty strings or from five given values.
 * compareTo sorts by iNotice descending, so higher numbers come first.
 */
package com.zalmelix.psccforparents.classes;

import java.io.Serializable;

public class Notice implements Serializable, Comparable<Notice>
	{
	public int iNotice;
	public String sTitle, sNotice, sDate, sAttachments;

	public Notice()
		{
		iNotice = 0;
		sTitle = "";
		sNotice = "";
		sDate = "";
		sAttachments = "";
		}

	public Notice(int iNotice, String sTitle, String sNotice, String sDate, String sAttachments)
		{
		this.iNotice = iNotice;
		this.sTitle = sTitle;
		this.sNotice = sNotice;
		this.sDate = sDate;
		this.sAttachments = sAttachments;
		}

	public String getTitle()
		{
		return sTitle;
		}

	@Override
	public int compareTo(Notice obj)
		{
		// Comparing with > and == instead of subtracting means extreme int values cannot overflow
		// the result.
		int ret;
		if (this.iNotice > obj.iNotice)
			ret = -1;
		else if (this.iNotice == obj.iNotice)
			ret = 0;
		else
			ret = 1;
		return ret;
		}
	}
