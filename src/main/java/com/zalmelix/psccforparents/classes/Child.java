/*
 * Holds one student's record as public fields. The no-argument constructor sets iStudent to 0 and
 * every text field to "", while the other copies its thirteen arguments as given, nulls included.
 * The four Info fields are plain strings and nothing here parses them.
 */
package com.zalmelix.psccforparents.classes;

import java.io.Serializable;

public class Child implements Serializable
	{
	public int iStudent;
	public String sName, sRegistrationNo, sClass, sSection, sSchool, sGender, sStatus, sPicture;
	public String sPersonalInfo;
	public String sEmergencyInfo;
	public String sFatherInfo;
	public String sMotherInfo;

	public Child()
		{
		iStudent = 0;
		sName = "";
		sRegistrationNo = "";
		sClass = "";
		sSection = "";
		sSchool = "";
		sGender = "";
		sStatus = "";
		sPicture = "";
		sPersonalInfo = "";
		sEmergencyInfo = "";
		sFatherInfo = "";
		sMotherInfo = "";
		}

	public Child(int iStudent, String sName, String sRegistrationNo, String sClass, String sSection, String sSchool, String sGender, String sStatus, String sPicture, String sPersonalInfo, String sEmergencyInfo, String sFatherInfo, String sMotherInfo)
		{
		this.iStudent = iStudent;
		this.sName = sName;
		this.sRegistrationNo = sRegistrationNo;
		this.sClass = sClass;
		this.sSection = sSection;
		this.sSchool = sSchool;
		this.sGender = sGender;
		this.sStatus = sStatus;
		this.sPicture = sPicture;
		this.sPersonalInfo = sPersonalInfo;
		this.sEmergencyInfo = sEmergencyInfo;
		this.sFatherInfo = sFatherInfo;
		this.sMotherInfo = sMotherInfo;
		}

	/**
	 * Returns the stored name, which is null if the full constructor was given null.
	 */
	public String getName()
		{
		return sName;
		}
	}
