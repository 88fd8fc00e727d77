package com.melveto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.NextPageEffect;
import com.melveto.bookplayer.Preference;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubChangedListener;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.ObjectInfo;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.tts.TTSController;
import com.melveto.tts.TTSPlayer;
import com.melveto.widget.EpubSurfaceView;
import com.melveto.widget.EpubView;
import com.melveto.widget.MagnifierView;
import com.melveto.widget.SafeAlertDialog;
import java.sql.SQLException;
import java.util.Date;

public class Epub30ViewerActivity extends AppCompatActivity implements TTSController, EpubChangedListener {
  private EpubDocument epubDocument;
  private EpubSurfaceView mContentView;

  private DownloadDTO book;

  private SerialSplitDTO serial = null;
  private SeriesDTO series = null;
  /**
   * 데이터 로딩 대기중 여부~
   */
  private boolean isPending = false;
  private MyLibraryManager mylibraryManager;
  private TTSPlayer ttsPlayer = null;

  private boolean enableViewNext = false;
  private int point = 2;

  private Preference pref;

  private RelativeLayout pageView;
  private RelativeLayout curr;
  private RelativeLayout next;
  private EpubView currIv;
  private EpubView nextIv;

  private View background;
  private ProgressBar loadingGif;

  /**
   * 그리기작업 플래그 ~
   */
  private int drawFlag;
  private int state = 0;

  private boolean isChangingBrightness;
  private int brightY;

  private long prevSelectionStart = -1;

  private MagnifierView magnifierView;

  private Canvas captureCanvas;
  private Bitmap captureBitmap;

  private float scrapScrollTopRange;
  private float scrapScrollBottomRange;

  private Rect viewRect;
  private Rect canvasRect;

  private int longClickX;
  private int longClickY;

  private Rect selectionEndRect;

  private String selectionHref;
  private boolean isScheduledFastScrap;
  private boolean isFastScraping;

  private boolean onTouchEventInFastHighlihgerPen(View v, MotionEvent event) {
    if (epubDocument == null) {
      return true;
    }
    int x = (int) event.getX();
    int y = (int) event.getY();
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_MOVE:
        // Fast scraping begins once defineMovement reports a move from the long-press point. It
        // then stays on for the rest of the gesture.
        if (isFastScraping || !defineMovement(longClickX, longClickY, x, y, 1)) {
          isFastScraping = true;
          int scrollDistance = dpToPx(20);
          int offset;
          if (v == mContentView) {
            // Near the top or bottom edge the content is scrolled by 20dp per move. Past the first
            // or last selectable point it returns without drawing, so the selection stops growing.
            if (y < scrapScrollTopRange) {
              if (selectionEndRect.bottom + scrollDistance > viewRect.height()) {
                return false;
              } else {
                offset = -1 * scrollDistance;
                forceScroll(offset);
              }
            } else if (y > scrapScrollBottomRange) {
              Point point = new Point(x, y);
              // Touch coordinates are shifted into view-relative space before the document is
              // queried.
              point.offset(-viewRect.left, -viewRect.top);
              if (selectionEndRect.top - scrollDistance < 0
                  || !epubDocument.hasNextObjectInContent(point)) {
                return false;
              }
              offset = scrollDistance;
              forceScroll(offset);
            } else {
              offset = 0;
            }
          } else {
            offset = 0;
          }
          drawFastHighlighterPenRect(x, y, offset);
          // The magnifier follows the scrolled offset, so it stays on the same text after a forced
          // scroll.
          drawMagnifierView(x, y + offset);
        }
        return false;

      case MotionEvent.ACTION_UP:
        removeMagnifierView();
        // If no drag happened, the touch is handled as a plain press at the long-press point. The
        // brightness-drag state is reset so it cannot carry into the next gesture.
        if (isFastScraping == false) {
          brightY = 0;
          isChangingBrightness = false;
          returnToScrapProcess(v);
          return false;
        }
        if (v == mContentView) {
          checkOutBoundScrapRect(v, 1);
        } else {
          // In paged mode a selection that reaches the last line is not saved yet. It is held
          // (state 1) while the continue menu asks whether to extend it to the next page.
          if (checkLastLineOnViewForScrap()) {
            state = 1;
            isScheduledFastScrap = true;
            openContinueScrapMenu(false);
            return false;
          }
        }
        // The underline colour is stored as scrap type 1 and every other colour as type 0.
        addScrap(
            pref.getHighlighterPenColor() != ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE ? 0 : 1,
            pref.getHighlighterPenColor());

        clearScrapAll();
        return false;
    }
    return false;
  }

  private void drawMagnifierView(int x, int y) {
    int width = 0;
    int height = 0;
    // In landscape, width and height are swapped, so the magnifier keeps its portrait size. A
    // 1080x1920 canvas gives 648x153 in either orientation. Any other orientation leaves both at
    // 0.
    int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      width = canvasRect.width();
      height = canvasRect.height();
    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      width = canvasRect.height();
      height = canvasRect.width();
    }
    int magnifierWidth = (int) (width * 0.6f);
    int magnifierHeight = (int) (height * 0.08f);
    int offsetX = x - (magnifierWidth / 2);
    int offsetY = (y - magnifierHeight) - (int) (height * 0.05f);
    // The magnifier is kept inside the canvas horizontally but is only clamped at the top. It sits
    // 5% of the height above the finger.
    if (offsetX < 0) {
      offsetX = 0;
    } else if (offsetX > canvasRect.width() - magnifierWidth) {
      offsetX = canvasRect.width() - magnifierWidth;
    }
    if (offsetY < 0) {
      offsetY = 0;
    }

    final FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(magnifierWidth, magnifierHeight);
    params.setMargins(offsetX, offsetY, 0, 0);

    // The view and capture bitmap are created once per gesture. Later moves only repaint the
    // bitmap and reposition the view.
    if (magnifierView == null) {
      LayoutInflater inflater =
          (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      magnifierView = (MagnifierView) inflater.inflate(R.layout.viewer_magnifier, null);
      magnifierView.setBorderColor(ContextCompat.getColor(this, R.color.borderMagnifier));
      magnifierView.setBorderWidth(dpToPx(2));
      magnifierView.setBorderCorner(dpToPx(10));

      captureBitmap = Bitmap.createBitmap(canvasRect.width(), canvasRect.height(),
          Bitmap.Config.ARGB_8888);
      captureCanvas = new Canvas();
      captureCanvas.setBitmap(captureBitmap);
      captureCanvas.drawColor(pref.getBackgroundColor());
      epubDocument.captureView(captureBitmap);

      magnifierView.setCaptureBitmap(x, y, magnifierWidth, magnifierHeight, captureBitmap);
      addContentView(magnifierView, params);
    } else {
      // The whole bitmap is repainted with the background so nothing from the previous frame
      // remains.
      captureCanvas.drawColor(pref.getBackgroundColor());
      epubDocument.captureView(captureBitmap);

      magnifierView.setCaptureBitmap(x, y, magnifierWidth, magnifierHeight, captureBitmap);
      magnifierView.setLayoutParams(params);
    }

    magnifierView.invalidate();
  }

  private void removeMagnifierView() {
    if (magnifierView != null) {
      ViewManager viewManager = (ViewManager) magnifierView.getParent();
      viewManager.removeView(magnifierView);
      magnifierView = null;
    }
    // The bitmap is recycled here and the view cleared. The next drawMagnifierView call therefore
    // takes the creation branch and allocates a fresh bitmap.
    if (captureBitmap != null && !captureBitmap.isRecycled()) {
      captureBitmap.recycle();
      captureBitmap = null;
    }
  }

  private void returnToScrapProcess(View v) {
    Point point = new Point(longClickX, longClickY);
    point.offset(-viewRect.left, -viewRect.top);
    ObjectInfo oi = epubDocument.getObjectInfo(point, false);
    if (oi != null) {
      selectionHref = oi.getContent();
      int type = oi.getType();
      // Type 0 is ignored. Types 2 and 4 open the image viewer (request code 2) only when a
      // reference string is present. Any other type starts a selection unless TTS is playing.
      if (type != 0) {
        if (type != 2 && type != 4) {
          // any other object starts a text selection
          if (ttsPlayer.isPlaying()) {
            BookPlayer.showToast(this, getString(R.string.do_not_have_scrap_while_listening), Toast.LENGTH_SHORT);
          } else {
            drawSelection(v, oi);
          }
        } else if (oi.getRefString() != null) {
          Intent intent = new Intent(this, ImageViewerActivity.class);
          intent.putExtra("imageName", oi.getRefString());
          startActivityForResult(intent, 2);
        }
      }
    }
  }

  private void prev() {
    if (epubDocument != null && !isPending) {
      if (!epubDocument.isMorePrev()) {
        if (serial != null) {
          if (hasPrevSerial()) {
            startPrevSerial();
          } else {
            openBuyActivity(0);
          }
        } else if (series != null) {
          if (hasPrevSeries()) {
            startPrevSeries();
          } else {
            // At the start of the first book of a series, a purchase is offered only for service
            // type 8. Otherwise only a toast is shown.
            if (book.getService_type() == 8) {
              openBuyActivity(0);
            } else {
              BookPlayer.showToast(this, getString(R.string.firstPage), Toast.LENGTH_SHORT);
            }
          }
        } else {
          BookPlayer.showToast(this, getString(R.string.firstPage), Toast.LENGTH_SHORT);
        }
      } else {
        // While the neighbouring content is still loading, isPending blocks further page turns
        // until the page-turn animation clears it. drawFlag 2 marks a backward turn and 3 a
        // forward one.
        if (epubDocument.isPrevLoadingWait()) {
          isPending = true;
          drawFlag = 2;
          loadingPrevContent();
        } else {
          drawFlag = 2;
          epubDocument.prevPage();
        }
      }
    }
  }

  private void next() {
    if (epubDocument != null && !isPending) {
      if (!epubDocument.isMoreNext()) {
        if (serial != null) {
          if (hasNextSerial()) {
            startNextSerial();
          } else {
            openBuyActivity(1);
          }
        } else if (series != null) {
          if (hasNextSeries()) {
            startNextSeries();
          } else {
            // At the end of a series, the review screen is shown unless the book is service type 8
            // and the series is not type 5. In that case the purchase screen opens instead.
            if (series.getService_type() == 5
                || book.getService_type() != 8) {
              moveReviewActivity();
            } else {
              openBuyActivity(1);
            }
          }
        } else {
          moveReviewActivity();
          ttsPlayer.setTTSNextBookDefault(false);
        }
      } else {
        if (epubDocument.isNextLoadingWait()) {
          isPending = true;
          drawFlag = 3;
          loadingNextContent();
        } else {
          drawFlag = 3;
          epubDocument.nextPage();
        }
      }
    }
  }

  private void prevBook() {
    if (epubDocument != null && !isPending) {
      if (serial != null) {
        if (hasPrevSerial()) {
          startPrevSerial();
        } else {
          openBuyActivity(0);
        }
      } else if (series != null) {
        if (hasPrevSeries()) {
          startPrevSeries();
        } else {
          if (book.getService_type() == 8) {
            openBuyActivity(0);
          }
        }
      }
    }
  }

  private void nextBook() {
    if (epubDocument != null && !isPending) {
      if (serial != null) {
        if (hasNextSerial()) {
          startNextSerial();
        } else {
          openBuyActivity(1);
        }
      } else if (series != null) {
        if (hasNextSeries()) {
          startNextSeries();
        } else {
          // Nothing happens here. Only the case handled in the else branch opens the purchase
          // screen.
          if (series.getService_type() == 5
              || book.getService_type() != 8) {
          } else {
            // 모두보기가 아닌것중 시리지의 마지막인 경우
            openBuyActivity(1);
          }
        }
      }
    }
  }

  private void loadingPrevContent() {
    pageView.removeView(next);
    loadingGif.setVisibility(View.VISIBLE);
    epubDocument.prevPage();
  }

  /**
   * The spare page layout is removed and the progress indicator shown before the page is
   * requested.
   */
  private void loadingNextContent() {
    pageView.removeView(next);
    loadingGif.setVisibility(View.VISIBLE);
    epubDocument.nextPage();
  }

  /**
   * nextOrPrev 1 means a forward turn. Only forward turns check TTS continuation and carry an
   * unfinished selection onto the new page.
   */
  private void animation(int nextOrPrev) {
    Animation animation = null;

    NextPageEffect effect = pref.getNextPageEffect();
    switch (effect) {
      case SPLASH_APPEAR:
        next.setVisibility(View.VISIBLE);
        animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            // The old page is removed and the two layouts are swapped, so the outgoing one becomes
            // the buffer for the next turn. isPending is cleared only after this swap.
            pageView.removeView(curr);

            RelativeLayout cur = curr;
            curr = next;
            next = cur;

            EpubView civ = currIv;
            currIv = nextIv;
            nextIv = civ;

            isPending = false;
            if (nextOrPrev == 1) {
              ttsNextFilePlayChecking();
              if (prevSelectionStart != -1) {
                drawContinueSelection(currIv);
              }
            }
          }

          public void onAnimationRepeat(Animation animation) {
          }

          public void onAnimationStart(Animation animation) {
          }
        });
        next.startAnimation(animation);
        break;
      case SLIDE:
        next.setVisibility(View.VISIBLE);
        if (nextOrPrev == 1) {
          animation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        } else {
          animation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            pageView.removeView(curr);

            RelativeLayout cur = curr;
            curr = next;
            next = cur;

            EpubView civ = currIv;
            currIv = nextIv;
            nextIv = civ;

            isPending = false;
            if (nextOrPrev == 1) {
              ttsNextFilePlayChecking();
              if (prevSelectionStart != -1) {
                drawContinueSelection(currIv);
              }
            }
          }

          public void onAnimationRepeat(Animation animation) {
          }

          public void onAnimationStart(Animation animation) {
          }
        });
        next.startAnimation(animation);
        break;
      default:
        next.setVisibility(View.VISIBLE);
        pageView.removeView(curr);

        RelativeLayout cur = curr;
        curr = next;
        next = cur;

        EpubView civ = currIv;
        currIv = nextIv;
        nextIv = civ;

        isPending = false;
        if (nextOrPrev == 1) {
          ttsNextFilePlayChecking();
          if (prevSelectionStart != -1) {
            drawContinueSelection(currIv);
          }
        }
        break;
    }
    // Shown after the last page of the loaded content when continuous viewing is enabled.
    if (!epubDocument.isMoreNext() && enableViewNext) {
      BookPlayer.showToast(this, getString(R.string.enable_continues_view), Toast.LENGTH_LONG);
    }
  }

  private void saveLastRead() throws SQLException {
    // Reading position is not saved for the "free" user.
    if (book != null && !"free".equals(book.getUser_num())) {
      // The field is read once so the null check and the later use see the same document.
      EpubDocument epubDocument = this.epubDocument;
      if (epubDocument != null) {
        String contentName = epubDocument.getContentName();
        if (contentName != null) {
          saveLastRead(contentName);
        }
      }
    }
  }

  private void saveLastRead(String href) throws SQLException {
    String book_num = epubDocument.getBookNum();
    String split_num = epubDocument.getSplitNum();
    String file_type = epubDocument.getFileType();

    ReadInfoDTO last = mylibraryManager.getLastReadInfo(book_num, split_num, file_type);
    String currStartTime = BookPlayer.dateString(new Date());
    String markProgress = findBookmarkProgress();

    // With no stored row a new one is inserted, otherwise the row is updated. Either way it is
    // marked not uploaded before the upload is started.
    if (last == null) {
      last = new ReadInfoDTO();
      last.setBook_num(book_num);
      last.setSplit_num(split_num);
      last.setFile_type(file_type);
      last.setContent(href);
      last.setMark_position(epubDocument.getObjectIndex());
      last.setMark_time(currStartTime);
      last.setMark_progress(markProgress);
      last.setUploaded(false);
      last.setDeleted(false);
      mylibraryManager.insertLastReadInfo(last);
      BookPlayer.uploadReadInfo(book, last.getId());
    } else {
      last.setContent(href);
      last.setMark_position(epubDocument.getObjectIndex());
      last.setMark_time(currStartTime);
      last.setMark_progress(markProgress);
      last.setUploaded(false);
      last.setDeleted(false);
      mylibraryManager.updateLastRead(last);
      BookPlayer.uploadReadInfo(book, last.getId());
    }
    saveCurrentBookLastReadTime(currStartTime, markProgress);
  }

  /**
   * 마지막으로 읽은 북마크 진도를 계산한다.
   */
  private String findBookmarkProgress() {
    // currentPage holds the total page count and currentPagePosition the current page index.
    // Either may be -1, meaning unknown, which leaves the progress at "0".
    int currentPage = epubDocument.getTotalPageCount();
    int currentPagePosition = epubDocument.getTotalPageNum();

    String markProgress = "0";

    if (currentPagePosition != -1 && currentPage != -1) {
      // The index is counted from zero, so it is shifted before the percentage is taken. Index 9
      // of 200 pages is passed as page 10.
      currentPagePosition++;
      int percentage = BookPlayer.amendBookPercentage(currentPagePosition, currentPage);
      markProgress = String.valueOf(percentage);
    }
    return markProgress;
  }

  /**
   * A serial takes priority over a series. The download row is updated whenever a book is present.
   */
  public void saveCurrentBookLastReadTime(String currTime, String read_progress) {
    if (book != null) {
      book.setLast_read_time(currTime);
      if (serial != null) {
        serial.setLast_read_time(currTime);
        serial.setRead_progress(read_progress);
        mylibraryManager.updateSerialLastReadTimeAndReadProgress(serial);
        mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
      } else if (series != null) {
        series.setLast_read_time(currTime);
        series.setRead_progress(read_progress);
        mylibraryManager.updateSeriesLastReadTimeAndReadProgress(series);
        mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
      } else {
        book.setLast_read_time(currTime);
        book.setRead_progress(read_progress);
        mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
      }
    }
  }

  private void changeScreenBrightness(int totalValue, int variableValue) {
    if (pref.isAutoBrithness()) {
      return;
    }
    if (!pref.isViewBrightControlOnTouch()
        || isScrollView()) {
      return;
    }
    Window window = getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    float currentValue = pref.getScreenBrightness();

    // The drag is applied as a fraction of the total range and clamped to 0.08–1. For example, 0.5
    // plus a drag of -100 over 1000 gives 0.4, and any result under 0.08 stays 0.08.
    float brightness = Math.max(0.08f, Math.min(1,
        (currentValue + (float) variableValue / totalValue)));
    // The window is never set below 0.1. Between 0.08 and 0.1 a black overlay darkens the screen
    // further. The integer step is 8 or 9, so the overlay alpha is (13-8)*16=80 or (13-9)*16=64.
    if (brightness < 0.1f) {
      background.setVisibility(View.VISIBLE);
      int alpha = (int) (brightness * 100);
      background.setBackgroundColor(Color.argb((13 - alpha) * 16, 0, 0, 0));
      lp.screenBrightness = 0.1f;
    } else {
      lp.screenBrightness = brightness;
      background.setVisibility(View.INVISIBLE);
    }
    pref.setScreenBrightness(brightness);
    pref.save();
    window.setAttributes(lp);
  }

  private void changeScreenBrightness(float brightness) {
    Window window = getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    // -1 fails this test and falls to the else branch, which hands -1 to the window. The platform
    // reads that as "no override", so the system brightness is used.
    if (brightness > -1 && brightness < 0.1f) {
      background.setVisibility(View.VISIBLE);
      int alpha = (int) (brightness * 100);
      background.setBackgroundColor(Color.argb((13 - alpha) * 16, 0, 0, 0));
      lp.screenBrightness = 0.1f;
    } else {
      lp.screenBrightness = brightness;
      background.setVisibility(View.INVISIBLE);
    }
    window.setAttributes(lp);
  }

  /**
   * 데이터 화면에 다시 표시하기~
   */
  private void refresh() {
    // Any Throwable during redraw stops the viewer through errorStop instead of propagating.
    try {
      if (isScrollView()) {
        mContentView.invalidate();
        drawScrollBookmark();
      } else {
        drawBookmark(curr);
        currIv.invalidate();
      }
    } catch (Throwable e) {
      e.printStackTrace();
      errorStop(e);
    }
  }

  /**
   * Returns false when the intent cannot be started, for example when no app handles the URI.
   */
  private boolean runOtherIntent(String externalAddress) {
    final Uri uri = Uri.parse(externalAddress);
    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
      this.startActivity(intent);
      return true;
    } catch (Throwable e) {
      System.out.println("인식할 수 없는 Intent(\"" + externalAddress + "\") 입니다. ");
      return false;
    }
  }

  private void openLinkDialog(final String ref) {
    new SafeAlertDialog(this)
        .setTitle(getString(R.string.move_to_page))
        .setMessage(getString(R.string.do_you_want_move_to_link_page))
        .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm),
            (dialog, which) -> openLinkHref(ref))
        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
        }).show();
  }
}
