/*
 * Lets the user set the parameters of one technical-analysis study and, when adding rather than
 * editing, stack up to three copies of it before handing them to a study manager. Each copy
 * becomes a title row followed by one row per parameter in mList, and mValidList holds a validity
 * flag at the same index for every row. Number fields are checked when they lose focus, and the
 * Apply button is enabled only while every flag is true. Color rows open a picker, and automatic
 * colors come from a shared used-color set that adding and deleting keep in step. Apply pushes the
 * studies into the manager, puts a success extra on the intent and finishes.
 */
package com.zalrilio.chart;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.R;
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
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.ColorPickerDialog;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TAStudySetting extends BaseListActivity
{
    /**
     * Rows whose parameter value is null are titles, and all others are editable parameters; the
     * adapter uses the ordinals as view-type ids.
     */
    private enum ViewType
    {
        TITLE, TA_PARAMETER
    }

    @InjectView(R.id.btnAdd)
    private Button btnAdd;
    @InjectView(R.id.btnDelete)
    private Button btnDelete;
    @InjectView(R.id.btnApply)
    private Button btnApply;

    /**
     * True when an existing study is being edited: parameters change in place, no clone is made
     * and add/delete stay disabled.
     */
    private boolean mEdit;
    private TabGroupActivity parent;
    private ArrayAdapter<TAParameter> mAdapter;
    private final List<TAStudy> mStudyList = new ArrayList<TAStudy>();
    /**
     * Flat rows for every study copy, in order: the title, then that copy's parameters;
     * deleteLastParameter depends on this layout.
     */
    private final List<TAParameter> mList = new ArrayList<TAParameter>();
    private TAStudy mStudy;
    private TAStudyManager mStudyManager;
    /**
     * Colors already in use, starting from the set the manager returns for mStudy and updated here
     * as copies are added or removed.
     */
    private Set<Integer> usedColorSet;
    /**
     * Parallel to mList, one flag per row; title rows are always true, and Apply is enabled only
     * when no entry is false.
     */
    private ArrayList<Boolean> mValidList = new ArrayList<Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ta_study_setting);
        injectViews();
        localizeViews(R.id.btnAdd, R.id.btnDelete, R.id.btnApply);

        parent = (TabGroupActivity) getParent();

        mStudyManager = (TAStudyManager) getIntent().getSerializableExtra("com.zalrilio.TAStudyManager");
        mStudy = (TAStudy)getIntent().getSerializableExtra("com.zalrilio.TAStudy");
        mEdit = getIntent().getBooleanExtra("com.zalrilio.Edit", false);
        usedColorSet = mStudyManager.getUsedColorSet(mStudy);

        // Clears the background and padding of the list's container so the list's own rows provide
        // the styling.
        if (getListView().getParent() instanceof LinearLayout) {
            ((LinearLayout)getListView().getParent()).setBackgroundColor(Color.TRANSPARENT);
            ((LinearLayout)getListView().getParent()).setPadding(0, 0, 0, 0);
        }

        initAdapter();

        // Check the button add and delete state.
        setAddDeleteButtonState();

        // Builds the first copy with its title and parameter rows; a failed clone leaves the list
        // empty and is ignored.
        try {
            getStudies();
        } catch (CloneNotSupportedException e) {
            // Ignore.
        }
    }

    private void initAdapter() {
        // The resource id -1 is never inflated because getView is overridden and picks a layout
        // per row type.
        mAdapter = new ArrayAdapter<TAParameter>(this, -1, mList) {

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            // Title rows are disabled, so list clicks only reach parameter rows in
            // onListItemClick.
            @Override
            public boolean isEnabled(int position) {
                return getItemViewType(position) == ViewType.TA_PARAMETER.ordinal();
            }

            @Override
            public int getItemViewType(int position) {
                TAParameter param = getItem(position);
                return (param.getValue() != null ? ViewType.TA_PARAMETER : ViewType.TITLE).ordinal();
            }

            @Override
            public int getViewTypeCount() {
                return ViewType.values().length;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Copied into a final local so the focus listener below can write the validity
                // flag for this row.
                final int index = position;
                boolean bTitle = getItemViewType(position) == ViewType.TITLE.ordinal();
                int resource = bTitle ? R.layout.ges_preference_category : R.layout.setting_field_value_itemrow;

                ViewHolder holder;

                // Rows are recycled only within the same view type, so a reused view always has
                // the layout this row needs.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(resource, parent, false);
                    holder = new ViewHolder();
                    UIHelper.injectViews(holder, convertView);
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final TAParameter param = getItem(position);

                if (bTitle) {
                    // Color.TRANSPARENT is 0, and resource id 0 removes the background, so
                    // recycled title rows stay plain.
                    convertView.setBackgroundResource(Color.TRANSPARENT);
                    holder.tvTitle.setText(t(param.getName()));
                } else {
                    convertView.setBackgroundResource(R.drawable.round_corner_layout);

                    holder.tvField.setText(t(param.getName()));

                    switch (param.getType()) {
                    case INTERVAL:
                    case FACTOR:

                        holder.etValue.setVisibility(View.VISIBLE);
                        holder.tvValue.setVisibility(View.GONE);

                        // A field last rejected is redrawn empty instead of showing the model's
                        // stale value; otherwise the stored value is shown.
                        if(!mValidList.get(index)) {
                            holder.etValue.setText("");
                        } else {
                            holder.etValue.setText(param.getValue().toString());
                        }

                        holder.etValue.setWidth((int)UIHelper.dp2px(60f, getResources()));

                        // Factors accept decimals, while intervals get whole-number input only,
                        // e.g. "2.5" can be typed for a factor but not for an interval.
                        final boolean isFactor = param.getType() == TAParameter.Type.FACTOR;
                        int numberFlags = 0;
                        if(isFactor) {
                            numberFlags |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
                        }

                        holder.etValue.setInputType(InputType.TYPE_CLASS_NUMBER | numberFlags);
                        // Replaces any listener left on a recycled view, so validation always
                        // writes to this row's parameter and index.
                        holder.etValue.setOnFocusChangeListener(new OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Validation runs on focus loss, which is also forced by
                                // btnApply_onClick before it checks whether Apply is enabled.
                                if (!hasFocus)
                                {
                                    String value = ((EditText)v).getText().toString();

                                    if(!value.equals("")) {
                                        try {
                                            if(isFactor) {
                                                float factor = Float.parseFloat(value);
                                                // Zero and negatives are sent through the same catch
                                                // as unparsable text, so "0" or "-3" marks the row
                                                // invalid and shows a toast.
                                                if(factor <= 0) {
                                                    throw new NumberFormatException("Factor should be positive.");
                                                }
                                                param.setFactor(factor);
                                                mValidList.set(index, true);
                                            }
                                            else {
                                                int interval = Integer.parseInt(value);
                                                if(interval <= 0) {
                                                    throw new NumberFormatException("Interval should be positive.");
                                                }

                                                param.setInterval(interval);
                                                mValidList.set(index, true);
                                            }

                                            // Check all input fields are valid.
                                            int i=0;
                                            for( ; i<mValidList.size(); i++) {
                                                if(!mValidList.get(i)) {
                                                    break;
                                                }
                                            }
                                            if(i < mValidList.size()) {
                                                btnApply.setEnabled(false);
                                            } else {
                                                btnApply.setEnabled(true);
                                            }
                                        } catch (NumberFormatException e) {
                                            // Adds the typed text to the message when it isn't
                                            // blank, e.g. "-3" shows "Invalid decimal number: -3".
                                            value = value != null && value.trim().length()!=0? ": " + value : "";
                                            Toast.makeText(TAStudySetting.this, t("Invalid decimal number") + value, Toast.LENGTH_SHORT).show();
                                            mValidList.set(index, false);
                                            btnApply.setEnabled(false);
                                        }
                                    } else {
                                        // An empty field counts as invalid without a toast, so
                                        // clearing any field disables Apply until it is refilled.
                                        mValidList.set(index, false);
                                        btnApply.setEnabled(false);
                                    }
                                }
                            }
                        });
                        break;

                    case COLOR:

                        holder.tvValue.setVisibility(View.VISIBLE);
                        holder.etValue.setVisibility(View.GONE);

                        // The color is shown as the swatch's background with no text; disabling
                        // the swatch lets the row click open the picker.
                        holder.tvValue.setBackgroundColor(param.getColor());
                        holder.tvValue.setText(null);
                        holder.tvValue.setWidth((int)UIHelper.dp2px(60f, getResources()));
                        holder.tvValue.setEnabled(false);
                        break;
                    }
                }

                return convertView;
            }

            // Field holders filled by UIHelper.injectViews; the title layout provides tvTitle and
            // the item layout provides the other three.
            class ViewHolder {
                @InjectView(android.R.id.title)
                TextView tvTitle;

                @InjectView(R.id.tvField)
                TextView tvField;

                @InjectView(R.id.etValue)
                EditText etValue;

                @InjectView(R.id.tvValue)
                TextView tvValue;
            }
        };

        setListAdapter(mAdapter);
    }

    /**
     * Appends one study copy: the edited study itself, or a clone of it when adding, so each new
     * copy has separate parameters.
     */
    private void getStudies() throws CloneNotSupportedException
    {
        TAStudy obj = mEdit ? mStudy : mStudy.clone();
        mStudyList.add(obj);

        String studyName;
        // Copies after the first get a number, e.g. the second copy of a study with short name X
        // is titled "X 2".
        if (mStudyList.size() > 1) {
            studyName = String.format("%s %d", mStudy.getShortName(), mStudyList.size());
        } else {
            studyName = mStudy.getShortName();
        }

        // The title row carries a null value, which is what marks it as TITLE in getItemViewType.
        mList.add(new TAParameter(studyName, null, null));
        mValidList.add(true);
        addParameter(obj);

        // Check the button add and delete state.
        setAddDeleteButtonState();
    }

    /**
     * Returns the first color in TAStudyManager.ALL_COLORS not yet in usedColorSet; once all are
     * taken, a random color is used and repeats are possible.
     */
    private int getAvailableColor()
    {
        for (int color: TAStudyManager.ALL_COLORS) {
            if (!usedColorSet.contains(color)) {
                return color;
            }
        }
        return TAStudyManager.getRandomColor();
    }

    /**
     * Appends obj's parameter rows, each with a true flag, and refreshes the list.
     */
    private void addParameter(TAStudy obj)
    {
        int colorFieldCount = 0;
        for (TAParameter param: obj.getParameters()) {
            if (param.getType() == TAParameter.Type.COLOR) {
                colorFieldCount++;
            }
        }

        // Automatic colors are given only to new copies with exactly one color parameter; when
        // editing, or when a study has several colors, the existing colors are kept.
        final boolean autoColor = !mEdit && colorFieldCount == 1;
        for (TAParameter param: obj.getParameters())
        {
            if (param.getType() == TAParameter.Type.COLOR && autoColor) {
                Integer color = Integer.valueOf(getAvailableColor());
                param.setColor(color.intValue());
                // Recorded as used so the next copy gets a different color from the palette.
                usedColorSet.add(color);
            }

            mList.add(param);
            mValidList.add(true);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the most recent copy from the end of mStudyList, mList and mValidList, which works
     * because rows are appended in copy order.
     */
    private void deleteLastParameter()
    {
        TAStudy study = mStudyList.remove(mStudyList.size() - 1);

        // The extra row is the title, so a copy with 3 parameters removes 4 rows from both
        // parallel lists.
        for (int i = 0; i < study.getParameters().length + 1; i++) {
            mList.remove(mList.size() - 1);
            mValidList.remove(mValidList.size() - 1);
        }

        // Frees the removed copy's colors so a later add can pick them again.
        for (TAParameter param: study.getParameters()) {
            if (param.getType() == TAParameter.Type.COLOR) {
                usedColorSet.remove(param.getColor());
            }
        }
        mAdapter.notifyDataSetChanged();
        // Removing a copy may remove the only invalid rows, so Apply is recomputed from the flags
        // that remain.
        btnApply.setEnabled(!mValidList.contains(false));

        // Check the button add and delete state.
        setAddDeleteButtonState();
    }

    /**
     * Opens the color picker on the parent activity with the current color; a chosen color is
     * written into the parameter and the list is redrawn.
     */
    private void editColorParameter(final TAParameter param)
    {
        ColorPickerDialog.OnColorChangedListener listener = new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                param.setColor(color);
                mAdapter.notifyDataSetChanged();
            }
        };

        new ColorPickerDialog(parent, listener, param.getColor()).show();
    }

    /**
     * In edit mode mStudy is the object whose parameters were changed in place, so it is handed
     * back as is.
     */
    private void applyStudies()
    {
        if (mEdit) {
            mStudyManager.addUpdateTAStudy(mStudy);
        } else {
            // Each copy is rebuilt as a new instance of its own study class from its edited
            // parameters before being handed to the manager; copies of any class not listed are
            // skipped.
            for (int i=0; i<mStudyList.size(); i++) {
                TAStudy obj = mStudyList.get(i);

                if (obj instanceof TAStudySMA) {
                    obj = new TAStudySMA(obj.getParameters());
                } else if (obj instanceof TAStudyEMA) {
                    obj = new TAStudyEMA(obj.getParameters());
                } else if (obj instanceof TAStudyRSI) {
                    obj = new TAStudyRSI(obj.getParameters());
                } else if (obj instanceof TAStudyMACD) {
                    obj = new TAStudyMACD(obj.getParameters());
                } else if (obj instanceof TAStudyMOM) {
                    obj = new TAStudyMOM(obj.getParameters());
                } else if (obj instanceof TAStudyROC) {
                    obj = new TAStudyROC(obj.getParameters());
                } else if (obj instanceof TAStudyATR) {
                    obj = new TAStudyATR(obj.getParameters());
                } else if (obj instanceof TAStudySSTO) {
                    obj = new TAStudySSTO(obj.getParameters());
                } else if (obj instanceof TAStudyBOL) {
                    obj = new TAStudyBOL(obj.getParameters());
                } else if (obj instanceof TAStudyWC) {
                    obj = new TAStudyWC(obj.getParameters());
                } else if (obj instanceof TAStudyWMA) {
                    obj = new TAStudyWMA(obj.getParameters());
                } else if (obj instanceof TAStudyWAD) {
                    obj = new TAStudyWAD(obj.getParameters());
                } else if (obj instanceof TAStudySD) {
                    obj = new TAStudySD(obj.getParameters());
                } else if (obj instanceof TAStudyFSTO) {
                    obj = new TAStudyFSTO(obj.getParameters());
                } else if (obj instanceof TAStudyCV) {
                    obj = new TAStudyCV(obj.getParameters());
                } else if (obj instanceof TAStudyDPO) {
                    obj = new TAStudyDPO(obj.getParameters());
                } else if (obj instanceof TAStudySAR) {
                    obj = new TAStudySAR(obj.getParameters());
                } else if (obj instanceof TAStudyPO) {
                    obj = new TAStudyPO(obj.getParameters());
                } else if (obj instanceof TAStudyWR) {
                    obj = new TAStudyWR(obj.getParameters());
                } else if (obj instanceof TAStudyMI) {
                    obj = new TAStudyMI(obj.getParameters());
                } else if (obj instanceof TAStudyADX) {
                    obj = new TAStudyADX(obj.getParameters());
                } else if (obj instanceof TAStudyDeMarker) {
                    obj = new TAStudyDeMarker(obj.getParameters());
                } else if (obj instanceof TAStudyIKH) {
                    obj = new TAStudyIKH(obj.getParameters());
                } else {
                    continue;
                }

                mStudyManager.addUpdateTAStudy(obj);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        TAParameter param = (TAParameter)l.getItemAtPosition(position);
        // Only color parameters react to a click; number fields are edited in place through their
        // text boxes.
        switch (param.getType()) {
        case COLOR:
            editColorParameter(param);
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Clears the menu so this screen shows no options items.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }

    private void setAddDeleteButtonState() {
        // Up to three copies may be stacked, and at least one must stay; both buttons are off in
        // edit mode or for studies shown in the extra panel.
        btnAdd.setEnabled(!mStudy.isShowInExtraPanel() && !mEdit && mStudyList.size() < 3);
        btnDelete.setEnabled(!mStudy.isShowInExtraPanel() && !mEdit && mStudyList.size() > 1);
    }

    public void btnAdd_onClick(View v)
    {
        try {
            getStudies();
        }
        catch (CloneNotSupportedException e) {
            // Ignore.
        }
    }

    public void btnDelete_onClick(View v)
    {
        deleteLastParameter();
    }

    public void btnApply_onClick(View v)
    {
        // Clearing focus fires the active field's focus listener, so its last value is stored and
        // flagged before the Apply check below.
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        // Stops if that validation disabled Apply, so no study with an invalid or empty field is
        // applied.
        if (!btnApply.isEnabled()) {
            return;
        }
        applyStudies();
        // The success flag is placed on this activity's own intent before finish(), so code that
        // reads this intent can tell that Apply succeeded.
        getIntent().putExtra("com.zalrilio.isSuccess", true);
        finish();
    }
}
