package com.zalrilio.quote;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXBinOption;
import com.zalrilio.model.FXGenOptionPRIPlanReturnRate;
import com.zalrilio.model.FXGenOptionPRIStructure;
import com.zalrilio.model.FXGenOptionSTBPlanReturnRate;
import com.zalrilio.model.FXGenOptionSTBTimeSpan;
import com.zalrilio.model.FXOptionPlanKey;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXPRIOption;
import com.zalrilio.model.FXUBLBSeq;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEConst;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class OpenOrder extends BaseActivity
implements AdvancedQuote.AdvancedQuoteListener,
		   IFETimerListener {

	private AppContext ac;

	@InjectView(R.id.btnSubmit) private Button btnSubmit;

	@InjectView(R.id.etPRIInvestmentAmount) private EditText etPRIInvestmentAmount;

	@InjectView(R.id.lytSpnTenor) private FrameLayout lytSpnTenor;
	@InjectView(R.id.lytSpnPRIDuration) private FrameLayout lytSpnPRIDuration;
	@InjectView(R.id.lytPRIUpperNTLChoice) private TableLayout lytPRIUpperNTLChoice;
	@InjectView(R.id.lytPRILowerNTLChoice) private TableLayout lytPRILowerNTLChoice;

	@InjectView(R.id.tvReturnRateValue) private TextView tvReturnRateValue;
	@InjectView(R.id.tvExpiryDateValue) private TextView tvExpiryDateValue;
	private Spinner spnPRIDuration;
	private Spinner spnTenor;
	private TabGroupActivity parent;
	private ProductQuote quote;
	
	private FEControlManager m_feControlMgr;
	private Calendar dtStartTime;
	private Calendar calExpiryTimeWithServerTimeZone;
	private int selectedStrategy;	//0 for call, 1 for put
	private int remainingSec;
	private FXGenOptionSTBPlanReturnRate selectedOptionPlan;
	private FXBinOption binOption;
	private FXPRIOption dntOption;
	private HashMap<FXOptionPlanKey, FXGenOptionSTBPlanReturnRate> dictOptionPlan;
	private FXGenOptionSTBTimeSpan binSelectedTenor;
	private Object thisLock;

	private GESRadioButton selectedRbtnLowerNTL;
	private GESRadioButton selectedRbtnUpperNTL;
	private List<Integer> listLB;
	private List<Integer> listUB;
	private Map<Integer, FXGenOptionPRIPlanReturnRate> mapLB;
	private Map<Integer, FXGenOptionPRIPlanReturnRate> mapUB;
	private Map<FXUBLBSeq,FXGenOptionPRIPlanReturnRate> mapReturnRate;
	private boolean bPRIInitCompleted;
	private FXOrderConsolidate renewOrder;

	//---------------------------------------------------------------------------------------------
	// binary option
	//---------------------------------------------------------------------------------------------
	private void prepareSelectedOptions() {
		new ShortTermBinOrderInitTask(parent, quote.getMarketCode(), ac.getTradeMgr().getControlManager().getBranchCode()) {
			@Override
			protected void onPostExecute(FXResponse result) {
				super.onPostExecute(result);
				// A null result leaves the tenor spinner unbuilt.
				if (result != null) {
					initBinGenOptionPlanSpinner(parent, spnTenor, (ArrayList<FXGenOptionSTBPlanReturnRate>) result.getResponseObj());
				}
			}
		}.execute();
	}

	//---------------------------------------------------------------------------------------------
	// plan investment
	//---------------------------------------------------------------------------------------------
	private void updateSelectedStructure(int nMarketCode) {
		new PRIOrderInitTask(parent, nMarketCode) {
			@Override
			protected void onPostExecute(FXResponse result) {
				super.onPostExecute(result);
				// A null result leaves the duration spinner unbuilt.
				if (result != null) {
					List<FXGenOptionPRIStructure> listPRIDuration = (ArrayList<FXGenOptionPRIStructure>)result.getResponseObj();
					initPRIDurationSpinner(parent, spnPRIDuration, listPRIDuration);
				}
			}
		}.execute();
	}

	private void initPRIDurationSpinner(final Context context, Spinner spnPRIDuration, List<FXGenOptionPRIStructure> binGenOptionPRIStructureList) {
		// A null or empty list adds no spinner.
		if (binGenOptionPRIStructureList != null) {
			int nResultSize = binGenOptionPRIStructureList.size();
			if (nResultSize > 0) {
				Spinner spinner = UIHelper.initSpinner(context, binGenOptionPRIStructureList);
				spinner.setPrompt(t("Duration"));
				lytSpnPRIDuration.addView(spinner);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						dntOption.setFXGenOptionPRIStructure((FXGenOptionPRIStructure)parent.getSelectedItem());
						//spinner selection changed
						clearDeltaOptions();
						updateSelectedStructureReturnRate(dntOption.getFXGenOptionPRIStructure());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						dntOption.setFXGenOptionPRIStructure(null);
					}
				});
				
				// When renewing an order, the structure with the order's struct ID is preselected.
				// The spinner is then locked even if no match was found.
				if (renewOrder != null) {
					Adapter adapter = spinner.getAdapter();
					int n = adapter.getCount();
					for (int i = 0 ; i < n ; i++) {
						FXGenOptionPRIStructure structure = (FXGenOptionPRIStructure) adapter.getItem(i);
						if (structure.getnStructID() == renewOrder.getStructID()) {
							spinner.setSelection(i);
							break;
						}
					}
					
					spinner.setEnabled(false);
				}
			}
		}
	}

	/**
	 * The delta buttons are rebuilt for each structure, so the remembered selections are cleared
	 * with them.
	 */
	private void clearDeltaOptions() {
		lytPRIUpperNTLChoice.removeAllViews();
		selectedRbtnUpperNTL = null;
		lytPRILowerNTLChoice.removeAllViews();
		selectedRbtnLowerNTL = null;
	}

	private void updateSelectedStructureReturnRate(FXGenOptionPRIStructure dntStructure) {
		// The previous return rate is dropped before the asynchronous load, so nothing stale
		// remains while it runs.
		dntOption.setFXGenOptionPRIPlanReturnRate(null);
		dntOption.reset();

		if (dntStructure != null) {
			new PRIReturnRateInitTask(parent, dntStructure.getnPlanID()) {
				@Override
				protected void onPostExecute(FXResponse result) {
					super.onPostExecute(result);
					if (result != null) {
						List<FXGenOptionPRIPlanReturnRate> listReturnRate = (ArrayList<FXGenOptionPRIPlanReturnRate>)result.getResponseObj();
						
						// All lookup tables are rebuilt on each load, replacing those of the
						// previously selected structure.
						listLB = new ArrayList<>();
						mapLB = new HashMap<>();
						listUB = new ArrayList<>();
						mapUB = new HashMap<>();
						mapReturnRate = new HashMap<>();
						for(FXGenOptionPRIPlanReturnRate returnRate : listReturnRate) {
							BigDecimal numUBDelta = returnRate.getNumUBDelta();
							BigDecimal numLBDelta = returnRate.getNumLBDelta();
							// plans without both deltas are not offered as a choice
							if (numUBDelta != null && numLBDelta != null) {
								// A later rate with the same upper and lower sequence pair
								// overwrites the earlier one.
								FXUBLBSeq seq = new FXUBLBSeq(returnRate.getnUBSeq(), returnRate.getnLBSeq());
								mapReturnRate.put(seq, returnRate);
								
								// The first rate seen for each sequence supplies that button's
								// label, and later ones with the same sequence are ignored.
								if (!listLB.contains(returnRate.getnLBSeq())) {
									listLB.add(returnRate.getnLBSeq());
									mapLB.put(returnRate.getnLBSeq(), returnRate);
								}
								if (!listUB.contains(returnRate.getnUBSeq())) {
									listUB.add(returnRate.getnUBSeq());
									mapUB.put(returnRate.getnUBSeq(), returnRate);
								}
							}
						}
						// Buttons are laid out in ascending sequence order.
						Collections.sort(listLB);
						Collections.sort(listUB);
						
						final int nColNum = 3;
						TableRow tr = null;
						int i = 0;
						for(Integer lbSeq : listLB) {
							FXGenOptionPRIPlanReturnRate returnRate = mapLB.get(lbSeq);

							final GESRadioButton rbDelta = new GESRadioButton(parent);
							rbDelta.setTag(lbSeq);
							rbDelta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
									rbtnLowerNTL_Click((GESRadioButton) compoundButton);
								}
							});
							rbDelta.setText(DecimalHelper.roundHalfDown(returnRate.getNumLBDelta(), returnRate.getnDecimal()).toString());
							// A new row starts at items 0, 3, 6 and so on, so seven choices fill
							// rows of 3, 3 and 1.
							if (i++ % nColNum == 0) {
								tr = new TableRow(parent);
								lytPRILowerNTLChoice.addView(tr);
							}
							tr.addView(rbDelta);
						}
						i = 0;
						for(Integer ubSeq : listUB) {
							FXGenOptionPRIPlanReturnRate returnRate = mapUB.get(ubSeq);

							final GESRadioButton rbDelta = new GESRadioButton(parent);
							rbDelta.setTag(ubSeq);
							rbDelta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
									rbtnUpperNTL_Click((GESRadioButton) compoundButton);
								}
							});
							// Upper deltas are labelled with a leading "+", while lower deltas
							// show the value as rounded.
							rbDelta.setText("+" + DecimalHelper.roundHalfDown(returnRate.getNumUBDelta(), returnRate.getnDecimal()).toString());
							if (i++ % nColNum == 0) {
								tr = new TableRow(parent);
								lytPRIUpperNTLChoice.addView(tr);
							}
							tr.addView(rbDelta);
						}
						// Checking the first button of each group fires its change listener, which
						// makes it the default choice.
						if (lytPRIUpperNTLChoice.getChildCount() > 0) {
							tr = (TableRow) lytPRIUpperNTLChoice.getChildAt(0);
							if (tr.getChildCount() > 0) {
								((GESRadioButton) tr.getChildAt(0)).setChecked(true);
							}
						}
						if (lytPRILowerNTLChoice.getChildCount() > 0) {
							tr = (TableRow) lytPRILowerNTLChoice.getChildAt(0);
							if (tr.getChildCount() > 0) {
								((GESRadioButton) tr.getChildAt(0)).setChecked(true);
							}
						}

						// These run after the defaults are checked, so they see the preselected
						// bounds.
						updateInvestmentPlanData(true);
						updateInvestmentPlanData(false);
						updateInvestmentPlanReturnRate();
						
						// Expected interest is recomputed only when an amount has already been
						// entered.
						if (etPRIInvestmentAmount.getText().length() > 0) {
							updateExpectedInterest();
						}
						// This is set only after a non-null result has been fully applied.
						bPRIInitCompleted = true;
					}
				}
			}.execute();
		}
	}
	
	private void initBinGenOptionPlanSpinner(Context context , Spinner spTenor, List<FXGenOptionSTBPlanReturnRate> binGenOptionPlanList) {
		if (binGenOptionPlanList != null) {
			int nResultSize = binGenOptionPlanList.size();
			if (nResultSize > 0) {
				dictOptionPlan = new HashMap<FXOptionPlanKey, FXGenOptionSTBPlanReturnRate>();
				ArrayList<FXGenOptionSTBTimeSpan> timeSpanList = new ArrayList<FXGenOptionSTBTimeSpan>();
				// the last plan in the list is left out
				for(int i = 0 ; i < nResultSize-1 ; i++) {
					FXGenOptionSTBPlanReturnRate binOptionPlan = binGenOptionPlanList.get(i);
					int nTotalSeconds = binOptionPlan.getnTotalSeconds();
					int nStrategy = binOptionPlan.getnStrategy();
					// A later plan with the same tenor and strategy replaces an earlier one.
					dictOptionPlan.put(new FXOptionPlanKey(nTotalSeconds, nStrategy), binOptionPlan);
					FXGenOptionSTBTimeSpan binTimeSpan = new FXGenOptionSTBTimeSpan(nTotalSeconds, nTotalSeconds + "s");
					// The tenor list gets one entry per timespan that equals no earlier one, kept
					// in list order.
					if(!timeSpanList.contains(binTimeSpan)) timeSpanList.add(binTimeSpan);
				}
				Spinner spinner = UIHelper.initSpinner(context, timeSpanList);
				spinner.setPrompt(t("Option - Tenor"));
				lytSpnTenor.addView(spinner);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// These fields are shared with getReturnRate and calculateExpiryTime,
						// which lock on the same object.
						synchronized (thisLock) {
							binSelectedTenor = (FXGenOptionSTBTimeSpan) parent.getSelectedItem();
							
							//when spinner selection changed, update the ExpiryTime
							if (AppContext.getServerProperties().isSTBShowFullTenor()) {
								calExpiryTimeWithServerTimeZone = m_feControlMgr.getCurrentServerTime();
								int currentTimeSec = calExpiryTimeWithServerTimeZone.get(Calendar.SECOND);
								calExpiryTimeWithServerTimeZone.set(Calendar.MILLISECOND, 0);
								calExpiryTimeWithServerTimeZone.set(Calendar.SECOND, 0);
								// Expiry is the current server minute plus the second rounded down
								// to a multiple of 30, plus the tenor. For example, at 10:15:47
								// with a 60 s tenor, 30 + 60 = 90 s is added to 10:15:00, giving
								// 10:16:30.
								calExpiryTimeWithServerTimeZone.add(Calendar.SECOND, (currentTimeSec / 30 * 30) + binSelectedTenor.getnTotalSeconds());
								
								Calendar calExpiryTimeWithLocalTimeZone = Calendar.getInstance();
								calExpiryTimeWithLocalTimeZone.setTimeInMillis(calExpiryTimeWithServerTimeZone.getTimeInMillis());
								TimeZone currentTimeZone = TimeZone.getDefault();
								// Shifts the server-based instant by the device zone offset at
								// this moment minus getServerGMT, in milliseconds, so the shown
								// expiry reads in device time.
								calExpiryTimeWithLocalTimeZone.add(Calendar.MILLISECOND, currentTimeZone.getOffset(new Date().getTime()) - (int) ac.getUser_2().getServerGMT());
								Date dtExpiryTimeWithLocalTimeZone = calExpiryTimeWithLocalTimeZone.getTime();
								tvExpiryDateValue.setText(FEConst.clientTimeFormat.format(dtExpiryTimeWithLocalTimeZone));
							}
							
							generateOutputByInputtedTenorAndAction();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) { binSelectedTenor = null; }
				});
			}
		}
	}

	public void rbtnCall_Click(View v) {
		selectedStrategy = 0;
		generateOutputByInputtedTenorAndAction();
	}
	
	public void rbtnPut_Click(View v) {
		selectedStrategy = 1;
		generateOutputByInputtedTenorAndAction();
	}
	
	private void generateOutputByInputtedTenorAndAction() {
		getReturnRate();
		calculateExpiryTime();
	}

	@Override
	public void OnTimerSecondUpdated(Date serverTime, Date localTime) {
		// calculateExpiryTime updates views, so each timer tick is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				calculateExpiryTime();
			}
		});
	}

	private void getReturnRate() {
		// Without a selected tenor the previous plan and labels stay as they are.
		if (binSelectedTenor != null) {
			synchronized (thisLock) {
				// The key pairs the tenor seconds with the strategy, so call and put at the same
				// tenor resolve to different plans.
				selectedOptionPlan = dictOptionPlan.get(new FXOptionPlanKey(binSelectedTenor.getnTotalSeconds(),selectedStrategy));
				if (selectedOptionPlan != null) {
					// This compares references, so the label is rewritten only when a different
					// plan object is selected.
					if (binOption.getBinReturnRate() != selectedOptionPlan) {
						binOption.setBinReturnRate(selectedOptionPlan);
						// 100 is subtracted before display, so a stored rate of 185 is shown as
						// 85.
						tvReturnRateValue.setText(DecimalHelper.toPercentageFormat(selectedOptionPlan.getNumReturnRate().add(new BigDecimal("-100")), selectedOptionPlan.getnReturnRateDecimal(), true));
					}
				}
				else {
					// With no plan for this tenor and strategy, every output is cleared, and
					// calculateExpiryTime then does nothing until a plan resolves.
					binOption.setBinReturnRate(null);
					remainingSec = 0;
					tvExpiryDateValue.setText(null);
					tvReturnRateValue.setText(null);
				}
			}
		}
	}

	private void calculateExpiryTime() {
		synchronized (thisLock) {
			if (selectedOptionPlan != null) {
				dtStartTime = m_feControlMgr.getCurrentServerTime();
				int selectedTimeSpan = binSelectedTenor.getnTotalSeconds();
				TimeZone currentTimeZone = TimeZone.getDefault();
				int currentTimeSec = dtStartTime.get(Calendar.SECOND);
				boolean isSTBShowFullTenor = AppContext.getServerProperties().isSTBShowFullTenor();
				
				//used when isSTBShowFullTenor = false (不註明秒數)、isSTBShowFullTenor = true 但到期時間已過尚未重新選tenor
				if (!isSTBShowFullTenor || dtStartTime.compareTo(calExpiryTimeWithServerTimeZone) >= 0) {
					calExpiryTimeWithServerTimeZone = (Calendar) dtStartTime.clone();
					calExpiryTimeWithServerTimeZone.set(Calendar.MILLISECOND, 0);
					calExpiryTimeWithServerTimeZone.set(Calendar.SECOND, 0);
					calExpiryTimeWithServerTimeZone.add(Calendar.SECOND, (currentTimeSec / 30 * 30) + selectedTimeSpan);
					
					Calendar calExpiryTimeWithLocalTimeZone = Calendar.getInstance();
					calExpiryTimeWithLocalTimeZone.setTimeInMillis(calExpiryTimeWithServerTimeZone.getTimeInMillis());
					calExpiryTimeWithLocalTimeZone.add(Calendar.MILLISECOND, currentTimeZone.getOffset(new Date().getTime()) - (int) ac.getUser_2().getServerGMT());
					Date dtExpiryTimeWithLocalTimeZone = calExpiryTimeWithLocalTimeZone.getTime();
					tvExpiryDateValue.setText(FEConst.clientTimeFormat.format(dtExpiryTimeWithLocalTimeZone));
					
					// on a 30-second boundary the expiry time rolls over
					if (currentTimeSec % 30 <= 0) {
						// disable submitting and refresh the return rate
						btnSubmit.setEnabled(false);
						// Returning here skips the enable check below, so submit stays off for the
						// boundary tick.
						getReturnRate();
						return;
					}
				}
				if (isSTBShowFullTenor) {
					// Seconds left until the stored expiry, which counts down through the whole
					// tenor.
					remainingSec = (int) ((calExpiryTimeWithServerTimeZone.getTimeInMillis() - dtStartTime.getTimeInMillis()) / 1000);
				}
				else remainingSec = (currentTimeSec / 30 * 30) + 30 - currentTimeSec;
				// A non-null nDisallowTime takes precedence, and getnDisallowBeforeCutTimeSecond
				// applies only when it is null. Submit is blocked while fewer seconds remain than
				// the limit.
				if (((selectedOptionPlan.getnDisallowTime() != null && remainingSec < selectedOptionPlan.getnDisallowTime().intValue())
					|| (selectedOptionPlan.getnDisallowTime() == null && remainingSec < selectedOptionPlan.getnDisallowBeforeCutTimeSecond()))) {
					btnSubmit.setEnabled(false);
				}
				else btnSubmit.setEnabled(true);
			}
		}
	}
	//---------------------------------------------------------------------------------------------
}
