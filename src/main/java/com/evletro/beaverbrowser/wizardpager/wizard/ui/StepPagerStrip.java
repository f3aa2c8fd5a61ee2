/*
 * Custom view that draws a row of pageCount tabs. Tabs before currentPage, after it and at it each
 * get their own colour, and a selected last tab gets a further colour. The horizontal and vertical
 * gravity from the layout attribute decide where the row sits. With FILL_HORIZONTAL the tabs
 * stretch to fill the width between the paddings. A press or drag on the strip is mapped to a tab
 * index and passed to the OnPageSelectedListener. The owner keeps the strip current through
 * setPageCount and setCurrentPage.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.evletro.beaverbrowser.R;

public class StepPagerStrip extends View {
  private int currentPage;
  private RectF tabRect;

  public interface OnPageSelectedListener {
    void onPageSelected(int i);
  }

  private OnPageSelectedListener listener;
  private Paint nextTabPaint;
  private Paint previousTabPaint;
  private Paint selectedLastTabPaint;
  private Paint selectedTabPaint;
  /**
   * Used when no gravity attribute is given.
   */
  private int gravity = Gravity.TOP | Gravity.LEFT;
  private float tabHeight;
  private float tabSpacing;
  private float tabWidth;
  private int pageCount;

  /**
   * Only gravity is read, and getInteger fetches it at index 0 of this array.
   */
  private static final int[] ATTRS = new int[]{android.R.attr.gravity};

  public StepPagerStrip(Context context) {
    this(context, null, 0);
  }

  public StepPagerStrip(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StepPagerStrip(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    tabRect = new RectF();

    TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
    gravity = a.getInteger(0, gravity);
    // The TypedArray goes back to the framework's pool, so it must not be read after this call.
    a.recycle();

    final Resources res = getResources();
    tabWidth = res.getDimensionPixelSize(R.dimen.step_pager_tab_width);
    tabHeight = res.getDimensionPixelSize(R.dimen.step_pager_tab_height);
    tabSpacing = res.getDimensionPixelSize(R.dimen.step_pager_tab_spacing);

    previousTabPaint = new Paint();
    previousTabPaint.setColor(ContextCompat.getColor(context, R.color.step_pager_previous_tab_color));

    selectedTabPaint = new Paint();
    selectedTabPaint.setColor(ContextCompat.getColor(context, R.color.step_pager_selected_tab_color));

    selectedLastTabPaint = new Paint();
    selectedLastTabPaint.setColor(ContextCompat.getColor(context, R.color.step_pager_selected_last_tab_color));

    nextTabPaint = new Paint();
    nextTabPaint.setColor(ContextCompat.getColor(context, R.color.step_pager_next_tab_color));
  }

  public void setOnPageSelectedListener(OnPageSelectedListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // With no pages there is nothing to draw, and the width formulas below assume at least one
    // page.
    if (pageCount == 0) {
      return;
    }

    float left;
    float availableWidth;

    boolean hasMarginLayout;
    hasMarginLayout = false;
    // Row width without padding. For example, tab width 20, spacing 4 and 5 pages give 24 * 5 - 4
    // = 116.
    availableWidth = (tabWidth + tabSpacing) * pageCount - tabSpacing;
    switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
      case Gravity.CENTER_HORIZONTAL:
        // Centring ignores padding. With a view width of 200 and a row of 116, left is 42.
        left = (getWidth() - availableWidth) / 2;
        break;

      case Gravity.RIGHT:
        left = getWidth() - getPaddingRight() - availableWidth;
        break;

      case Gravity.FILL_HORIZONTAL:
        left = getPaddingLeft();
        hasMarginLayout = true;
        break;

      default:
      case Gravity.LEFT:
        left = getPaddingLeft();
    }

    // Anything else aligns to the top padding.
    switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
      case Gravity.CENTER_VERTICAL:
        // The cast comes before the division, so the result is rounded down. A height of 25 and a
        // tab height of 10 give 15 / 2 = 7.
        tabRect.top = (int) (getHeight() - tabHeight) / 2;
        break;

      case Gravity.BOTTOM:
        tabRect.top = getHeight() - getPaddingBottom() - tabHeight;
        break;

      default:
        tabRect.top = getPaddingTop();
    }
    tabRect.bottom = tabRect.top + tabHeight;

    float currentLeft = 0;
    if (hasMarginLayout) {
      // Stretched tab width. With a width of 200, no padding, spacing 4 and 5 pages, it is (200 -
      // 16) / 5 = 36.8.
      currentLeft = (getWidth() - getPaddingRight() - getPaddingLeft() -
              (pageCount - 1) * tabSpacing) / pageCount;
    } else {
      currentLeft = tabWidth;
    }

    for (int i = 0; i < pageCount; i++) {
      // Each tab starts one tab width plus one spacing after the previous one, measured from left.
      tabRect.left = left + i * (currentLeft + tabSpacing);
      tabRect.right = tabRect.left + currentLeft;
      // With currentPage 2 of 5, tabs 0 and 1 are drawn as previous, tab 2 as selected and tabs 3
      // and 4 as next. With currentPage 4, tab 4 uses the selected-last colour.
      canvas.drawRect(tabRect, i < currentPage ? previousTabPaint :
              i > currentPage ? nextTabPaint :
                      i == pageCount - 1 ? selectedLastTabPaint : selectedTabPaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The requested size is the row width or the tab height plus the paddings. resolveSize then
    // applies the parent's constraints.
    setMeasuredDimension(
            resolveSize((int) (pageCount * (tabWidth + tabSpacing) - tabSpacing) +
                            getPaddingLeft() + getPaddingRight(),
                    widthMeasureSpec),
            resolveSize((int) tabHeight + getPaddingTop() + getPaddingBottom(),
                    heightMeasureSpec)
    );
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Without a listener, every event goes to the default View handling.
    if (listener != null)
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
          int newPage = -1;
          float x = event.getX();

          if (pageCount == 0) {
            // The event is consumed even though no page can be chosen.
            return true;
          }

          float left;
          float width = 0;
          float right;

          boolean hasMarginLayout;
          hasMarginLayout = false;
          right = (tabWidth + tabSpacing) * pageCount - tabSpacing;
          switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
              left = (getWidth() - right) / 2;
              break;

            case Gravity.RIGHT:
              left = getWidth() - getPaddingRight() - right;
              break;

            case Gravity.FILL_HORIZONTAL:
              left = getPaddingLeft();
              hasMarginLayout = true;
              break;

            default:
            case Gravity.LEFT:
              left = getPaddingLeft();
          }

          if (hasMarginLayout) {
            width = (getWidth() - getPaddingRight() - getPaddingLeft() -
                    (pageCount - 1) * tabSpacing) / pageCount;
          } else {
            width = tabWidth;
          }

          // Each slot covers a tab and the spacing after it, so a touch in a gap maps to the tab
          // on its left.
          right = left + pageCount * (width + tabSpacing);
          if (x >= left) {
            if (x <= right) {
              if (right > left) {
                // With left 0, tab width 20, spacing 4 and 5 pages, right is 120. A touch at x =
                // 50 gives 50 / 120 * 5 = 2.08, which maps to page 2.
                newPage = (int) ((x - left) / (right - left) * pageCount);
              }

            }
          }

          if (newPage >= 0) {
            listener.onPageSelected(newPage);
          }
          // Returning true for ACTION_DOWN makes the view receive the later ACTION_MOVE events of
          // the same gesture.
          return true;
      }

    return super.onTouchEvent(event);
  }

  public void setCurrentPage(int currentPage) {
    this.currentPage = currentPage;
    // Only a redraw is requested, so onDraw recolours the tabs.
    invalidate();
  }

  public void setPageCount(int pageCount) {
    this.pageCount = pageCount;
    // Only a redraw is requested; onDraw reads pageCount again on the next frame.
    invalidate();
  }
}
