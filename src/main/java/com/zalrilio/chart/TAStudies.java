/*
 * The root technical-analysis menu, built as a preference screen from the study manager passed in
 * the intent. An "Add" section lists every available study. When the manager holds any current
 * studies, Edit and Delete sections are added: they hold entries that open EditDeleteTAStudy with
 * an Action, and a "Delete All Studies" entry that runs inline. onPreferenceTreeClick chooses what
 * to do from the payload the tapped GESPreference carries: a study, a runnable or an intent.
 */
package com.zalrilio.chart;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.zalrilio.chart.ta.TAStudy;
import com.zalrilio.ui.util.BasePreferenceActivity;
import com.zalrilio.ui.util.GESPreference;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.TabGroupActivity;

public class TAStudies extends BasePreferenceActivity
{
    public static final String tag = "TAStudies";

    private TabGroupActivity parent;
    private PreferenceScreen root;
    private TAStudyManager mStudyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        intent.putExtra("com.zalrilio.isBackOnSuccess", true);

        parent = (TabGroupActivity) getParent();
        mStudyManager = (TAStudyManager) getIntent().getSerializableExtra("com.zalrilio.TAStudyManager");
        root = getPreferenceManager().createPreferenceScreen(this);

        initAddPreferences();

        // Edit and Delete appear only when there are current studies, so an empty manager shows
        // only the Add section.
        if (!mStudyManager.getTAStudies().isEmpty())
        {
            initEditPreferences();
            initDeletePreferences();
        }

        setPreferenceScreen(root);
    }

    private void initAddPreferences()
    {
        // <PreferenceCategory Android:title="Add" />
        root.addPreference(initCategory(t("Add")));

        // <Preference Android:title="Study Name" />
        for (TAStudy s : mStudyManager.getAllTAStudies())
            root.addPreference(new GESPreference(this, t(s.getName()), s));
    }

    private void initEditPreferences()
    {
        // <PreferenceCategory Android:title="Edit" />
        root.addPreference(initCategory(t("Edit")));
        // The intent is only stored in the preference here; onPreferenceTreeClick starts it inside
        // the parent tab group when the entry is tapped.
        Intent i = new Intent(this, EditDeleteTAStudy.class);
        i.putExtra("com.zalrilio.TAStudyManager", mStudyManager);
        i.putExtra("com.zalrilio.Action", Action.EDIT);
        root.addPreference(new GESPreference(this, t("Edit Study"), i));
    }

    private void initDeletePreferences()
    {
        // <PreferenceCategory Android:title="Delete" />
        root.addPreference(initCategory(t("Delete")));
        root.addPreference(new GESPreference(this, t("Delete All Studies"),
                new Runnable()
                {
                    public void run()
                    {
                        // Clears every study, writes "0" as the stored studyCount preference, and
                        // closes this menu.
                        mStudyManager.removeAllTAStudies();
                        (Preferences.getInstance()).put("studyCount", String.valueOf(0));
                        finish();
                    }
                }
        ));
        Intent i = new Intent(this, EditDeleteTAStudy.class);
        i.putExtra("com.zalrilio.TAStudyManager", mStudyManager);
        i.putExtra("com.zalrilio.Action", Action.DELETE);
        root.addPreference(new GESPreference(this, t("Delete Study"), i));
    }

    /**
     * Passed to EditDeleteTAStudy as the Action extra, where its switch chooses between the edit
     * and delete paths.
     */
    enum Action
    {
        EDIT, DELETE
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        boolean bRet = true;
        if (preference instanceof GESPreference)
        {
            GESPreference p = (GESPreference) preference;
            TAStudy study = (TAStudy) p.getObject();
            Runnable run = p.getRunnable();
            Intent intent = p.getIntent();

            // Checks the payloads in a fixed order: study, then runnable, then intent. Add entries
            // carry a study, the "Delete All Studies" entry carries a runnable, and the Edit and
            // Delete entries carry intents.
            if (study != null)
            {
                // Unlike the edit path, no "com.zalrilio.Edit" extra is set here.
                Intent i = new Intent(this, TAStudySetting.class);
                i.putExtra("com.zalrilio.TAStudyManager", mStudyManager);
                i.putExtra("com.zalrilio.TAStudy", study);
                parent.startChildActivity(i);
            }
            else if (run != null)
                runOnUiThread(run);
            else if (intent != null)
                parent.startChildActivity(intent);
            else
                bRet = false;
        }
        else
            bRet = false;

        return bRet;
    }
}
