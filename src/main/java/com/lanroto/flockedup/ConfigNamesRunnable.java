/*
 * Puts the next generated nickname into the nickname field and selects it, advancing nicknameIndex
 * so the following call shows the next name.
 */
package com.lanroto.flockedup;

class ConfigNamesRunnable implements Runnable {
	final ConfigNamesCallback owner;
	
	ConfigNamesRunnable(ConfigNamesCallback owner) {
		this.owner = owner;
	}
	
	public void run() {		
		owner.activity.nicknameField.setText(owner.activity.generatedNicknames[owner.activity.nicknameIndex++]);
		owner.activity.nicknameField.selectAll();
	}	
}
