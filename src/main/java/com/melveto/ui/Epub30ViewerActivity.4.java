package com.melveto.ui;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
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
import java.sql.SQLException;

public class Epub30ViewerActivity extends AppCompatActivity implements TTSController, EpubChangedListener {
	private EpubDocument epubDocument;
	private boolean isPending = false;
	private PowerManager.WakeLock wakeLock;
	private EpubSurfaceView mContentView;
	private View booknavi_ltr, booknavi_rtl, booknavi_ttb, booknavi_scroll;
	private RelativeLayout next;
	private Bundle searchBundle;
	private Preference pref;
	private DownloadDTO book = null;
	private MyLibraryManager mylibraryManager;
	private ImageView bookmarkScroll;
	private int point = 2;

	private TTSPlayer ttsPlayer = null;
	private boolean enableViewPrev = false;
	private boolean enableViewNext = false;

	private Drawable selectionStartBtn, selectionEndBtn, currClick;
	private int selectionStartBtnMargin, selectionEndBtnMargin;

	private Rect selectionStartRect, selectionEndRect, selectionStartBtnRect, selectionEndBtnRect;
	private float scrapScrollTopRange, scrapScrollBottomRange;

	private int touchSlop;
	private boolean isScheduledFastScrap;
	private long prevSelectionStart = -1L;

	private int naviX;
	private int naviY;
	private String selectionHref;
	private int linkX;
	private int linkY;
	private String linkHref;
	private int longClickX;
	private int longClickY;
	private int brightY;

	private Rect canvasRect;
	private Rect viewRect;
	private EpubView currIv;
	private int state = 0;
	private Rect naviMenuRectLR, naviMenuRectTB;
	private boolean isChangingBrightness;
	private SerialSplitDTO serial = null;
	private SeriesDTO series = null;

	/**
	 * Saves the reading position before the book is closed, so it is read from the still-open
	 * document. A failed save is only logged, so closing, stopping speech and finishing still
	 * happen.
	 */
	private synchronized void shutdown(String url) {
		try {
			saveLastRead();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		closeBook();

		if (ttsPlayer != null && !ttsPlayer.isStopped()) {
			ttsPlayer.stop(true);
		}

		// A non-null url reopens the bookshelf with that url; with null the activity just
		// finishes.
		if (url != null) {
			Intent intent;
			intent = new Intent(this, BookShelfActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}

		finish();
	}

	private void changeToWakeMode(boolean lock) {
		// Newer platforms keep the screen on with a window flag. Older ones use a wake lock that
		// is created at most once and released and nulled on unlock, so repeated calls never stack
		// locks.
		if (BookPlayer.hasHoneycombMR2()) {
			if (lock)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			if (wakeLock == null && lock) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "digitallibrary:wakelock");
				wakeLock.acquire();
			}

			if (!lock && wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	private void onClickBookNaviInfo() {
		epubDocument.setFirstOpen(false);
		booknavi_ltr.setVisibility(View.GONE);
		booknavi_rtl.setVisibility(View.GONE);
		booknavi_ttb.setVisibility(View.GONE);
		booknavi_scroll.setVisibility(View.GONE);
	}

	private void deleteBookmark() {
		String contentName = epubDocument.getContentName();
		String bookNum = epubDocument.getBookNum();
		String splitNum = epubDocument.getSplitNum();
		String fileType = epubDocument.getFileType();

		ReadInfoDTO readInfoDTO = new ReadInfoDTO();
		readInfoDTO.setBook_num(bookNum);
		readInfoDTO.setSplit_num(splitNum);
		readInfoDTO.setFile_type(fileType);
		readInfoDTO.setMark_position(epubDocument.getObjectIndex());
		readInfoDTO.setContent(contentName);

		readInfoDTO = mylibraryManager.selectBookmark(readInfoDTO);

		// A bookmark that was never uploaded is deleted locally. An uploaded one is only flagged
		// deleted and then uploaded, so the deletion also reaches the server copy.
		if (readInfoDTO != null) {
			if (!readInfoDTO.isUploaded()) {
				mylibraryManager.deleteReadInfo(readInfoDTO);
			} else {
				readInfoDTO.setDeleted(true);
				mylibraryManager.updateReadInfoDeleted(readInfoDTO);
				BookPlayer.uploadReadInfo(book, readInfoDTO.getId());
			}
		}
	}

	private void drawBookmark(RelativeLayout pageView) {
		View bookmark = pageView.findViewById(R.id.bookmarkBig);
		if (bookmark == null)
			return;

		bookmarkScroll.setVisibility(View.GONE);

		boolean isContentBookmark = findBookmark() != null;
		if (isContentBookmark) {
			bookmark.setVisibility(View.VISIBLE);
		} else {
			bookmark.setVisibility(View.INVISIBLE);
		}
	}

	private void drawScrollBookmark() {
		boolean isContentBookmark = findBookmark() != null;
		if (isContentBookmark) {
			bookmarkScroll.bringToFront();
			bookmarkScroll.setVisibility(View.VISIBLE);
		} else {
			bookmarkScroll.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null with no open document or no content name; otherwise it looks up a bookmark for
	 * the current object range.
	 */
	private ReadInfoDTO findBookmark() {
		if (epubDocument == null)
			return null;
		String contentName = epubDocument.getContentName();
		if (contentName == null)
			return null;
		String bookNum = epubDocument.getBookNum();
		String splitNum = epubDocument.getSplitNum();
		String fileType = epubDocument.getFileType();

		ReadInfoDTO readInfoDTO = new ReadInfoDTO();
		readInfoDTO.setBook_num(bookNum);
		readInfoDTO.setSplit_num(splitNum);
		readInfoDTO.setFile_type(fileType);
		readInfoDTO.setContent(contentName);
		long objectIndex = epubDocument.getObjectIndex();
		long objectCount = epubDocument.getObjectCount();
		readInfoDTO.setMark_position(objectIndex);
		readInfoDTO.setMark_position_end(objectCount);
		return mylibraryManager.selectBookmark(readInfoDTO);
	}

	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	/**
	 * -1 in a coordinate skips that axis. A tap needs both axes strictly within touchSlop. A
	 * scroll needs more than 3 × touchSlop on either axis, and a brightness drag more than 8 ×
	 * touchSlop. For example, with touchSlop 8 these are 24 px and 64 px. An unknown movement
	 * gives false.
	 */
	private boolean defineMovement(int downX, int downY, int moveX, int moveY, int movement) {
		boolean result = false;
		switch (movement) {
			case 1:// tap
				if (downX != -1 && downY != -1 && moveX != -1 && moveY != -1 && (Math.abs(downX - moveX) < touchSlop && Math.abs(downY - moveY) < touchSlop))
					result = true;
				else
					result = false;
				break;
			case 2:// scroll
				if ((downX != -1 && moveX != -1 && Math.abs(downX - moveX) > touchSlop * 3) || (downY != -1 && moveY != -1 && Math.abs(downY - moveY) > touchSlop * 3))
					result = true;
				else
					result = false;
				break;
			case 3:// brightness bar
				if ((downX != -1 && moveX != -1 && Math.abs(downX - moveX) > touchSlop * 8) || (downY != -1 && moveY != -1 && Math.abs(downY - moveY) > touchSlop * 8))
					result = true;
				else
					result = false;
		}
		return result;
	}

	/**
	 * The event is never consumed here except when no document is open.
	 */
	private boolean onPageTouchMode(MotionEvent event) {
		if (isPending)
			return false;

		if (epubDocument == null)
			return true;

		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				onTouchDownPageMode(x, y);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUpPageMode(x);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMovePageMode(x, y);
				break;
		}
		return false;
	}

	private void onTouchDownPageMode(int x, int y) {
		if (isOpendFootnote())
			return;

		// Zones are set only when the touch is not on a link object. With directions 0 and 1: 1 is
		// left of the menu column, 2 is inside it and 3 is right of it. With direction 2: 5 is
		// above the menu band, 2 is inside it and 6 is below it.
		if (!checkLinkObject(x, y)) {
			switch (pref.getPageDirection()) {
				case 0:
				case 1:
					if (naviMenuRectLR != null) {
						if (x < naviMenuRectLR.left) {
							point = 1;
						} else if (naviMenuRectLR.contains(x, 0)) {
							point = 2;
							brightY = y;
						} else {
							point = 3;
						}
					}
					break;
				case 2:
					if (naviMenuRectTB != null) {
						if (y < naviMenuRectTB.top) {
							point = 5;
						} else if (naviMenuRectTB.contains(0, y)) {
							point = 2;
						} else {
							point = 6;
						}
					}
					if (naviMenuRectLR.contains(x, 0)) {
						brightY = y;
					}
					break;
			}
		}
	}

	private void onTouchMovePageMode(int x, int y) {
		// Point 8 forwards the move to the document in view-relative coordinates. The last
		// position is kept for the touch-up.
		if (point == 8) {
			Point p = new Point(x, y);
			p.offset(-viewRect.left, -viewRect.top);
			epubDocument.touchMove(p);
			linkX = x;
			linkY = y;
		}

		// Leaving the tap slop turns the gesture into a drag: point 0 stops the touch-up acting as
		// a tap, and a zero longClickX stops a later long click from selecting.
		if (!defineMovement(naviX, naviY, x, y, 1)) { // moved beyond the tap slop
			point = 0;
			longClickX = 0;
			longClickY = 0;

			if (naviMenuRectLR == null)
				return;

			// Brightness changes start only after an 8 × touchSlop vertical drag from the recorded
			// start. After that, every move applies its delta, and brightY is updated so the
			// deltas add up step by step.
			if (!isChangingBrightness) {
				if (brightY == 0 || !defineMovement(-1, brightY, -1, y, 3))
					return;
			}
			isChangingBrightness = true;
			changeScreenBrightness(canvasRect.height(), brightY - y);
			brightY = y;
		}

	}

	private void onTouchUpPageMode(int x) {
		// While a footnote is open, any touch-up only closes it.
		if (isOpendFootnote()) {
			closeFootnote();
			return;
		}

		if (point == 8) {
			// The up event uses the last move's y (linkY), not the up event's own y.
			Point p = new Point(x, linkY);
			p.offset(-viewRect.left, -viewRect.top);
			epubDocument.touchUp(p);
		}

		if (checkHighlighterOrMemo()) {
			refresh();
			return;
		}

		switch (point) {
			case 1:
				// Direction 1 reverses the side zones: a left tap goes forward and a right tap
				// goes back.
				switch (pref.getPageDirection()) {
					case 0:
						ifEnablePrev();
						break;
					case 1:
						ifEnableNext();
						break;
				}
				break;
			case 3:
				switch (pref.getPageDirection()) {
					case 0:
						ifEnableNext();
						break;
					case 1:
						ifEnablePrev();
						break;
				}
				break;
			case 2:
				Intent intent = new Intent(this, EpubMenuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("book", book);
				intent.putExtra("series", series);
				intent.putExtra("serial", serial);
				intent.putExtra("search", searchBundle);
				intent.putExtra("enableViewPrev", enableViewPrev);
				intent.putExtra("enableViewNext", enableViewNext);
				startActivityForResult(intent, 2);
				overridePendingTransition(R.anim.push_left_in, 0);
				break;
			case 4:
				openLinkDialog(linkHref);
				linkX = 0;
				linkY = 0;
				linkHref = null;
				break;
			case 5:
				ifEnablePrev();
				break;
			case 6:
				ifEnableNext();
				break;
			case 7:
				openFootnote();
				linkX = 0;
				linkY = 0;
				linkHref = null;
				break;
			default:
				// naviX is -1 after a long click, so that gesture never turns a page.
				if (naviX == -1) {
					break;
				}
				if (isChangingBrightness) {
					break;
				}
				if (!defineMovement(naviX, -1, x, -1, 2)) {
					break;
				}
				// A rightward swipe (x grew) goes back in directions 0 and 2 and forward in
				// direction 1.
				if ((naviX - x) < 0) {
					switch (pref.getPageDirection()) {
						case 0:
						case 2:
							ifEnablePrev();
							break;
						case 1:
							ifEnableNext();
							break;
					}
				} else {
					switch (pref.getPageDirection()) {
						case 0:
						case 2:
							ifEnableNext();
							break;
						case 1:
							ifEnablePrev();
							break;
					}
				}
				break;
		}
	}

	/**
	 * Page turns are refused while text-to-speech is playing.
	 */
	private void ifEnablePrev() {
		if (!ttsPlayer.isPlaying()) {
			prev();
		} else {
			BookPlayer.showToast(this, getString(R.string.listen_mode_do_not_move), Toast.LENGTH_SHORT);
		}
	}

	private void ifEnableNext() {
		if (!ttsPlayer.isPlaying()) {
			next();
		} else {
			BookPlayer.showToast(this, getString(R.string.listen_mode_do_not_move), Toast.LENGTH_SHORT);
		}
	}

	private boolean onTouchEventInScrap(View v, MotionEvent event) {
		if (epubDocument == null)
			return true;

		int x = (int) event.getX();
		int y = (int) event.getY();

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (selectionEndBtnRect != null && selectionEndBtnRect.contains(x, y)) {
					currClick = selectionEndBtn;
					// Keeps the distance between the finger and the selection edge, plus 10 dp, so
					// the handle does not jump under the finger.
					selectionEndBtnMargin = y - selectionEndRect.bottom + dpToPx(10);
					clearScrapMenu();
				} else if (selectionStartBtnRect != null && selectionStartBtnRect.contains(x, y)) {
					currClick = selectionStartBtn;
					selectionStartBtnMargin = y - selectionStartRect.bottom + dpToPx(10);
					clearScrapMenu();
				} else {
					// Touches outside both handles are consumed here without starting a handle
					// drag.
					currClick = null;
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (currClick != null) {
					int scrollDistance = 0;
					int scrollOffset = dpToPx(20);
					if (currClick == selectionStartBtn) {
						int btnY = y - selectionStartBtnMargin;
						if (v == mContentView) {
							// A finger in the top or bottom range scrolls the content by 20 dp.
							// Scrolling stops at the view edges, and when no previous object
							// (start handle) or next object (end handle) remains in the content.
							if (y < scrapScrollTopRange) {
								Point p = new Point(x, btnY);
								p.offset(-viewRect.left, -viewRect.top);

								if (selectionStartBtnRect.bottom + scrollOffset > viewRect.height() || !epubDocument.hasPreviousObjectInContent(p)) {
									return false;
								}

								scrollDistance = -scrollOffset;
								forceScroll(scrollDistance);
							} else if (y > scrapScrollBottomRange) {
								if (selectionStartRect.top - scrollOffset < 0) {
									return false;
								}

								scrollDistance = scrollOffset;
								forceScroll(scrollDistance);
							}
						}
						moveSelectionBtn(v, 0, x, btnY, scrollDistance);
						// Adds the scroll distance so the magnifier follows the text that just
						// scrolled.
						drawMagnifierView(x, btnY + scrollDistance);
					} else if (currClick == selectionEndBtn) {
						int btnY = y - selectionEndBtnMargin;
						if (v == mContentView) {
							if (y < scrapScrollTopRange) {
								if (selectionEndBtnRect.bottom + scrollOffset > viewRect.height()) {
									return false;
								}

								scrollDistance = -scrollOffset;
								forceScroll(scrollDistance);
							} else if (y > scrapScrollBottomRange) {
								Point p = new Point(x, btnY);
								p.offset(-viewRect.left, -viewRect.top);

								if (selectionEndRect.top - scrollOffset < 0 || !epubDocument.hasNextObjectInContent(p)) {
									return false;
								}

								scrollDistance = scrollOffset;
								forceScroll(scrollDistance);
							}
						}
						moveSelectionBtn(v, 1, x, btnY, scrollDistance);
						drawMagnifierView(x, btnY + scrollDistance);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (currClick != null) {
					removeMagnifierView();

					if (currClick == selectionStartBtn || currClick == selectionEndBtn) {
						if (currClick == selectionStartBtn) {
							// Only the scrolling content view needs the out-of-bounds check before
							// the handle is committed.
							if (v == mContentView) {
								checkOutBoundScrapRect(v, 0);
							}
							endSelectionBtn(v, selectionStartBtnRect);
						} else {
							if (v == mContentView) {
								checkOutBoundScrapRect(v, 1);
							}
							endSelectionBtn(v, selectionEndBtnRect);
						}
						if (v == mContentView) {
							mContentView.invalidate();
						} else {
							currIv.invalidate();
						}
					}
				} else {
					// A release with no handle drag commits any pending fast scrap. The selection
					// is then cleared and prevSelectionStart is reset to -1.
					if(isScheduledFastScrap ){
						// scrap type 1 for the underline pen color, 0 otherwise
						addScrap(pref.getHighlighterPenColor() == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE ? 1 : 0, pref.getHighlighterPenColor());
						isScheduledFastScrap = false;
					}
					clearScrapAll();
					prevSelectionStart = -1;
				}
				currClick = null;
				break;
		}
		return false;
	}

	/**
	 * The selection rects move opposite to the scroll so they stay over the same text.
	 */
	private void forceScroll(int scrollDistance) {
		selectionStartRect.offset(0, -scrollDistance);
		selectionEndRect.offset(0, -scrollDistance);
		mContentView.onScroll(0, scrollDistance);
	}

	private boolean onLongClickEvent() {
		// Reset before the pending check, so the following touch-up acts as neither tap nor swipe.
		point = 0;
		naviX = -1;

		if (isPending)
			return false;

		if (epubDocument == null)
			return true;

		if (state == 0) {
			// long click on document
			if (longClickX != 0 && !isOpendFootnote()) {
				Point p = new Point(longClickX, longClickY);
				p.offset(-viewRect.left, -viewRect.top);
				ObjectInfo objectInfo = epubDocument.getObjectInfo(p, false);
				if (objectInfo != null) {
					selectionHref = objectInfo.getContent();

					switch (objectInfo.getType()) {
						case 0:
							break;
						// Image-like objects (types 2 and 4) open the image viewer when they have
						// a reference. Types other than 0, 2 and 4 start a fast highlight unless
						// speech is playing.
						case 2:
						case 4:
							if (objectInfo.getRefString() != null) {
								Intent intent = new Intent(this, ImageViewerActivity.class);
								intent.putExtra("imageName", objectInfo.getRefString());
								startActivityForResult(intent, 2);
								return true;
							}
							break;
						default:
							if (ttsPlayer.isPlaying()) {
								BookPlayer.showToast(Epub30ViewerActivity.this, getString(R.string.do_not_have_scrap_while_listening), Toast.LENGTH_SHORT);
							} else {
								fastHighlightPen(objectInfo);
							}
							return true;
					}
				}
				return false;
			}
		}
		return true;
	}

}
