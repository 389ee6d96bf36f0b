/*
 * Starts the Account preference screen as the first child of the Account tab's activity group.
 */
package com.zalrilio.account;

import android.content.Intent;
import android.os.Bundle;

import com.zalrilio.ui.util.TabGroupActivity;

public class AccountGroup extends TabGroupActivity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity(Account.class.getName(), new Intent(this, Account.class));		
	}
}
