/*
 * Drives vertical touch scrolling over a pre-rendered bitmap and runs as a background thread that
 * paces the redraws. The actionDown, actionMove and actionUp methods record touch points in queue
 * and move scrollRect, the visible window in content coordinates. Drags, flings and overscroll
 * recoveries become a list of Snapshot frames, each holding a copy of scrollRect. The run loop
 * asks the draw callback to redraw while frames remain, and drawNextBitmap consumes one frame per
 * call, painting the bitmap slice plus any bounce-back band. setScrollRect must come first,
 * because it builds the rects and lists the touch methods use.
 */
package com.melveto.ui.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.melveto.thread.AbstractTaeyeon;
import com.melveto.ui.layout.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractScrollWindow extends AbstractTaeyeon implements Scrollable {
  /**
   * Sleep in milliseconds between passes of the run loop.
   */
  private int timeout = 6;
  private int[] smothOffsetY = { 4, 13, 29 };
  /**
   * Set by touch moves and releases and cleared by run once no frames remain, so run can block in
   * wait() until actionUp calls notifyAll.
   */
  private boolean keepGoing = false;
  /**
   * Set once a release has produced fling or bounce frames; drawNextBitmap then draws the popped
   * frame while still holding the monitor.
   */
  private boolean isDrawAllFrame = false;

  public AbstractScrollWindow(String threadName) {
    super(threadName);
  }

  /**
   * 初始化
   */
  private void initialize() {
    // 清空
    if (listItems == null) {
      // Lists are created on first use and cleared on later layouts, so a new scroll rect starts
      // with no items, touch points or pending frames.
      listItems = new ArrayList<ListItem>();
    } else {
      listItems.clear();
    }
    if (queue == null) {
      queue = new ArrayList<ScrollPoint>(36);
    } else {
      queue.clear();
    }
    firstPoint = null;
    lastPoint = null;
    keepGoing = false;
    isDrawAllFrame = false;
    if (snapshots != null) {
      snapshots.clear();
    } else {
      snapshots = new ArrayList<Snapshot>();
    }
  }

  @Override
  public void setAcceleration(int millsTime, int offset) {
    this.accelerTimeMilles = millsTime;
    this.accelerOffset = offset;
  }
  protected int accelerTimeMilles = 100;
  protected int accelerOffset = 140;

  @Override
  public void setDirection(Direction direction) {
    this.direction = direction;
  }
  protected Direction direction = Direction.VERTICAL;

  @Override
  public Direction getDirection() {
    return this.direction;
  }

  @Override
  public void setScrollBitmap(Bitmap bitmap, int offsetY) {
    this.scrollBitmap = bitmap;
    this.scrollBitmapOffsetY = offsetY;
  }
  protected Bitmap scrollBitmap;
  protected int scrollBitmapOffsetY;

  @Override
  public Bitmap getScrollBitmap() {
    return this.scrollBitmap;
  }

  @Override
  public int getScrollBitmapOffset() {
    return this.scrollBitmapOffsetY;
  }
  protected CallbackScrollAppend callbackScrollAppend;

  @Override
  public void setCallbackAppend(CallbackScrollAppend callback) {
    this.callbackScrollAppend = callback;
  }

  /**
   * @param totalWidth
   * @param totalHeight
   * @param destRect
   */
  @Override
  public void setScrollRect(int totalWidth, int totalHeight, Rect destRect) {
    this.totalWidth = totalWidth;
    this.totalHeight = totalHeight;
    // scrollRect has the size of destRect and starts at content origin; bounceBackLimit is 5% of
    // the view height, so a 400 px high view may be overscrolled by 20 px.
    this.scrollRect = new Rect(0, 0, destRect.width(), destRect.height());
    this.destRect = destRect;
    this.bounceBackLimit = (int) (destRect.height() * 0.05F);
    // initialize clears listItems, so items must be added after this call.
    initialize();
  }
  protected int totalWidth;
  protected int totalHeight;
  protected Rect scrollRect;
  protected Rect destRect;

  @Override
  public Rect getScrollRect() {
    return this.scrollRect;
  }

  @Override
  public void resetScrollRect() {
    if (scrollRect != null) {
      // Moves the window back to content origin and keeps its size.
      scrollRect.offset(-scrollRect.left, -scrollRect.top);
    }
  }

  /**
   * 设置偏移
   */
  @Override
  public void offsetScrollRect(int dx, int dy) {
    scrollRect.offset(dx, dy);
  }

  @Override
  public void setBounceBackColor(int color) {
    this.bounceBackColor = color;
  }
  protected int bounceBackColor;
  protected int bounceBackLimit;

  @Override
  public int getBounceBackColor() {
    return this.bounceBackColor;
  }

  @Override
  public void setBounceBackBitmap(Bitmap bitmap) {
    this.bounceBackBitmap = bitmap;
  }
  protected Bitmap bounceBackBitmap;

  @Override
  public Bitmap getBounceBackBitmap() {
    return this.bounceBackBitmap;
  }

  /**
   * 设置callback
   */
  @Override
  public void setCallbackMe(CallbackDraw callback) {
    this.callbackDraw = callback;
  }
  protected CallbackDraw callbackDraw;
  private Size itemSize;

  @Override
  public void setItemSize(Size size) {
    this.itemSize = new Size(size);
  }

  /**
   * 清空item
   */
  @Override
  public void clearItem() {
    this.listItems.clear();
  }
  protected List<ListItem> listItems;

  @Override
  public void addListItem(ListItem item) {
    this.listItems.add(item);
  }

  @Override
  public void addListItem(List<ListItem> items) {
    this.listItems.addAll(items);
  }

  /**
   * @param x
   * @param y
   * @return the item under the point, or null
   */
  private ListItem findListItem(int x, int y) {
    // Maps screen y to a row: the offset inside the view plus scrollRect.top, relative to the
    // bitmap start. With destRect.top 100, y 250, scrollRect.top 300, bitmap offset 200 and rows
    // 50 high, (150 + 100) / 50 gives index 5.
    if ((itemSize == null) || (itemSize.cy == 0) || !destRect.contains(x, y)) {
      return null;
    }
    int top = y - destRect.top + (scrollRect.top - scrollBitmapOffsetY);
    int index = top / itemSize.cy;
    if ((index >= listItems.size()) || (index < 0)) {
      return null;
    }
    // The tap box is only recorded when the press lands on an item.
    checkClickRect(x, y);
    return listItems.get(index);
  }

  /**
   * 设置移动区域
   */
  private void checkClickRect(int x, int y) {
    // A 20 by 20 box centred on the press point, from x-10 to x+10.
    clickRect = new Rect(0, 0, 20, 20);
    clickRect.offset(x - 10, y - 10);
  }
  private Rect clickRect;

  /**
   * 是否是移动
   */
  private boolean isMove(int x, int y) {
    // A point counts as movement when there is no tap box, when it leaves the box, or when at
    // least 500 ms have passed since the press.
    if ((clickRect == null) || !clickRect.contains(x, y)) {
      return true;
    }
    return (System.currentTimeMillis() - firstPoint.timeMilles) >= 500;
  }

  /**
   * 是否是同一个ListItem
   */
  private boolean isSameListItem(int x, int y) {
    // The finger still counts as tapping the same item only while it stays inside the tap box
    // within 500 ms of the press.
    if (!destRect.contains(x, y) || (firstPoint == null) || (System.currentTimeMillis() - firstPoint.timeMilles >= 500)) {
      return false;
    }
    if (clickRect != null) {
      return clickRect.contains(x, y);
    }
    return false;
  }

  /**
   * 设置按下
   * 
   * @param x
   * @param y
   * @return 返回点击的ListItem
   */
  @Override
  public ListItem actionDown(int x, int y) {
    // Dropping the previous tap box keeps a stale box from affecting this gesture.
    clickRect = null;
    ScrollPoint point = new ScrollPoint(0, x, y);
    if (destRect.contains((int) point.x, (int) point.y)) {
      synchronized (queue) {
        firstPoint = point;
        lastPoint = null;
        isDrawAllFrame = false;
        queue.clear();
        queue.add(point);
      }
      clickItem = findListItem(x, y);
    } else {
      // A press outside the view cancels any gesture in progress and returns no item.
      firstPoint = null;
      lastPoint = null;
      queue.clear();
      clickItem = null;
    }
    return clickItem;
  }
  private ScrollPoint firstPoint;
  private ListItem clickItem;

  /**
   * 移动动作
   * 
   * @param x
   * @param y
   */
  @Override
  public ListItem actionMove(int x, int y, boolean checkBounceAndAccelation) {
    ScrollPoint point = new ScrollPoint(0, x, y);
    if (destRect.contains((int) point.x, (int) point.y)) {
      synchronized (queue) {
        // Points join the queue only while the finger is down and has moved beyond the tap box, so
        // small jitter during a tap does not scroll.
        if ((firstPoint != null) && (lastPoint == null) && isMove(x, y)) {
          queue.add(point);
        }
      }
      synchronized (this) {
        // With lastPoint null this applies the drag delta at once and queues one frame; mode 2 is
        // passed when the window has run past the bitmap, otherwise 0.
        checkBounceAndAccelation(false);
        keepGoing = true;
        if (isAppendRect()) {
          callDarwCallBack(2);
        } else {
          callDarwCallBack(0);
        }
      }
      if (!isSameListItem(x, y)) {
        clickItem = null;
      }
      return clickItem;
    } else {
      // Clamp the point into the destination rect and treat it as a release
      if (x < destRect.left) {
        x = destRect.left;
      }
      if (x >= destRect.right) {
        x = destRect.right - 1;
      }
      if (y < destRect.top) {
        y = destRect.top;
      }
      if (y >= destRect.bottom) {
        y = destRect.bottom - 1;
      }
      clickItem = null;
      // Clamping to right - 1 and bottom - 1 keeps the point inside destRect, since Rect.contains
      // excludes the right and bottom edges, so actionUp accepts it as a release.
      return actionUp(x, y, checkBounceAndAccelation);
    }
  }

  /**
   * 提起
   * 
   * @param x
   * @param y
   */
  @Override
  public ListItem actionUp(int x, int y, boolean checkBounceAndAccelation) {
    ScrollPoint point = new ScrollPoint(1, x, y);
    if (destRect.contains((int) point.x, (int) point.y)) {
      synchronized (queue) {
        // A tap leaves lastPoint null, so no fling is computed for it.
        if ((firstPoint != null) && isMove(x, y)) {
          lastPoint = point;
        }
      }
      synchronized (this) {
        if (checkBounceAndAccelation) {
          checkBounceAndAccelation(true);
        }
        keepGoing = true;
        // Wakes the run loop if it is blocked in wait().
        this.notifyAll();
      }
    }
    return this.clickItem;
  }

  /**
   * @return the scroll-space rect of the clicked item, or null
   */
  public Rect getClickListItemRect() {
    if ((clickItem == null) || (firstPoint == null) || (itemSize == null)) {
      return null;
    }
    Rect rect = new Rect(scrollRect);
    // Rounds the press position down to a multiple of the item height; scrollRect.top 120, press y
    // 230 and destRect.top 100 give 250, which becomes 250 with rows 50 high.
    int top = rect.top + (int) firstPoint.y - destRect.top;
    top = (top / itemSize.cy) * itemSize.cy;
    rect.top = top;
    rect.bottom = rect.top + itemSize.cy;
    return rect;
  }

  /**
   * @param canvas
   * @param dstRect
   */
  @Override
  public void drawNextBitmap(Canvas canvas, Rect dstRect) {
    Snapshot snapShot = null;
    synchronized (this) {
      // isContinue gates drawing; each call pops at most one frame.
      if (isContinue) {
        if (isDrawAllFrame && !snapshots.isEmpty()) {
          drawSnapshot(snapshots.remove(0).rect, canvas, dstRect);
          return;
        }
        long cur = System.currentTimeMillis();
        // 取动画
        if (!snapshots.isEmpty()) {
          // The frame is removed under the lock but drawn outside it, so touch handlers are not
          // held up while the bitmap is drawn.
          snapShot = snapshots.remove(0);
        }
      }
    }
    if (snapShot != null) {
      drawSnapshot(snapShot.rect, canvas, dstRect);
    }
  }

  @Override
  synchronized public boolean hasMoreBitmap() {
    if (isContinue) {
      return !snapshots.isEmpty();
    }
    return false;
  }

  /**
   * 运行线程
   */
  @Override
  public void run() {
    // While frames are pending it requests a redraw every timeout ms; once empty it clears
    // keepGoing and waits. An interrupt ends the loop.
    isRunning = true;
    while (isContinue) {
      if (!snapshots.isEmpty()) {
        callDarwCallBack(2);
      } else {
        synchronized (this) {
          if (snapshots.isEmpty()) {
            keepGoing = false;
          }
        }
      }
      try {
        Thread.sleep(timeout);
        synchronized (this) {
          if (isContinue && !keepGoing) {
            this.wait();
          }
        }
      } catch (InterruptedException e) {
        isContinue = false;
      }
    }
    isRunning = false;
  }
  private List<Snapshot> snapshots;

  /**
   * 顿加速一格
   * 
   * @param checkBounceBack
   */
  private boolean checkBounceAndAccelation(boolean checkBounceBack) {
    synchronized (queue) {
      // Finger still down: scroll by the distance between the first and last queued points, then
      // keep only the last point so the next call measures new motion only. Queue y values 300
      // then 280 give v = 20, moving the window 20 px further into the content.
      if (lastPoint == null) {
        int count = queue.size();
        if ((count == 0) || (count == 1)) {
          return true;
        }
        float offsetY = queue.get(0).y - queue.get(queue.size() - 1).y;
        int v = (int) (Math.abs(offsetY) + 0.5);
        if (offsetY < 0) {
          v = -v;
        }
        if (v != 0) {
          ScrollPoint point = queue.get(queue.size() - 1);
          queue.clear();
          queue.add(point);
        }
        // Keeps the top no more than bounceBackLimit above 0: limit 20, top 5 and v -40 give v =
        // -25, leaving top at -20.
        if (scrollRect.top + v < -bounceBackLimit) {
          if (scrollRect.top == -bounceBackLimit) {
            v = 0;
          } else {
            v = -scrollRect.top - bounceBackLimit;
          }
        }
        // Keeps the bottom no more than bounceBackLimit below totalHeight.
        if (scrollRect.bottom + v > totalHeight + bounceBackLimit) {
          v = totalHeight - scrollRect.bottom + bounceBackLimit;
        }
        if (v != 0) {
          this.scrollRect.offset(0, v);
          snapshots.add(new Snapshot(System.currentTimeMillis(), new Rect(scrollRect)));
        }
        return true;
      }
      // Fling: released within 300 ms of the press after moving more than 30 px. The duration
      // check also keeps the divisor above zero.
      if ((firstPoint != null) && (lastPoint.timeMilles > firstPoint.timeMilles) && (lastPoint.timeMilles - firstPoint.timeMilles < 300) && ((Math.abs(lastPoint.y - firstPoint.y)) > 30)) {
        int offsetY = (int) (firstPoint.y - lastPoint.y);
        // 统计手指滑动时间
        int offsetSec = 1000 / (int) (lastPoint.timeMilles - firstPoint.timeMilles);
        int ms = 40;
        if (offsetY < 0) {
          ms = -ms;
        }
        createSnapshot(offsetSec * offsetY, ms);

      } else {
        // Slow release: the step sums telescope to the distance from the third-last queued point,
        // or the first if fewer, to the release point.
        float offsetY = 0;
        int id = queue.size();
        if (id == 0) {
          // With no queued points only a bounce back can apply, and only when requested.
          if (!checkBounceBack) {
            return false;
          }
          return checkBounceBack();
        }
        switch (id) {
        case 1:
          offsetY = queue.get(0).y - lastPoint.y;
          queue.clear();
          break;

        case 2:
          offsetY = (queue.get(0).y - queue.get(1).y) + (queue.get(1).y - lastPoint.y);
          queue.clear();
          break;

        default:
          // 计算最后几个点的位移差
          offsetY = (queue.get(id - 3).y - queue.get(id - 2).y) + (queue.get(id - 2).y - queue.get(id - 1).y) + (queue.get(id - 1).y - lastPoint.y);
          queue.clear();
          break;
        }
        int ms = 40;
        int offset = (int) offsetY;
        if (offset < 0) {
          ms = -ms;
        }
        createSnapshot(offset, ms);
      }
      if (checkBounceBack) {
        checkBounceBack();
      }
      // Clearing lastPoint ends the gesture, so later drags measure from the queue again.
      lastPoint = null;
      this.isDrawAllFrame = true;
    }
    return true;
  }
  private List<ScrollPoint> queue;
  private ScrollPoint lastPoint;

  /**
   * Scrolls back into the content when the visible area is past the top or bottom.
   */
  private boolean checkBounceBack() {
    // Pulls an overscrolled window back in steps of 16 px: top -20 yields steps +16 and +4, bottom
    // 30 past the end yields -16 and -14.
    if (scrollRect.top < 0) {
      createSnapshot(-scrollRect.top, 16);
      return true;
    } else if (scrollRect.bottom > totalHeight) {
      createSnapshot(-(scrollRect.bottom - totalHeight), -16);
      return true;
    }
    return false;
  }

  /**
   * 创建一个动画帧
   * 
   * @param offsetY
   * @param offsetHZ
   */
  private void createSnapshot(int offsetY, int offsetHZ) {
    // Splits offsetY into steps of offsetHZ, shortening the last one and queueing a copy of
    // scrollRect after each: 100 with step 40 gives 40, 40 and 20. offsetHZ must carry the same
    // sign as offsetY, as every caller passes it.
    if (scrollRect.top + offsetY < -bounceBackLimit) {
      if (scrollRect.top == -bounceBackLimit) {
        offsetY = 0;
      } else {
        offsetY = -scrollRect.top - bounceBackLimit;
      }
      // When the move is clamped at the top, the step size is also capped at bounceBackLimit.
      if (offsetHZ < -bounceBackLimit) {
        offsetHZ = -bounceBackLimit;
      }
    }
    if (scrollRect.bottom + offsetY > totalHeight + bounceBackLimit) {
      if (scrollRect.bottom == totalHeight + bounceBackLimit) {
        offsetY = 0;
      } else {
        offsetY = totalHeight - scrollRect.bottom + bounceBackLimit;
      }
      if (offsetHZ > bounceBackLimit) {
        offsetHZ = bounceBackLimit;
      }
    }
    if (offsetY != 0) {
      // 根据位移量来创建动画
      if (Math.abs(offsetY) <= Math.abs(offsetHZ)) {
        this.scrollRect.offset(0, offsetY);
        snapshots.add(new Snapshot(System.currentTimeMillis(), new Rect(scrollRect)));
      } else {
        int offset = offsetHZ;
        int unsigned = (offsetY < 0) ? -1 : +1;
        offsetY = offsetY * unsigned;
        while (offsetY > 0) {
          if (offsetY < (offset * unsigned)) {
            offset = unsigned * offsetY;
          }
          this.scrollRect.offset(0, offset);
          snapshots.add(new Snapshot(System.currentTimeMillis(), new Rect(scrollRect)));
          offsetY -= (offset * unsigned);
        }
      }
    }
  }

  /**
   * Without a draw callback no redraw is requested.
   */
  private void callDarwCallBack(int mode) {
    if (callbackDraw != null) {
      callbackDraw.callDraw(this, destRect, mode);
    }
  }

  /**
   * 检查是否需要追加帧
   */
  private boolean isAppendRect() {
    Rect rectVisible = this.scrollRect;
    // scrollBitmap must be set before any move, since its size is read before the append callback
    // is checked.
    Rect rectBitmap = new Rect(0, 0, scrollBitmap.getWidth(), scrollBitmap.getHeight());
    rectBitmap.offset(0, this.scrollBitmapOffsetY);
    // The bitmap covers content rows from scrollBitmapOffsetY to that offset plus its height; a
    // window reaching past either end needs more content appended.
    if (this.callbackScrollAppend == null) {
      return false;
    } else if (rectVisible.top < rectBitmap.top) {
      return true;
    } else if (rectVisible.bottom > rectBitmap.bottom) {
      return true;
    }
    return false;
  }

  /**
   * 画帧
   * 
   * @param rectVisible
   * @param canvas
   * @param dstRect
   */
  private void drawSnapshot(Rect rectVisible, Canvas canvas, Rect dstRect) {
    // Both rects are copied so the stored frame and the caller's rect are not changed.
    rectVisible = new Rect(rectVisible);
    dstRect = new Rect(dstRect);
    Bitmap bitmap = scrollBitmap;
    Rect rectBitmap = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    rectBitmap.offset(0, this.scrollBitmapOffsetY);
    // 检查是否需要续帧
    try {
      if (callbackScrollAppend != null) {
        if (rectVisible.top < rectBitmap.top) {
          // More content is requested on the side the window has run past; an IOException is
          // printed and drawing goes on.
          if (callbackScrollAppend.hasMore(Direction.VERTICAL, -1)) {
            callbackScrollAppend.append(this, Direction.VERTICAL, -1);
          }
        } else if (rectVisible.bottom > rectBitmap.bottom) {
          if (callbackScrollAppend.hasMore(Direction.VERTICAL, +1)) {
            callbackScrollAppend.append(this, Direction.VERTICAL, +1);
          }
        }
      }
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    Paint paint = null;
    if (rectVisible.top < 0) {
      // 顶弹
      paint = new Paint();
      paint.setColor(bounceBackColor);
      // Top overscroll: with destRect 100..500 and visible -20..380, a 20 px band 100..120 is
      // filled and the bitmap fills 120..500 from content row 0.
      dstRect.bottom = dstRect.top - rectVisible.top;
      canvas.drawRect(dstRect, paint);
      dstRect.top = dstRect.bottom;
      rectVisible.top = 0;
      dstRect.bottom = dstRect.top + rectVisible.height();
    }
    if (rectVisible.bottom > (totalHeight)) {
      // 底弹
      if (paint == null) {
        paint = new Paint();
        paint.setColor(bounceBackColor);
      }
      int pos = dstRect.top;
      // Bottom overscroll: with totalHeight 1000, visible 700..1100 and destRect 100..500, the
      // band covers 400..500 and the bitmap fills 100..400 from rows 700..1000.
      dstRect.top = dstRect.top + (totalHeight - rectVisible.top);
      if (dstRect.top < pos) {
        dstRect.top = pos;
      }
      canvas.drawRect(dstRect, paint);
      dstRect.bottom = dstRect.top;
      dstRect.top = pos;
      rectVisible.bottom = rectVisible.top + dstRect.height();
    }
    // Converts content rows to bitmap rows: content row 700 with the bitmap starting at 600 reads
    // source row 100.
    rectVisible.offset(0, -this.scrollBitmapOffsetY);
    canvas.drawBitmap(this.scrollBitmap, rectVisible, dstRect, null);
  }

  /**
   * 防止超过顶
   * 
   * @param rectVisible
   */
  private boolean preventOverTop(Rect rectVisible) {
    // Limits overscroll above the top to half the window height: height 400 and top -300 shift by
    // 100 to top -200.
    if (rectVisible.top < (-rectVisible.height() / 2)) {
      rectVisible.offset(0, -rectVisible.top - rectVisible.height() / 2);
      return true;
    }
    return false;
  }

  /**
   * 防止超过底
   * 
   * @param rectVisible
   * @param prevented
   */
  private void preventOverBottom(Rect rectVisible, boolean prevented) {
    // Skipped when the top was already corrected; otherwise the bottom is capped at totalHeight
    // plus half the window height.
    if (prevented) {
      return;
    }
    if (rectVisible.bottom > (totalHeight + rectVisible.height() / 2)) {
      rectVisible.offset(0, totalHeight + rectVisible.height() / 2 - rectVisible.bottom);
    }
  }

  /**
   * 快照内嵌类
   */
  private class Snapshot {
    /**
     * One queued animation frame: the scroll window to show and the time it was created.
     */
    private long timeMills;
    private Rect rect;

    /**
     * 构造函数
     * 
     * @param timeMills
     * @param rect
     */
    private Snapshot(long timeMills, Rect rect) {
      this.timeMills = timeMills;
      this.rect = rect;
    }
  }

  /**
   * 点整顿内嵌类
   * 
   */
  private class ScrollPoint {
    private int actionCode;
    /**
     * Stamped at construction; press and release times drive the 500 ms tap and 300 ms fling
     * checks.
     */
    private long timeMilles = System.currentTimeMillis();
    private float x;
    private float y;

    private ScrollPoint(int actionCode, float x, float y) {
      this.x = x;
      this.y = y;
    }
  }
}
