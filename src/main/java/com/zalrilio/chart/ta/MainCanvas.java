/*
 * Lays out and paints a technical-analysis chart on an Android Canvas. It has a main price panel
 * drawn by a ChartLineCanvas subclass chosen by chart type, studies overlaid on that panel, up to
 * three extra study panels stacked below it, and user drawing tools. Data comes from a DataSource,
 * and onDataChanged pushes changed items into the chart canvas and recomputes every study. Range
 * changes go through setRangeIndex, so the main canvas and all studies share one start/end index,
 * where -1 means the whole dataset. setRect, reached through resetRect, derives the sizes that
 * draw and the touch-to-index mapping use, so it is re-run whenever the panel count or chart
 * canvas changes.
 */
package com.zalrilio.chart.ta;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class MainCanvas implements DataNotifier {

	/**
	 * Cap on extra panels; addStudy evicts the last extra study when the cap is reached, and
	 * setRect divides the free height by this cap plus two.
	 */
	private static int m_maxExtraPanel = 3;
	/**
	 * Replaced wholesale by switchChartType; main-panel studies and drawing tools are re-pointed
	 * at the new instance.
	 */
	private ChartLineCanvas m_chartCanvas;
	private DataSource m_datasource;

	protected int m_colorBackground = Color.rgb(30, 30, 30);
	protected int m_colorGrid = Color.rgb(80, 80, 80);
	protected int m_colorLabel = Color.WHITE;
	private TAChartMain.CHART_TYPE m_chartType = TAChartMain.CHART_TYPE.LINE;
	private TAChartMain.DATE_TYPE m_dateType = TAChartMain.DATE_TYPE.DAILY;
	/**
	 * Studies drawn over the main price panel, sharing its rect.
	 */
	private Vector<TAStudy> m_studySet = new Vector<TAStudy>();
	/**
	 * Studies that each get their own panel below the main one, in list order.
	 */
	private Vector<TAStudy> m_studySetExtra = new Vector<TAStudy>();
	private Vector<DrawingToolLine> m_toolSet = new Vector<DrawingToolLine>();

	private String m_chartCaption = "";
	/**
	 * Crosshair legend of five strings (date, H, L, O, C); null means no crosshair is shown.
	 */
	private String[] m_chartCrossLegend = null;
	private String[] m_chartStudyLegend = null;
	private String[] m_chartStudyExtraLegend = null;
	private String m_chartYLabelValue = null;

	/**
	 * The crosshair fields use -1 to mean "no crosshair"; refreshCrossValue checks all three of
	 * crossEventX, crossX and crossY against -1.
	 */
	private float m_crossX = -1;
	/**
	 * Touch x relative to the chart's left edge, kept unclamped so it can map to an index outside
	 * the visible range before clamping.
	 */
	private float m_crossEventX = -1;
	private float m_crossIndexX = -1;
	private float m_crossY = -1;
	private int m_crossTxtW = 0;

	/**
	 * Text metrics measured by resetTextMetrics with the current date pattern and font size.
	 */
	private int m_labelHeight = 0;
	private int m_labelYWidth = 0;
	private int m_labelXWidth = 0;

	private int m_axisMarginX = 5;
	private int m_axisMarginY = 5;
	private int m_chartMarginY = 8;
	private int m_chartXLabelH = 30;
	private int m_chartYLabelW = 50;
	/**
	 * Left edge of the plot relative to the offset: axis margin plus a one-pixel border.
	 */
	private int m_chartX = m_axisMarginX + 1;
	/**
	 * Height of the band above the plot that holds the caption; setRect recomputes it as a tenth
	 * of the usable height.
	 */
	private int m_chartY = 50;
	private int m_chartStudyExtraH = 0;

	/**
	 * Layout values derived by setRect; width and heights are in pixels of the host canvas.
	 */
	private int m_offsetX = 0;
	private int m_offsetY = 0;
	private int m_width = 0;
	private int m_height = 0;
	private int m_rectWidth = 0;
	private int m_mainRectHeight = 0;
	private int m_chartWidth = 0;
	private int m_mainChartHeight = 0;

	/**
	 * Pattern is replaced by setDateType to suit the bar interval.
	 */
	private SimpleDateFormat m_sdf = new SimpleDateFormat("dd/MM");
	private SimpleDateFormat m_yy_sdf = new SimpleDateFormat("yyyy");
	/**
	 * Crosshair date format; its pattern is switched per date type in refreshCrossValue.
	 */
	private SimpleDateFormat m_cvsdf = new SimpleDateFormat("dd MMM yyyy",
			Locale.US);
	/**
	 * OHLC number format for the crosshair legend; setDecimalPlace rebuilds it.
	 */
	private DecimalFormat m_yldf = new DecimalFormat("####0");
	private Paint m_paint = new Paint();
	private Resources m_res;

	protected MainCanvas(DataSource datasource, Context context,
			boolean isChartOHLCBarAllGreen) {
		// The shared Parameter context is set only once; a later context passed here is ignored if
		// one is already stored.
		if (Parameter.getContext() == null)
			Parameter.setContext(context);
		m_res = Parameter.getContext().getResources();
		init(datasource);
		// Builds the initial LINE canvas; since m_chartCanvas is still null, the defaults apply:
		// zero decimal places, range -1..-1 and both grids off.
		switchChartType(m_chartType, isChartOHLCBarAllGreen);
	}

	protected MainCanvas(DataSource datasource, Context context) {
		this(datasource, context, false);
	}

	/**
	 * Only swaps the data source reference; the existing chart canvas keeps the values it was
	 * built from until switchChartType runs again.
	 */
	public void init(DataSource datasource) {
		m_datasource = datasource;
	}

	public void setChartCaption(String txt) {
		m_chartCaption = txt;
	}

	public String getChartCaption() {
		return m_chartCaption;
	}

	public void setDateType(TAChartMain.DATE_TYPE dateType) {
		// Picks the x-axis label pattern by interval, finer for intraday data, then re-measures
		// text because label width depends on the pattern.
		m_dateType = dateType;
		switch (dateType) {
		case TICK:
			m_sdf.applyPattern("HH:mm:ss");
			break;
		case ONE_MINUTE:
		case FIVE_MINUTES:
		case FIFTHTEEN_MINUTES:
		case THIRTY_MINUTES:
		case HOURLY:
		case FOUR_HOURS:
			m_sdf.applyPattern("HH:mm");
			break;
		case DAILY:
		case WEEKLY:
			m_sdf.applyPattern("MM/dd");
			break;
		case MONTHLY:
			m_sdf.applyPattern("MM");
			break;
		}
		resetTextMetrics();
	}

	protected TAChartMain.DATE_TYPE getDateType() {
		return m_dateType;
	}

	protected void resetTextMetrics() {
		Rect bounds = new Rect();
		Calendar cal = Calendar.getInstance();
		// widest date label: 31 Dec 23:59:59 of the current year
		cal.set(cal.get(Calendar.YEAR), 11, 31, 23, 59, 59);
		String txtlabel = m_sdf.format(cal.getTime());
		// Font size is scaled by the display's scaledDensity so measurements match what draw
		// renders.
		m_paint.setTextSize(Parameter.getFontSize()
				* m_res.getDisplayMetrics().scaledDensity);
		m_paint.getTextBounds(txtlabel, 0, txtlabel.length(), bounds);
		m_labelHeight = Math.abs(bounds.top - bounds.bottom);
		switch (m_dateType) {
		case DAILY:
		case WEEKLY:
			m_labelXWidth = Math.abs(bounds.right - bounds.left);
			// Daily and weekly labels get 20% extra room, rounded up; for example, a 50 px label
			// becomes 60 px.
			m_labelXWidth = (int) Math.ceil((double) m_labelXWidth * 1.2);
			break;
		case MONTHLY:
			// Monthly labels are only the month number, so twice their width is reserved.
			m_labelXWidth = Math.abs(bounds.right - bounds.left) * 2;
			break;
		default:
			m_labelXWidth = Math.abs(bounds.right - bounds.left);
			break;
		}

		// The y-axis label column width is measured from this fixed sample string.
		txtlabel = "99.9999";
		m_paint.getTextBounds(txtlabel, 0, txtlabel.length(), bounds);
		m_labelYWidth = Math.abs(bounds.right - bounds.left);
	}

	public void addStudy(TAStudy study) {
		if (study != null) {
			// Extra-panel studies get their own y labels and follow the main chart's horizontal
			// grid setting; main-panel studies instead draw relative to the chart canvas.
			if (study.isShowInExtraPanel()) {
				// When the cap is reached, the last extra study is removed and cleared before the
				// new one is appended; with extras A, B and C, adding D leaves A, B, D.
				if (m_studySetExtra.size() >= m_maxExtraPanel) {
					TAStudy removedStudy = m_studySetExtra.remove(m_studySetExtra
							.size() - 1);
					removedStudy.clear();
				}
				m_studySetExtra.add(study);
				study.setEnableYLabel(true);
				study.setEnableHorizontalGrid(isHorizontalGridShow());
			} else {
				m_studySet.add(study);
				study.setParent(m_chartCanvas);
			}
			// A study must have its data source before computeAll; it is then given the current
			// visible range and the layout is redone, since an extra panel changes every panel
			// height.
			study.setDataSource(m_datasource);
			study.computeAll();
			setRangeIndex(getStartIndex(), getEndIndex());
			resetRect();
		}
	}
	
	/**
	 * Re-runs the layout with the last rect, for use after the panel set or chart canvas changes.
	 */
	public void resetRect() {
		setRect(m_offsetX, m_offsetY, m_width, m_height);
	}

	public void removeStudy(TAStudy study) {
		if (study != null) {
			if (study.isShowInExtraPanel()) {
				m_studySetExtra.remove(study);
			} else {
				m_studySet.remove(study);
			}
			// Drawing tools attached to the study are dropped as well; j-- keeps the index on the
			// element that shifted into the removed slot.
			for (int j = 0; j < m_toolSet.size(); j++) {
				if (m_toolSet.get(j).m_parent == study){
					m_toolSet.remove(j);
					j--;
				}
			}
			study.clear();
			resetRect();
		}
	}

	/**
	 * Clears each study and removes the drawing tools whose parent is that study, in both lists;
	 * tools on the main chart canvas are kept.
	 */
	public void removeAllStudy() {
		for (int i = 0; i < m_studySet.size(); i++) {
			TAStudy study = m_studySet.get(i);
			for (int j = 0; j < m_toolSet.size(); j++) {
				if (m_toolSet.get(j).m_parent == study){
					m_toolSet.remove(j);
					j--;
				}
			}
			study.clear();
		}
		for (int i = 0; i < m_studySetExtra.size(); i++) {
			TAStudy study = m_studySetExtra.get(i);
			for (int j = 0; j < m_toolSet.size(); j++) {
				if (m_toolSet.get(j).m_parent == study){
					m_toolSet.remove(j);
					j--;
				}
			}
			study.clear();
		}
		m_studySet.clear();
		m_studySetExtra.clear();
		resetRect();
	}

	public void switchChartType(TAChartMain.CHART_TYPE chartType) {
		this.switchChartType(chartType, false);
	}

	/**
	 * Rebuilds the chart canvas from the full dataset, using close prices for LINE and OHLC for
	 * BAR and CANDLE. Decimal places, visible range and grid flags are carried over from the old
	 * canvas when one exists.
	 */
	public void switchChartType(TAChartMain.CHART_TYPE chartType, boolean isChartOHLCBarAllGreen) {
		m_chartType = chartType;
		int dp = 0;
		int s = -1;
		int e = -1;
		boolean bEnableHorizontalGrid = false;
		boolean bEnableVerticalGrid = false;
		ChartLineCanvas tempCanvas = m_chartCanvas;
		if (m_chartCanvas != null) {
			dp = m_chartCanvas.getDecimalPlace();
			s = m_chartCanvas.getStartIndex();
			e = m_chartCanvas.getEndIndex();
			bEnableHorizontalGrid = m_chartCanvas.isHorizontalGridShow();
			bEnableVerticalGrid = m_chartCanvas.isVerticalGridShow();
		}
		// When chartType matches none of the cases, m_chartCanvas stays the old canvas, which is
		// then cleared below.
		Vector<DataItem> dataset = m_datasource.getDataSet();
		switch (chartType) {
		case LINE:
			m_chartCanvas = new ChartLineCanvas();
			for (int i = 0; i < dataset.size(); i++) {
				m_chartCanvas.addValue(dataset.get(i).m_close,
						dataset.get(i).m_datetime);
			}
			break;
		case BAR:
			m_chartCanvas = new ChartBarCanvas(isChartOHLCBarAllGreen);
			for (int i = 0; i < dataset.size(); i++) {
				((ChartBarCanvas) m_chartCanvas).addValue(
						dataset.get(i).m_open, dataset.get(i).m_high,
						dataset.get(i).m_low, dataset.get(i).m_close,
						dataset.get(i).m_datetime);
			}
			break;
		case CANDLE:
			m_chartCanvas = new ChartCandleCanvas();
			for (int i = 0; i < dataset.size(); i++) {
				((ChartCandleCanvas) m_chartCanvas).addValue(
						dataset.get(i).m_open, dataset.get(i).m_high,
						dataset.get(i).m_low, dataset.get(i).m_close,
						dataset.get(i).m_datetime);
			}
			break;
		}
		if (tempCanvas != null){
			// move drawing tools from the old chart canvas to the new one
			for (int i = 0; i < m_toolSet.size(); i++) {
				if (m_toolSet.get(i).m_parent == tempCanvas){
					m_toolSet.get(i).m_parent = m_chartCanvas;
					i--;
				}
			}
			tempCanvas.clear();
		}
		m_chartCanvas.setEnableYLabel(true);
		m_chartCanvas.setEnableHorizontalGrid(bEnableHorizontalGrid);
		m_chartCanvas.setEnableVerticalGrid(bEnableVerticalGrid);
		m_chartCanvas.setDecimalPlace(dp);
		// Layout runs before the range is restored so that the new canvas, and the main-panel
		// studies re-parented in setRect, have their rects before setRangeIndex.
		resetRect();
		setRangeIndex(s, e);
	}

	public TAChartMain.CHART_TYPE getChartType() {
		return m_chartType;
	}

	/**
	 * The main canvas decides whether the range is valid; studies are updated only if it accepted,
	 * so they never hold a range the chart rejected.
	 */
	public boolean setRangeIndex(int startIdx, int endIdx) {
		boolean ret = m_chartCanvas.setRangeIndex(startIdx, endIdx);
		if (ret) {
			for (int i = 0; i < m_studySet.size(); i++) {
				m_studySet.get(i).setRangeIndex(startIdx, endIdx);
			}
			for (int i = 0; i < m_studySetExtra.size(); i++) {
				m_studySetExtra.get(i).setRangeIndex(startIdx, endIdx);
			}
		}
		return ret;
	}

	public int getStartIndex() {
		return m_chartCanvas.getStartIndex();
	}

	public int getEndIndex() {
		return m_chartCanvas.getEndIndex();
	}

	public void setDisplayYValue(Double value, int bgColor, int toColor) {
		m_chartCanvas.setDisplayYValue(value, bgColor, toColor);
	}

	public void clearDisplayYValue() {
		m_chartCanvas.clearDisplayYValue();
	}

	/**
	 * Returns whether a crosshair legend was present, i.e. whether the view needs repainting.
	 */
	public boolean clearCrossValue() {
		boolean ret = m_chartCrossLegend != null;
		m_chartCrossLegend = null;
		m_chartYLabelValue = null;
		m_crossX = -1;
		m_crossEventX = -1;
		m_crossIndexX = -1;
		m_crossY = -1;
		return ret;
	}

	public boolean clearStudyValue() {
		boolean ret = m_chartStudyLegend != null
				|| m_chartStudyExtraLegend != null;
		m_chartStudyLegend = null;
		m_chartStudyExtraLegend = null;
		return ret;
	}

	/**
	 * Fills study legends for the last visible bar, or the last data item when the range is -1. An
	 * empty dataset gives index -1, so the legends are cleared instead.
	 */
	public boolean resetStudyValue() {
		boolean ret = false;
		Vector<DataItem> dataset = m_datasource.getDataSet();
		int idxX = m_chartCanvas.getEndIndex();
		if (idxX == -1)
			idxX = dataset.size() - 1;
		if (idxX < 0)
			ret = clearStudyValue();
		else {
			ret = true;
			m_chartStudyLegend = new String[m_studySet.size()];
			for (int i = 0; i < m_studySet.size(); i++) {
				m_chartStudyLegend[i] = m_studySet.get(i).getValue(idxX);
			}
			m_chartStudyExtraLegend = new String[m_studySetExtra.size()];
			for (int i = 0; i < m_studySetExtra.size(); i++) {
				m_chartStudyExtraLegend[i] = m_studySetExtra.get(i).getValue(
						idxX);
			}
		}
		return ret;
	}

	public void removeAllDrawingTool() {
		m_toolSet.clear();
	}

	/**
	 * Removes and returns only the first selected tool; null when none is selected.
	 */
	public DrawingTool removeSelectedDrawingTool() {
		DrawingTool result = null;
		for (int i = 0; i < m_toolSet.size(); i++) {
			if (m_toolSet.get(i).isSelected()) {
				result = m_toolSet.remove(i);
				return result;
			}
		}
		return result;
	}

	public boolean removeDrawingTool(DrawingTool tool) {
		boolean ret = false;
		for (int i = 0; i < m_toolSet.size(); i++) {
			if (tool == m_toolSet.get(i)) {
				m_toolSet.remove(i);
				return true;
			}
		}
		return ret;
	}

	/**
	 * Hit-tests tools in list order and stops at the first one whose setSelect reports a hit, so
	 * later tools are not asked.
	 */
	public DrawingToolLine selectDrawingTool(float x, float y) {
		DrawingToolLine result = null;
		for (int i = 0; i < m_toolSet.size(); i++) {
			if (m_toolSet.get(i).setSelect(x, y)) {
				result = m_toolSet.get(i);
				break;
			}
		}
		return result;
	}

	/**
	 * Starts a new tool on the panel under the touch: the main chart is tested first, then each
	 * extra panel; main-panel studies are never parents. Returns null when no panel contains the
	 * point or the type matches no case.
	 */
	public DrawingToolLine drawToolStart(TAChartMain.DRAWINGTOOL_TYPE toolSet, float x, float y) {
		DrawingToolLine result = null;
		DrawingToolLine drawTool = null;
		iFXCanvas parent = null;
		if (m_chartCanvas.containsPoint(x, y)) {
			parent = m_chartCanvas;
		} else {
			for (int i = 0; i < m_studySetExtra.size(); i++) {
				if (m_studySetExtra.get(i).containsPoint(x, y)) {
					parent = m_studySetExtra.get(i);
					break;
				}
			}
		}
		if (parent != null) {
			switch (toolSet) {
			case SINGLE_LINE:
				drawTool = new DrawingToolLine(parent);
				break;
			case ARC:
				drawTool = new DrawingToolArc(parent);
				break;
			case CHANNEL_LINES:
				drawTool = new DrawingToolChannelLines(parent);
				break;
			case FAN_LINES:
				drawTool = new DrawingToolFanLines(parent);
				break;
			case RETRACEMENT:
				drawTool = new DrawingToolRetracement(parent);
				break;
			default:
				break;
			}
			if (drawTool != null) {
				m_toolSet.add(drawTool);
				// Touch x is made relative to the plot's left edge before it is mapped to a bar
				// index.
				float lx = x - (float) m_offsetX - (float) m_chartX;
				Vector<DataItem> dataset = m_datasource.getDataSet();
				int startIdx = drawTool.m_parent.getStartIndex();
				int endIdx = drawTool.m_parent.getEndIndex();
				if (startIdx == -1)
					startIdx = 0;
				if (endIdx == -1)
					endIdx = dataset.size() - 1;
				// Pixels per bar over the parent's range. For example, with a chart width of 401
				// and range 0..99, xDiff is 4, so lx 42 maps to index 10; indexes outside the
				// range are clamped to its ends.
				double xDiff = (double) (m_chartWidth - 1)
						/ ((endIdx - startIdx) + 1);
				int idxX = (int) ((double) lx / xDiff);
				idxX += startIdx;
				if (idxX < startIdx) {
					idxX = startIdx;
				} else if (idxX > endIdx) {
					idxX = endIdx;
				}
				// The start point is stored as the bar's datetime and the parent's y value, so the
				// tool stays on its data when the range changes.
				drawTool.setStartDraw(dataset.get(idxX).m_datetime,
						drawTool.m_parent.getYValue(y));
			}
			result = drawTool;
		}
		return result;
	}

	/**
	 * Mirrors drawToolStart's x-to-index mapping to set the tool's end point; the tool and its
	 * parent must be non-null.
	 */
	public void drawToolEnd(DrawingToolLine tool, float x, float y) {
		float lx = x - (float) m_offsetX - (float) m_chartX;
		Vector<DataItem> dataset = m_datasource.getDataSet();
		int startIdx = tool.m_parent.getStartIndex();
		int endIdx = tool.m_parent.getEndIndex();
		if (startIdx == -1)
			startIdx = 0;
		if (endIdx == -1)
			endIdx = dataset.size() - 1;
		double xDiff = (double) (m_chartWidth - 1) / ((endIdx - startIdx) + 1);
		int idxX = (int) ((double) lx / xDiff);
		idxX += startIdx;
		if (idxX < startIdx) {
			idxX = startIdx;
		} else if (idxX > endIdx) {
			idxX = endIdx;
		}
		tool.setEndDraw(dataset.get(idxX).m_datetime,
				tool.m_parent.getYValue(y));
	}

	public boolean showCrossValue(float eventX, float y) {
		// Unclamped x relative to the plot is kept for index lookup, while the drawn crosshair
		// position is clamped inside the plot frame below.
		m_crossEventX = eventX - (float) m_offsetX - (float) m_chartX + 1;
		if (eventX < (float) m_offsetX + (float) m_axisMarginX + 1)
			eventX = (float) m_offsetX + (float) m_axisMarginX + 1;
		else if (eventX > (float) m_offsetX + (float) m_axisMarginX
				+ (float) m_rectWidth - (float) m_chartYLabelW - 1)
			eventX = (float) m_offsetX + (float) m_axisMarginX
					+ (float) m_rectWidth - (float) m_chartYLabelW - 1;
		m_crossX = eventX;
		// y is clamped between the top margin and the top of the x-label band.
		if (y < (float) m_offsetY + (float) m_axisMarginY + 1)
			y = (float) m_offsetY + (float) m_axisMarginY + 1;
		else if (y > (float) m_offsetY + (float) m_height
				- (float) m_axisMarginY - (float) m_chartXLabelH - 1)
			y = (float) m_offsetY + (float) m_height - (float) m_axisMarginY
					- (float) m_chartXLabelH - 1;
		m_crossY = y;
		return refreshCrossValue();
	}

	/**
	 * Recomputes the crosshair texts from the stored position. With no crosshair set, it falls
	 * back to the study values at the last visible bar.
	 */
	public boolean refreshCrossValue() {
		boolean ret = false;
		if (m_crossEventX == -1 && m_crossX == -1 && m_crossY == -1) {
			ret = resetStudyValue();
		} else {
			ret = true;
			m_chartYLabelValue = null;
			// The y label comes from whichever panel contains the point; infinite or NaN values
			// leave it null, so no y label box is drawn.
			if (m_chartCanvas.containsPoint(m_crossX, m_crossY)) {
				Double yValue = m_chartCanvas.getYValue(m_crossY);
				if (!Double.isInfinite(yValue) && !Double.isNaN(yValue))
					m_chartYLabelValue = new BigDecimal(yValue).setScale(
							m_chartCanvas.getDecimalPlace(),
							BigDecimal.ROUND_HALF_UP).toPlainString();
			} else {
				for (int i = 0; i < m_studySetExtra.size(); i++) {
					if (m_studySetExtra.get(i).containsPoint(m_crossX,
							m_crossY)) {
						Double yValue = m_studySetExtra.get(i).getYValue(
								m_crossY);
						if (!Double.isInfinite(yValue)
								&& !Double.isNaN(yValue))
							m_chartYLabelValue = new BigDecimal(yValue)
									.setScale(
											m_studySetExtra.get(i)
													.getDecimalPlace(),
											BigDecimal.ROUND_HALF_UP)
									.toPlainString();
					}
				}
			}

			Vector<DataItem> dataset = m_datasource.getDataSet();
			int startIdx = m_chartCanvas.getStartIndex();
			int endIdx = m_chartCanvas.getEndIndex();
			if (startIdx == -1)
				startIdx = 0;
			if (endIdx == -1)
				endIdx = dataset.size() - 1;
			// Unlike the drawing-tool mapping, this one uses the full chart width. For example, a
			// width of 400 and range 0..99 give 4 px per bar, so crossEventX 41 maps to index 10.
			double xDiff = (double) m_chartWidth / ((endIdx - startIdx) + 1);
			int idxX = (int) ((double) m_crossEventX / xDiff);
			idxX += startIdx;
			if (idxX < startIdx) {
				idxX = startIdx;
			} else if (idxX > endIdx) {
				idxX = endIdx;
			}
			m_crossIndexX = idxX;
			// Reads the dataset while holding its lock, and the size check guards against an index
			// past the end.
			synchronized (dataset) {
				if (idxX >= 0 && dataset.size() > idxX) {
					DataItem data = dataset.get(idxX);
					switch (getDateType()) {
					case TICK:
						m_cvsdf.applyPattern("dd MMM HH:mm:ss.SSS");
						// The legend box width is a fixed width per date pattern, scaled by
						// display density.
						m_crossTxtW = (int) (120.0F * m_res.getDisplayMetrics().scaledDensity);
						break;
					case ONE_MINUTE:
					case FIVE_MINUTES:
					case FIFTHTEEN_MINUTES:
					case THIRTY_MINUTES:
					case HOURLY:
					case FOUR_HOURS:
						m_cvsdf.applyPattern("dd MMM yyyy HH:mm");
						m_crossTxtW = (int) (110 * m_res.getDisplayMetrics().scaledDensity);
						break;
					case DAILY:
					case WEEKLY:
					case MONTHLY:
						m_cvsdf.applyPattern("dd MMM yyyy");
						m_crossTxtW = (int) (70 * m_res.getDisplayMetrics().scaledDensity);
						break;
					}
					// Study legends here follow the crosshair bar, replacing those set by
					// resetStudyValue.
					m_chartCrossLegend = new String[5];
					m_chartCrossLegend[0] = m_cvsdf.format(new Date(
							data.m_datetime));
					m_chartCrossLegend[1] = "H:"
							+ m_yldf.format(data.m_high);
					m_chartCrossLegend[2] = "L:"
							+ m_yldf.format(data.m_low);
					m_chartCrossLegend[3] = "O:"
							+ m_yldf.format(data.m_open);
					m_chartCrossLegend[4] = "C:"
							+ m_yldf.format(data.m_close);
					m_chartStudyLegend = new String[m_studySet.size()];
					for (int i = 0; i < m_studySet.size(); i++) {
						m_chartStudyLegend[i] = m_studySet.get(i).getValue(
								idxX);
					}
					m_chartStudyExtraLegend = new String[m_studySetExtra
							.size()];
					for (int i = 0; i < m_studySetExtra.size(); i++) {
						m_chartStudyExtraLegend[i] = m_studySetExtra.get(i)
								.getValue(idxX);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Zooms around eventX: a factor below 1 narrows the range and above 1 widens it, and the new
	 * span is about the old span times the factor. eventX is divided as given, with no offset
	 * subtracted.
	 */
	public boolean zoom(float eventX, float zoomFactor) {
		Vector<DataItem> dataset = m_datasource.getDataSet();

		double xDiff = (double) (m_width - (m_axisMarginX * 2) - m_chartYLabelW - 2);
		int startIdx = m_chartCanvas.getStartIndex();
		int endIdx = m_chartCanvas.getEndIndex();
		if (startIdx == -1)
			startIdx = 0;
		if (endIdx == -1)
			endIdx = m_datasource.getDataSet().size() - 1;
		// For example, a plot width of 550 and range 0..110 give 5 px per index. eventX 100 maps
		// to index 20; with factor 0.5, zoomShift is 27, so the candidate is -7..47, clamped to
		// 0..47.
		xDiff = xDiff / (endIdx - startIdx);
		int idx = (int) ((double) startIdx + (eventX / xDiff));

		int zoomShift = (int) ((float) (endIdx - startIdx) * zoomFactor / 2);
		int idxX1 = idx - zoomShift;
		int idxX2 = idx + zoomShift;
		boolean ret = false;
		// The candidate must overlap the dataset before clamping; after clamping it must still be
		// non-empty and differ from the current range.
		if (idxX1 < idxX2 && idxX1 <= m_datasource.getDataSet().size() - 1
				&& idxX2 >= 0) {
			if (idxX1 < 0)
				idxX1 = 0;
			if (idxX2 > m_datasource.getDataSet().size() - 1)
				idxX2 = m_datasource.getDataSet().size() - 1;
			if ((idxX1 < idxX2) && !(idxX1 == startIdx && idxX2 == endIdx)) {
				ret = setRangeIndex(idxX1, idxX2);
			}
		}
		return ret;
	}

	/**
	 * Two-finger gesture from positions A to positions B, each pair sorted so 1 is the left
	 * finger. Moving both the same way by more than 2 px pans; otherwise each edge follows its own
	 * finger.
	 */
	public boolean zoom(float xA1, float xA2, float xB1, float xB2) {
		float fXA1 = xA1 > xA2 ? xA2 : xA1;
		float fXA2 = xA1 > xA2 ? xA1 : xA2;
		float fXB1 = xB1 > xB2 ? xB2 : xB1;
		float fXB2 = xB1 > xB2 ? xB1 : xB2;
		
		Vector<DataItem> dataset = m_datasource.getDataSet();

		double xDiff = (double) (m_width - (m_axisMarginX * 2) - m_chartYLabelW - 2);
		int startIdx = m_chartCanvas.getStartIndex();
		int endIdx = m_chartCanvas.getEndIndex();
		if (startIdx == -1)
			startIdx = 0;
		if (endIdx == -1)
			endIdx = dataset.size() - 1;
		// With a visible span of 100 or fewer bars and fingers not spreading apart, the divisor is
		// fixed at 100, so each pixel moves fewer indexes than the real span would give.
		int rangeD = ((endIdx - startIdx) <= 100 && !(fXB2 - fXB1 > fXA2 - fXA1)) ? 100
				: endIdx - startIdx;
		xDiff = xDiff / rangeD;
		int idxX1 = startIdx;
		int idxX2 = endIdx;
		boolean move = false;
		// both fingers moved the same way: pan instead of zoom
		if ((fXB1 - fXA1 > 2 && fXB2 - fXA2 > 2)
				|| (fXB1 - fXA1 < -2 && fXB2 - fXA2 < -2)) {
			// Moving right shifts the range toward earlier bars. For example, at 2.75 px per
			// index, both fingers moving right 11 px shift start and end by -4.
			idxX1 = (int) (startIdx + (fXA1 - fXB1) / xDiff);
			idxX2 = (int) (endIdx + (fXA1 - fXB1) / xDiff);
			move = true;
		} else {
			if (Math.abs(fXA1 - fXB1) > 2) {
				// Fingers spreading apart raise the start and lower the end, which narrows the
				// range and zooms in; pinching does the reverse.
				idxX1 = (int) (startIdx + (fXA1 - fXB1) / xDiff);
			}
			if (Math.abs(fXB2 - fXA2) > 2) {
				idxX2 = (int) (endIdx - (fXB2 - fXA2) / xDiff);
			}
		}

		boolean ret = false;
		if (idxX1 < idxX2 && idxX1 <= dataset.size() - 1
				&& idxX2 >= 0) {
			if (idxX1 < 0)
				idxX1 = 0;
			if (idxX2 > dataset.size() - 1)
				idxX2 = dataset.size() - 1;
			// A pan is dropped when either end, after clamping, equals its old value, for example
			// at a data edge already reached or when the shift rounds to zero.
			if ((idxX1 < idxX2) && !(move && (idxX1 == startIdx || idxX2 == endIdx))) {
				ret = setRangeIndex(idxX1, idxX2);
			}
		}
		return ret;
	}

	public boolean zoomOut() {
		Log.v("TAG", "zoomOut");
		// The range -1..-1 shows the whole dataset; true is always returned so the caller
		// repaints.
		setRangeIndex(-1, -1);
		return true;
	}

	public int getDecimalPlace() {
		return m_chartCanvas.getDecimalPlace();
	}

	public void setDecimalPlace(int dp) {
		m_chartCanvas.setDecimalPlace(dp);
		// Builds the OHLC legend format; for example, dp 0 gives "####0" and dp 2 gives
		// "####0.00".
		String sYyFormat = "####0";
		for (int i = 0; i < dp; i++) {
			if (i == 0)
				sYyFormat += ".0";
			else
				sYyFormat += "0";
		}
		m_yldf = new DecimalFormat(sYyFormat);
	}

	/**
	 * Extra panels follow the horizontal grid setting; the vertical grid is drawn only by the main
	 * chart and draw's x-axis loop.
	 */
	public void setEnableHorizontalGrid(boolean b) {
		m_chartCanvas.setEnableHorizontalGrid(b);
		for (int i = 0; i < m_studySetExtra.size(); i++) {
			m_studySetExtra.get(i).setEnableHorizontalGrid(b);
		}
	}

	public void setEnableVerticalGrid(boolean b) {
		m_chartCanvas.setEnableVerticalGrid(b);
	}

	public boolean isHorizontalGridShow() {
		return m_chartCanvas.isHorizontalGridShow();
	}

	public boolean isVerticalGridShow() {
		return m_chartCanvas.isVerticalGridShow();
	}

	/**
	 * Resets the range to the whole dataset and empties the canvas and study data, while keeping
	 * the study lists and drawing tools.
	 */
	public void clearAllData() {
		setRangeIndex(-1, -1);
		m_chartCanvas.clear();
		for (int i = 0; i < m_studySet.size(); i++) {
			m_studySet.get(i).clear();
		}
		for (int i = 0; i < m_studySetExtra.size(); i++) {
			m_studySetExtra.get(i).clear();
		}
	}

	@Override
	public void onDataChanged(DataSource datasource, int startIndex) {
		int i;
		Vector<DataItem> dataset = datasource.getDataSet();
		switch (m_chartType) {
		case LINE:
			for (i = startIndex; i < dataset.size(); i++) {
				m_chartCanvas.updateValue(i, dataset.get(i).m_close,
						dataset.get(i).m_datetime);
			}
			break;
		case BAR:
			for (i = startIndex; i < dataset.size(); i++) {
				((ChartBarCanvas) m_chartCanvas).updateValue(i,
						dataset.get(i).m_open, dataset.get(i).m_high,
						dataset.get(i).m_low, dataset.get(i).m_close,
						dataset.get(i).m_datetime);
			}
			break;
		case CANDLE:
			for (i = startIndex; i < dataset.size(); i++) {
				((ChartCandleCanvas) m_chartCanvas).updateValue(i,
						dataset.get(i).m_open, dataset.get(i).m_high,
						dataset.get(i).m_low, dataset.get(i).m_close,
						dataset.get(i).m_datetime);
			}
			break;
		}
		// m_datasource must be a TAChartMain for this cast to succeed.
		int nDecimalPlace = ((TAChartMain) m_datasource).getDecimalPlace();
		for (i = 0; i < m_studySet.size(); i++) {
			TAStudy taStudy = m_studySet.get(i);
			taStudy.setDecimalPlace(nDecimalPlace);
			taStudy.compute(startIndex);
		}
		for (i = 0; i < m_studySetExtra.size(); i++) {
			TAStudy taStudy = m_studySetExtra.get(i);
			taStudy.setDecimalPlace(nDecimalPlace);
			taStudy.compute(startIndex);
		}
	}

	/**
	 * Splits the rect into the main panel and the extra panels. For example, with a height of 600,
	 * label height 20 and margins of 5, the usable height is 565, m_chartY is 56, and each of two
	 * extra panels is 565/5 = 113. The main rect is then 339 and its plot 339-56-16-2 = 265.
	 */
	protected void setRect(int x, int y, int width, int height) {
		m_offsetX = x;
		m_offsetY = y;
		m_width = width;
		m_height = height;
		resetTextMetrics();

		m_chartXLabelH = m_labelHeight + m_axisMarginY;
		m_chartYLabelW = m_labelYWidth + m_axisMarginX;
		// Usable height excludes the x-label band and both vertical margins; a tenth of it is
		// reserved above the plot for the caption.
		m_chartY = (m_height - m_chartXLabelH - m_axisMarginY * 2) / 10;

		m_chartStudyExtraH = m_studySetExtra.size() > 0 ? (m_height
				- m_chartXLabelH - m_axisMarginY * 2)
				/ (m_maxExtraPanel + 2)
				: 0;

		m_rectWidth = m_width - m_axisMarginX * 2;
		m_mainRectHeight = m_height - m_chartXLabelH - m_axisMarginY * 2
				- m_chartStudyExtraH * m_studySetExtra.size();

		// Plot width leaves room for the y-label column and a one-pixel border on each side.
		m_chartWidth = m_rectWidth - m_chartYLabelW - 2;
		m_mainChartHeight = m_mainRectHeight - m_chartY - m_chartMarginY * 2
				- 2;
		Log.v("TAG", "m_mainRectHeight:" + m_mainRectHeight+ ",m_mainChartHeight:" + m_mainChartHeight);
		m_chartCanvas.setRect(m_offsetX + m_axisMarginX, m_offsetY
				+ m_axisMarginY, m_rectWidth, m_mainRectHeight);
		m_chartCanvas.setYLabelBorder(m_chartYLabelW);
		m_chartCanvas.setChartRect(0, m_chartMarginY + m_chartY, m_chartWidth,
				m_mainChartHeight);

		for (int i = 0; i < m_studySet.size(); i++) {
			// Re-parenting here keeps main-panel studies tied to the current chart canvas after
			// switchChartType replaces it.
			m_studySet.get(i).setParent(m_chartCanvas);
			m_studySet.get(i).setRect(m_offsetX + m_axisMarginX,
					m_offsetY + m_axisMarginY, m_rectWidth,
					m_mainRectHeight);
			m_studySet.get(i).setYLabelBorder(m_chartYLabelW);
			m_studySet.get(i).setChartRect(0, m_chartMarginY + m_chartY,
					m_chartWidth,
					m_mainChartHeight);
		}
		for (int i = 0; i < m_studySetExtra.size(); i++) {
			// The i-th extra panel starts below the main rect at i panel heights; its plot has no
			// caption band, only the chart margins.
			m_studySetExtra.get(i).setRect(
					m_offsetX + m_axisMarginX,
					m_offsetY + m_axisMarginY + m_mainRectHeight
							+ m_chartStudyExtraH * i, m_rectWidth,
					m_chartStudyExtraH);
			m_studySetExtra.get(i).setYLabelBorder(m_chartYLabelW);
			m_studySetExtra.get(i).setChartRect(0, m_chartMarginY,
					m_chartWidth,
					m_chartStudyExtraH - m_chartMarginY * 2 - 2);
		}
	}

	/**
	 * Paints, in order: background, x-axis labels and grid, year markers, main chart with
	 * main-panel studies, extra panels, drawing tools, then the caption, legends and crosshair
	 * overlays on top.
	 */
	protected void draw(Canvas canvas) {

		m_paint.setColor(m_colorBackground);
		canvas.drawRect(new Rect(m_offsetX, m_offsetY, m_offsetX + m_width,
				m_offsetY + m_height), m_paint);

		Vector<DataItem> dataset = m_datasource.getDataSet();
		int startIdx = getStartIndex();
		int endIdx = getEndIndex();
		if (startIdx == -1)
			startIdx = 0;

		if (endIdx == -1)
			endIdx = dataset.size() - 1;

		// Stops drawing when the range points past the dataset, which can happen when the data
		// shrinks before the range is reset.
		if (startIdx >= dataset.size() || endIdx >= dataset.size())
			return;

		int y1 = m_offsetY + m_axisMarginY;
		int y2 = m_offsetY + m_height - m_axisMarginY - m_chartXLabelH;
		float numOfPoints = (float) (endIdx - startIdx);
		float stepX = (float) m_chartWidth / (1 + numOfPoints);

		DashPathEffect dashPath = new DashPathEffect(new float[] { 5, 10 }, 1);
		m_paint.setColor(m_colorLabel);
		// Limits labels to what fits at 1.2 label widths each. For example, width 500 and label 50
		// allow 8 labels; over range 0..99 they step 12.375 bars, and the loop draws numX+1
		// labels, from startIdx to endIdx.
		int maxNumX = (int) ((double) m_chartWidth / (m_labelXWidth * 1.2));
		double d = (double) numOfPoints;
		int numX = (int) numOfPoints;
		if (numX > maxNumX) {
			numX = maxNumX;
		}
		double xpDiff = numOfPoints / numX;
		double label_x = (double) startIdx;
		Date date = new Date();
		// x-axis date labels and vertical grid lines
		for (int i = 0; i <= numX; i++) {
			float labelX = (float) (m_offsetX + m_axisMarginX + 1 + ((label_x - (double) startIdx) * (double) stepX));

			canvas.drawLine(labelX, y2, labelX, y2 + 5, m_paint);
			// The fractional label position is rounded to the nearest bar for its date.
			int lx = (int) Math.round(label_x);
			m_paint.setAntiAlias(true);
			date.setTime(dataset.get(lx).m_datetime);
			canvas.drawText(m_sdf.format(date), labelX, this.m_labelHeight
					+ y2 + 4, m_paint);
			m_paint.setAntiAlias(false);
			if (isVerticalGridShow()) {
				m_paint.setColor(m_colorGrid);
				m_paint.setPathEffect(dashPath);
				canvas.drawLine(labelX, y1 + 1, labelX, y2, m_paint);
				m_paint.setPathEffect(null);
				m_paint.setColor(m_colorLabel);
			}
			label_x += xpDiff;
		}

		// year markers for daily, weekly and monthly charts
		switch (m_dateType) {
		case DAILY:
		case WEEKLY:
		case MONTHLY:
			Rect bounds = new Rect();
			Calendar cal = Calendar.getInstance();
			// The year marker width is measured from a four-digit year with 20% padding, as for
			// the x labels.
			cal.set(cal.get(Calendar.YEAR), 11, 31, 23, 59, 59);
			String txtlabel = m_yy_sdf.format(cal.getTime());
			m_paint.getTextBounds(txtlabel, 0, txtlabel.length(), bounds);
			int labelXWidth_yy = (int) Math.ceil((double) Math.abs(bounds.right
					- bounds.left) * 1.2);
			label_x = (double) startIdx;
			double stepX_small = 0.5;
			// Converts the marker's pixel width, plus 10%, into bars, so consecutive markers do
			// not overlap.
			double stepX_big = (double) labelXWidth_yy * 1.1 / stepX;
			stepX = (float) m_chartWidth / (1 + numOfPoints);
			String prevYr = "";
			// Scans in half-bar steps from half a marker width in, so the first marker is not cut
			// off at the left edge.
			label_x += stepX_big / 2;
			while (label_x <= endIdx) {
				int lx = (int) Math.round(label_x);
				date.setTime(dataset.get(lx).m_datetime);
				String curYr = m_yy_sdf.format(date);

				// Before the first marker, bars are skipped until one falls in January (getMonth()
				// is 0). After that, any change of year draws a marker and jumps a full marker
				// width.
				if (prevYr.equals("") && date.getMonth() != 0) {
					label_x += stepX_small;
					continue;
				} else if (!curYr.equals(prevYr)) {
					float labelX = (float) (m_offsetX + m_axisMarginX + 1 + stepX
							* (label_x - (double) startIdx));
					canvas.drawLine(labelX, y2, labelX, y2 - 5, m_paint);
					m_paint.setAntiAlias(true);
					canvas.drawText(curYr, labelX - labelXWidth_yy / 2, y2 - 3,
							m_paint);
					m_paint.setAntiAlias(false);
					prevYr = curYr;
					label_x += stepX_big;
				} else {
					label_x += stepX_small;
				}
			}
			break;
		default:
			break;
		}

		// Main-panel studies draw their background layer between the chart frame and the main
		// series, and their lines after it.
		m_chartCanvas.draw(canvas);
		for (int i = 0; i < m_studySet.size(); i++) {
			m_studySet.get(i).drawBackChart(canvas);
		}
		m_chartCanvas.drawChart(canvas);

		ChartLineCanvas study;
		for (int i = 0; i < m_studySet.size(); i++) {
			study = m_studySet.get(i);
			study.draw(canvas);
			study.drawChart(canvas);
		}
		if (m_studySetExtra.size() > 0) {
			for (int i = 0; i < m_studySetExtra.size(); i++) {
				study = m_studySetExtra.get(i);
				study.draw(canvas);
				study.drawChart(canvas);
			}
		}

		for (int i = 0; i < m_toolSet.size(); i++) {
			m_toolSet.get(i).draw(canvas);
		}

		int txtHeightBuff = m_labelHeight + 2;

		// The caption box grows by one text line per study legend.
		int nNumOfCaption = (m_chartStudyLegend == null ? 1
				: m_chartStudyLegend.length + 1);

		m_paint.setColor(m_colorBackground);
		int alpha = m_paint.getAlpha();
		// Alpha 180 makes the legend boxes semi-transparent over the chart; the previous alpha is
		// restored right after each box.
		m_paint.setAlpha(180);
		canvas.drawRect(m_offsetX + m_axisMarginX + 1,
				m_offsetY + m_axisMarginY + 1, m_offsetX + m_chartX + 140,
				m_offsetY + m_axisMarginY + 10 + nNumOfCaption
						* txtHeightBuff, m_paint);
		m_paint.setAlpha(alpha);
		m_paint.setAntiAlias(true);
		m_paint.setColor(Color.GREEN);
		canvas.drawText(m_chartCaption, m_offsetX + m_axisMarginX + 5,
				m_offsetY + m_axisMarginY + 5 + txtHeightBuff, m_paint);

		m_paint.setColor(Color.GREEN);
		if (m_chartStudyLegend != null) {
			for (int i = 0; i < m_chartStudyLegend.length; i++) {
				int h = txtHeightBuff * (i + 1);
				canvas.drawText(m_chartStudyLegend[i], m_offsetX
						+ m_axisMarginX + 5, m_offsetY + m_axisMarginY + 5
						+ txtHeightBuff + h, m_paint);
			}
		}
		if (m_chartStudyExtraLegend != null) {
			for (int i = 0; i < m_chartStudyExtraLegend.length; i++) {

				m_paint.setColor(m_colorBackground);
				alpha = m_paint.getAlpha();
				m_paint.setAlpha(180);
				// Each extra panel gets a one-line legend box at its own top edge.
				canvas.drawRect(m_offsetX + m_axisMarginX + 1,
						m_offsetY + m_axisMarginY + 1 + m_mainRectHeight
								+ m_chartStudyExtraH * i, m_offsetX
								+ m_chartX + 140, m_offsetY + m_axisMarginY
								+ 10 + m_mainRectHeight + m_chartStudyExtraH
								* i + m_labelHeight, m_paint);
				m_paint.setAlpha(alpha);
				m_paint.setColor(Color.GREEN);
				canvas.drawText(m_chartStudyExtraLegend[i], m_offsetX
						+ m_axisMarginX + 5, m_offsetY + m_axisMarginY + 5
						+ m_mainRectHeight + m_chartStudyExtraH * i
						+ m_labelHeight, m_paint);
			}
		}
		// crosshair, its y value label and the OHLC legend
		if (m_chartCrossLegend != null) {
			m_paint.setColor(m_colorBackground);
			alpha = m_paint.getAlpha();
			m_paint.setAlpha(180);
			// The crosshair legend box sits against the y-label column and is m_crossTxtW wide,
			// set per date type in refreshCrossValue.
			canvas.drawRect(m_offsetX + m_width - m_axisMarginX
					- m_chartYLabelW - m_crossTxtW - 2, m_offsetY
					+ m_axisMarginY + 1, m_offsetX + m_width - m_axisMarginX
					- m_chartYLabelW, m_offsetY + m_axisMarginY + 10
					+ m_chartCrossLegend.length * txtHeightBuff, m_paint);
			m_paint.setAlpha(alpha);
			m_paint.setColor(Color.CYAN);
			m_paint.setAntiAlias(false);
			canvas.drawLine(m_offsetX + m_chartX, m_crossY, m_offsetX
					+ m_width - m_axisMarginX - m_chartYLabelW, m_crossY,
					m_paint);
			canvas.drawLine(m_crossX, m_offsetY + m_axisMarginY + 1, m_crossX,
					m_offsetY + (m_height - m_chartXLabelH) - m_axisMarginY,
					m_paint);
			if (m_chartYLabelValue != null) {
				m_paint.setColor(m_colorBackground);
				// The y value is boxed in the y-label column at the crosshair height, joined to
				// the horizontal line by a 5 px tick.
				canvas.drawRect(m_offsetX + m_width - m_axisMarginX
						- m_chartYLabelW + 5, m_crossY - txtHeightBuff / 2,
						m_offsetX + m_width - m_axisMarginX - m_chartYLabelW
								+ 5 + m_labelYWidth,
						m_crossY + txtHeightBuff / 2, m_paint);
				m_paint.setColor(Color.CYAN);
				canvas.drawLine(m_offsetX + m_width - m_axisMarginX
						- m_chartYLabelW, m_crossY, m_offsetX + m_width
						- m_axisMarginX - m_chartYLabelW + 5, m_crossY, m_paint);
				m_paint.setAntiAlias(true);
				canvas.drawText(m_chartYLabelValue, m_offsetX + m_width
						- m_axisMarginX - m_chartYLabelW + 7, m_crossY
						+ m_labelHeight / 2, m_paint);
				m_paint.setAntiAlias(false);
			}
			m_paint.setAntiAlias(true);
			for (int i = 0; i < m_chartCrossLegend.length; i++) {
				int h = txtHeightBuff * i;
				String sChartCrossLegend = m_chartCrossLegend[i];
				canvas.drawText(sChartCrossLegend, m_offsetX + m_width
						- m_axisMarginX - m_chartYLabelW - m_crossTxtW, m_offsetY
						+ m_axisMarginY + 5 + txtHeightBuff + h, m_paint);
			}
		}
		// Anti-aliasing is left off for the next frame's lines; text drawing turns it on only
		// around each drawText.
		m_paint.setAntiAlias(false);
	}

}
