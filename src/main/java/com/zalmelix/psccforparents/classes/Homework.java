/*
 * Holds one homework record as public fields, built with id 0 and empty strings or from six given
 * values. compareTo orders records by iHomework descending, so Collections.sort places the highest
 * number first.
 */
package com.zalmelix.psccforparents.classes;

import java.io.Serializable;

public class Homework implements Serializable, Comparable<Homework>
	{
	public int iHomework;
	public String sSubject;
	public String sDate;
	public String sTopic;
	public String sDetails;
	public String sAttachments;

	public Homework()
		{
		iHomework = 0;
		sSubject = "";
		sDate = "";
		sTopic = "";
		sDetails = "";
		sAttachments = "";
		}

	public Homework(int iHomework, String sSubject, String sDate, String sTopic, String sDetails, String sAttachments)
		{
		this.iHomework = iHomework;
		this.sSubject = sSubject;
		this.sDate = sDate;
		this.sTopic = sTopic;
		this.sDetails = sDetails;
		this.sAttachments = sAttachments;
		}

	public String getSubject()
		{
		return sSubject;
		}

	@Override
	public int compareTo(Homework obj)
		{
		// Equal ids return 0, and because Collections.sort is stable, such records keep their
		// relative order.
		int ret;
		if (this.iHomework > obj.iHomework)
			ret = -1;
		else if (this.iHomework == obj.iHomework)
			ret = 0;
		else
			ret = 1;
		return ret;
		}
	}
