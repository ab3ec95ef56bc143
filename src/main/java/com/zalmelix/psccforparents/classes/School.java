/*
 * Holds a school's id and four text fields taken from the constructor; getTitle returns the name
 * field.
 */
package com.zalmelix.psccforparents.classes;

public class School
	{
	public int iSchool;
	public String sName, sOrganization, sLogo, sServer;

	public School(int iSchool, String sName, String sOrganization, String sLogo, String sServer)
		{
		this.iSchool = iSchool;
		this.sName = sName;
		this.sOrganization = sOrganization;
		this.sLogo = sLogo;
		this.sServer = sServer;
		}

	public String getTitle()
		{
		return sName;
		}
	}
