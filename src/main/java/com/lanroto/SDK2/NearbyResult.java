/*
 * Holds the outcome of one nearby lookup: the groups, the devices keyed by UUID and the position
 * used. bestGroup picks the group with the most devices and breaks ties by the largest device
 * UUID.
 */
package com.lanroto.SDK2;

import java.util.HashMap;
import java.util.Map;

public class NearbyResult
{
	public NearbyGroup[]	groups = new NearbyGroup[0];
	/** Indexed by UUID. */
	public Map				devicesByUuid = new HashMap();
	public double			latitude;
	public double			longitude;
	
	public String maxUuid(NearbyGroup group)
	{
		String maxUuid = "";
		for(NearbyDevice device : group.devices)
			if(maxUuid.compareTo(device.uuid) < 0)
				maxUuid = device.uuid;
		
		return maxUuid;
	}
	
	public NearbyGroup bestGroup()
	{
		NearbyGroup maxGroup = null;
		int maxSize = 0;
		String maxUuid = "";
		
		for(NearbyGroup group : groups)
		{
			if(group.devices.length < maxSize)
				continue;
			
			String uuid = maxUuid(group);
			
			// For equal sizes, a later group wins when its top UUID is equal or greater. No groups
			// gives null; if only empty groups exist, the last one is returned.
			if(group.devices.length != maxSize || uuid.compareTo(maxUuid) >= 0)
			{
				maxSize = group.devices.length;
				maxGroup = group;
				maxUuid = uuid;
			}
		}
		
		return maxGroup;
	}
}
