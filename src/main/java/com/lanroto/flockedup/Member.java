/*
 * One group member as tracked by the service, with an optional avatar bitmap and a colored default
 * avatar.
 */
package com.lanroto.flockedup;

import android.graphics.Bitmap;

class Member {
	int deviceId;
	String uuid, nickname;
	int songCount = 0;
	Bitmap avatar = null;
	int defaultAvatar = 0;
	
	private int[] avatarColors = { 
			R.drawable.ic_people_default_blue, 
			R.drawable.ic_people_default_green, 
			R.drawable.ic_people_default_orange, 
			R.drawable.ic_people_default_pink, 
			R.drawable.ic_people_default_purple };

	Member(int deviceId, String uuid, String nickname) {
		this.deviceId = deviceId;
		this.uuid = uuid;
		this.nickname = nickname;
		// Colors cycle by device id, for example id 7 gives 7 % 5 = 2, the orange avatar.
		this.defaultAvatar = avatarColors[deviceId % avatarColors.length];
	}
}
