/*
 * Holds one server-reported group of nearby devices with its id, name and distance.
 */
package com.lanroto.SDK2;

public class NearbyGroup
{
	public NearbyGroup() {}
	public String			name;
	public Integer			id;
	public NearbyDevice[]	devices;
	public double			distance;
}
