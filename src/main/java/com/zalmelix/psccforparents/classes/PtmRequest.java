/*
 * Holds one request record as public fields; the no-argument constructor gives 0 and empty
 * strings, and the other copies six values. Ordering is by iRequest, highest first.
 */
package com.zalmelix.psccforparents.classes;

import java.io.Serializable;

public class PtmRequest implements Serializable, Comparable<PtmRequest>
	{
	public int iRequest;
	public String sStudent, sClass, sDetails, sDateTime, sStatus;

	public PtmRequest()
		{
		iRequest = 0;
		sStudent = "";
		sClass = "";
		sDetails = "";
		sDateTime = "";
		sStatus = "";
		}

	public PtmRequest(int iRequest, String sStudent, String sClass, String sDetails, String sDateTime, String sStatus)
		{
		this.iRequest = iRequest;
		this.sStudent = sStudent;
		this.sClass = sClass;
		this.sDetails = sDetails;
		this.sDateTime = sDateTime;
		this.sStatus = sStatus;
		}

	@Override
	public int compareTo(PtmRequest obj)
		{
		// Comparing request 4 with 4 returns 0, and 4 with 6 returns 1.
		int ret;
		if (this.iRequest > obj.iRequest)
			ret = -1;
		else if (this.iRequest == obj.iRequest)
			ret = 0;
		else
			ret = 1;
		return ret;
		}
	}
