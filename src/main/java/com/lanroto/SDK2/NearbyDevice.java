/*
 * Holds one nearby device as reported by the server: its UUID, nickname and distance.
 */
package com.lanroto.SDK2;

public class NearbyDevice
{
	public NearbyDevice() {}
	public String	uuid;
	public double	distance;
	public String	nickname;
}
