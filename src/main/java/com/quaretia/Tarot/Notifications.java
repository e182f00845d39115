package com.quaretia.Tarot;

/**
 * This class has no state or behaviour; it only declares a default constructor.
 */
public class Notifications
{
	
	public Notifications()
	{
		super();
	}
}
