/*
 * Paints vertical color bands behind a chart, one per BackgroundValue in the chart data's
 * background line, with each label centered near the top. A data or size change reloads the
 * content rectangle and the text paint from the Background. draw then calls prepare, which maps
 * each band's x-range to pixels through the computator and marks off-screen bands null, before
 * filling each remaining band and drawing its title. onChartDataChanged or onChartSizeChanged must
 * run before draw, because draw reads contentRect; resetRenderer must run when the chart replaces
 * its computator.
 */
package lecho.lib.hellocharts.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import lecho.lib.hellocharts.computator.ChartComputator;
import lecho.lib.hellocharts.model.Background;
import lecho.lib.hellocharts.model.BackgroundValue;
import lecho.lib.hellocharts.model.ChartData;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.Chart;

public class BackgroundRenderer {
	private float density;
	private float scaledDensity;

	private int axisMargin;

	private Chart chart;
	private ChartComputator computator;
	private Paint paintAll = new Paint();
	private Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintForeground = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Row 0 holds each band's left pixel x and row 1 its right pixel x; valuesToDraw holds the
	 * band at the same index, or null when it is off screen.
	 */
	private float[][] valuesDraw = new float[2][0];
	private BackgroundValue[] valuesToDraw = new BackgroundValue[0];
	private Rect contentRect;

	public BackgroundRenderer(Context context, Chart chart) {
		this.chart = chart;
		this.computator = chart.getChartComputator();
		this.density = context.getResources().getDisplayMetrics().density;
		this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

		axisMargin = ChartUtils.dp2px(density, 2);

		this.paintAll.setColor(Color.TRANSPARENT);
		this.paintAll.setAntiAlias(true);

		this.paintText.setColor(Color.WHITE);
		// This 25 px size applies only until a Background sets its own size in initBackgroundAttr.
		this.paintText.setTextSize(25);

	}

	public void onChartDataChanged() {
		onChartDataOrSizeChanged();
	}

	public void onChartSizeChanged() {
		onChartDataOrSizeChanged();
	}

	public void resetRenderer() {
		this.computator = chart.getChartComputator();
	}

	private void onChartDataOrSizeChanged() {
		this.contentRect = computator.getContentRectMinusAllMargins();
		initBackground(chart.getChartData().getBackgroundLine());
	}

	private void initBackground(Background background) {
		if (null == background) {
			return;
		}
		initBackgroundAttr(background);
		// The shader is built after contentRect is refreshed, because its width comes from
		// contentRect.right.
		paintText.setShader(createShader());
	}

	private void initBackgroundAttr(Background background) {

		Typeface typeface = background.getTypeface();
		if (null != typeface) {
			paintText.setTypeface(typeface);
		}

		paintText.setColor(background.getTextColor());
		paintText.setTextSize(ChartUtils.sp2px(scaledDensity, background.getTextSize()));
	}

	private Shader createShader() {
		// Labels fade out toward the sides. For contentRect.right = 1000, text is transparent at
		// 0, fully white from 200 to 800 and transparent again at 1000.
		return new LinearGradient(0, 0, contentRect.right, 0, new int[] { Color.TRANSPARENT, Color.WHITE, Color.WHITE,
				Color.TRANSPARENT }, new float[] { 0, 0.2f, 0.8f, 1 }, Shader.TileMode.CLAMP);
	}

	public void draw(Canvas canvas) {
		ChartData chartData = chart.getChartData();
		Background backgroundLine = chartData.getBackgroundLine();
		if (null != backgroundLine) {
			drawBackground(canvas, backgroundLine);
		}
	}

	public void drawForeground(Canvas canvas) {
	}

	private void drawBackground(Canvas canvas, Background background) {
		prepare(background);
		// Only the current bands: slots past them in the reused arrays hold earlier bands.
		for (int i = 0; i < background.getValues().size(); ++i) {
			// Null marks a band that prepare found wholly outside the viewport.
			if (valuesToDraw[i] == null)
				continue;

			paintAll.setColor(valuesToDraw[i].getColor());
			// Each band fills the full content height between its two pixel edges.
			canvas.drawRect(valuesDraw[0][i], contentRect.top, valuesDraw[1][i], contentRect.bottom, paintAll);
			drawTitle(canvas, i);
		}
	}

	private void prepare(Background background) {
		final Viewport viewport = computator.getVisibleViewport();
		float drawLeft, drawRight;

		float left = viewport.left;
		float right = viewport.right;
		// The arrays only grow, so they are reused across draws when the list shrinks or stays the
		// same size; drawBackground reads only the first size() slots.
		if (valuesDraw[0].length < background.getValues().size()) {
			valuesDraw[0] = new float[background.getValues().size()];
			valuesDraw[1] = new float[background.getValues().size()];
		}

		if (valuesToDraw.length < background.getValues().size()) {
			valuesToDraw = new BackgroundValue[background.getValues().size()];
		}

		int firstVisible = -1, lastVisible = 0;
		for (int i = 0; i < background.getValues().size(); ++i) {
			// Band i covers data x from the previous value + 0.5 up to its own value + 0.5, and
			// the first band starts at 0. For values 3 and 7, band 0 spans 0 to 3.5 and band 1
			// spans 3.5 to 7.5.
			drawRight = background.getValues().get(i).getValue() + 0.5f;
			drawLeft = i == 0 ? 0 : background.getValues().get(i - 1).getValue() + 0.5f;
			// A band is hidden only if it lies wholly outside the viewport. With a viewport of 4
			// to 10, band 0 (0 to 3.5) is hidden because 4 > 3.5, while band 1 stays.
			if (right < drawLeft || left > drawRight) {
				valuesToDraw[i] = null;
				continue;
			}

			valuesDraw[0][i] = computator.computeRawX(drawLeft);
			valuesDraw[1][i] = computator.computeRawX(drawRight);
			valuesToDraw[i] = background.getValues().get(i);
			// Records the first and last visible indexes for the edge stretch below.
			if (firstVisible == -1) {
				firstVisible = lastVisible = i;
			} else
				lastVisible = i;

		}
		// Stretch the outermost visible bands to the viewport edges.
		if (firstVisible != -1) {
			// In the example, band 1 is both first and last, so it is drawn from the pixel for 4
			// to the pixel for 10. This also covers the space past 7.5.
			valuesDraw[1][lastVisible] = computator.computeRawX(viewport.right);
			valuesDraw[0][firstVisible] = computator.computeRawX(viewport.left);
		}
	}

	private void drawTitle(Canvas canvas, int i) {
		String label = valuesToDraw[i].getLabel();
		// A band without a label has no title.
		if (label == null)
			return;
		// The x value centers the label in its band. For a band from 100 to 300 px and a 40 px
		// label, x = 100 + 100 - 20 = 180. The baseline sits one text size below the canvas top.
		canvas.drawText(label, (valuesDraw[1][i] - valuesDraw[0][i]) / 2 + valuesDraw[0][i] - paintText.measureText(label) / 2,
				paintText.getTextSize(), paintText);
	}
}
