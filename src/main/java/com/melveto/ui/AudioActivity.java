/*
 * Drives playback of the audio book that the shared BookPlayer already has open, with a seek bar,
 * timed images and subtitles, a vibration toggle and a volume panel. The player reports its
 * position through setIndicator. That callback is posted to the main thread, where it moves the
 * seek bar and advances the forward-only image and subtitle cursors endImg and endSubtitle.
 * Changing track saves the last-read state, finds the neighbouring series or serial entry in the
 * library database, downloads it through BookFileDownload if it is missing, then opens it on an
 * AsyncTask and rebuilds the layout. isPending is set for the whole of that switch, and most
 * controls return early while it is set. The volume panel hides itself once no volume input has
 * arrived for about two seconds, using a chain of VolumeLayoutChange tasks keyed on
 * lastVolumeTouched.
 */
package com.melveto.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.audio.AudioPlayer;
import com.melveto.audio.Image;
import com.melveto.audio.Img;
import com.melveto.audio.Subtitle;
import com.melveto.audio.SubtitleItem;
import com.melveto.audio.Vibration;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.DeviceCountException;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.ContentNotLoadingException;
import com.melveto.epubreader.DrmException;
import com.melveto.epubreader.ExpireException;
import com.melveto.hyoyeon.job.BookFileDownload;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.SplitNum;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.sunny.Content;
import com.melveto.util.CallbackIndicator;
import com.melveto.widget.SafeAlertDialog;
import com.melveto.widget.WidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Registers itself with the player as a CallbackIndicator so that the player's progress reports
 * reach setIndicator.
 */
public class AudioActivity extends AppCompatActivity implements CallbackIndicator{
	private MyLibraryManager mylibraryManager;
	private Preference pref;
	private AudioPlayer audioPlayer;
	/**
	 * Title of the file currently downloading, set in notifyBegin and used in the finish text and
	 * in collected error messages.
	 */
	protected String downloadTitle;
	/**
	 * Track waiting for its download to finish; DownloadProgress.notifyStop opens it only if it is
	 * downloaded by then.
	 */
	private SeriesDTO willBeOpeningSeries;
	private SerialSplitDTO willBeOpeningSerial;
	/**
	 * Filled from the intent; a non-null series takes priority over serial when looking for the
	 * neighbouring track.
	 */
	private SerialSplitDTO serial=null;
	private SeriesDTO series=null;
	private DownloadDTO book;
	/**
	 * Set from the moment a track change commits until initImgSubtitle or an error dialog clears
	 * it; play, pause, seek, shutdown and drawing all return early while it is true.
	 */
	private boolean isPending;
	private Handler postHandler;
	private BookFileDownload bfd;
	/**
	 * The user's wish to play, kept apart from audioPlayer.isPlaying(); setIndicator ignores
	 * progress while it is false, and seek, headset and notification handling use it to decide
	 * whether to resume.
	 */
	private boolean playBtnClicked=false;
	/**
	 * True for one second after a previous-button press, so a second press inside that window goes
	 * to the previous track instead of rewinding.
	 */
	private boolean prevBtnPressedOnce;
	/**
	 * Last non-zero stream volume, kept so the volume-on button can restore what volume-off muted.
	 */
	private int volume;
	private boolean isMoveVolume;//volumeBar내부 터치여부
	/**
	 * Zero means no VolumeLayoutChange chain is running; any other value is the time of the last
	 * volume input, checked by that chain.
	 */
	private long lastVolumeTouched;//볼륨조정 타임체크
	/**
	 * True only when the player has both subtitle data and vibration data; the subtitle and
	 * vibrate buttons are greyed out and refuse to toggle otherwise.
	 */
	private boolean isRealGenre;//패키지 실제 audio 장르 여부
	private boolean isViewCoverImage;
	private long duration;
	private String title;
	private Img img;
	private Subtitle subtitle;
	private String image;
	private String subtitleStr;
	/**
	 * Indices where the image and subtitle scans resume; they must be reset to 0 whenever the
	 * position moves backwards, because the scans only move forward.
	 */
	private int endImg;
	private int endSubtitle;
	/**
	 * Mirrors the stored play-once preference (1 means true); when true, reaching the end of a
	 * track calls nextTrack instead of pause.
	 */
	private boolean playAll;
	private boolean isShowSubtitle;
	private boolean enableVibration;
	/**
	 * Set by shutdown so that onDestroy does not close the audio a second time.
	 */
	private boolean isGeneralFinish;
	/**
	 * Drawing waits for the first window focus, because initImage needs the measured size of the
	 * image zone.
	 */
	private boolean initImageDone;
	private boolean isVolumeMenu;
	private Matrix matrix;
	private float firstScale=1;
	private NotificationPlayerReceiver notificationPlayerReceiver;
	private AudioManager am;
	private HeadSetBroadCastReceiver headSetReceiver;
	//레이아웃 UI
	private TextView bookTitle;
	private TextView playTime;
	private TextView durationTime;
	private SeekBar durationBar;
	private ImageButton prevTrackBtn,nextTrackBtn,subtitleBtn,playBtn,vibrateBtn,playOnceBtn;
	private View seekBarLayout,playBarLayout,menuLayout,volumeLayout,deviderLayout;
	private SeekBar volumeBar;
	private ImageView imageView1;
	private TextView touchViewText,vibrateTv,subtitleTv,playOnceTv,subtitleBtnTv;
	//다운로드 레이아웃
    private RelativeLayout downloadLayout;
    private TextView downloadText;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView progressText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Receivers are registered before the audio is read, so that onDestroy can always
		// unregister the notification receiver. If initAudio fails, the error dialog is shown and
		// every later UI setup step is skipped.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);
		am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	headSetReceiver=new HeadSetBroadCastReceiver();
    	registerReceiver(headSetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
 		notificationPlayerReceiver = new NotificationPlayerReceiver();
 		registerTTSNotiPlayer();
		mylibraryManager=BookPlayer.getInstance().getMyLibraryManager();
		pref=BookPlayer.getInstance().getPreference();
		postHandler=new Handler();
		bfd=new BookFileDownload(new DownloadProgress());
		loadPreference();
		initVolumeControl();
		try{
			initAudio(getIntent());
		}catch(Throwable e){
			e.printStackTrace();
 			//사용자에게 열람오류를 알려줌
 			errorStop(e);
 			return;
		}
		matrix=new Matrix();
        findUIControl();
		initLayout();
		// Starts in the play state when the shared player is already playing, so progress updates
		// continue without a tap.
		playBtnClicked=audioPlayer.isPlaying();
	}
	@Override
	protected void onStop() {
		try{
			saveLastRead();
			WidgetProvider.refreshWidgetList(this);
		}catch(Exception e){
 			e.printStackTrace();
 		}	
		super.onStop();
	}	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(!initImageDone){
			initImageDone=true;
			drawCoverImage();
		}
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		if(am==null)return false;
		if (keyCode == KeyEvent.KEYCODE_BACK ){
			shutdown();
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,0);
			volume=am.getStreamVolume(AudioManager.STREAM_MUSIC);
	 		volumeBar.setProgress(volume);
     		volumeKeyClickProcess();
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,0);
			volume=am.getStreamVolume(AudioManager.STREAM_MUSIC);
	 		volumeBar.setProgress(volume);
     		volumeKeyClickProcess();
			return true;
		}
		return false;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if(am==null)return false;
		if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_SAME,0);
	 		volumeBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
     		volumeKeyClickProcess();
			return true;			
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_SAME,0);
     		volumeKeyClickProcess();
			return true;			
		}
		return false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(!isGeneralFinish){
			shutdown();
		}
		unregisterReceiver(notificationPlayerReceiver);
	}
    private void loadPreference() {
    	playAll=pref.getPlayOnce()==1?true:false;
    	enableVibration=pref.isEnableVibration();
    	isViewCoverImage=pref.isAudioViewCoverImage();
	}
    /**
     * Takes the book and its serial or series context from the launching intent and reuses the
     * player already held by BookPlayer. A null player becomes an IOException carrying the
     * not-enough-memory text, which onCreate turns into an error dialog.
     */
    private void initAudio(Intent intent) throws IOException {
		//이전 화면에서 책 정보를 받는다.
		if(intent!=null){
			book=(DownloadDTO)intent.getParcelableExtra("book");
			serial=(SerialSplitDTO)intent.getParcelableExtra("serial");
			series=(SeriesDTO)intent.getParcelableExtra("series");			
		}
		audioPlayer=BookPlayer.getInstance().getAudioPlayer();	
		if(audioPlayer==null){
			throw new IOException(getString(R.string.not_enough_memory));
		}
		initImgSubtitle();
	}
	private void initVolumeControl() {
 		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		volume=am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	/**
	 * Reloads the per-track state from the current player and resets both cursors. It also clears
	 * isPending, which is what lets play() run after a track load.
	 */
	private void initImgSubtitle() {
		endImg=0;
		endSubtitle=0;
		isPending=false;
		image=null;
		title=audioPlayer.getTitle();
 		duration=audioPlayer.getDuration();
 		img=audioPlayer.getImg();
 		subtitle=audioPlayer.getSubtitle();
 		isRealGenre=subtitle==null||audioPlayer.getVib()==null?false:true;
	}
	private void findUIControl() {
        findViewById(R.id.backBtn).setOnClickListener(v->shutdown());
        bookTitle=(TextView)findViewById(R.id.bookTitle);
 		playTime=(TextView)findViewById(R.id.playTime);
 		durationTime=(TextView)findViewById(R.id.durationTime);
 		durationBar=(SeekBar)findViewById(R.id.durationBar);//재생 진행상황
 		// Dragging pauses the player. Moving backwards during the drag resets the cursors so
 		// images and subtitles are rescanned from the start. Releasing seeks and resumes only if
 		// the user had pressed play.
 		durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			private long start;
 			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				long l=seekBar.getProgress();
				// A release at or past the end is pulled back 1000 below the duration; with
				// duration 300000 and a drag to 300000 the seek goes to 299000.
				if((audioPlayer!=null)&&(l>=audioPlayer.getDuration()))l=audioPlayer.getDuration()-1000;
				onSeek(l);
				if(playBtnClicked)play();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				start=seekBar.getProgress();
				endImg=0;
				endSubtitle=0;
				if(audioPlayer!=null)audioPlayer.pause();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				long l=progress;
				setPlayTime(l);
				// Programmatic progress from setIndicator also lands here; start only drops, so a
				// forward-moving position never resets the cursors.
				if(start>l){
					endImg=0;
					endSubtitle=0;
					start=l;
				}
				img(l);
				subtitle(l);
			}});
 		prevTrackBtn=(ImageButton)findViewById(R.id.prevTrackBtn);
 		prevTrackBtn.setOnClickListener(v->prevPoint());
 		playBtn=(ImageButton)findViewById(R.id.playBtn);
 		playBtn.setOnClickListener(v->onPlayBtnClicked());
 		nextTrackBtn=(ImageButton)findViewById(R.id.nextTrackBtn);
 		nextTrackBtn.setOnClickListener(v->nextTrack());
 		imageView1=(ImageView)findViewById(R.id.imageView1);
 		imageView1.setOnClickListener(v->onCoverImageClicked());
 		touchViewText=(TextView)findViewById(R.id.touchViewText);
 		seekBarLayout=findViewById(R.id.seekBarLayout);
 		playBarLayout=findViewById(R.id.playBarLayout);
 		deviderLayout=findViewById(R.id.deviderLayout);
 		subtitleTv=(TextView)findViewById(R.id.subtitleTv);//자막
 		menuLayout=findViewById(R.id.menuLayout);
 		findViewById(R.id.volumeBtn).setOnClickListener(v->onVolumeBtnClicked());
		playOnceBtn=(ImageButton)findViewById(R.id.playOnceBtn);
		playOnceBtn.setOnClickListener(v->onPlayAllBtnClicked());
		playOnceTv=(TextView)findViewById(R.id.playOnceTv);
 		findViewById(R.id.reviewBtn).setOnClickListener(v->onReviewBtnClicked());
 		subtitleBtn=(ImageButton)findViewById(R.id.subtitleBtn);
 		subtitleBtn.setOnClickListener(v->onSubtitleBtnClicked());
 		subtitleBtnTv=(TextView)findViewById(R.id.subtitleBtnTv);
 		vibrateBtn=(ImageButton)findViewById(R.id.vibrateBtn);
 		vibrateBtn.setOnClickListener(v->onVibrateBtnClicked());
 		vibrateTv=(TextView)findViewById(R.id.vibrateTv);
 		volumeLayout=findViewById(R.id.volumeLayout);
 		findViewById(R.id.volumeOn).setOnClickListener(v->onVolumeOnBtnClicked());
 		findViewById(R.id.volumeOff).setOnClickListener(v->onVolumeOffBtnClicked());
 		volumeBar=(SeekBar)findViewById(R.id.volumeBar);
 		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Only applies progress to the stream while a finger is on the bar, so the
				// setProgress calls made by the key and button handlers do not set the volume
				// again.
				if(isMoveVolume){
					if(am!=null)am.setStreamVolume(AudioManager.STREAM_MUSIC,progress,0);
					lastVolumeTouched=System.currentTimeMillis();
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isMoveVolume=true;
				// Starts a hide-timer chain only when none is running; otherwise it just pushes
				// back the deadline that the running chain checks.
				if(lastVolumeTouched==0){//타이머 없으면 거는다.
					lastVolumeTouched=System.currentTimeMillis();
					new VolumeLayoutChange().execute();
				}else{
					lastVolumeTouched=System.currentTimeMillis();
				}
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isMoveVolume=false;
			}
 		});
 		// The bar's range matches the music stream's own steps, so progress values can be passed
 		// straight to setStreamVolume.
 		volumeBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
 		volumeBar.setProgress(volume);
        //다운로드 레이아웃
        downloadLayout=(RelativeLayout)findViewById(R.id.downloadLayout);
        downloadText=(TextView)findViewById(R.id.downloadText);
        titleText=(TextView)findViewById(R.id.titleText);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        progressText=(TextView)findViewById(R.id.progressText);
 		findViewById(R.id.cancelBtn).setOnClickListener(v->onClickedDownloadCancelBtn());
	}
	/**
	 * Binds the player's context and progress callback to this activity, sizes the seek bar to the
	 * track duration, then redraws every toggle. Runs at creation and again after each track load.
	 */
	private void initLayout() {
		if(audioPlayer!=null){
 			audioPlayer.setContext(this);
 			audioPlayer.setCallbackIndicator(this);
     		durationTime.setText(Vibration.makeMinuteTime(duration));
     		durationBar.setMax((int)duration);
     		setPlayTime(audioPlayer.getCurrPos());
 			durationBar.setProgress((int)audioPlayer.getCurrPos());		
 		}
		bookTitle.setText(title);
		checkCoverImageLayout();
		checkPlayBtn();
		checkPlayAllBtn();
		checkSubtitleBtn();
		checkSubtitleLayout();
		checkVibrateBtn();
	}
	/**
	 * Saves what it can and closes the book, then shows the stack trace text in a non-cancelable
	 * dialog. The dialog is posted through the handler so it appears after the current call
	 * returns. Confirming runs errorClose.
	 */
	private void errorStop(final Throwable e){
		try {
			saveLastRead();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		BookPlayer.getInstance().closeOpenedBook();
		final ByteArrayOutputStream bout=new ByteArrayOutputStream(200);
		e.printStackTrace(new PrintStream(bout));
		postHandler.post(new Runnable(){
			@Override
			public void run() {
				SafeAlertDialog dlg=new SafeAlertDialog(AudioActivity.this);
				dlg.setTitle(getString(R.string.app_error_raise));
				try {
					dlg.setMessage(bout.toString("utf-8"));
				} catch (UnsupportedEncodingException e) {}
				dlg.setCancelable(false);
				dlg.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog,which)->errorClose());
				dlg.show();
			}});
	}
	/**
	 * Detaches the progress callback first so the player no longer calls into an activity that is
	 * finishing.
	 */
	private void errorClose(){
		if(audioPlayer!=null)audioPlayer.setCallbackIndicator(null);
		BookPlayer.getInstance().saveLastRead(book,serial,series);
		BookPlayer.getInstance().closeOpenedAudio();
		finish();
	}
	/**
	 * Clears isPending and shows the full stack trace; confirming still goes through errorClose,
	 * which finishes the activity.
	 */
	private void errorAndContinue(final Throwable e){
		isPending=false;
		final ByteArrayOutputStream bout=new ByteArrayOutputStream(200);
		e.printStackTrace(new PrintStream(bout));
		postHandler.post(new Runnable(){
			@Override
			public void run() {
				SafeAlertDialog dlg=new SafeAlertDialog(AudioActivity.this);
				dlg.setTitle(R.string.app_error_raise);
				try {
					dlg.setMessage(bout.toString("utf-8"));
				} catch (UnsupportedEncodingException e) {}
				dlg.setCancelable(false);
				dlg.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog,which)->errorClose());
				dlg.show();
			}});
	}
	/**
	 * Same dialog as above, but shows only the given message text.
	 */
	private void errorAndContinue(final String msg){
		isPending=false;
		postHandler.post(new Runnable(){
			@Override
			public void run() {
				SafeAlertDialog dlg=new SafeAlertDialog(AudioActivity.this);
				dlg.setTitle(R.string.app_error_raise);
				dlg.setMessage(msg);
				dlg.setCancelable(false);
				dlg.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog,which)->errorClose());
				dlg.show();
			}});
	}
	
	/**
	 * Ignored during a track switch. The headset receiver field is nulled after unregistering so a
	 * second call does not unregister it again. Clearing audioPlayer makes any later saveLastRead
	 * return early.
	 */
	private void shutdown() {
		if(isPending)return;
		if(headSetReceiver!=null){
			unregisterReceiver(headSetReceiver);
			headSetReceiver=null;	
		}
		try {
			saveLastRead();
		} catch (Exception e) {
			e.printStackTrace();
		}
		BookPlayer.getInstance().closeOpenedAudio();
		audioPlayer=null;
		isGeneralFinish=true;
    	finish();
	}
	/**
	 * Finishes after saving through BookPlayer, but leaves the shared audio open and registered.
	 */
	private void closeActivity(){
		if(isPending)return;
		if(audioPlayer!=null)audioPlayer.setCallbackIndicator(null);
		BookPlayer.getInstance().saveLastRead(book,serial,series);
    	finish();
	}
	/**
	 * Does nothing when there is no player or the player reports no current content.
	 */
	private void saveLastRead() throws SQLException {
		if(audioPlayer==null)return;
		Content c=audioPlayer.getCurrentCotent();
		if(c!=null)saveLastRead(c);
	}
	/**
	 * Finds the stored record for this book, split and file type, then inserts a new one or
	 * updates the existing one. Either way it marks the record not uploaded and not deleted, asks
	 * BookPlayer to upload it by id, then stamps the book and its serial or series with the time
	 * and progress.
	 */
	private void saveLastRead(Content c)throws SQLException {
		String book_num=audioPlayer.getBookNum();
		String split_num=audioPlayer.getSplitNum();
		String file_type=audioPlayer.getFileType();
		ReadInfoDTO rifo=mylibraryManager.getLastReadInfo(book_num,split_num,file_type);
		String dateString=BookPlayer.dateString(new Date());
		if(rifo==null){
			rifo=new ReadInfoDTO();
			rifo.setBook_num(book_num);
			rifo.setSplit_num(split_num);
			rifo.setFile_type(file_type);
			rifo.setContent(c.getName());
			rifo.setMark_position(audioPlayer.getCurrPos());
			rifo.setMark_time(dateString);
			rifo.setUploaded(false);
			rifo.setDeleted(false);
			mylibraryManager.insertLastReadInfo(rifo);
			//서버에 lastRead 저장
			BookPlayer.uploadReadInfo(book,rifo.getId());
		}else{
			rifo.setContent(c.getName());
			rifo.setMark_position(audioPlayer.getCurrPos());
			rifo.setMark_time(dateString);
			rifo.setUploaded(false);
			rifo.setDeleted(false);
			mylibraryManager.updateLastRead(rifo);
			//서버에 lastRead 저장
			BookPlayer.uploadReadInfo(book,rifo.getId());
		}
		saveCurrentBookLastReadTime(dateString,findBookmarkProgress());
	}
	/**
	 * Whole-number percentage written as a float string: position 45000 of 180000 gives 25.0, so
	 * the result is "25.0". With zero duration and zero position the division gives NaN, which
	 * Math.round turns into 0, so the result is "0.0".
	 */
	private String findBookmarkProgress(){
		return ""+(float)Math.round(audioPlayer.getCurrPos()/(float)duration*100f);
	}
	/**
	 * Nothing is stored without a book. Inside a serial or series, the progress goes on that row
	 * and the book only gets the time; a standalone book gets the progress itself.
	 */
	public void saveCurrentBookLastReadTime(String lastReadTime_,String readProgress_) {
		if(book!=null){
			book.setLast_read_time(lastReadTime_);
			if(serial!=null){
				serial.setLast_read_time(lastReadTime_);
				serial.setRead_progress(readProgress_);
				mylibraryManager.updateSerialLastReadTimeAndReadProgress(serial);
				mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
			}else if(series!=null){
				series.setLast_read_time(lastReadTime_);
				series.setRead_progress(readProgress_);
				mylibraryManager.updateSeriesLastReadTimeAndReadProgress(series);
				mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
			}else {
				book.setLast_read_time(lastReadTime_);
				book.setRead_progress(readProgress_);
				mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
			}
		}
	}
	private void setPlayTime(long time_) {
		playTime.setText(Vibration.makeMinuteTime(time_));
	}
	/**
	 * Scales the drawable to fit inside the image zone and centres it. For a 1080x1200 zone and a
	 * 720x1280 image, the scale is min(1.5, 0.9375) = 0.9375, giving 675x1200. Then x =
	 * (int)(1080-675)/2 = 202 and y = 0. Negative offsets are clamped to 0.
	 */
	private void initImage(BitmapDrawable bd){
		RelativeLayout rl=(RelativeLayout)findViewById(R.id.imageZone);
		int viewWidth=rl.getWidth();
		int viewHeight=rl.getHeight();
		int drawableWidth=bd.getIntrinsicWidth();
		int drawableHeight=bd.getIntrinsicHeight();
		//view 안에 들어가도록 비율을 맞춘다.
		firstScale=Math.min(viewWidth/(float)drawableWidth, viewHeight/(float)drawableHeight);
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(viewWidth,viewHeight);
		imageView1.setLayoutParams(rlp);
		float scale=firstScale;
		int x=(int) (viewWidth-drawableWidth*scale)/2;
		int y=(int) (viewHeight-drawableHeight*scale)/2;
		if(x<0)x=0;
		if(y<0)y=0;
		// The scale is applied around the origin first, so the translation that follows is in
		// on-screen pixels.
		matrix.setScale(scale, scale, 0, 0);
		matrix.postTranslate(x, y);
		imageView1.setImageMatrix(matrix);
	}
	/**
	 * Walks forward from endImg and keeps the last image whose start is not after the given time.
	 * With starts 0, 10000 and 20000 and a time of 15000, it picks the second image and leaves
	 * endImg at 1.
	 */
	private void img(long time) {
		String href=null;
		ArrayList<Image> arr;
		if(this.img!=null&&(arr=this.img.getList())!=null){
			int size=arr.size();
			for(int i=endImg;i<size;i++){
				Image it=arr.get(i);
				if(it.getStart()>time)break;
				href=it.getHref();
				endImg=i;
			}	
		}
		// Nothing has started yet but an image is on screen, so the view falls back to the cover.
		if((endImg==0)&&(href==null)&&(image!=null)){//처음부터 이미지가 없는 경우나 이미지 없는 시간대로 갔을때
			drawImage(null);
			return;
		}
		if(href!=null&&!href.equals(image))drawImage(href);//이미지가 저장된 이미지와 다를때에만 그린다.
	}
	/**
	 * Stores the chosen href even before the first focus, so the deferred first draw shows the
	 * right image.
	 */
	private void drawImage(String img) {
		image=img;
		if(initImageDone)drawCoverImage();
	}
	/**
	 * Draws the current timed image, or the cover when none is set, sized to the screen density.
	 * Density 1.5 or less decodes for 360x640, 2.0 or less for 720x1280, and anything higher for
	 * 1080x1920. With covers turned off, the logo is shown centred instead.
	 */
	private void drawCoverImage(){
		if(isPending)return;
		if(isViewCoverImage){
			if(audioPlayer!=null){
 				try {
					InputStream is=null;
					if(image!=null)is=audioPlayer.getImage(image);
					else is=audioPlayer.getCoverImage();
					if(is!=null){
						imageView1.setScaleType(ImageView.ScaleType.MATRIX);
						float density=BookPlayer.getDensity();
						BitmapDrawable bd;
						if(density<=1.5f)bd=new BitmapDrawable(getResources(),decodeBitmap(is,360,640));
						else if(density<=2.0f)bd=new BitmapDrawable(getResources(),decodeBitmap(is,720,1280));
						else bd=new BitmapDrawable(getResources(),decodeBitmap(is,1080,1920));
						initImage(bd);
						imageView1.setImageDrawable(bd);
						is.close();
	 				}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
 			}
		}else{
			imageView1.setScaleType(ImageView.ScaleType.CENTER);
			imageView1.setImageResource(R.drawable.audio_melveto_logo);
		}
	}
    /**
     * Reads the image size first and then decodes it subsampled, reusing one stream. The stream
     * must support mark and reset, with available() used as the read limit. An IOException in the
     * size pass is only logged.
     */
    public static Bitmap decodeBitmap(InputStream imageStream,int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
		try {
			imageStream.mark(imageStream.available());
			BitmapFactory.decodeStream(imageStream, null, options);
			imageStream.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth,reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(imageStream, null, options);
    }
    /**
     * Doubles the sample size until both sides fit the request. A 3000x4000 image with a 1080x1920
     * request gives 2000 > 1920 at size 2, then 750x1000 at size 4, so the result is 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 높이와 넓이가 모두 요청 크기 안에 들어올 때까지 2배씩 늘린다.
            while((height/inSampleSize)>reqHeight||(width/inSampleSize)>reqWidth)inSampleSize*=2;
        }
        return inSampleSize;
    }	
	/**
	 * Looks from endSubtitle for the item whose start-to-end range contains the time, and sets the
	 * text only when it changes. If no item matches, the cursor goes back to 0 and the text is
	 * cleared, so a gap between lines blanks the view and the next call scans from the first item.
	 */
	private void subtitle(long time) {
		Subtitle subtitle=this.subtitle;
		if(subtitle!=null&&subtitleTv!=null){
			ArrayList<SubtitleItem> sList=subtitle.getList();
			if(sList!=null){
				int size=sList.size();
				for(int i=endSubtitle;i<size;i++){
					SubtitleItem st=sList.get(i);
					if(st.getStart()<=time&&time<=st.getEnd()){
						endSubtitle=i;
						if(subtitleStr==null||!subtitleStr.equals(st.getSubtitle())){
							String str=subtitleStr=st.getSubtitle();
							subtitleTv.setText(str);
						}
						return;
					}
				}
			}
			endSubtitle=0;
			subtitleStr=null;
			subtitleTv.setText("");		
		}
	}
	/**
	 * The hint is visible only while covers are turned off; its text is swapped so that it matches
	 * the next tap's effect.
	 */
	private void checkCoverImageLayout(){
		if(isViewCoverImage){
			touchViewText.setVisibility(View.INVISIBLE);
			touchViewText.setText(getString(R.string.touchNoImage));
		}else{
			touchViewText.setText(getString(R.string.touchImage));
			touchViewText.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * A finished track is rewound, and its cursors reset, before playing again, so play after the
	 * end starts over.
	 */
	private void play(){
		if(isPending)return;
		playBtnClicked=true;
		if(audioPlayer!=null){
 			if(audioPlayer.isFinishedPlaying()){audioPlayer.rewind();endImg=0;endSubtitle=0;}
			audioPlayer.play();
		}
		checkPlayBtn();
	}
	private void pause(){
		if(isPending)return;
		playBtnClicked=false;
		if(audioPlayer!=null)audioPlayer.pause();
		checkPlayBtn();
	}
	/**
	 * The icon is left alone in subtitle mode, where the play bar is hidden.
	 */
	private void checkPlayBtn(){
		if(isPending)return;
		if(!isShowSubtitle){
			if(audioPlayer!=null){
				if(audioPlayer.isPlaying())playBtn.setImageResource(R.drawable.audio_pause);
				else playBtn.setImageResource(R.drawable.audio_play);
			}
		}
	}
	private void checkVolumeZone(){
		if(isVolumeMenu){
			menuLayout.setVisibility(View.GONE);
			volumeLayout.setVisibility(View.VISIBLE);
		}else{
			menuLayout.setVisibility(View.VISIBLE);
			volumeLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * Shared by the volume keys: starts or extends the two-second hide timer and brings the volume
	 * panel up in place of the menu.
	 */
	private void volumeKeyClickProcess(){//key볼륨조정후 실행할 기능
		if(lastVolumeTouched==0){//타이머 없으면 거는다.
			lastVolumeTouched=System.currentTimeMillis();
			new VolumeLayoutChange().execute();
		}else{
			lastVolumeTouched=System.currentTimeMillis();
		}
		if(!isVolumeMenu){//사이드메뉴가 없으면 온시킨다.
			isVolumeMenu=true;
			checkVolumeZone();
		}
	}
	/**
	 * Subtitle mode gives the screen to the subtitle text by hiding the seek bar, divider and play
	 * bar.
	 */
	private void checkSubtitleLayout() {
		if(isShowSubtitle){
			subtitleTv.setVisibility(View.VISIBLE);
			seekBarLayout.setVisibility(View.GONE);
			deviderLayout.setVisibility(View.GONE);
			playBarLayout.setVisibility(View.GONE);
		}else{
			subtitleTv.setVisibility(View.GONE);
			seekBarLayout.setVisibility(View.VISIBLE);
			deviderLayout.setVisibility(View.VISIBLE);
			playBarLayout.setVisibility(View.VISIBLE);
		}
	}
	private void checkSubtitleBtn() {
		if(isRealGenre){
			subtitleBtnTv.setTextColor(0xFF000000);
			if(isShowSubtitle)subtitleBtn.setImageResource(R.drawable.audio_cc_on);
			else subtitleBtn.setImageResource(R.drawable.audio_cc);
		}else{
			subtitleBtn.setImageResource(R.drawable.audio_cc_disable);
			subtitleBtnTv.setTextColor(0xFFcccccc);
		}
	}
	private void checkVibrateBtn() {
		if(isRealGenre){
			vibrateTv.setTextColor(0xFF000000);
			if(enableVibration){
				vibrateBtn.setImageResource(R.drawable.audio_vibrate_on);
				vibrateTv.setText(getString(R.string.vibration_on));
			}else{
				vibrateBtn.setImageResource(R.drawable.audio_vibrate_off);
				vibrateTv.setText(getString(R.string.vibration_off));
			}
		}else{
			vibrateBtn.setImageResource(R.drawable.audio_vibrate_disable);
			vibrateTv.setText(getString(R.string.vibration_off));
			vibrateTv.setTextColor(0xFFcccccc);
		}
	}
	private void checkPlayAllBtn() {
		if(playAll){
			playOnceBtn.setImageResource(R.drawable.audio_play_all);
			playOnceTv.setText(getString(R.string.allplay_once));
		}else{
			playOnceBtn.setImageResource(R.drawable.audio_play_1);
			playOnceTv.setText(getString(R.string.thisplay_once));
		}	
	}
	/**
	 * The first press rewinds to the start and redraws image and subtitle for position 0; a second
	 * press within 1000 ms calls prevTrack. The reset timer is posted before the isPending check,
	 * so the double-press window opens even during a switch.
	 */
	private void prevPoint() {
		if(prevBtnPressedOnce){
			prevTrack();
			return;
		}
		prevBtnPressedOnce=true;
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				prevBtnPressedOnce=false;
			}}, 1000);
		if(isPending)return;
		if(audioPlayer!=null)audioPlayer.rewind();
		endImg=0;
		endSubtitle=0;
		durationBar.setProgress(0);
		img(0);
		subtitle(0);
		if(playBtnClicked)play();
	}
	/**
	 * Saves the current position and pauses, then looks for the previous entry. A missing
	 * neighbour shows a toast without setting isPending. A neighbour that is not downloaded is
	 * queued, and notifyStop opens it later; a downloaded one is loaded at once in the background.
	 */
	private void prevTrack(){
		if(isPending)return;
		try {
			saveLastRead();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		willBeOpeningSeries=null;
		pause();
		try{
			if(series!=null){
				SeriesDTO opening=findPrevSeriesTrack();
				if(opening==null){
					Toast.makeText(this, getString(R.string.no_more_audio), Toast.LENGTH_SHORT).show();
					return;
				}
				isPending=true;
				if(!opening.isDownloaded()){
					willBeOpeningSeries=opening;
					bfd.addDownloadSeries(opening);
				}else new LoadSeries().execute(opening);
			}else if(serial!=null){
				SerialSplitDTO opening=findPrevSerialTrack();
				if(opening==null){
					Toast.makeText(this, getString(R.string.no_more_audio), Toast.LENGTH_SHORT).show();
					return;
				}
				isPending=true;
				if(!opening.isDownloaded()){
					willBeOpeningSerial=opening;
					bfd.addDownloadSerial(opening);
				}else new LoadSerial().execute(opening);
			}else{
				Toast.makeText(this, getString(R.string.no_more_audio), Toast.LENGTH_SHORT).show();
			}
		}catch(Throwable e){
			errorAndContinue(e);
		}
	}
	/**
	 * Same flow as prevTrack in the other direction. When there is no next entry, playBtnClicked
	 * is cleared so setIndicator stops acting on the ended track. A series entry has its download
	 * time cleared before it is queued.
	 */
	private void nextTrack(){
		if(isPending)return;
		try {
			saveLastRead();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		willBeOpeningSeries=null;
		willBeOpeningSerial=null;
		pause();
		try{
			if(series!=null){
				SeriesDTO opening=findNextSeriesTrack();
				if(opening==null){
					playBtnClicked=false;
					Toast.makeText(this, getString(R.string.no_more_audio), Toast.LENGTH_SHORT).show();
					return;
				}
				isPending=true;
				if(!opening.isDownloaded()){
					willBeOpeningSeries=opening;
					opening.setDownload_time(null);
					bfd.addDownloadSeries(opening);
				}else new LoadSeries().execute(opening);
			}else if(serial!=null){
				SerialSplitDTO opening=findNextSerialTrack();
				if(opening==null){
					playBtnClicked=false;
					Toast.makeText(this, getString(R.string.no_more_audio), Toast.LENGTH_SHORT).show();
					return;
				}
				isPending=true;
				if(!opening.isDownloaded()){
					willBeOpeningSerial=opening;
					bfd.addDownloadSerial(opening);
				}else new LoadSerial().execute(opening);
			}else{//다음곡이 없다.
				playBtnClicked=false;
				Toast.makeText(this, getString(R.string.no_more_audio), Toast.LENGTH_SHORT).show();
			}
		}catch(Throwable e){
			errorAndContinue(e);
		}
	}
	/**
	 * The lookup depends on the book's service type. Type 8 asks the library for the previous
	 * split of this series. Types 9 and 11 build the split number for series count minus one, so a
	 * count of 3 looks up split_num(2) and a count of 0 gives null. Any other type gives null.
	 */
	private SeriesDTO findPrevSeriesTrack() throws SQLiteException{
		if(series==null)return null;
		int service_type=mylibraryManager.getBook(series.getDownload_id()).getService_type();
		switch(service_type){
		case 8:
			return mylibraryManager.findSeriesPrevSplit(series.getDownload_id(),series.getBook_num(),series.getSplit_num(),series.getFile_type(),series.getSeries_count());
		case 9:
		case 11:
			int split_count=series.getSeries_count()-1;
			if(split_count<0)return null;
			String split_num=SplitNum.split_num(split_count);
			return mylibraryManager.findSeries(series.getDownload_id(),series.getBook_num(),split_num,"D");
		}
		return null;
	}
	/**
	 * Types 9 and 11 ask for series count plus one with no upper bound check, so the end of the
	 * series shows up as a null from findSeries.
	 */
	private SeriesDTO findNextSeriesTrack() throws SQLiteException{
		if(series==null)return null;
		int service_type=mylibraryManager.getBook(series.getDownload_id()).getService_type();
		switch(service_type){
		case 8:
			return mylibraryManager.findSeriesNextSplit(series.getDownload_id(),series.getBook_num(),series.getSplit_num(),series.getFile_type(),series.getSeries_count());
		case 9:
		case 11:
			String split_num=SplitNum.split_num(series.getSeries_count()+1);
			return mylibraryManager.findSeries(series.getDownload_id(),series.getBook_num(),split_num,"D");
		}
		return null;
	}
	/**
	 * Serial neighbours are looked up by serial count plus or minus one within the same download
	 * and file type.
	 */
	private SerialSplitDTO findPrevSerialTrack() throws SQLiteException{
		if(serial==null)return null;
		return mylibraryManager.findSerialBySerialCount(serial.getDownload_id(),serial.getSerialcount()-1,serial.getFile_type());
	}
	private SerialSplitDTO findNextSerialTrack() throws SQLiteException{
		if(serial==null)return null;
		return mylibraryManager.findSerialBySerialCount(serial.getDownload_id(),serial.getSerialcount()+1,serial.getFile_type());
	}
	/**
	 * Runs on the LoadSeries background thread. It saves and closes the old track, then opens the
	 * new file from position 0 with the device key and registers the new player with BookPlayer.
	 * series switches to the new entry only after open succeeds.
	 */
	private void openAudioSeries(SeriesDTO opening)throws SQLiteException, DrmException, IOException, ContentNotLoadingException {
		//이전 track 저장
		BookPlayer.getInstance().saveLastRead(book, serial, series);
		//이전 파일 close
		BookPlayer.getInstance().closeOpenedAudio();	
		String book_num=opening.getBook_num();
		String split_num=opening.getSplit_num();
		String file_type=opening.getFile_type();
		String series_num=book.getSeries_num();
		//다음파일 open
		audioPlayer=new AudioPlayer(opening.getFile_name(), book_num, split_num,file_type,series_num);
		audioPlayer.enableVibration(BookPlayer.getInstance().getPreference().isEnableVibration());
		audioPlayer.setTitle(opening.getSplit_name());
		audioPlayer.setAuthor(book.getAuthor());
		audioPlayer.open(pref.getDevice_key(),0L);
		BookPlayer.getInstance().setAudioPlayer(audioPlayer);
		series=opening;
	}	
	/**
	 * Like openAudioSeries, but takes the book number from the book rather than the entry, and
	 * passes no series number.
	 */
	private void openAudioSerial(SerialSplitDTO opening)throws SQLiteException, DrmException, IOException, ContentNotLoadingException {
		//이전 track 저장
		BookPlayer.getInstance().saveLastRead(book, serial, series);
		//이전 파일 close
		BookPlayer.getInstance().closeOpenedAudio();	
		String book_num=book.getBook_num();
		String split_num=opening.getSplit_num();
		String file_type=opening.getFile_type();
		//다음파일 open
		audioPlayer=new AudioPlayer(opening.getFile_name(), book_num, split_num, file_type, null);
		audioPlayer.enableVibration(BookPlayer.getInstance().getPreference().isEnableVibration());
		audioPlayer.setTitle(opening.getName());
		audioPlayer.setAuthor(book.getAuthor());
		audioPlayer.open(pref.getDevice_key(),0L);
		BookPlayer.getInstance().setAudioPlayer(audioPlayer);
		serial=opening;
	}
	@Override
	public boolean setIndicator(final long max,final long curr) {
		if(playBtnClicked)postHandler.post(new Runnable(){
			@Override
			public void run() {
				durationBar.setProgress((int)curr);
				img(curr);
				subtitle(curr);
				if((max==curr)||(audioPlayer!=null&&audioPlayer.isFinishedPlaying())){
					if(playAll)nextTrack();
					else pause();
				}
			}});
		return true;
	}
	private void onSeek(long valueChaged) {
		if(isPending)return;
		if(audioPlayer!=null){
			audioPlayer.seek(valueChaged);
		}
	}
	private void onPlayBtnClicked() {
		if(playBtnClicked)pause();
		else play();
	}
	protected void onSubtitleBtnClicked(){
		if(isRealGenre){
			isShowSubtitle=!isShowSubtitle;
			checkSubtitleLayout();
			checkSubtitleBtn();
		}else{
			Toast.makeText(this,getString(R.string.dont_support_feature), Toast.LENGTH_SHORT).show();
		}
	}
	private void onCoverImageClicked() {
		if(isPending)return;
		isViewCoverImage=!isViewCoverImage;
		pref.setAudioViewCoverImage(isViewCoverImage);
		pref.save();
		checkCoverImageLayout();
		drawCoverImage();
	}
	/**
	 * Starts a new timer task even if a chain is already running; every task checks the same
	 * timestamp before hiding the panel.
	 */
	protected void onVolumeBtnClicked(){
		isVolumeMenu=true;
		lastVolumeTouched=System.currentTimeMillis();
		new VolumeLayoutChange().execute();
		checkVolumeZone();
	}
	private void onPlayAllBtnClicked(){
		playAll=!playAll;
		int playOnce=playAll?1:0;
		pref.setPlayOnce(playOnce);
		pref.save();
		checkPlayAllBtn();
	}
	/**
	 * Picks the review key: series_num when the player has a non-empty series number, serial_num
	 * when the book number starts with "se" or "sf", and book_num otherwise.
	 */
	private void onReviewBtnClicked(){
		Intent intent=new Intent(this, ReviewActivity.class);
		if(audioPlayer.getSeries_num()!=null&&!"".equals(audioPlayer.getSeries_num())){
			intent.putExtra("series_num", audioPlayer.getSeries_num());
		}else if(audioPlayer.getBookNum().startsWith("se")
				||audioPlayer.getBookNum().startsWith("sf")){
			intent.putExtra("serial_num", audioPlayer.getBookNum());
		}else{
			intent.putExtra("book_num", audioPlayer.getBookNum());
		}
		startActivity(intent);
	}
	private void onVibrateBtnClicked(){
		if(isRealGenre){
			enableVibration=!enableVibration;
			pref.setEnableVibration(enableVibration);
			pref.save();
			if(audioPlayer!=null)audioPlayer.enableVibration(enableVibration);
			checkVibrateBtn();
		}else{
			Toast.makeText(this,getString(R.string.dont_support_feature), Toast.LENGTH_SHORT).show();
		}
	}
	private void onVolumeOnBtnClicked(){
		am.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
		volumeBar.setProgress(volume);
		if(lastVolumeTouched==0){//타이머 없으면 거는다.
			lastVolumeTouched=System.currentTimeMillis();
			new VolumeLayoutChange().execute();
		}else{
			lastVolumeTouched=System.currentTimeMillis();
		}
	}
	/**
	 * Stores the current level only when it is not already zero, so pressing mute twice still lets
	 * volume-on restore the earlier level.
	 */
	private void onVolumeOffBtnClicked(){
		if(am.getStreamVolume(AudioManager.STREAM_MUSIC)!=0){
			volume=am.getStreamVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
			volumeBar.setProgress(0);
		}
		if(lastVolumeTouched==0){//타이머 없으면 거는다.
			lastVolumeTouched=System.currentTimeMillis();
			new VolumeLayoutChange().execute();
		}else{
			lastVolumeTouched=System.currentTimeMillis();
		}
	}
	private void onClickedDownloadCancelBtn() {
		// 파일 다운로드 취소
		bfd.shutdown();
	}
	/**
	 * Receives the custom play, backward and forward actions sent by the player notification.
	 */
	private void registerTTSNotiPlayer() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("AUDIO_NOTIFICATION_PLAY");
		filter.addAction("AUDIO_NOTIFICATION_BACKWARD");
		filter.addAction("AUDIO_NOTIFICATION_FORWARD");
		registerReceiver(notificationPlayerReceiver, filter);
	}
	/**
	 * Receives BookFileDownload's callbacks and posts all view changes to the main thread. Errors
	 * are collected across one run and acted on in notifyStop.
	 */
	private class DownloadProgress implements ProgressReceive{
		private ArrayList<Throwable> exceptionList=new ArrayList<Throwable>();
		@Override
		public void notifyStart() {
			postHandler.post(()->{
				downloadLayout.setVisibility(View.VISIBLE);
				downloadText.setText(getString(R.string.download_bookfile_progress));
				titleText.setText("");
				progressBar.setMax(100);
			});
		}
		@Override
		public void notifyBegin(String title) {
			downloadTitle=title;
			postHandler.post(()->titleText.setText(downloadTitle));
		}
		@Override
		public void progress(long max, long p) {
			// Computed on the calling thread; 512 of 2048 gives (int)25.0 = 25.
			final int percent=(int) (p*100f/max);
			postHandler.post(()->{
				progressBar.setProgress(percent);
				progressText.setText(percent+"%");
			});
		}
		@Override
		public void notifyEnd() {
			postHandler.post(()->{
				if(titleText!=null)titleText.setText(downloadTitle+" "+getString(R.string.finish));
			});
		}
		@Override
		public boolean raiseException(Throwable e) {
			if(e instanceof DeviceCountException){
				exceptionList.clear();
				exceptionList.add(e);
				return false;
			}
			exceptionList.add(new Exception(downloadTitle +" "+e.getMessage()));
			return true;
		}
		@Override
		public void notifyStop() {
			postHandler.post(()->downloadLayout.setVisibility(View.GONE));
			if(exceptionList.isEmpty()){
				if((willBeOpeningSeries!=null)&&willBeOpeningSeries.isDownloaded()){
					new LoadSeries().execute(willBeOpeningSeries);
				}else if((willBeOpeningSerial!=null)&&willBeOpeningSerial.isDownloaded()){
					new LoadSerial().execute(willBeOpeningSerial);
				}else{
			 		isPending=false;
				}
			}else{
				String s="";
				for(int i=0;i<exceptionList.size();i++){
					s+="\n"+exceptionList.get(i).getMessage();
				}
				errorAndContinue(s);
			}
	 		exceptionList.clear();
		}
	}
	/**
	 * Opens a series track off the main thread and returns any exception as the result instead of
	 * throwing it. On success it resets state, rebuilds the layout and plays; initImgSubtitle must
	 * come before play, because it is what clears isPending. Expiry, DRM, SQLite and loading
	 * failures show only their message; any other failure shows its stack trace.
	 */
	private class LoadSeries extends AsyncTask<SeriesDTO, Void, Throwable>{
		@Override
		protected Throwable doInBackground(SeriesDTO... params) {
			try {
				openAudioSeries(params[0]);
			}catch(Exception e) {
				return e;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Throwable result) {
			if(result==null){
				willBeOpeningSeries=null;
				initImgSubtitle();
				initLayout();
				play();
			}else{
				if(result instanceof ExpireException){
					errorAndContinue(result.getMessage());
				}else if(result instanceof DrmException){
					errorAndContinue(result.getMessage());
				}else if((result instanceof SQLiteException)||(result instanceof ContentNotLoadingException)){
					errorAndContinue(result.getMessage());
				}else{
					errorAndContinue(result);
				}
			}
		}
	}
	/**
	 * Serial counterpart of LoadSeries with the same success and failure handling.
	 */
	private class LoadSerial extends AsyncTask<SerialSplitDTO, Void, Throwable>{
		@Override
		protected Throwable doInBackground(SerialSplitDTO... params) {
			try {
				openAudioSerial(params[0]);
			}catch(Exception e) {
				return e;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Throwable result) {
			if(result==null){
				willBeOpeningSerial=null;
				initImgSubtitle();
				initLayout();
				play();
			}else{
				if(result instanceof ExpireException){
					errorAndContinue(result.getMessage());
				}else if(result instanceof DrmException){
					errorAndContinue(result.getMessage());
				}else if((result instanceof SQLiteException)||(result instanceof ContentNotLoadingException)){
					errorAndContinue(result.getMessage());
				}else{
					errorAndContinue(result);
				}
			}
		}
	}
	/**
	 * Sleeps INTERVAL ms off the main thread, then hides the volume panel if no input has arrived
	 * within INTERVAL; otherwise it starts another round. Input at 1500 ms during the first wait
	 * fails the check at about 2000 ms, so the panel hides at about 4000 ms. Setting
	 * lastVolumeTouched to 0 marks the chain as finished.
	 */
	private class  VolumeLayoutChange extends AsyncTask<Void, Void, Void>{
		private static final int INTERVAL=2000;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(INTERVAL);
			} catch (Throwable e) {}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(lastVolumeTouched+INTERVAL<System.currentTimeMillis()){
				lastVolumeTouched=0;
				isVolumeMenu=false;
				checkVolumeZone();		
			}else new VolumeLayoutChange().execute();
		}	
	}
	/**
	 * On unplug (state 0) it remembers whether the user wanted playback and pauses. On plug (state
	 * 1) it resumes only if playback was wanted at the last unplug.
	 */
	private class HeadSetBroadCastReceiver extends BroadcastReceiver {
		private boolean isBeforeState=false;
        public HeadSetBroadCastReceiver(){}
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
	            if(intent.hasExtra("state")){
	            	if(intent.getIntExtra("state", 0) == 0){
	            		isBeforeState=playBtnClicked;
	            		pause();
	            	}else if(intent.getIntExtra("state", 0) == 1){
	            		if(isBeforeState)play();
	            	}
	            }
			}
		}
	}
	
	/**
	 * Maps notification actions onto the on-screen controls. Backward goes through prevPoint, so
	 * two presses within a second go to the previous track. A null or empty action is ignored.
	 */
	public class NotificationPlayerReceiver extends BroadcastReceiver {
 		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if(intentAction == null || "".equals(intentAction))return;
			switch (intentAction) {
			case "AUDIO_NOTIFICATION_PLAY":
				if(playBtnClicked)pause();
				else play();
				break;
			case "AUDIO_NOTIFICATION_BACKWARD":
				//코드 앞 지점
				prevPoint();
				break;
			case "AUDIO_NOTIFICATION_FORWARD":
				//코드 다음 지점
				nextTrack();
				break;
			}
 		}
	}
}
