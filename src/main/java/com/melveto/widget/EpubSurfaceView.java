/*
 * Shows EPUB pages through native OpenGL code and scrolls them vertically. The GL callbacks drive
 * the native side through a long handle: onSurfaceCreated creates it from the SurfaceRenderer's
 * document handle, onSurfaceChanged resizes it and onDrawFrame draws, while color and view rect
 * are cached so a later handle still gets them. Touch arrives as onDown, onMove, onScroll, onUp
 * and onFling calls, which move the view directly or start an OverScroller fling stepped in
 * computeScroll. Every scroll path ends in scrollInternal, which clamps y and reports moves to the
 * listener.
 */
package com.melveto.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import com.melveto.bookplayer.BookPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EpubSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer
{
  private native long init(long documentHandle);

  private native void term(long handle);

  private native void setDocumentHandle(long handle, long documentHandle);

  private native void setViewRect(long handle, int x, int y, int width, int height);

  private native void updateSize(long handle, int width, int height);

  private native void setBackground(long handle, int color);

  private native void draw(long handle);

  /**
   * Native renderer handle; 0 means none exists, and every native call is guarded by that check.
   */
  private long mHandle;
  private Rect rect;
  private int color;
  private int contentWidth;
  private int contentHeight;
  /**
   * Finger y at which onMove last scrolled; the next drag step is measured from it.
   */
  private int manualScrollY;

  private OverScroller mScroller;
  private boolean isScrollerOnScroll;

  private EdgeEffect mEdgeEffectTop;
  private EdgeEffect mEdgeEffectBottom;
  private boolean mEdgeEffectTopActive;
  private boolean mEdgeEffectBottomActive;
  /**
   * One-shot flag read by forceFinished(); starts true and is set again when onDown stops a
   * running fling.
   */
  private boolean forceFinished = true;

  private ThisOnScrollChangedListener scrollListener;

  /**
   * Distance scrolled by onMove since onDown, subtracted in onScroll so the same drag is not
   * applied twice.
   */
  private int manualScrollSum;
  private SurfaceRenderer surfaceRenderer;

  private int glVersion;

  public EpubSurfaceView(Context context)
  {
    super(context);
    init(context);
  }

  public EpubSurfaceView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  private void init(Context context)
  {
    contentWidth = BookPlayer.SCREEN_SIZE.x;
    contentHeight = BookPlayer.SCREEN_SIZE.y;
    mScroller = new OverScroller(context);

    mEdgeEffectTop = new EdgeEffect(context);
    mEdgeEffectBottom = new EdgeEffect(context);

    setEGLConfigChooser(8, 8, 8, 8, 0, 0x8);
    ConfigurationInfo configurationInfo = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
    // reqGlEsVersion holds the major version in its upper 16 bits, so 0x30000 is ES 3.0 and
    // 0x20000 is ES 2.0.
    if (configurationInfo.reqGlEsVersion >= 0x30000)
    {
      glVersion = 3;
      setEGLContextClientVersion(3);
    } else if (configurationInfo.reqGlEsVersion >= 0x20000)
    {
      glVersion = 2;
      setEGLContextClientVersion(2);
    } else
    {
      glVersion = 1;
      setEGLContextClientVersion(1);
    }
    setRenderer(this);
    // Frames render only on requestRender, which is why invalidate also calls it.
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    create();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height)
  {
    if (mHandle != 0)
      updateSize(mHandle, width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl)
  {
    if (mHandle != 0 && surfaceRenderer != null)
      draw(mHandle);
  }

  private void create()
  {
    // A new surface gets new native state, so the old handle is released first.
    if (mHandle != 0)
      destory();

    mHandle = init(surfaceRenderer == null ? 0 : surfaceRenderer.nativeHandle());
    if (mHandle != 0)
    {
      // Reapply the cached color and rect, since they may have been set while no handle existed.
      setBackground(mHandle, color);
      if (rect != null)
        setViewRect(mHandle, rect.left, rect.top, rect.width(), rect.height());
    }
  }

  private void destory()
  {
    if (mHandle != 0)
    {
      term(mHandle);
      mHandle = 0;
    }
  }

  @Override
  public void setBackgroundColor(int color)
  {
    this.color = color;
    if (mHandle != 0)
      setBackground(mHandle, color);
  }

  public void setViewRect(Rect rect)
  {
    this.rect = rect;
    if (mHandle != 0 && rect != null)
      setViewRect(mHandle, rect.left, rect.top, rect.width(), rect.height());
  }

  @Override
  public void finalize() throws Throwable
  {
    destory();
    super.finalize();
  }

  public void setSurfaceRenderer(SurfaceRenderer surfaceRenderer)
  {
    this.surfaceRenderer = surfaceRenderer;
    if (mHandle != 0 && surfaceRenderer != null)
      setDocumentHandle(mHandle, surfaceRenderer.nativeHandle());
  }

  public void directInvalidate()
  {
    requestRender();
  }

  @Override
  public void invalidate()
  {
    super.invalidate();
    directInvalidate();
  }

  private void drawEdgeEffectsUnclipped(Canvas canvas)
  {
    boolean needsInvalidate = false;
    if (!mEdgeEffectTop.isFinished())
    {
      final int restoreCount = canvas.save();

      canvas.translate(0, 0);
      mEdgeEffectTop.setSize(BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y);
      if (mEdgeEffectTop.draw(canvas))
      {
        needsInvalidate = true;
      }
      canvas.restoreToCount(restoreCount);
    }
    if (!mEdgeEffectBottom.isFinished())
    {
      final int restoreCount = canvas.save();

      // With W and H the screen width and height, translate(-W, H) plus a 180 degree turn about
      // (W, 0) maps an effect point (x, y) to (W - x, H - y), so the bottom glow spans the bottom
      // edge facing up.
      canvas.translate(-BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y);
      canvas.rotate(180, BookPlayer.SCREEN_SIZE.x, 0);
      mEdgeEffectBottom.setSize(BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y);
      if (mEdgeEffectBottom.draw(canvas))
      {
        needsInvalidate = true;
      }
      canvas.restoreToCount(restoreCount);
    }
    if (needsInvalidate)
    {
      // Keep redrawing while either glow still animates.
      postInvalidateOnAnimation();
    }
  }

  public void setContentHeight(int contentHeight)
  {
    this.contentHeight = contentHeight;
  }

  public int getContentHeight()
  {
    return contentHeight;
  }

  public boolean forceFinished()
  {
    if (forceFinished)
    {
      forceFinished = false;
      return true;
    } else
      return false;
  }

  public boolean isFinished()
  {
    return mScroller.isFinished();
  }

  public void onDown(int initX, int initY)
  {
    Log.d("Scroll", "onDown:" + initY);
    manualScrollY = initY;
    manualScrollSum = 0;
    releaseEdgeEffects();
    forceFinished = false;
    if (!mScroller.isFinished())
    {
      mScroller.forceFinished(true);
      forceFinished = true;
    }
    postInvalidateOnAnimation();
  }

  // 处理手动拖动滚动条
  public void onMove(int x, int y)
  {
    Log.d("Scroll", "onMove:" + y);
    // Once onScroll has taken over the gesture, onMove does nothing until onUp clears the flag.
    if (!isScrollerOnScroll)
    {
      final int val = manualScrollY - y;
      // Moves of 2 px or less are ignored and keep the anchor; from y 100 to 97, val is 3, the
      // scroll position grows by 3 and the anchor becomes 97.
      if (val > 2 || val < -2)
      {
        doScroll(0, val);
        manualScrollSum += val;
        manualScrollY = y;
      }
    }

  }

  public void onUp()
  {
    Log.d("Scroll", "onUp");
    isScrollerOnScroll = false;
  }

  public void onScroll(int distanceX, int distanceY)
  {
    Log.d("Scroll", "onScroll:" + distanceY + ",sum:" + manualScrollSum);
    isScrollerOnScroll = true;

    // If onMove already scrolled 3 px and onScroll reports 10, only 7 more are applied.
    distanceY = distanceY - manualScrollSum;
    manualScrollSum = 0;
    doScroll(distanceX, distanceY);
  }

  private void doScroll(int distanceX, int distanceY)
  {
    boolean canScrollVertical = true;
    int curY = getScrollY();
    curY += distanceY;
    // This is false only when curY lies in [contentHeight, 0], which needs contentHeight of 0 or
    // less.
    if ((curY <= 0 && curY >= contentHeight))
    {
      canScrollVertical = false;
    }

    if (canScrollVertical && curY < 0)
    {
      // The pull is the overshoot as a fraction of screen height: curY -50 on a 1000 px screen
      // gives -0.05.
      float pullDistance = (float) curY / BookPlayer.SCREEN_SIZE.y;
      mEdgeEffectTop.onPull(pullDistance);
      mEdgeEffectTopActive = true;
      if (scrollListener != null)
      {
        scrollListener.onOverScroll(EpubSurfaceView.this, 0, curY);
      }
    }
    if (canScrollVertical && curY > contentHeight - BookPlayer.SCREEN_SIZE.y)
    {
      // Overshoot past the last scroll position: contentHeight 3000, screen 1000 and curY 2100
      // give 100 / 1000 = 0.1.
      float pullDistance = (float) (curY - contentHeight + BookPlayer.SCREEN_SIZE.y) / BookPlayer.SCREEN_SIZE.y;
      mEdgeEffectBottom.onPull(pullDistance);
      mEdgeEffectBottomActive = true;
      if (scrollListener != null)
      {
        scrollListener.onOverScroll(EpubSurfaceView.this, 0, curY);
      }
    }
    // scrollBy clamps, so the view stops at the limit while the listener above got the unclamped
    // curY.
    scrollBy(distanceX, distanceY /* 滚动 */);
    postInvalidateOnAnimation();
  }



  public void onFling(int initX, int initY)
  {
    mScroller.forceFinished(true);

    releaseEdgeEffects();

    // Flings with y bounds 0 to contentHeight and up to half a screen of overscroll;
    // scrollInternal still clamps each step to contentHeight minus the screen height.
    mScroller.fling(getScrollX(), getScrollY(), initX, initY, 0, contentWidth, 0, contentHeight, 0, BookPlayer.SCREEN_SIZE.y >> 1);

    postInvalidateOnAnimation();
  }

  private void releaseEdgeEffects()
  {
    mEdgeEffectBottomActive = mEdgeEffectTopActive = false;
    mEdgeEffectTop.onRelease();
    mEdgeEffectBottom.onRelease();
  }

  @Override
  public void computeScroll()
  {
    super.computeScroll();
    if (mScroller.computeScrollOffset())
    {
      int y = mScroller.getCurrY(); // 当前滚动条绝对位置y坐标
      int oldY = getScrollY();
      boolean canScrollVertical = true;
      // False only when oldY lies between contentHeight minus the screen height and 0, which needs
      // content no taller than the screen.
      if (oldY <= 0 && oldY >= contentHeight - BookPlayer.SCREEN_SIZE.y)
      {
        canScrollVertical = false;
      }
      // The active flags make each glow absorb the fling velocity once, until releaseEdgeEffects
      // clears them.
      if (canScrollVertical && (y < 0 && mEdgeEffectTop.isFinished()) && !mEdgeEffectTopActive)
      {
        mEdgeEffectTop.onAbsorb((int) OverScrollerCompat.getCurrVelocity(mScroller));
        mEdgeEffectTopActive = true;
      } else if (canScrollVertical && (y > contentHeight - BookPlayer.SCREEN_SIZE.y && mEdgeEffectBottom.isFinished()) && !mEdgeEffectBottomActive)
      {
        mEdgeEffectBottom.onAbsorb((int) OverScrollerCompat.getCurrVelocity(mScroller));
        mEdgeEffectBottomActive = true;
      }
      // The scroller gives an absolute position, so only the difference from the current scroll is
      // applied.
      int scrollY = y - oldY;
      if (scrollY != 0)
        scrollBy(0, scrollY);

      postInvalidateOnAnimation();
    }
  }

  @Override
  public void setScrollY(int value)
  {
    scrollInternal(0, value);
  }

  @Override
  public void scrollTo(int x, int y)
  {
    scrollInternal(x, y);
  }

  @Override
  public void scrollBy(int x, int y)
  {
    scrollInternal(getScrollX() + x, getScrollY() + y);
  }

  private void scrollInternal(int x, int y)
  {
    int oldX = getScrollX();
    int oldY = getScrollY();
    // The upper bound is checked first, so content shorter than the screen gives a negative y:
    // contentHeight 800 on a 1000 px screen sets y to -200.
    if (y > contentHeight - BookPlayer.SCREEN_SIZE.y)
      y = contentHeight - BookPlayer.SCREEN_SIZE.y;
    else if (y < 0)
    {
      y = 0;
    }
    // The listener hears only of real moves, with the clamped values.
    if (oldX != x || oldY != y)
    {
      super.scrollTo(x, y);
      if (scrollListener != null)
      {
        scrollListener.onScrollChange(EpubSurfaceView.this, x, y, oldX, oldY);
      }
    }
  }

  public void setThisOnScrollChangedListener(ThisOnScrollChangedListener scrollChangedListener)
  {
    this.scrollListener = scrollChangedListener;
  }

  public interface ThisOnScrollChangedListener
  {
    void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);

    void onOverScroll(View v, int scrollX, int scrollY);
  }
}
