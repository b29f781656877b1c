/*
 * Draws a stock's score history as a line. The points come from the score-history reply
 * ({"date": "YYYY-MM-DD", "score": number}, oldest first) and are read in the constructor, so
 * scores is ready as soon as the view exists; points without a finite score are skipped. The line
 * is scaled between the lowest and highest score, which are written at the left edge, with the
 * first and last date along the bottom.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScoreHistoryView extends View {
    public final ArrayList<Float> scores = new ArrayList<>();
    private final ArrayList<String> dates = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScoreHistoryView(Context context, JSONArray points) {
        super(context);
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.optJSONObject(i);
            double score = AppUtils.optFiniteDouble(point, "score");
            if (Double.isNaN(score)) continue;
            scores.add((float) score);
            dates.add(AppUtils.optTrimmedString(point, "date"));
        }
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(0xFFD4AF37);
        textPaint.setColor(Color.parseColor("#999999"));
        textPaint.setTextSize(10 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (scores.isEmpty()) return;
        float min = scores.get(0);
        float max = min;
        for (float s : scores) {
            min = Math.min(min, s);
            max = Math.max(max, s);
        }
        String maxText = String.format(Locale.US, "%.1f", max);
        String minText = String.format(Locale.US, "%.1f", min);
        float textSize = textPaint.getTextSize();
        float left = Math.max(textPaint.measureText(maxText), textPaint.measureText(minText)) + textSize / 2;
        float top = textSize;
        float bottom = getHeight() - textSize * 1.5f;
        float width = getWidth() - left;
        // A flat history (or a single point) is drawn as a level line in the middle.
        float range = max - min;
        Path line = new Path();
        for (int i = 0; i < scores.size(); i++) {
            float x = scores.size() == 1 ? left + width / 2 : left + width * i / (scores.size() - 1);
            float y = range == 0 ? (top + bottom) / 2 : bottom - (scores.get(i) - min) / range * (bottom - top);
            if (i == 0) line.moveTo(x, y);
            else line.lineTo(x, y);
        }
        canvas.drawPath(line, linePaint);
        if (scores.size() == 1) canvas.drawCircle(left + width / 2, (top + bottom) / 2, linePaint.getStrokeWidth(), linePaint);
        canvas.drawText(maxText, 0, top, textPaint);
        canvas.drawText(minText, 0, bottom, textPaint);
        canvas.drawText(dates.get(0), left, getHeight(), textPaint);
        String last = dates.get(dates.size() - 1);
        canvas.drawText(last, getWidth() - textPaint.measureText(last), getHeight(), textPaint);
    }
}
