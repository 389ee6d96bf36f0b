/*
 * Builds the Account tab's preference screen. Its entries open the client account, password,
 * agent-only client login/logout and announcement screens, and two of them open dialogs for force
 * reconnect and account-type switching. The account-type list comes from the control manager,
 * minus "Forex" when the server hides that branch, and the switch dialog lists every type except
 * the current one. Choosing a type and pressing Switch starts a switch task; a non-null result
 * rebuilds the lists and clears the selection.
 */
package com.zalrilio.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrilio.AppContext;
import com.zalrilio.apicore.ControlManager;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.news.ClientAnnouncement;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.BasePreferenceActivity;
import com.zalrilio.ui.util.GESPreference;
import com.zalrilio.ui.util.ServerProperties;

import java.util.ArrayList;

public class Account extends BasePreferenceActivity {
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	public static final int DIALOG_CONFIRM_FORCE_RECONNECT_ID = 0;
	public static final int DIALOG_SWITCH_ACCOUNT_ID = 1;
	private ControlManager controlManager;
	private ArrayList<String> accountTypeList;
	private ListView accountTypeListView;
	private ArrayAdapter<String> switchAccountAdapter;
	/**
	 * Index into sAccountType of the item tapped in the switch dialog; -1 means nothing is chosen.
	 */
	private int nSelectedAccountType = -1;
	/**
	 * sAccountType holds the raw type names, and sDisplayedAccountType holds their translated
	 * labels at the same positions.
	 */
	private ArrayList<String> sAccountType = new ArrayList<String>();
	private ArrayList<String> sDisplayedAccountType = new ArrayList<String>();
	private GESPreference gesPreference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		controlManager = getApp().getTradeMgr().getControlManager();
		accountTypeList = new ArrayList<String>(controlManager.getAccountTypeList());
		// "Forex" is removed here and again after each switch, so the dialog never offers it while
		// the server hides that branch.
		if(AppContext.getServerProperties().isForexBranchHide()){
			accountTypeList.remove("Forex");
		}
		PreferenceScreen p = getPreferenceManager().createPreferenceScreen(this);
		
		p.addPreference(initCategory(t("Account Menu")));
        p.addPreference(new GESPreference(this, t("Client Account"), new Intent(getParent(), ClientAccount.class)));
        p.addPreference(new GESPreference(this, t("Change Password or Service Pin"), new Intent(getParent(), ChangePassword.class).putExtra("com.zalrilio.bForceChangePassword", false)));
        // Login and logout of multiple clients are offered only to agent users.
        if(getApp().getUserInfo().getIsAgent()){
        	p.addPreference(new GESPreference(this, t("Login Client"), new Intent(getParent(), LoginMultipleClient.class).putExtra("com.zalrilio.bFromLogin", false)));
            p.addPreference(new GESPreference(this, t("Logout Client"), new Intent(getParent(), LogoutMultipleClient.class)));        	
        }
        //多於一種賬戶類別時才顯示切換賬戶選項
    	if(accountTypeList.size()>1) {
        	gesPreference =new GESPreference(this, t("Switch Account"), new Runnable() {
    			@Override
    			public void run() {
    				showDialog(DIALOG_SWITCH_ACCOUNT_ID);	
    			}
    		});
        	p.addPreference(gesPreference);
        }        
    	p.addPreference(new GESPreference(this, t("Force Reconnect"), new Runnable() {
			@Override
			public void run() {
				showDialog(DIALOG_CONFIRM_FORCE_RECONNECT_ID);	
			}
		}));
    	if(ServerProperties.getInstance().getAnnouncementHosts()[0][0].length()>0){
    		p.addPreference(new GESPreference(this, t("Announcement"), new Intent(getParent(), ClientAnnouncement.class)));
    	}
    	setPreferenceScreen(p);
				
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialogs use the parent tab-group activity as their context.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		switch (id) {
		case DIALOG_CONFIRM_FORCE_RECONNECT_ID:
			builder.setMessage(t("Force Reconnect") + "?");
			builder.setTitle(t("Account"));
			builder.setPositiveButton(t("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The reconnect runs in a background task only after the user confirms.
					new ForceReconnectTask(getParent(), getApp().getTradeMgr()).execute();
				}
			});
			builder.setNegativeButton(t("Cancel"), null);
			dialog = builder.create();
			break;
		case DIALOG_SWITCH_ACCOUNT_ID:
			// Activity-managed dialogs are created once per id, so the list is filled here on
			// first show and refreshed later only in switchAccount_action.
			getAccountTypeItem();  
			switchAccountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, sDisplayedAccountType);
			accountTypeListView = new ListView(this);
			accountTypeListView.setAdapter(switchAccountAdapter);
			accountTypeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    		accountTypeListView.setOnItemClickListener(new OnItemClickListener(){
    			@Override
    			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    				// A tap only records the choice; the switch waits for the positive button.
    				nSelectedAccountType = position;
    			}
    		});
			builder.setTitle(t("Switch Account"));
			builder.setPositiveButton(t("Switch"), btnSwitch_onClick);				
	    	builder.setView(accountTypeListView);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * 用途：調整要顯示於Dialog中選項的類別
	 * 取得所有類別列表，去除掉當前類別後，另顯示於下列清單中
	 */
	private void getAccountTypeItem(){
		// Appends every type other than the current one to both parallel lists without clearing
		// them first, so both lists must be empty beforehand to avoid duplicates.
		for(int i=0; i<accountTypeList.size(); i++){
			if(!accountTypeList.get(i).equals(controlManager.getCurrentAccountType())){
				sAccountType.add(accountTypeList.get(i));
				sDisplayedAccountType.add(t(accountTypeList.get(i)));
			}
		}
	}

	/**
	 * 用途：取得當前被選取的類別Index 
	 * @return integer
	 * 參數：當前被選取的類別
	 */
	private int getDefaultAccountType(String sCurrentAccountType) {
		// Returns the position of the given type in accountTypeList, or -1 if it is absent.
		for (int i = 0; i < accountTypeList.size(); i++) {
			if (accountTypeList.get(i).equals(sCurrentAccountType)) {
				return i;
			}
		}
		return -1;
	}
	
	//切換指定賬戶
	protected DialogInterface.OnClickListener btnSwitch_onClick = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog , int which){
			// With no selection, an error dialog is shown and no switch starts.
			if (nSelectedAccountType == -1) {
				getApp().getResourceBundle();
				new AlertDialog.Builder(getParent())
					.setMessage(RS.T("NO_ACCOUNT_TYPE_SELECTION"))
					.setTitle(RS.T("Error"))
					.setNeutralButton(RS.T("OK"), null)
					.show();
				return;
			} 
			else
				switchAccount_action();	
		}
	};
	
	private void switchAccount_action(){
		// The raw type name at the tapped position in sAccountType is passed to the task.
		SwitchAccountTask task = new SwitchAccountTask(getParent(), getApp(), sAccountType.get(nSelectedAccountType), true){
			protected void onPostExecute(FXResponse result) {
				super.onPostExecute(result);
				// A non-null response counts as success: the choices are cleared, the type list is
				// reloaded, both lists are emptied and refilled by getAccountTypeItem, and the
				// selection is reset to -1.
				if(result!=null){
					accountTypeListView.clearChoices();
					accountTypeList = new ArrayList<String>(controlManager.getAccountTypeList());
					if(AppContext.getServerProperties().isForexBranchHide()){
						accountTypeList.remove("Forex");
					}
					sAccountType.clear();
					switchAccountAdapter.clear();
					getAccountTypeItem();
					switchAccountAdapter.notifyDataSetChanged();
					nSelectedAccountType  = -1;
				}
			}				
		};
		task.execute();		
	}
}
