/*
 * Draws a technical-analysis chart as an Android view and hands layout, rendering, studies and
 * drawing tools to a MainCanvas, while the view itself owns the data series and exposes it through
 * DataSource. Each data mutator changes the series, asks the canvas to recompute from the first
 * changed index, refreshes the crosshair when it is enabled, and then invalidates. Touch input
 * moves through three modes: a one-finger drag drives the crosshair and drawing tools, a double
 * tap zooms by half, and a two-finger pinch zooms the range. While a drawing tool is dragged, a
 * doubled snapshot around the finger appears in a circle at the top-left. SavedBundle carries the
 * state into a recreated view.
 */
package com.zalrilio.chart.ta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;
import java.util.Vector;

public class TAChartMain extends View implements DataSource, View.OnTouchListener, Serializable {

	public enum CHART_TYPE {
		LINE, BAR, CANDLE
	}

	public enum DATE_TYPE {
		TICK, ONE_MINUTE, FIVE_MINUTES, FIFTHTEEN_MINUTES, THIRTY_MINUTES, HOURLY, FOUR_HOURS, DAILY, WEEKLY, MONTHLY
	}

	public enum STUDY_TYPE {
		SMA, EMA, RSI
	}

	public enum GRID_TYPE {
		HORIZONTAL, VERTICAL
	}

	public enum DRAWINGTOOL_TYPE {
		SINGLE_LINE, CHANNEL_LINES, ARC, RETRACEMENT, FAN_LINES
	}

	/**
	 * Shared with any SavedBundle taken from this view, so a restored view keeps working on the
	 * same canvas object, with its range indexes, studies and drawing tools.
	 */
	private MainCanvas m_mainCanvas;
	private Vector<DataItem> m_dataset = new Vector<DataItem>();
	private boolean m_bShowCrossValue = false;
	/**
	 * When true, every touch up or pointer up clears the crosshair value and the study values.
	 */
	private boolean m_bRemoveCrossValueOnTouchUp = false;
	/**
	 * The tool type that the next touch on empty space creates, or null when no tool is armed.
	 */
	private DRAWINGTOOL_TYPE m_currToolType = null;
	/**
	 * The tool being drawn or currently selected. The crosshair setter, the tool setters and a
	 * successful removal reset it.
	 */
	private DrawingToolLine m_currDrawingTool = null;
	/**
	 * Only non-null while a drawing tool is dragged. draw() paints it, and touch up drops it.
	 */
	private Bitmap m_magnifyingGlassBitmap = null;
	/**
	 * An off-screen copy of the whole view that the magnifier crops from. It is rebuilt at view
	 * size on every size change.
	 */
	private Bitmap m_cachedBitmap = null;
	private Canvas m_bitmapCanvas = null;

	private Path mPath = new Path();// create the path
	private Paint mPaint = new Paint();
	private Rect mRectSrc = new Rect();
	private Rect mRectDst = new Rect();

	/**
	 * The dataset is copied into a new Vector, but the items in it, and the mainCanvas, are the
	 * same objects as in the live view.
	 */
	public class SavedBundle {
		public MainCanvas mainCanvas;
		public Vector<DataItem> dataset = new Vector<DataItem>();
		public boolean bShowCrossValue;
		public DRAWINGTOOL_TYPE currToolType;
	}

	public TAChartMain(Context context) {
		this(context, null);
	}

	/**
	 * Creates the chart, restoring its state from a bundle obtained by
	 * getSavedBundle(), or starting empty when data is null.
	 * 
	 * @param context
	 *            the context
	 * @param data
	 *            the saved state, or null
	 */
	public TAChartMain(Context context, SavedBundle data) {
		super(context);
		setOnTouchListener(this);

		// When restoring, the saved canvas is reused and handed this new view through init rather
		// than being rebuilt.
		if (data != null) {
			m_dataset.addAll(data.dataset);
			m_mainCanvas = data.mainCanvas;
			m_mainCanvas.init(this);
			m_bShowCrossValue = data.bShowCrossValue;
			m_currToolType = data.currToolType;
		} else {
			m_mainCanvas = new MainCanvas(this, context);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int offsetX = 1;
		int offsetY = 1;
		// Leaves a one-pixel margin on each side; a 400x300 view gives the rect (1,1,399,299).
		m_mainCanvas.setRect(offsetX, offsetY, w - offsetX, h - offsetY);
		// The cache must match the view size because the magnifier crops it using touch
		// coordinates.
		m_cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.RGB_565);
		m_bitmapCanvas = new Canvas(m_cachedBitmap);

		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// The chart is painted over the base view, and the magnifier is painted last so that it
		// sits on top of both.
		m_mainCanvas.draw(canvas);

		mPath.rewind();// clear any lines and curves from the path but unlike
						// reset keep the internal data structure for faster
						// reuse
		if (m_magnifyingGlassBitmap != null) {
			// A 100 px viewport offset by (10,10) gives a circle centred at (60,60) with radius
			// 50, which exactly fills the destination rect (10,10)-(110,110).
			int iCircularZoomViewPort = 100;
			int iCircularZoomOffsetX = 10;
			int iCircularZoomOffsetY = 10;
			int iCircularZoomCenterX = iCircularZoomViewPort / 2
					+ iCircularZoomOffsetX;
			int iCircularZoomCenterY = iCircularZoomViewPort / 2
					+ iCircularZoomOffsetY;
			int iCircularZoomRadius = iCircularZoomViewPort / 2;
			mPath.addCircle(iCircularZoomCenterX, iCircularZoomCenterY,
					iCircularZoomRadius, Path.Direction.CCW);// add circle
			canvas.save();
			mPaint.setColor(Color.WHITE);
			// A white disc of radius 51 is drawn before clipping, so one pixel of it shows as a
			// ring around the magnified image.
			int biggerwidth = 1;
			// white border around the magnifier
			canvas.drawCircle(iCircularZoomCenterX, iCircularZoomCenterY,
					iCircularZoomRadius + biggerwidth, mPaint);
			// The clip is undone by restore() so it does not limit anything drawn later on this
			// canvas.
			canvas.clipPath(mPath); // restrict drawing to the circle
			// The source is the whole magnifier bitmap, a 50 px crop scaled by 2, so it maps about
			// 1:1 onto the 100 px destination.
			mRectSrc.set(0, 0, m_magnifyingGlassBitmap.getWidth(),
					m_magnifyingGlassBitmap.getHeight());
			mRectDst.set(iCircularZoomOffsetX, iCircularZoomOffsetY,
					iCircularZoomOffsetX + iCircularZoomViewPort,
					iCircularZoomOffsetY + iCircularZoomViewPort);
			canvas.drawBitmap(m_magnifyingGlassBitmap, mRectSrc, mRectDst, null);
			canvas.restore();
		}
	}

	@Override
	public Vector<DataItem> getDataSet() {
		return m_dataset;
	}

	public int getDecimalPlace() {
		return m_mainCanvas.getDecimalPlace();
	}

	public void setDecimalPlace(int dp) {
		m_mainCanvas.setDecimalPlace(dp);
	}

	public void setDisplayYValue(Double yValue, int bgColor, int fgColor) {
		m_mainCanvas.setDisplayYValue(yValue, bgColor, fgColor);
	}

	public void clearDisplayYValue() {
		m_mainCanvas.clearDisplayYValue();
	}

	public void setEnableGrid(GRID_TYPE gridType, boolean b) {
		switch (gridType) {
		case HORIZONTAL:
			m_mainCanvas.setEnableHorizontalGrid(b);
			break;
		case VERTICAL:
			m_mainCanvas.setEnableVerticalGrid(b);
			break;
		default:
			break;
		}
		invalidate();
	}

	public boolean isGridShow(GRID_TYPE gridType) {
		boolean bResult = false;
		switch (gridType) {
		case HORIZONTAL:
			bResult = m_mainCanvas.isHorizontalGridShow();
			break;
		case VERTICAL:
			bResult = m_mainCanvas.isVerticalGridShow();
			break;
		default:
			break;
		}
		return bResult;
	}

	public void setChartCaption(String text) {
		m_mainCanvas.setChartCaption(text);
	}

	public void switchChartType(CHART_TYPE chartType) {
		switchChartType(chartType, false);
	}

	public void switchChartType(CHART_TYPE chartType,
			boolean isChartOHLCBarAllGreen) {
		m_mainCanvas.switchChartType(chartType, isChartOHLCBarAllGreen);
		invalidate();
	}

	public DATE_TYPE getDateType() {
		return m_mainCanvas.getDateType();
	}

	public void setDateType(DATE_TYPE dateType) {
		m_mainCanvas.setDateType(dateType);
		invalidate();
	}

	/**
	 * Toggling the crosshair also disarms any drawing tool, but it neither repaints nor clears a
	 * value that is already shown.
	 */
	public void setEnableCrossHair(boolean b) {
		m_bShowCrossValue = b;
		m_currToolType = null;
		m_currDrawingTool = null;
	}

	public boolean isEnableCrossHair() {
		return m_bShowCrossValue;
	}

	/**
	 * When enabled, the crosshair value is cleared on touch up.
	 * 
	 * @param b
	 *            true to clear the crosshair value on touch up
	 */
	public void setRemoveCrossHairOnTouchUp(boolean b) {
		m_bRemoveCrossValueOnTouchUp = b;
		// Turning the option on clears any crosshair value still shown from before, without
		// waiting for the next touch up.
		if (m_bRemoveCrossValueOnTouchUp) {
			m_mainCanvas.clearCrossValue();
			m_mainCanvas.resetStudyValue();
		}
	}

	public void setDrawingTool(DRAWINGTOOL_TYPE toolType) {
		m_currToolType = toolType;
		m_currDrawingTool = null;
	}

	public void clearCurrentDrawingTool() {
		m_currToolType = null;
		m_currDrawingTool = null;
	}

	public void removeSelectedDrawingTool() {
		if (m_currDrawingTool != null) {
			// Only a selected tool is removed; a tool that is still being drawn and not selected
			// stays.
			if (m_currDrawingTool.isSelected()) {
				m_mainCanvas.removeDrawingTool(m_currDrawingTool);
				m_currDrawingTool = null;
				invalidate();
			}
		}
	}

	public void removeAllDrawingTool() {
		m_mainCanvas.removeAllDrawingTool();
		invalidate();
	}

	/**
	 * Replaces the whole series, discards the canvas's derived data and recomputes from index 0.
	 */
	public synchronized void setData(Vector<DataItem> items) {
		m_dataset.clear();
		m_dataset.addAll(items);
		m_mainCanvas.clearAllData();
		m_mainCanvas.onDataChanged(this, 0);
		if (m_bShowCrossValue) {
			m_mainCanvas.refreshCrossValue();
		}
		invalidate();
	}

	public synchronized void addData(DataItem item) {
		addData(item, false);
	}

	public synchronized void addData(DataItem item, boolean skipCompute) {
		m_dataset.add(item);
		// With skipCompute set, callers can append many items and then call computeChart once with
		// the first new index.
		if (!skipCompute) {
			int idx = m_dataset.size() - 1;
			m_mainCanvas.onDataChanged(this, idx);
			int eIdx = m_mainCanvas.getEndIndex();
			// keep following the latest item if the view was at the end
			if (eIdx == idx - 1) {
				eIdx++;
			}
			m_mainCanvas.setRangeIndex(m_mainCanvas.getStartIndex(), eIdx);
			if (m_bShowCrossValue) {
				m_mainCanvas.refreshCrossValue();
			}
			invalidate();
		}
	}

	public synchronized void addData(DataItem item, int index) {
		addData(item, index, false);
	}

	public synchronized void addData(DataItem item, int index,
			boolean skipCompute) {
		// Inserting shifts the later items up by one, so recomputation starts at the inserted
		// index. The visible range is not adjusted, unlike an append.
		m_dataset.insertElementAt(item, index);
		if (!skipCompute) {
			m_mainCanvas.onDataChanged(this, index);
			if (m_bShowCrossValue) {
				m_mainCanvas.refreshCrossValue();
			}
			invalidate();
		}
	}

	/**
	 * call this method after calling addData with skipCompute to true
	 */
	public synchronized void computeChart(int index) {
		// index should be the first position that changed; 0 recomputes everything.
		m_mainCanvas.onDataChanged(this, index);
		if (m_bShowCrossValue) {
			m_mainCanvas.refreshCrossValue();
		}
		invalidate();
	}

	public synchronized void updateLast(DataItem item, boolean skipCompute) {
		// On an empty series the index is -1, and setElementAt throws
		// ArrayIndexOutOfBoundsException.
		int index = m_dataset.size() - 1;
		updateData(item, index, skipCompute);
	}

	public synchronized void updateData(DataItem item, int index,
			boolean skipCompute) {
		m_dataset.setElementAt(item, index);
		if (!skipCompute) {
			m_mainCanvas.onDataChanged(this, index);
			m_mainCanvas.setRangeIndex(m_mainCanvas.getStartIndex(),
					m_mainCanvas.getEndIndex());
			if (m_bShowCrossValue) {
				m_mainCanvas.refreshCrossValue();
			}
			invalidate();
		}
	}

	public synchronized void removeFirstData() {
		// Only the series changes here: the canvas is not told and nothing is invalidated until
		// computeChart or another mutator runs.
		m_dataset.remove(0);
	}

	public synchronized void clearData() {
		m_dataset.clear();
		m_mainCanvas.clearAllData();
		m_mainCanvas.onDataChanged(this, 0);
		if (m_bShowCrossValue) {
			m_mainCanvas.refreshCrossValue();
		}
		invalidate();
	}

	public void addStudy(TAStudy study) {
		m_mainCanvas.addStudy(study);
		invalidate();
	}

	public void removeStudy(TAStudy study) {
		m_mainCanvas.removeStudy(study);
		invalidate();
	}

	public void removeAllStudy() {
		m_mainCanvas.removeAllStudy();
		invalidate();
	}

	public void setRangeIndex(int startIdx, int endIdx) {
		m_mainCanvas.setRangeIndex(startIdx, endIdx);
		invalidate();
	}

	public int getStartIndex() {
		return m_mainCanvas.getStartIndex();
	}

	public int getEndIndex() {
		return m_mainCanvas.getEndIndex();
	}

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * The gesture mode set on down or pointer down that decides how moves are handled.
	 */
	private int mode = NONE;
	/**
	 * XA0/XA1 are the two finger x positions at the start of the pinch or at the last applied
	 * zoom; XB0/XB1 are the current ones.
	 */
	private float zoomXA0 = -1, zoomXA1 = -1, zoomXB0 = -1, zoomXB1 = -1;
	/**
	 * -1 means no first tap is waiting for a double tap.
	 */
	private long lastTouchTime = -1;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean bNeedRepaint = false;

		// Masking strips the pointer-index bits, so a second finger going down matches
		// ACTION_POINTER_DOWN whichever pointer it is.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;

			// cross value
			if (m_bShowCrossValue) {
				bNeedRepaint = m_mainCanvas.showCrossValue(event.getX(),
						event.getY());
			}
			// drawing tool
			if (m_currDrawingTool != null && !m_currDrawingTool.isCompletedDraw()) {
				// drawing tool is being added
				m_mainCanvas.drawToolEnd(m_currDrawingTool, event.getX(),
						event.getY());
				bNeedRepaint = true;
			} else { // mouse down
				// A touch deselects the previous tool, then hit-tests the existing tools; a new
				// tool of the armed type starts here only if nothing was hit.
				if (m_currDrawingTool != null && m_currDrawingTool.isSelected()) {
					m_currDrawingTool.clearSelect();
					bNeedRepaint = true;
				}
				m_currDrawingTool = m_mainCanvas.selectDrawingTool(
						event.getX(), event.getY());
				if (m_currDrawingTool == null && m_currToolType != null) {
					m_currDrawingTool = m_mainCanvas.drawToolStart(
							m_currToolType, event.getX(), event.getY());
				}
				if (m_currDrawingTool != null) {
					bNeedRepaint = true;
				}
			}

			// zoom in/out
			// double tap to zoom in. An obvious way of detecting it is to
			// record every touch event and compare the timestamps
			long thisTime = System.currentTimeMillis();
			// Two downs less than 250 ms apart zoom by 0.5 around the touch x. After downs at
			// t=1000 and t=1200 zoom fires and the time resets to -1, so a third down at t=1300
			// only starts a new pair.
			if (thisTime - lastTouchTime < 250) {
				if (m_mainCanvas.zoom(event.getX(), 0.5f)) {
					// remove persist crosshair value after zoom in or out
					m_mainCanvas.clearCrossValue();
					m_mainCanvas.resetStudyValue();
					bNeedRepaint = true;
				}
				// Triple tap within the allowed interval will be ignored
				// (preventing an accidental zoom when the user taps again in
				// quick succession)
				lastTouchTime = -1;
			} else {
				lastTouchTime = thisTime;
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:// User touched with more than one
												// finger. We're now zooming
												// control.
			zoomXA0 = event.getX(0);
			zoomXA1 = event.getX(1);
			mode = ZOOM;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) { // Finger dragging over the screen.
				// cursor
				if (m_bShowCrossValue) {
					bNeedRepaint = m_mainCanvas.showCrossValue(event.getX(),
							event.getY());
				}

				// drawing tool
				if (m_currDrawingTool != null) {
					m_mainCanvas.drawToolEnd(m_currDrawingTool, event.getX(),
							event.getY());
					bNeedRepaint = true;
				}

				// magnifier
				 if (m_currDrawingTool != null) {
					 if (m_bitmapCanvas != null) {
					 super.draw(m_bitmapCanvas);// draw whole view
					 m_mainCanvas.draw(m_bitmapCanvas);
					 }
					 Bitmap bm = m_cachedBitmap;
					 if (bm != null) {
					
					 Matrix matrix = new Matrix();
					 // Scaling by 2 turns the 50x50 crop into 100x100, the size of the viewport in
					 // draw().
					 matrix.postScale(2,2);
					
					int grab_dia = 50;// hozontal dia
					int xoffset = grab_dia / 2;// x
					int yoffset = grab_dia / 2;// y
					
					// The crop is centred on the finger and clamped inside the bitmap. On a 400 px
					// wide view, x=10 gives -15 and is clamped to 0; x=390 gives 365 and is
					// clamped to 350.
					int xx = (int) event.getX() - xoffset;// for bitmap.crateBitmap
					int yy = (int) event.getY() - yoffset;
					if (xx < 0) {
						xx = 0;
					}
					if (xx > bm.getWidth() - grab_dia) {
						xx = bm.getWidth() - grab_dia;// for bitmap.crateBitmap
					}
					if (yy < 0)
						yy = 0;
					if (yy > bm.getHeight() - grab_dia) {
						yy = bm.getHeight() - grab_dia;
						// for bitmap.crateBitmap
					}
					m_magnifyingGlassBitmap = Bitmap.createBitmap(bm, xx,
							yy, grab_dia, grab_dia, matrix, true);

					 }
					 bNeedRepaint = true;
				 }
			} else if (mode == ZOOM) {
				// Two or more finger dragging over the screen: we are zooming
				// in/out.
				// Get ready to calculate the zoom level.
				zoomXB0 = event.getX(0);
				zoomXB1 = event.getX(1);
				// The baseline positions move only when the canvas applies a zoom, so small finger
				// movements add up until one is accepted.
				if (m_mainCanvas.zoom(zoomXA0, zoomXA1, zoomXB0, zoomXB1)) {
					// remove persist crosshair value after zoom in or out
					m_mainCanvas.clearCrossValue();
					m_mainCanvas.resetStudyValue();
					zoomXA0 = event.getX(0);
					zoomXA1 = event.getX(1);
					bNeedRepaint = true;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture: after one finger of a pinch lifts, moves are
		// ignored until the next down.
		case MotionEvent.ACTION_POINTER_UP:
			if (m_bRemoveCrossValueOnTouchUp) {
				if (m_mainCanvas.clearCrossValue()) {
					m_mainCanvas.resetStudyValue();
					bNeedRepaint = true;
				}
			}
			// A tool is only marked complete at the end of a one-finger drag; ending a pinch
			// leaves it open.
			if (mode == DRAG && m_currDrawingTool != null) {
				m_currDrawingTool.setCompletedDraw();
				bNeedRepaint = true;
			}
			if (m_magnifyingGlassBitmap != null) {
				m_magnifyingGlassBitmap = null;
				bNeedRepaint = true;
			}
			mode = NONE;
			break;
		}
		if (bNeedRepaint) {
			invalidate();
		}

		// Consuming every event ensures the view keeps receiving the move and up events of the
		// gesture.
		return true;
	}

	/**
	 * Returns the chart state, to be passed to the constructor when the view
	 * is recreated.
	 * 
	 * @return the saved state
	 */
	public SavedBundle getSavedBundle() {
		SavedBundle data = new SavedBundle();
		data.mainCanvas = this.m_mainCanvas;
		data.dataset.addAll(m_dataset);
		data.bShowCrossValue = this.m_bShowCrossValue;
		data.currToolType = this.m_currToolType;
		return data;
	}

}
