/*
 * Holds one leave record as public fields, built with 0 and empty strings or from eight values
 * copied unchanged. The two dates are kept as text and never checked. compareTo orders records by
 * iLeave descending.
 */
package com.zalmelix.psccforparents.classes;

import java.io.Serializable;

public class Leave implements Serializable, Comparable<Leave>
	{
	public int iLeave;
	public String sStudent, sClass, sDetails, sFromDate, sToDate, sStatus, sAttachments;

	public Leave()
		{
		iLeave = 0;
		sStudent = "";
		sClass = "";
		sDetails = "";
		sFromDate = "";
		sToDate = "";
		sStatus = "";
		sAttachments = "";
		}

	public Leave(int iLeave, String sStudent, String sClass, String sDetails, String sFromDate, String sToDate, String sStatus, String sAttachments)
		{
		this.iLeave = iLeave;
		this.sStudent = sStudent;
		this.sClass = sClass;
		this.sDetails = sDetails;
		this.sFromDate = sFromDate;
		this.sToDate = sToDate;
		this.sStatus = sStatus;
		this.sAttachments = sAttachments;
		}

	@Override
	public int compareTo(Leave obj)
		{
		// Comparing iLeave 2 with 10 returns 1, so 10 comes before 2 after sorting.
		int ret;
		if (this.iLeave > obj.iLeave)
			ret = -1;
		else if (this.iLeave == obj.iLeave)
			ret = 0;
		else
			ret = 1;
		return ret;
		}
	}
