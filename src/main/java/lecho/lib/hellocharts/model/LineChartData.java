package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model for LineChartView. The fork adds the background bands (setBackgroundLine).
 */
public class LineChartData extends AbstractChartData {
    public static final float DEFAULT_BASE_VALUE = 0.0f;

    private List<Line> lines = new ArrayList<Line>();
    private float baseValue = DEFAULT_BASE_VALUE;
    private Background backgroundLine;

    public LineChartData() {
    }

    public LineChartData(List<Line> lines) {
        setLines(lines);
    }

    /**
     * Copies the lines; the background is shared.
     */
    public LineChartData(LineChartData data) {
        super(data);
        this.baseValue = data.baseValue;
        this.backgroundLine = data.backgroundLine;
        for (Line line : data.lines) {
            this.lines.add(new Line(line));
        }
    }

    /**
     * Placeholder data shown until the real data is set.
     */
    public static LineChartData generateDummyData() {
        List<PointValue> values = new ArrayList<PointValue>();
        values.add(new PointValue(0, 1));
        values.add(new PointValue(1, 3));
        values.add(new PointValue(2, 2));
        values.add(new PointValue(3, 4));
        List<Line> lines = new ArrayList<Line>();
        lines.add(new Line(values));
        return new LineChartData(lines);
    }

    @Override
    public void update(float scale) {
        for (Line line : lines) {
            line.update(scale);
        }
    }

    @Override
    public void finish() {
        for (Line line : lines) {
            line.finish();
        }
    }

    public List<Line> getLines() {
        return lines;
    }

    public LineChartData setLines(List<Line> lines) {
        this.lines = lines == null ? new ArrayList<Line>() : lines;
        return this;
    }

    public float getBaseValue() {
        return baseValue;
    }

    public LineChartData setBaseValue(float baseValue) {
        this.baseValue = baseValue;
        return this;
    }

    @Override
    public Background getBackgroundLine() {
        return backgroundLine;
    }

    public LineChartData setBackgroundLine(Background backgroundLine) {
        this.backgroundLine = backgroundLine;
        return this;
    }
}
