package com.melveto.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.ui.PdfViewerActivity;

import uk.co.senab.photoview.PhotoViewAttacher;

public class CustomImageViewAttacher extends PhotoViewAttacher
{
  private PdfViewerActivity pdfViewerActivity;

  public CustomImageViewAttacher(ImageView imageView)
  {
    this(imageView, true);
  }

  private CustomImageViewAttacher(ImageView imageView, boolean zoomable)
  {
    super(imageView, zoomable);
  }

  /**
   * The context must be a PdfViewerActivity or this cast throws. onDrag dereferences it, so this
   * must be called before any drag.
   */
  public void setViewerContext(Context context)
  {
    pdfViewerActivity = (PdfViewerActivity) context;
  }

  /**
   * Pages turn only when not zoomed in (at or below the minimum scale: a page placed in the
   * previous page's rect can rest below it), and on phones only outside landscape. The drag is
   * always passed on to the base class afterwards.
   */
  @Override
  public void onDrag(float dx, float dy)
  {
    // Page directions: 0 = left to right, 1 = right to left, 2 = top to bottom
    if (getScale() <= getMinimumScale() && (BookPlayer.isTablet() || pdfViewerActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE))
    {
      // Ties count as horizontal. Horizontal drags turn pages only for directions 0 and 1,
      // vertical drags only for direction 2.
      if (Math.abs(dx) >= Math.abs(dy))
      {
        if (pdfViewerActivity.getPageDirection() == 0)
        {
          if (dx < 0)
            pdfViewerActivity.next();
          else
            pdfViewerActivity.prev();
        } else if (pdfViewerActivity.getPageDirection() == 1)
        {
          // Right to left mirrors direction 0: a leftward drag goes back a page.
          if (dx < 0)
            pdfViewerActivity.prev();
          else
            pdfViewerActivity.next();
        }
      } else
      {
        if (pdfViewerActivity.getPageDirection() == 2)
        {
          if (dy < 0)
            pdfViewerActivity.next();
          else
            pdfViewerActivity.prev();
        }
      }
    }
    super.onDrag(dx, dy);
  }

}
