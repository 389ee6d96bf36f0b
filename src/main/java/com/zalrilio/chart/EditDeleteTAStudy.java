/*
 * Reads a study manager and an action from its intent extras and shows one preference per current
 * study, labelled with the study's short name and its interval parameters. A tap on an entry
 * either opens TAStudySetting in edit mode inside the parent tab group, or removes the study,
 * marks the intent as successful and finishes.
 */
package com.zalrilio.chart;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.zalrilio.chart.ta.TAParameter;
import com.zalrilio.chart.ta.TAStudy;
import com.zalrilio.ui.util.BasePreferenceActivity;
import com.zalrilio.ui.util.GESPreference;
import com.zalrilio.ui.util.TabGroupActivity;

/**
 * Lists the current studies. A tap edits or deletes one, depending on the "com.zalrilio.Action" extra.
 */
public class EditDeleteTAStudy extends BasePreferenceActivity
{
    private TabGroupActivity parent;
    private TAStudyManager mStudyManager;
    private TAStudies.Action mAction;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Set on this activity's own intent before anything else, together with the isSuccess
        // extra that the DELETE branch adds later.
        intent.putExtra("com.zalrilio.isBackOnSuccess", true);

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        // The host must be a TabGroupActivity; the EDIT branch starts its next screen through it.
        parent = (TabGroupActivity) getParent();
        mStudyManager = (TAStudyManager) getIntent().getSerializableExtra("com.zalrilio.TAStudyManager");
        mAction = (TAStudies.Action) getIntent().getSerializableExtra("com.zalrilio.Action");

        // One entry per study: "short name : interval, interval, ..."
        StringBuilder sb;
        for (TAStudy s : mStudyManager.getTAStudies())
        {
            sb = new StringBuilder(s.getShortName()).append(" : ");

            for (TAParameter p : s.getParameters())
                if (p.getType() == TAParameter.Type.INTERVAL)
                    sb.append(p.getInterval().toString()).append(", ");

            // Cuts the last two characters to drop the trailing ", ". For example "X : 5, 10, "
            // becomes "X : 5, 10". With no INTERVAL parameters, the same cut removes ": " from "X
            // : " and leaves "X ".
            if (sb.length() >= 2)
            {
                sb.delete(sb.length()-2, sb.length());
            }

            root.addPreference(new GESPreference(this, sb, s));
        }
        setPreferenceScreen(root);
    }

    /**
     * Returns true only for a GESPreference that carries a study; any other tap returns false.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        boolean bRet = true;
        if (preference instanceof GESPreference)
        {
            GESPreference p = (GESPreference) preference;
            TAStudy param = (TAStudy) p.getObject();

            if (param != null)
                switch (mAction)
                {
                    case EDIT:
                        Intent i = new Intent(this, TAStudySetting.class);
                        i.putExtra("com.zalrilio.TAStudyManager", mStudyManager);
                        i.putExtra("com.zalrilio.TAStudy", param);
                        // The Edit extra marks this as an edit of an existing study, which
                        // TAStudies leaves out when it opens a study from the Add list.
                        i.putExtra("com.zalrilio.Edit", true);
                        parent.startChildActivity(i);
                        break;

                    case DELETE:
                        mStudyManager.removeTAStudy(param);
                        // The extra is put on this activity's intent before finish(), so it is
                        // already there when the activity closes.
                        getIntent().putExtra("com.zalrilio.isSuccess", true);
                        finish();
                        break;
                }
            else
                bRet = false;
        }
        else
            bRet = false;
        
        return bRet;
    }
}
