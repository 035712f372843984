/*
 * Draws a strategy chart as a custom view built by chained calls, each of which appends one typed
 * Item to a list. onMeasure sizes the view to the 640 by vh design aspect, and onDraw replays the
 * list in passes. The first pass scales the canvas so lines, polylines and boxes use design units,
 * with their strokes scaled along. Numbered dots and then the two caption sizes are drawn
 * afterwards in real pixels, so text stays sharp and sits above the geometry.
 */
package com.seltabex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 策略卡的原生图表。所有线/点以 640×vh 的设计单位绘制、等比缩放进画布；
 * 文字（圆点序号、标注）则在之后用真实像素画。
 */
final class NativeStrategy extends View {
  /**
   * Design width: the scale factor s in onDraw and the aspect in onMeasure are both taken relative
   * to it.
   */
  private static final float VW = 640f;
  private final float vh;
  private final int ink, accent, muted, rule, buy, sell;
  private final float density;

  /**
   * Shared stroke paint for all geometry; each case in onDraw sets its own color, width and path
   * effect, because the previous item's settings remain on it.
   */
  private final Paint geo = new Paint(Paint.ANTI_ALIAS_FLAG);   // 几何（可随画布缩放）
  private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint cap = new Paint(Paint.ANTI_ALIAS_FLAG);   // 锐利文字
  private final Paint capL = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint num = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * One recorded drawing command. type selects the case or pass in onDraw (0 grid, 1 path, 2 ma5,
   * 3 ma10, 4 avg, 5 dashed, 6 zone, 7 dot, 8 caption, 9 res, 10 captionL), v holds its
   * design-unit numbers, s holds its text, and isSell picks the sell color for a dot.
   */
  private static final class Item {
    int type;
    float[] v;
    String s;
    boolean isSell;
  }
  private final List<Item> items = new ArrayList<>();

  NativeStrategy(Context c, float vh, int ink, int accent, int muted, int rule, int buy, int sell, float density) {
    super(c);
    this.vh = vh;
    this.ink = ink;
    this.accent = accent;
    this.muted = muted;
    this.rule = rule;
    this.buy = buy;
    this.sell = sell;
    this.density = density;
    // 图表是数据，不是控件：从无障碍树里摘掉。
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    geo.setStyle(Paint.Style.STROKE);
    geo.setStrokeCap(Paint.Cap.ROUND);
    geo.setStrokeJoin(Paint.Join.ROUND);
    mark.setStyle(Paint.Style.FILL);
    cap.setColor(muted);
    cap.setTextSize(10.5f * density);
    capL.setColor(muted);
    capL.setTextSize(12.5f * density);
    num.setColor(0xffffffff);
    num.setTextSize(11f * density);
    num.setTextAlign(Paint.Align.CENTER);
    num.setTypeface(Typeface.DEFAULT_BOLD);
  }

  /**
   * Call order is drawing order within each pass; the Item is returned so the dot and caption
   * builders can attach their text.
   */
  private Item add(int type, float[] v) {
    Item it = new Item();
    it.type = type;
    it.v = v;
    items.add(it);
    return it;
  }

  // 链式建图。坐标全是设计单位（640 宽）
  NativeStrategy grid(float... ys) { add(0, ys); return this; }
  NativeStrategy path(float... xy) { add(1, xy); return this; }
  NativeStrategy ma5(float... xy) { add(2, xy); return this; }
  NativeStrategy ma10(float... xy) { add(3, xy); return this; }
  NativeStrategy avg(float... xy) { add(4, xy); return this; }
  NativeStrategy dashed(float x1, float y1, float x2, float y2) { add(5, new float[]{x1, y1, x2, y2}); return this; }
  NativeStrategy zone(float x, float y, float w, float h) { add(6, new float[]{x, y, w, h}); return this; }
  NativeStrategy res(float x1, float y1, float x2, float y2) { add(9, new float[]{x1, y1, x2, y2}); return this; }
  NativeStrategy dot(float cx, float cy, String n) { add(7, new float[]{cx, cy}).s = n; return this; }
  NativeStrategy dotOut(float cx, float cy, String n) { Item it = add(7, new float[]{cx, cy}); it.s = n; it.isSell = true; return this; }
  /**
   * The anchor is stored as a float in v[2]; onDraw centers the text on x when it is 1 and
   * left-aligns it for any other value.
   */
  NativeStrategy caption(float x, float y, String t, int anchor) { add(8, new float[]{x, y, anchor}).s = t; return this; }
  NativeStrategy captionL(float x, float y, String t, int anchor) { add(10, new float[]{x, y, anchor}).s = t; return this; }

  @Override
  protected void onMeasure(int wSpec, int hSpec) {
    int w = MeasureSpec.getSize(wSpec);
    // Height follows width at the design aspect, e.g. width 1080 with vh 320 gives 1080 × 320 /
    // 640 = 540 px; the height spec is ignored.
    setMeasuredDimension(w, Math.round(w * vh / VW));
  }

  /**
   * Joins consecutive x,y pairs into one polyline from the first pair; the i + 1 bound skips a
   * trailing unpaired value.
   */
  private void poly(Canvas c, float[] v) {
    Path p = new Path();
    p.moveTo(v[0], v[1]);
    for (int i = 2; i + 1 < v.length; i += 2) p.lineTo(v[i], v[i + 1]);
    c.drawPath(p, geo);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // With width 1080 this is 1.6875, so design y 100 lands at 168.75 px and a 2.2-unit stroke
    // becomes about 3.7 px wide.
    float s = getWidth() / VW;          // 设计单位 → 像素
    canvas.save();
    canvas.scale(s, s);
    for (Item it : items) {
      switch (it.type) {
        case 0: // grid
          geo.setPathEffect(null);
          geo.setColor(rule);
          geo.setStrokeWidth(1f);
          for (float y : it.v) canvas.drawLine(40, y, 612, y, geo);
          break;
        case 6: // zone
          // setColor resets alpha to the color's own, so alpha is lowered after it and set back to
          // 255 for later items.
          geo.setPathEffect(new DashPathEffect(new float[]{5, 4}, 0));
          geo.setColor(accent);
          geo.setAlpha(150);
          geo.setStrokeWidth(1f);
          canvas.drawRoundRect(it.v[0], it.v[1], it.v[0] + it.v[2], it.v[1] + it.v[3], 6f, 6f, geo);
          geo.setAlpha(255);
          break;
        case 9: // res
          geo.setPathEffect(new DashPathEffect(new float[]{7, 5}, 0));
          geo.setColor(accent);
          geo.setStrokeWidth(1.6f);
          canvas.drawLine(it.v[0], it.v[1], it.v[2], it.v[3], geo);
          break;
        case 1: // path
          geo.setPathEffect(null);
          geo.setColor(ink);
          geo.setStrokeWidth(2.2f);
          poly(canvas, it.v);
          break;
        case 2: // ma5：accent 色虚线
          geo.setPathEffect(new DashPathEffect(new float[]{6, 4}, 0));
          geo.setColor(accent);
          geo.setAlpha(205);
          geo.setStrokeWidth(1.4f);
          poly(canvas, it.v);
          geo.setAlpha(255);
          break;
        case 3: // ma10：muted 色点线
          geo.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
          geo.setColor(muted);
          geo.setAlpha(190);
          geo.setStrokeWidth(1.3f);
          poly(canvas, it.v);
          geo.setAlpha(255);
          break;
        case 4: // avg：金色实线
          geo.setPathEffect(null);
          geo.setColor(0xffe0a93b);
          geo.setStrokeWidth(1.6f);
          poly(canvas, it.v);
          break;
        case 5: // dashed
          geo.setPathEffect(new DashPathEffect(new float[]{7, 5}, 0));
          geo.setColor(muted);
          geo.setStrokeWidth(1.4f);
          canvas.drawLine(it.v[0], it.v[1], it.v[2], it.v[3], geo);
          break;
      }
    }
    // Clears the dash so it does not linger on the shared paint; restore returns the canvas to
    // pixel units for the text passes.
    geo.setPathEffect(null);
    canvas.restore();

    // 点位（实心点 + 序号）：按真实像素画
    float r = 9.5f * density;
    for (Item it : items) {
      if (it.type != 7) continue;
      float px = it.v[0] * s;
      float py = it.v[1] * s;
      mark.setColor(it.isSell ? sell : buy);
      canvas.drawCircle(px, py, r, mark);
      Paint.FontMetrics fm = num.getFontMetrics();
      // Ascent is negative, so subtracting the mean of ascent and descent lowers the baseline
      // until the glyphs are centered on py; captions use the same offset.
      canvas.drawText(it.s, px, py - (fm.ascent + fm.descent) / 2f, num);
    }

    // 标注文字：最后用真实像素画
    for (Item it : items) {
      if (it.type != 8) continue;
      float px = it.v[0] * s;
      float py = it.v[1] * s;
      cap.setTextAlign((int) it.v[2] == 1 ? Paint.Align.CENTER : Paint.Align.LEFT);
      Paint.FontMetrics fm = cap.getFontMetrics();
      canvas.drawText(it.s, px, py - (fm.ascent + fm.descent) / 2f, cap);
    }
    // Larger captions come in the last pass, so they sit over the smaller captions and the dots.
    for (Item it : items) {
      if (it.type != 10) continue;
      float px = it.v[0] * s;
      float py = it.v[1] * s;
      capL.setTextAlign((int) it.v[2] == 1 ? Paint.Align.CENTER : Paint.Align.LEFT);
      Paint.FontMetrics fm = capL.getFontMetrics();
      canvas.drawText(it.s, px, py - (fm.ascent + fm.descent) / 2f, capL);
    }
  }
}
