/*
 * Keeps the list of technical-analysis studies shown on one chart, mirrors every change into the
 * chart through TAChartMain, and stores the list in Preferences under keys built from the current
 * user code. The constructor loads the saved list by matching each stored name against the
 * prototype array, rebuilding that study with its parsed parameters and adding it to the chart.
 * Adding, updating and removing go through the list, the chart and two color sets, one per drawing
 * panel, and then rewrite the preferences. The color sets let callers see which colors are already
 * taken in the panel a given study draws on.
 */
package com.zalrilio.chart;

import android.graphics.Color;

import com.zalrilio.AppContext;
import com.zalrilio.chart.ta.TAChartMain;
import com.zalrilio.chart.ta.TAParameter;
import com.zalrilio.chart.ta.TAStudy;
import com.zalrilio.chart.ta.TAStudyADX;
import com.zalrilio.chart.ta.TAStudyATR;
import com.zalrilio.chart.ta.TAStudyBOL;
import com.zalrilio.chart.ta.TAStudyCV;
import com.zalrilio.chart.ta.TAStudyDPO;
import com.zalrilio.chart.ta.TAStudyDeMarker;
import com.zalrilio.chart.ta.TAStudyEMA;
import com.zalrilio.chart.ta.TAStudyFSTO;
import com.zalrilio.chart.ta.TAStudyIKH;
import com.zalrilio.chart.ta.TAStudyMACD;
import com.zalrilio.chart.ta.TAStudyMI;
import com.zalrilio.chart.ta.TAStudyMOM;
import com.zalrilio.chart.ta.TAStudyPO;
import com.zalrilio.chart.ta.TAStudyROC;
import com.zalrilio.chart.ta.TAStudyRSI;
import com.zalrilio.chart.ta.TAStudySAR;
import com.zalrilio.chart.ta.TAStudySD;
import com.zalrilio.chart.ta.TAStudySMA;
import com.zalrilio.chart.ta.TAStudySSTO;
import com.zalrilio.chart.ta.TAStudyWAD;
import com.zalrilio.chart.ta.TAStudyWC;
import com.zalrilio.chart.ta.TAStudyWMA;
import com.zalrilio.chart.ta.TAStudyWR;
import com.zalrilio.ui.util.Preferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class TAStudyManager implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int MAX_STUDIES = 3;

	/**
	 * Prototypes shared by every manager: load matches a saved name against getName() and clones
	 * the match, and getAllTAStudies hands out this same array.
	 */
	private static final TAStudy[] allStudies = {
		new TAStudySMA(),
		new TAStudyEMA(),
		new TAStudyRSI(),
		new TAStudyMACD(),
		new TAStudyMOM(),
		new TAStudyROC(),
		new TAStudyATR(),
		new TAStudySSTO(),
		new TAStudyBOL(),
		new TAStudyWC(),
		new TAStudyWMA(),
		new TAStudyWAD(),
		new TAStudySD(),
		new TAStudyFSTO(),
		new TAStudyCV(),
		new TAStudyDPO(),
		new TAStudySAR(),
		new TAStudyPO(),
		new TAStudyWR(),
		new TAStudyMI(),
		new TAStudyADX(),
		new TAStudyDeMarker(),
		new TAStudyIKH()
	};

	/**
	 * Palette for study lines; getRandomColor never picks the last entry, white.
	 */
	public static final int[] ALL_COLORS = {
		Color.RED, Color.rgb(255, 200, 0), Color.YELLOW,
		Color.GREEN, Color.BLUE, getMagentaDarker(),
		Color.GRAY, Color.WHITE,
	};

	/**
	 * Preference key formats; for user code "U1", parameter 2 of the study at index 1 is stored
	 * under "U1Study1Param2".
	 */
	private static final String STUDY_COUNT = "%sStudyCount";
	private static final String STUDY_NAME = "%sStudy%d";
	private static final String STUDY_PARAM = "%sStudy%dParam%d";

	private static final Preferences mPreferences = Preferences.getInstance();

	private final TAChartMain m_chartMain;
	private final int m_chartId;

	/**
	 * Colors used by studies drawn on the main chart; the next set holds those of studies for
	 * which isShowInExtraPanel() is true.
	 */
	private final HashSet<Integer> usedColorSet = new HashSet<Integer>(ALL_COLORS.length);
	private final HashSet<Integer> usedColorExtraPanelSet = new HashSet<Integer>(ALL_COLORS.length);

	private final List<TAStudy> studies = new ArrayList<TAStudy>();

	/**
	 * Read once at construction, so every key this manager reads or writes belongs to that user.
	 */
	private final String sUserCode = AppContext.getInstance().getUserInfo().getUserCode();

	public TAStudyManager(final TAChartMain main, final int chartId) {
		m_chartMain = main;
		m_chartId = chartId;

		// An unparsable count stops the load; a study whose parameters fail to parse is skipped.
		try {
			load();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Uses the list's contains, so an existing equal study counts as an update: it is not added
	 * again, and both color sets are rebuilt from all studies so they reflect the edited colors.
	 * Either way the whole list is then saved.
	 */
	public void addUpdateTAStudy(TAStudy study) {
		if (!studies.contains(study)) {
			studies.add(study);
			m_chartMain.addStudy(study);
			addUsedColor(study);
		}
		else {
			removeAllUsedColors();
			for (final TAStudy _study : studies) {
				addUsedColor(_study);
			}
		}
		save();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<TAStudy> getTAStudies() {
		return studies;
	}

	public TAStudy[] getAllTAStudies() {
		return allStudies;
	}

	private void load() throws Exception {
		// No stored count means nothing was saved, and the chart starts empty.
		final String _studyCount = mPreferences.get(String.format(STUDY_COUNT, sUserCode), null);
		if (_studyCount != null) {
			// A count that fails parseInt throws out of load, and the constructor ignores it.
			for (int i = 0; i < Integer.parseInt(_studyCount); i++) {
				String studyName = mPreferences.get(String.format(STUDY_NAME, sUserCode, i), null);

				TAStudy study = null;
				for (final TAStudy _study : allStudies) {
					// A missing name comes back as null; equals(null) is false, so the study stays
					// null and is skipped below.
					if (_study.getName().equals(studyName)) {
						study = _study.clone();
						break;
					}
				}

				if (study == null) continue;

				// The prototype's parameters give only the count; the values come from
				// preferences.
				TAParameter[] params = study.getParameters();
				if (params != null) {
					int paramCount = params.length;
					params = new TAParameter[paramCount];
					try {
						for (int j = 0; j < paramCount; j++) {
							String _pref = mPreferences.get(String.format(STUDY_PARAM, sUserCode, i, j), null);
							params[j] = TAParameter.parse(_pref);
						}
					}
					catch (Exception ex) {
						// A parse failure skips just this study; the loop goes on with the next
						// index.
						continue;
					}

					// Picks the constructor by the clone's class, so the study is rebuilt with the
					// loaded parameters; a class not listed here is dropped.
					if (study instanceof TAStudySMA) {
						study = new TAStudySMA(params);
					}
					else if (study instanceof TAStudyEMA) {
						study = new TAStudyEMA(params);
					}
					else if (study instanceof TAStudyRSI) {
						study = new TAStudyRSI(params);
					}
					else if (study instanceof TAStudyMACD) {
						study = new TAStudyMACD(params);
					}
					else if (study instanceof TAStudyMOM) {
						study = new TAStudyMOM(params);
					}
					else if (study instanceof TAStudyROC) {
						study = new TAStudyROC(params);
					}
					else if (study instanceof TAStudyATR) {
						study = new TAStudyATR(params);
					}
					else if (study instanceof TAStudySSTO) {
						study = new TAStudySSTO(params);
					}
					else if (study instanceof TAStudyBOL) {
						study = new TAStudyBOL(params);
					}
					else if (study instanceof TAStudyWC) {
						study = new TAStudyWC(params);
					}
					else if (study instanceof TAStudyWMA) {
						study = new TAStudyWMA(params);
					}
					else if (study instanceof TAStudyWAD) {
						study = new TAStudyWAD(params);
					}
					else if (study instanceof TAStudySD) {
						study = new TAStudySD(params);
					}
					else if (study instanceof TAStudyFSTO) {
						study = new TAStudyFSTO(params);
					}
					else if (study instanceof TAStudyCV) {
						study = new TAStudyCV(params);
					}
					else if (study instanceof TAStudyDPO) {
						study = new TAStudyDPO(params);
					}
					else if (study instanceof TAStudySAR) {
						study = new TAStudySAR(params);
					}
					else if (study instanceof TAStudyPO) {
						study = new TAStudyPO(params);
					}
					else if (study instanceof TAStudyWR) {
						study = new TAStudyWR(params);
					}
					else if (study instanceof TAStudyMI) {
						study = new TAStudyMI(params);
					}
					else if (study instanceof TAStudyADX) {
						study = new TAStudyADX(params);
					}
					else if (study instanceof TAStudyDeMarker) {
						study = new TAStudyDeMarker(params);
					}
					else if (study instanceof TAStudyIKH) {
						study = new TAStudyIKH(params);
					}
					else continue;

					// The study is put on the chart and its colors marked as used; nothing is
					// saved while loading.
					if (!studies.contains(study)) {
						studies.add(study);
						m_chartMain.addStudy(study);
						addUsedColor(study);
					}
				}
			}
		}
	}

	private void save() {
		// The count is written first; keys left over from a longer earlier list stay stored but
		// are never read, because load stops at the count.
		mPreferences.put(String.format(STUDY_COUNT, sUserCode), String.valueOf(studies.size()));

		for (int i = 0; i < studies.size(); i++) {
			TAStudy study = studies.get(i);
			TAParameter[] params = study.getParameters();
			mPreferences.put(String.format(STUDY_NAME, sUserCode, i), study.getName());
			for (int j = 0; j < params.length; j++) {
				mPreferences.put(String.format(STUDY_PARAM, sUserCode, i, j), params[j].toString());
			}
		}
	}

	/**
	 * The study leaves the chart, the list and its panel's color set, and the shorter list is then
	 * saved.
	 */
	public void removeTAStudy(final TAStudy study) {
		m_chartMain.removeStudy(study);
		studies.remove(study);
		removeUsedColor(study);
		save();
	}

	public void removeAllTAStudies() {
		m_chartMain.removeAllStudy();
		studies.clear();
		removeAllUsedColors();
		save();
	}

	/**
	 * A new Random is made on each call; with eight colors, nextInt(7) returns 0 to 6.
	 */
	public static int getRandomColor() {
		final Random r = new Random();

		// always except the last one (White)
		int idx = r.nextInt(ALL_COLORS.length - 1);

		return ALL_COLORS[idx];
	}

	/**
	 * Only COLOR-type parameters count, and each color goes to the set for the panel the study
	 * draws on.
	 */
	private void addUsedColor(final TAStudy study) {
		for (final TAParameter param: study.getParameters()) {
			if (param.getType() == TAParameter.Type.COLOR) {
				if (study.isShowInExtraPanel()) {
					usedColorExtraPanelSet.add(param.getColor());
				}
				else {
					usedColorSet.add(param.getColor());
				}
			}
		}
	}

	private void removeUsedColor(final TAStudy study) {
		for (final TAParameter param: study.getParameters()) {
			if (param.getType() == TAParameter.Type.COLOR) {
				if (study.isShowInExtraPanel()) {
					usedColorExtraPanelSet.remove(param.getColor());
				}
				else {
					usedColorSet.remove(param.getColor());
				}
			}
		}
	}

	private void removeAllUsedColors() {
		usedColorSet.clear();
		usedColorExtraPanelSet.clear();
	}

	@SuppressWarnings("unchecked")
	public Set<Integer> getUsedColorSet(final TAStudy study) {
		Set<Integer> hs;
		if (study.isShowInExtraPanel()) {
			hs = (Set<Integer>) usedColorExtraPanelSet.clone();
		}
		else {
			hs = (Set<Integer>) usedColorSet.clone();
		}

		return hs;
	}

	/**
	 * Must be static because the ALL_COLORS initializer calls it; it scales magenta's HSV value by
	 * 0.7, so full brightness 1.0 becomes 0.7 while hue and saturation stay the same.
	 */
	private static int getMagentaDarker() {
		float[] hsv = new float[3];
		Color.colorToHSV(Color.MAGENTA, hsv);
		hsv[2] *= 0.7;
		return Color.HSVToColor(hsv);
	}

}
