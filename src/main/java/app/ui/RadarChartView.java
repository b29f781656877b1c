/*
 * Draws a radar (spider) chart: one axis per value, starting at the top and going clockwise, five
 * grid rings, the value polygon filled and outlined, and a label beyond each axis. Values are
 * fractions from 0 to 1 of the radius. Callers either fill labels and values themselves and style
 * the public paints, or hand a scores object to setScores.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class RadarChartView extends View {
    /**
     * Axis labels by index, one per value.
     */
    public String[] labels = new String[0];
    public final ArrayList<Float> values = new ArrayList<>();
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarChartView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x33D4AF37);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        strokePaint.setColor(0xFFD4AF37);
        labelPaint.setColor(Color.parseColor("#E8E8E8"));
        labelPaint.setTextSize(11 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(density);
        gridPaint.setColor(0x1AFFFFFF);
    }

    /**
     * Takes every numeric entry of scores in key order as one axis: the key is the label and the
     * value, a score from 0 to 100, is clamped and scaled to 0..1. Non-numeric entries are skipped.
     */
    public void setScores(JSONObject scores) {
        ArrayList<String> names = new ArrayList<>();
        values.clear();
        Iterator<String> keys = scores.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            double score = AppUtils.optFiniteDouble(scores, key);
            if (Double.isNaN(score)) continue;
            names.add(key);
            values.add((float) (Math.max(0, Math.min(100, score)) / 100));
        }
        labels = names.toArray(new String[0]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = values.size();
        // A polygon needs at least three axes.
        if (n < 3) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Room is left around the chart for the labels, as in the page radar (radius = half the
        // smaller side minus 55).
        float radius = Math.min(getWidth(), getHeight()) / 2f - 55 * getResources().getDisplayMetrics().density;
        if (radius <= 0) return;
        for (int ring = 1; ring <= 5; ring++) {
            canvas.drawPath(polygon(cx, cy, radius * ring / 5, null), gridPaint);
        }
        for (int i = 0; i < n; i++) {
            double angle = -Math.PI / 2 + i * 2 * Math.PI / n;
            canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), gridPaint);
        }
        Path shape = polygon(cx, cy, radius, values);
        canvas.drawPath(shape, fillPaint);
        canvas.drawPath(shape, strokePaint);
        float labelRadius = radius + labelPaint.getTextSize() * 1.5f;
        for (int i = 0; i < n; i++) {
            double angle = -Math.PI / 2 + i * 2 * Math.PI / n;
            canvas.drawText(labels[i], cx + (float) (labelRadius * Math.cos(angle)),
                    cy + (float) (labelRadius * Math.sin(angle)) + labelPaint.getTextSize() / 3, labelPaint);
        }
    }

    // Closed path through one point per axis; with fractions null every point lies on the radius.
    private Path polygon(float cx, float cy, float radius, ArrayList<Float> fractions) {
        Path path = new Path();
        int n = values.size();
        for (int i = 0; i < n; i++) {
            double angle = -Math.PI / 2 + i * 2 * Math.PI / n;
            float r = fractions == null ? radius : radius * fractions.get(i);
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        return path;
    }
}
