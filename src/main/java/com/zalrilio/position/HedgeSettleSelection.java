/*
 * Builds a preference list of markets open for hedge settlement, each entry launching HedgeSettle
 * with the client code, market code and product description as extras. An agent gets one category
 * per client from the AgentHedgeSettle map, holding one entry per market code. Other users get one
 * entry per code in the ClientHedgeSettle list. The isBackOnSuccess flag is put on this screen's
 * own intent.
 */
package com.zalrilio.position;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.zalrilio.model.FXCurrencyPair;
import com.zalrilio.ui.util.BasePreferenceActivity;
import com.zalrilio.ui.util.GESPreference;

import java.util.List;
import java.util.Map;

public class HedgeSettleSelection extends BasePreferenceActivity {
	
	public static final String tag = "HedgeSettleSelection";
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntent().putExtra("com.zalrilio.isBackOnSuccess", true);
		
		Map<String, List<Integer>> mAgentHedgeSettle = (Map) getIntent().
				getSerializableExtra("com.zalrilio.AgentHedgeSettle");
		List<Integer> mClientHedgeSettle = (List) getIntent().
				getSerializableExtra("com.zalrilio.ClientHedgeSettle");
		
		String sClientCode;
		int nMarketCode;
		
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		if (getApp().getUserInfo().getIsAgent()) {
			// Without the expected extra the method returns before setPreferenceScreen, so the
			// list stays empty; the non-agent branch does the same.
			if (mAgentHedgeSettle == null) {
				return;
			}

			for (Map.Entry<String, List<Integer>> me : mAgentHedgeSettle.entrySet()) {
				sClientCode = me.getKey();
				root.addPreference(initCategory(sClientCode));

				for (Integer n : me.getValue()) {
					nMarketCode = n;
					FXCurrencyPair cp = getApp().getFEControlMgr().getFXCurrencyPair(nMarketCode);
					root.addPreference(initPreference(sClientCode, nMarketCode, cp.getDescription()));
				}
			}
			
		} else {
			if (mClientHedgeSettle == null) {
				return;
			}
			
			for (Integer n : mClientHedgeSettle) {
				nMarketCode = n;
				
				root.addPreference(initPreference(null, nMarketCode, 
						getApp().getFEControlMgr().getFXCurrencyPair(nMarketCode).getDescription()));
			}
		}
		
		setPreferenceScreen(root);
	}
	
	private GESPreference initPreference(String sClientCode, int nMarketCode, String sProduct) {
		Intent intent = new Intent(getParent(), HedgeSettle.class);
		// A null client code, passed for non-agent users, falls back to the signed-in user's code,
		// so those entries carry the user's own code.
		intent.putExtra("com.zalrilio.sClientCode", sClientCode == null ? getApp().getUserInfo().getUserCode() : sClientCode);
		intent.putExtra("com.zalrilio.nMarketCode", nMarketCode);
		intent.putExtra("com.zalrilio.sProduct", sProduct);
		
		GESPreference pref = new GESPreference(this, sProduct, intent);
		
		return pref;
	}
	
}
