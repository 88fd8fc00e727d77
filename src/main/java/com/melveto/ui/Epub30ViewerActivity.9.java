package com.melveto.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubChangedListener;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.SentenceText;
import com.melveto.hyoyeon.job.B2COrder;
import com.melveto.hyoyeon.manage.DownloadLastReadInfo;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.tts.TTSController;
import com.melveto.tts.TTSPlayer;
import com.melveto.widget.EpubSurfaceView;
import com.melveto.widget.EpubView;
import com.melveto.widget.SafeAlertDialog;
import java.text.ParseException;

public class Epub30ViewerActivity extends AppCompatActivity implements TTSController, EpubChangedListener {

	private EpubView currIv;
	private EpubView nextIv;
	private EpubDocument epubDocument;
	private MyLibraryManager mylibraryManager;

	private DownloadDTO book;
	private SerialSplitDTO serial = null;
	private SeriesDTO series = null;
	private boolean isPending = false;

	private TTSPlayer ttsPlayer = null;

	private boolean enableViewPrev = false;
	private boolean enableViewNext = false;
	private boolean checkAddInfoLayout;

	private boolean isOpenedOrderActivity = false;

	private Preference pref;

	private Bundle searchBundle;

	private int naviX;
	private int naviY;

	private int point = 2;
	private int state = 0;
	private int linkX = 0;
	private int linkY = 0;
	private String linkHref = null;

	private EpubSurfaceView mContentView;

	private boolean isScrolling = false;

	private Rect viewRect;
	private Rect canvasRect;
	private Rect naviMenuRectLR;

	private ProgressBar loadingGif;

	private ContinuousOrderCheckHelperImpl continueCheck;

	private RelativeLayout pageView;
	private FrameLayout addInfo;

	private int longClickX;
	private int longClickY;

	private void checkFileUpdate() {
		// Books with service type 3 never get a file update check.
		if(book.getService_type() == 3){
			return;
		}

		BookFileUpdateCheckHelper.check(new BookFileUpdateCheckHelper.ResultCallback() {
			@Override
			public void onCheckResult(boolean hasFileUpdate) {
				if(hasFileUpdate){
					// Confirming downloads the updated file in another screen and closes this
					// viewer; cancelling keeps reading the current file.
					new SafeAlertDialog(Epub30ViewerActivity.this).setMessage("책 파일 내 수정된 사항이 있습니다.\n수정된 파일을 다운로드하시겠습니까?").setPositiveButton("확인", (di, which) -> {
						Intent intent = new Intent(Epub30ViewerActivity.this, CheckForBookFileUpdateActivity.class);
						intent.putExtra("book", book);
						intent.putExtra("series", series);
						intent.putExtra("serial", serial);
						startActivity(intent);
						finish();
					}).setNegativeButton("취소", (di, which) -> {

					}).show();
				}
			}
		}, book, series, serial);
	}

	private boolean checkChangedPageView(){
		if (pref.getEpubPageView() != epubDocument.getPageView() || checkAddInfoLayout) {
			if (isScrollView()) {
				setScrollMode();
				mContentView.setSurfaceRenderer(epubDocument);
			} else {
				setPageMode();
				currIv.setSurfaceRenderer(epubDocument);
				nextIv.setSurfaceRenderer(epubDocument);
			}

			viewRect = BookPlayer.getInstance().makeViewRect(this, true);
			canvasRect = new Rect(0, 0, BookPlayer.SCREEN_SIZE.x,
					BookPlayer.SCREEN_SIZE.y);

			if (isScrollView()) {
				// In scroll mode the view keeps its left and right margins but spans the full
				// screen height from the top.
				viewRect = new Rect(viewRect.left, 0, viewRect.right,
						BookPlayer.SCREEN_SIZE.y);
				mContentView.setViewRect(viewRect);
			}

			checkAddInfoLayout();

			int viewType = pref.getEpubPageView();
			if(BookPlayer.isTablet()){
				// On a tablet in portrait, a two-page preference falls back to view type 0, so the
				// document is laid out as single pages.
				if(isTwoPageView() && BookPlayer.getOrientation(this) != Configuration.ORIENTATION_LANDSCAPE){
					viewType = 0;
				}
			}

			// The costly `changeSize` and reload run only when the view type or view size really
			// changed. Otherwise only the extra info view is redrawn, if it is showing.
			if (viewType != epubDocument.getPageView()
					|| viewRect.width() != epubDocument.getViewRect().width()
					|| viewRect.height() != epubDocument.getViewRect().height()) {
				epubDocument.changeSize(viewType, canvasRect,
						viewRect,
						pref.getCenterMargin(), BookPlayer.SCREEN_SIZE.y);
				backgroundLoading();
			} else if (addInfo.getVisibility() == View.VISIBLE){
				changeAddInfoView(true);
			}
			return true;
		}
		return false;
	}

	private void setPageMode(){
		// The scroll surface is paused before it is hidden, so page mode never leaves it running.
		scrollViewOnPause();
		mContentView.setVisibility(View.GONE);
		pageView.setVisibility(View.VISIBLE);
	}

	private void setScrollMode(){
		pageView.setVisibility(View.GONE);
		mContentView.setVisibility(View.VISIBLE);
	}

	private void scrollViewOnPause(){
		if (isScrollView()) {
			mContentView.onPause();
		}
	}

	private boolean onScrollTouchMode(MotionEvent event) {
		// While a purchase check is pending, touches are ignored and not consumed. Without a
		// document they are consumed.
		if (isPending) {
			return false;
		}

		if (epubDocument == null) {
			return true;
		}

		// A touch that lands while a fling is still running, or that stops one, is treated as part
		// of a scroll, so its release does not act as a tap. State 3 is excluded.
		if(state != 3 && (!mContentView.isFinished() || mContentView.forceFinished())) {
			isScrolling = true;
		}

		int x = (int)event.getX();
		int y = (int)event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				onTouchDownScrollMode(x, y);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUpScrollMode();
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMoveScrollMode(x, y);
				break;
		}
		return false;
	}

	private void onTouchDownScrollMode(int x, int y){
		if (isOpendFootnote()) {
			return;
		}

		// A press that is not on a link sets the tap zone: 1 left of the menu strip, 2 inside it,
		// 3 to its right. Only x is tested, at y 0.
		if (!checkLinkObject(x,y) && naviMenuRectLR != null) {
			if (x < naviMenuRectLR.left) {
				point = 1;
			} else if (naviMenuRectLR.contains(x, 0)) {
				point = 2;
			} else {
				point = 3;
			}
		}
	}

	private void onTouchMoveScrollMode(int x, int y){
		mContentView.onMove( x, y);
		// Moving past the threshold cancels both the tap and any long press.
		if(!defineMovement(naviX, naviY, x, y, 1)){
			point = 0;
			longClickX = 0;
			longClickY = 0;
		}
	}

	private void onTouchUpScrollMode(){

		// The scroller always gets the release first, even when the tap is then used for something
		// else.
		mContentView.onUp();

		// While a footnote is open, any tap just closes it.
		if (isOpendFootnote()) {
			closeFootnote();
			return;
		}

		// A release that ends a scroll or fling only clears the flag and triggers nothing.
		if(isScrolling){
			isScrolling = false;
			return;
		}
		if(checkHighlighterOrMemo()){
			refresh();
			return;
		}

		// Zones 4 and 7 clear the stored link after use so it cannot fire twice. Zones 0, 1 and 3
		// do nothing here.
		switch (point) {
			case 4:
				openLinkDialog(linkHref);
				linkX = 0;
				linkY = 0;
				linkHref = null;
				break;
			case 7:
				openFootnote();
				linkX = 0;
				linkY = 0;
				linkHref = null;
				break;
			case 2:
				Intent intent = new Intent(this, EpubMenuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("book", book);
				intent.putExtra("series", series);
				intent.putExtra("serial", serial);
				intent.putExtra("search", searchBundle);
				intent.putExtra("enableViewPrev", enableViewPrev);
				intent.putExtra("enableViewNext", enableViewNext);
				startActivityForResult(intent, 2);
				overridePendingTransition(R.anim.push_left_in, 0);
				break;
		}
	}

	@Override
	public void onSentencePaused(SentenceText sentence) {

	}

	@Override
	public void onSentenceResumed(SentenceText sentence) {

	}

	private void openFootnote(){
		epubDocument.openFootnote();
	}

	private void closeFootnote(){
		epubDocument.closeFootnote();
	}

	private boolean isOpendFootnote(){
		return epubDocument.isOpendFootnote();
	}

	private class ThisGestureListender extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e){
			mContentView.onDown((int) e.getX(),(int)e.getY());
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY){
			// Only vertical distance is passed on, so scroll mode never pans sideways.
			mContentView.onScroll(0, (int) distanceY);

			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY){
			// Velocities are negated before they reach the view.
			mContentView.onFling(-(int) velocityX, -(int) velocityY);
			return true;
		}


	}

	/* 연속 보기를 처리할 Background Task */
	private class CheckContinuesViewTasker extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			if(book == null){
				return null;
			}

			try {
				// Previous is enabled by a locally known earlier serial or series. Failing that,
				// and only when online, it is enabled by an order that is already bought or
				// buyable. These flags are only ever set to true here.
				if((serial != null && hasPrevSerial()) || (series != null && hasPrevSeries())){
					enableViewPrev = true;
				} else if(BookPlayer.getInstance().isConnectedNetwork()){
					B2COrder.Order order = continueCheck.checkNext(0);
					if(order != null && !order.hasError() && (order.isBuyDone() || order.isAnyTypeBuyable())){
						enableViewPrev = true;
					}
				}

				if((serial != null && hasNextSerial()) || (series != null && hasNextSeries())){
					enableViewNext = true;
				} else if(BookPlayer.getInstance().isConnectedNetwork()){
					B2COrder.Order order = continueCheck.checkNext(1);
					if(order != null && !order.hasError() && (order.isBuyDone() || order.isAnyTypeBuyable())){
						enableViewNext = true;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private class BuyCheckTasker extends AsyncTask<Void, Void, B2COrder.Order> {

		int flag = 1;

		BuyCheckTasker(int flag) {
			this.flag = flag;
		}

		@Override
		protected B2COrder.Order doInBackground(Void... arg0) {
			if (book == null) {
				return null;
			}

			int serviceType = book.getService_type();

			// Subscription ordering is used when the book or its series has service type 7.
			boolean useSubscription = serviceType == 7;

			if(!useSubscription && series != null){
				useSubscription = series.getService_type() == 7;
			}

			try {
				if(useSubscription){
					return continueCheck.subscription(flag);
				}
				return continueCheck.checkBuy(flag);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(B2COrder.Order order) {
			// Pending state and the spinner are cleared on every result, including null.
			isPending = false;
			loadingGif.setVisibility(View.INVISIBLE);

			if (order != null) {
				if (order.hasError()) { // 결제 서버 에러 존재시 종료
					BookPlayer.showToast(Epub30ViewerActivity.this, order.getError().getError_message(), Toast.LENGTH_SHORT);
					isOpenedOrderActivity = false;
				} else {
					if (order.isBuyDone()) {
						// A user number of "free" opens the next book through the no-login path.
						if("free".equals(order.getUser_num())) {
							ContinuousOrderCheckHelper.noLoginOpenViewNextBookActivity(Epub30ViewerActivity.this, order);
						} else {
							ContinuousOrderCheckHelper.openViewNextBookActivity(Epub30ViewerActivity.this, order);
						}

						isOpenedOrderActivity = false;
						// Once the next book has been opened, this viewer is shut down.
						shutdown(null);
					} else if (order.isAnyTypeBuyable()) {
						if (ttsPlayer != null) ttsPlayer.setTTSNextBookDefault(false);
						if ("free".equals(book.getUser_num())) {
							String toastMsg;
							if (serial != null) {
								toastMsg = getString(R.string.if_you_buy_then_you_can_use_next_serial);
							} else {
								toastMsg = getString(R.string.if_you_buy_then_you_can_use_next_series);
							}

							new SafeAlertDialog(Epub30ViewerActivity.this) //
									.setTitle(getString(R.string.pay_for_continuos_view)) //
									.setMessage(toastMsg) //
									.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (di, which) -> shutdown(book.getTarget_page_url())) //
									.setNegativeButton(getString(R.string.cancel), (di, which) -> {

									}) //
									.show();
						} else if (order.isFreeTicketUseable() || !order.sameServiceType() || order.orderTypeCount() > 1) {
							ContinuousOrderCheckHelper.openOrderTypeActivity(Epub30ViewerActivity.this, order, flag, 2);
						} else if (order.sameServiceType() && order.orderTypeCount() == 1) {
							ContinuousOrderCheckHelper.openOrderActivity(Epub30ViewerActivity.this, order, flag, 2);
						}
					} else {
						String msg = "";

						if (ttsPlayer != null) ttsPlayer.setTTSNextBookDefault(false);

						// If the order names a book or serial, that item exists but cannot be
						// rented or bought. If it names neither, there is no adjacent item: for
						// next (flag 1) the review screen opens instead of a message.
						if((!TextUtils.isEmpty(order.getBook_num()) || !TextUtils.isEmpty(order.getSerial_num()))){
							if(order.getSell_type().equalsIgnoreCase("rental")){
								if (serial != null) {
									msg = getString(R.string.dont_rental_serial);
								} else {
									msg = getString(R.string.dont_rental_book);
								}
							} else {
								if (serial != null) {
									msg = getString(R.string.dont_buy_serial);
								} else {
									msg = getString(R.string.dont_buy_book);
								}
							}
						} else {
							if(flag == 1){
								moveReviewActivity();
								isOpenedOrderActivity = false;
								return;
							} else {
								if (serial != null) {
									msg = getString(R.string.none_prev_serial);
								} else {
									msg = getString(R.string.none_prev_book);
								}
							}
						}
						BookPlayer.showToast(Epub30ViewerActivity.this, msg, Toast.LENGTH_SHORT);
						isOpenedOrderActivity = false;
					}
				}
			}
		}
	}

	private class TimeTickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( action != null && !"".equals(action) ) {
				if(action.equals(Intent.ACTION_TIME_TICK )) {
					changeCurrentTime();
				}
			}
		}
	}

	public class NotificationPlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && !"".equals(action)) {
				if (action.equals("TTS_NOTIFICATION_PLAY")) {
					// Command 4 resumes and command 2 pauses. Any other command is ignored.
					if (ttsPlayer.getCommand() == 4) {
						ttsPlayer.resume();
					} else if (ttsPlayer.getCommand() == 2) {
						ttsPlayer.pause(false);
					}
				}
			}
		}
	}

	private class TTSHeadSetBroadCastReceiver extends BroadcastReceiver{

		private boolean isCheckedHeadset = false;

		public TTSHeadSetBroadCastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				if(intent.hasExtra("state")){
					// The first broadcast only reports the current headset state
					if (!isCheckedHeadset) {
						isCheckedHeadset = true;
						return;
					}

					// State 0 means the headset was unplugged. Playback pauses only if it is
					// playing (command 2).
					if (intent.getIntExtra("state", 0) == 0) {
						if (ttsPlayer.getCommand() == 2){
							ttsPlayer.pause(false);
						}
					}
				}
			}
		}
	}

	private class ContinuousOrderCheckHelperImpl extends ContinuousOrderCheckHelper {

		public ContinuousOrderCheckHelperImpl() {
		}

		@Override
		protected DownloadDTO getBook() {
			return book;
		}

		@Override
		protected SerialSplitDTO getSerial() {
			return serial;
		}

		@Override
		protected SeriesDTO getSeries() {
			return series;
		}
	}

	private class SyncLastReadInfoTasker extends AsyncTask<Void, Void, ReadInfoDTO> {

		@Override
		protected ReadInfoDTO doInBackground(Void... arg0) {
			if (book == null) {
				return null;
			}

			// The read-info key uses the serial id, else the series id, else 0.
			DownloadLastReadInfo mSyncTaker = new DownloadLastReadInfo(book.getId(), (serial != null) ? serial.getId() : ((series != null) ? series.getId() : 0L));
			ReadInfoDTO ret = null;

			try {
				ret = mSyncTaker.process();
			} catch(Exception ex) {
				ret = null;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(final ReadInfoDTO fromDb) {
			if (epubDocument != null && null != fromDb) {
				String bookNum = epubDocument.getBookNum();
				String splitNum = epubDocument.getSplitNum();
				String file_type = epubDocument.getFileType();

				ReadInfoDTO current = mylibraryManager.getLastReadInfo(bookNum, splitNum, file_type);

				// Remote progress is offered only when it differs from the local record and is
				// strictly newer. If either time cannot be parsed, the dialog is still shown.
				if(current == null || !fromDb.equals(current)) {
					if(current != null){
						try {
							if(current.getMark_time().equals(fromDb.getMark_time()) ||
									BookPlayer.parseDate(current.getMark_time()).after(BookPlayer.parseDate(fromDb.getMark_time()))) {
								return;
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}


					String displayedTime = fromDb.getMark_time();
					// Only the first 16 characters of the time are shown, so a 19-character value
					// loses its last 3.
					if(displayedTime.length() > 16){
						displayedTime = displayedTime.substring(0, 16);
					}

					SafeAlertDialog dialog = new SafeAlertDialog(Epub30ViewerActivity.this);
					dialog.setTitle(getString(R.string.last_read));
					dialog.setMessage(getString(R.string.do_you_move_last_page_saved_other_device, displayedTime));

					// Accepting stores the remote position locally, then jumps to it and reloads.
					dialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog1, which) -> {
						fromDb.setDeleted(false);
						fromDb.setUploaded(true);
						mylibraryManager.updateLastRead(fromDb);

						if(epubDocument != null){
							epubDocument.loadObject(fromDb.getContent(), fromDb.getMark_position());
							backgroundLoading();
						}
					});
					// Declining stores the remote record marked deleted and uploads it.
					dialog.setNegativeButton(getString(R.string.cancel), (dialog12, which) -> {
						fromDb.setDeleted(true);
						fromDb.setUploaded(true);
						mylibraryManager.insertLastReadInfo(fromDb);
						BookPlayer.uploadReadInfo(book, fromDb.getId());
					});

					dialog.show();
				}
			}
		}
	}
}
