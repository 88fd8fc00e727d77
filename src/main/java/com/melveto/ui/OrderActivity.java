/*
 * An Android payment screen for a book order passed in through the launching Intent. It parses the
 * order's price and three balances (book cash, mileage and gift card), shows them, and loads the
 * member's coupons in the background. Picking a coupon recomputes the amount due and which balance
 * radio buttons can be used. Paying may first validate a password, then a background task submits
 * the order, records the bought items in the local library, and returns the resulting order with
 * result code 7; cancel, close and back return 8. While isPending is set, payment controls are
 * locked, and once isFinished is set all touches are dropped.
 */
package com.melveto.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MelvetoURLUtil;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.B2COrder;
import com.melveto.hyoyeon.job.B2COrder.Coupon;
import com.melveto.hyoyeon.job.B2COrder.Error;
import com.melveto.hyoyeon.job.B2COrder.Order;
import com.melveto.hyoyeon.job.BookImgDownload;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.widget.SafeAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Registered as the coupon spinner's selection listener only after a non-empty coupon list
 * arrives, so onItemSelected never runs against a null couponList.
 */
public class OrderActivity extends AppCompatActivity implements OnItemSelectedListener {
	
	/**
	 * Order received under the "order" extra; every label and request URL reads from it, and a
	 * null value ends the activity in onCreate.
	 */
	private Order order;
	/**
	 * Set just before finish(); dispatchTouchEvent consumes every touch while it is true.
	 */
	private boolean isFinished;
	private Handler postHandler;
	/**
	 * Null until CouponListTasker finishes; when non-empty, index 0 is a synthetic "no coupon"
	 * entry, so spinner positions equal list indices.
	 */
	private ArrayList<Coupon> couponList;
	/**
	 * Won amounts parsed from the order's strings; amount is price minus discount and is compared
	 * against bookcash, savemoney and gift. Example: price 5000 with a 1000 discount gives amount
	 * 4000, which a bookcash of 4500 covers.
	 */
	long price = 0L;
	long amount = 0L;
	long discount = 0L;
	long bookcash = 0L;
	long savemoney = 0L;
	long gift = 0L;
	private CouponAdapter adapter;
	private Button cancelBtn;
	private Button closeBtn;
	private TextView userIdTv;
	private TextView prevNextTv;
	private TextView titleNameTv;
	private TextView serviceTypeTv;
	private TextView couponTv2;
	private RadioButton bookcashRadio;
	private TextView bookcashTv;
	private RadioButton mileageRadio;
	private TextView mileageTv;
	private RadioButton giftRadio;
	private TextView giftTv;
	private TextView amountTv;
	private ViewGroup passwdLayout;
	private ViewGroup passwdEditLayout;
	private ViewGroup couponLayout1;
	/**
	 * True when the server requires a password for this purchase; together with the checkbox it
	 * decides whether payFinish demands a password and which password_input_yn value is sent.
	 */
	private boolean isPasswordCheck;
	private CheckBox confirmPasswdCheckBox;
	private EditText passwdText;
	private Button payBtn;
	private AppCompatSpinner couponSpinner;
	private View coupontView2;
	private ProgressBar progressBar1;
	private Button detailBtn;
	private MyLibraryManager mylibraryManager;

	/**
	 * Read from the "flag" extra with default 1; 0 selects the previous-volume label, any other
	 * value the next-volume label.
	 */
	private int flag = 0;

	/**
	 * Set in payFinish and cleared only in PayTasker.onPostExecute.
	 */
	boolean isPending = false; // 비동기처리 isPending이 TRUE이면 종료 불가
	/**
	 * Last accepted spinner position, restored when a selection is refused during payment and
	 * reset to 0 when a discount lookup fails.
	 */
	int mPosition = 0;

	private Preference pre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();
		pre = BookPlayer.getInstance().getPreference();

		this.isPending = false;
		this.mPosition = 0;
		// Created before the amounts are parsed, because a parse failure calls errorStop, which
		// posts through this handler.
		this.postHandler = new Handler();
		this.bookcash = 0;
		this.savemoney = 0;
		this.gift = 0;
		this.price = 0;
		this.discount = 0;
		this.amount = 0;
		// A missing extra yields null, which is handled just below by returning result 8.
		this.order = (Order) getIntent().getParcelableExtra("order");
		flag = getIntent().getIntExtra("flag", 1);
		// order 에 대한 null 체크.
		if(this.order == null) {
			this.setResult(8);
			this.finish();
			return;
		}
		// Long.parseLong throws on null or non-numeric strings; errorStop then shows the stack
		// trace and the early return skips view binding and layout setup entirely.
		try {
			this.price = Long.parseLong(order.getPrice());
			this.bookcash = Long.parseLong(order.getBookcash());
			this.savemoney = Long.parseLong(order.getSavemoney());
			this.gift = Long.parseLong(order.getGift_card());
			this.amount = this.price;
		}catch (Throwable e) {
			errorStop(e);
			return;
		}

		// Views must be bound before initLayout fills them, and the coupon task starts last
		// because its onPostExecute touches the spinner.
		findControl();
		this.isFinished = false;
        initLayout();
		new CouponListTasker().execute();
	}
	
	/**
	 * Returning true consumes the event, so no view reacts to taps once the screen has started
	 * closing.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (this.isFinished)
            return true;

        return super.dispatchTouchEvent(ev);
    }
	
	/**
	 * Behaves like the close and cancel buttons: leaving is refused with a toast while a payment
	 * is in flight.
	 */
	@Override
    public void onBackPressed() {
		if (!this.isPending) {
			this.setResult(8);
			this.isFinished = true;
			this.finish();
		}
		else {
			toastPayProcessing();
		}
    }
	
	/**
	 * Binds every view and installs listeners; each interactive handler checks isPending first so
	 * nothing changes during a payment.
	 */
	private void findControl() {
		closeBtn = (Button) findViewById(R.id.closeBtn);
		userIdTv = (TextView) findViewById(R.id.userIdTv);
		prevNextTv = (TextView) findViewById(R.id.prevNextTv);
		titleNameTv = (TextView) findViewById(R.id.titleNameTv);
		serviceTypeTv = (TextView) findViewById(R.id.serviceTypeTv);
		couponTv2 = (TextView) findViewById(R.id.couponTv2);
		couponLayout1 = (ViewGroup) findViewById(R.id.couponLayout1);
		couponSpinner = (AppCompatSpinner) findViewById(R.id.couponSpinner);
		coupontView2 = findViewById(R.id.coupontView2);
		detailBtn = (Button) findViewById(R.id.detailBtn);
		bookcashRadio = (RadioButton) findViewById(R.id.bookcashRadio);
		bookcashTv = (TextView) findViewById(R.id.bookcashTv);
		mileageRadio = (RadioButton) findViewById(R.id.mileageRadio);
		mileageTv = (TextView) findViewById(R.id.mileageTv);
		giftRadio = (RadioButton) findViewById(R.id.giftRadio);
		giftTv = (TextView) findViewById(R.id.giftTv);
		amountTv = (TextView) findViewById(R.id.amountTv);
		passwdLayout = (ViewGroup) findViewById(R.id.passwdLayout);
		passwdEditLayout = (ViewGroup) findViewById(R.id.passwdEditLayout);
		confirmPasswdCheckBox = (CheckBox) findViewById(R.id.confirmPasswdCheckBox);
		passwdText = (EditText) findViewById(R.id.passwdText);
		payBtn = (Button) findViewById(R.id.payBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        closeBtn.setOnClickListener(view -> {
            if (!isPending) {
                setResult(8);
                isFinished = true;
                finish();
            } else {
                toastPayProcessing();
            }
        });
		cancelBtn.setOnClickListener(view -> {
            if (!isPending) {
                setResult(8);
                isFinished = true;
                finish();
            } else {
                toastPayProcessing();
            }
        });
		detailBtn.setOnClickListener(view -> {
            openDetail();
        });
		// When not pending, changePayOption unchecks the other two balance options as soon as this
		// one becomes checked.
		bookcashRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isPending) {
                changePayOption(buttonView);
            } else {
                buttonView.setChecked(!isChecked);
                toastPayProcessing();
            }
        });
		mileageRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isPending) {
                changePayOption(buttonView);
            } else {
                buttonView.setChecked(!isChecked);
                toastPayProcessing();
            }
        });
		giftRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isPending) {
                changePayOption(buttonView);
            } else {
                buttonView.setChecked(!isChecked);
                toastPayProcessing();
            }
        });
		confirmPasswdCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isPending) {
                changeConfirmCheck();
            } else {
                buttonView.setChecked(!isChecked);
                toastPayProcessing();
            }
        });
		// Hides the keyboard once the password field loses focus.
		passwdText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideSoftKeyboard();
            }
        });
		payBtn.setOnClickListener(view -> {
            if (!isPending) {
                payFinish();
            } else {
                toastPayProcessing();
            }
        });
	}
	
	/**
	 * Fills the labels from the order and decides whether the password section is shown and
	 * required.
	 */
	private void initLayout() {
		userIdTv.setText(order.getId());
		if(flag == 0){
			prevNextTv.setText("이전 권을 ");
		} else {
			prevNextTv.setText("다음 권을 ");
		}
		// Only "buy", "rental" and "rental_10" get a label; any other sell type leaves the
		// layout's default text.
		if("buy".equals(order.getSell_type())) {
			serviceTypeTv.setText(getString(R.string.buy));
		}else if("rental".equals(order.getSell_type())) {
			serviceTypeTv.setText(getString(R.string.rental));
		}else if("rental_10".equals(order.getSell_type())) {
			serviceTypeTv.setText(getString(R.string.rental_10));
		}
		// Serial items show their own name; other items show the book title.
		if(order.getSerial_num() != null && !"".equals(order.getSerial_num())) {
			titleNameTv.setText(order.getName());
		}else {
			titleNameTv.setText(order.getTitle());
		}
		
		// Coupon rows stay hidden until CouponListTasker finds at least one coupon.
		couponLayout1.setVisibility(View.GONE);
		couponSpinner.setVisibility(View.GONE);
		coupontView2.setVisibility(View.GONE);
		bookcashTv.setText(getString(R.string.available_bookcash) + " " + parseNumberFormat(order.getBookcash()) + getString(R.string.won));
		mileageTv.setText(getString(R.string.available_mileage) + " " + parseNumberFormat(order.getSavemoney()) + getString(R.string.won));
		giftTv.setText(getString(R.string.available_gift) + " " + parseNumberFormat(order.getGift_card()) + getString(R.string.won));
		amountTv.setText(order.getPrice() + getString(R.string.won));
		// Preselects the first balance large enough to cover the full price.
		checkPayMethod();
		
		// Unless password_view_yn is "N", a password is required when the server says so or when
		// the server's device key differs from this device's; otherwise the checkbox starts off
		// and the field is hidden.
		if(!"N".equals(order.getPassword_view_yn())) {
			if("Y".equals(order.getPassword_input_yn()) || !bypassDeviceKey(order.getDevicekey()) ) {
				this.isPasswordCheck = true;
				confirmPasswdCheckBox.setChecked(true);
			}
			else {
				this.isPasswordCheck = false;
				confirmPasswdCheckBox.setChecked(false);
				passwdText.setVisibility(View.GONE);
			}
		}
		else {
			this.isPasswordCheck = false;
			passwdLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Can be reached from background threads, so the dialog is posted through postHandler, which
	 * was created on the main thread; the opened book is closed first and confirming the dialog
	 * returns result 8.
	 */
	private void errorStop(final Throwable t) {
		BookPlayer.getInstance().closeOpenedBook();
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(200);
		t.printStackTrace(new PrintStream(bout));
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				SafeAlertDialog dlg = new SafeAlertDialog(OrderActivity.this);
				dlg.setTitle(R.string.app_error_raise);
				try {
					dlg.setMessage(bout.toString("utf-8"));
				} catch (UnsupportedEncodingException e) {
				}
				// Not cancelable, so the only way out is the confirm button, which finishes the
				// activity.
				dlg.setCancelable(false);
				dlg.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialogInterface, i) -> {
                    setResult(8);
                    isFinished = true;
                    finish();
                });
				dlg.show();
			}
		});
	}
	
	private void toastPayProcessing() {
		Toast.makeText(this, getString(R.string.processing_pay), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns true when the server gave no key or when the keys match after normalisation.
	 * Example: server "{ab-12}" becomes "ab12", matching a local key "ab-12" with its hyphens
	 * removed.
	 */
	private boolean bypassDeviceKey(String server) {
		if (server == null || "".equals(server))
            return true;
        
        String tmp = server.replaceAll("[-\\{\\}]", "").toLowerCase();
        return tmp.equals(pre.getDevice_key().replaceAll("-", ""));
	}
	
	/**
	 * Validates the password typed into the dialog with password_input_yn "N". On acceptance the
	 * password requirement is lifted; on a failed request or a wrong password the requirement and
	 * the checked box are kept.
	 */
	private class PasswordCheckTasker extends AsyncTask<String, Void, Error> {

		@Override
		protected Error doInBackground(String... params) {
			String passwd = params[0];
			try {
				return checkPassword(passwd, false);
			}catch (Throwable e) { errorStop(e); }
			// Null tells onPostExecute the request itself failed, which is handled as a system
			// failure.
			return null;
		}

		@Override
		protected void onPostExecute(Error error) {
			try {
				// Y: 비번 맞음, N: 비번 틀림
				if(error == null) {
					Toast.makeText(OrderActivity.this, getString(R.string.system_fail_report_cs), Toast.LENGTH_SHORT).show();
					isPasswordCheck = true;
					confirmPasswdCheckBox.setChecked(true);
				}else if("Y".equals(error.getError_num())) {
					isPasswordCheck = false;
					confirmPasswdCheckBox.setChecked(false);
					passwdText.setVisibility(View.GONE);
					passwdText.setText("");
					hideSoftKeyboard();
				}else {
					Toast.makeText(OrderActivity.this, getString(R.string.mismatched_passwd), Toast.LENGTH_SHORT).show();
					isPasswordCheck = true;
					confirmPasswdCheckBox.setChecked(true);
				}
			}catch (Throwable e) { errorStop(e); }
		}
	}

	/**
	 * Groups digits using the default locale, e.g. "12000" becomes "12,000" in an English locale;
	 * null or non-numeric input yields an empty string.
	 */
	public static String parseNumberFormat(String val) {
		NumberFormat nf = NumberFormat.getInstance();
		try {
			return nf.format(Long.parseLong(val));
		}catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Fetches the coupons usable on this order; any failure is printed and yields null, which
	 * keeps the coupon rows hidden.
	 */
	private class CouponListTasker extends AsyncTask<Void, Void, ArrayList<Coupon>> {

		@Override 
		protected ArrayList<Coupon> doInBackground(Void... params) {
			try {
				String url = "https://www.ebookshop.example/xml/member_coupon_list.asp?os=android&member_num=" + MelvetoURLUtil.memberNumUtf8(order.getUser_num());
				// Serial items are identified by serial and split numbers, other items by book
				// number.
				if(order.hasSerial_num()) {
					url += "&serial_num=" + order.getSerial_num();
					url += "&split_num=" + order.getSplit_num();
				}else {
					url += "&book_num=" + order.getBook_num();
				}
				url += "&service_type=" + order.getSell_type();
				// This local order shadows the field; it is the parsed server response carrying
				// the coupon list.
				Order order = new B2COrder().getOrder(url);
				if(order != null) {
					return order.getCouponList();
				}
			}catch (Throwable e) { e.printStackTrace(); }
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Coupon> result) {
			couponList = result;
			if(couponList == null || couponList.isEmpty()) {
				couponLayout1.setVisibility(View.GONE);
				couponSpinner.setVisibility(View.GONE);
				coupontView2.setVisibility(View.GONE);
			}else {
				// The placeholder has discount "0" and coupon number "0"; position 0 is treated as
				// "no coupon" by onItemSelected and payProcess.
				Coupon coupon = new Coupon();
				coupon.setDiscount_amount("0");
				coupon.setMember_coupon_num("0");
				coupon.setName("선택하지 않음");
				couponList.add(0, coupon);
				adapter = new CouponAdapter(OrderActivity.this, android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item, couponList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				couponSpinner.setAdapter(adapter);
				couponSpinner.setOnItemSelectedListener(OrderActivity.this);
				couponLayout1.setVisibility(View.VISIBLE);
				couponSpinner.setVisibility(View.VISIBLE);
				coupontView2.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Reads names from the activity's couponList, the same list the adapter was built with, so
	 * positions line up; recycled views are reused when given.
	 */
	private class CouponAdapter extends ArrayAdapter<Coupon> {
		
		private int resource;
		private int dropDownResource;
		private LayoutInflater inflater;
		public CouponAdapter(@NonNull Context context, int resource, int dropDownResource, @NonNull ArrayList<Coupon> objects) {
			super(context, resource, objects);
			this.resource = resource;
			this.dropDownResource = dropDownResource;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}	
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			if(convertView == null) {
				tv = (TextView) inflater.inflate(resource, null);
			}else {
				tv = (TextView) convertView;
			}
			tv.setText(couponList.get(position).getName());
			return tv;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			CheckedTextView tv = null;
			if(convertView == null) {
				tv = (CheckedTextView) inflater.inflate(dropDownResource, null);
			}else {
				tv = (CheckedTextView) convertView;
			}
			tv.setText(couponList.get(position).getName());
			return tv;
		}
	}

	/**
	 * Position 0 clears the discount. Another coupon uses its cached discount, or fetches it when
	 * none is cached yet; the fetched value is stored on the Coupon so later selections skip the
	 * network.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		// During payment the spinner is moved back to the last accepted position.
		if(isPending) {
			couponSpinner.setSelection(mPosition);
			toastPayProcessing();
			return;
		}
		
		mPosition = position;
		if(position == 0) {
			discount = 0;
			amount = price;
			amountTv.setText(amount + getString(R.string.won));
			checkPayMethod();
		}else {
			Coupon coupon = couponList.get(position);
			if(coupon.getDiscount_amount() == null) {
				if(BookPlayer.getInstance().isConnectedNetwork()) {
					// The pay button stays disabled until CouponDiscountTask finishes, so payment
					// never uses a stale amount.
					progressBar1.setVisibility(View.VISIBLE);
					payBtn.setEnabled(false);
					new CouponDiscountTask().execute(coupon);
				}else {
					// Without a network the selection falls back to "no coupon".
					mPosition = 0;
					couponSpinner.setSelection(0);
					Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
				}
			}else {
				// Example: price 3000 and a cached discount "500" give amount 2500, shown with the
				// discount in parentheses.
				discount = Long.parseLong(coupon.getDiscount_amount());
				amount = price - discount;
				amountTv.setText(amount + getString(R.string.won) + "(할인 " + discount + getString(R.string.won) + ")");
				checkPayMethod();
			}
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
		
	}
	
	/**
	 * series_num takes precedence over serial_num; when both are empty nothing happens. The page
	 * opens in an external viewer through an ACTION_VIEW intent.
	 */
	private void openDetail() {
		if(order.getSeries_num() != null && !"".equals(order.getSeries_num())){
			String url = "https://www.ebookshop.example/mRoute.asp?site=melveto&page_type=detail&login=N&series_num=" + order.getSeries_num();
			url = MelvetoURLUtil.appendMemberNum(url);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}else if(order.getSerial_num() != null && !"".equals(order.getSerial_num())){
			String url = "https://www.ebookshop.example/mRoute.asp?site=storycube&page_type=detail&login=N&serial_num=" + order.getSerial_num();
			url = MelvetoURLUtil.appendMemberNum(url);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
	
	/**
	 * Enables each balance that covers amount and checks the first covering one in the order
	 * bookcash, mileage, gift; balances that fall short are disabled and unchecked. Example:
	 * amount 4000 with bookcash 3000 and mileage 5000 disables bookcash and checks mileage. If
	 * none covers, all three end up disabled.
	 */
	private void checkPayMethod() {
		boolean checked = false;
		if(amount <= bookcash) {
			bookcashRadio.setChecked(true);
			checked = true;
			bookcashRadio.setEnabled(true);
		}else {
			bookcashRadio.setEnabled(false);
			bookcashRadio.setChecked(false);
		}
		if(amount <= savemoney) {
			if(!checked) {
				mileageRadio.setChecked(true);
				checked = true;
			}
			mileageRadio.setEnabled(true);
		}else {
			mileageRadio.setEnabled(false);
			mileageRadio.setChecked(false);
		}
		if(amount <= gift) {
			if(!checked) {
				giftRadio.setChecked(true);
			}
			giftRadio.setEnabled(true);
		}else {
			giftRadio.setEnabled(false);
			giftRadio.setChecked(false);
		}
	}
	
	/**
	 * Keeps at most one payment option checked; an unchecking event changes nothing.
	 */
	private void changePayOption(CompoundButton buttonView) {
		if(buttonView == bookcashRadio && buttonView.isChecked()) {
			mileageRadio.setChecked(false);
			giftRadio.setChecked(false);
		}else if(buttonView == mileageRadio && buttonView.isChecked()) { 
			bookcashRadio.setChecked(false);
			giftRadio.setChecked(false);
		}else if(buttonView == giftRadio && buttonView.isChecked()) { 
			bookcashRadio.setChecked(false);
			mileageRadio.setChecked(false);
		}
	}
	
	/**
	 * Asks the server for the discount of the selected coupon and stores it on that Coupon.
	 */
	private class CouponDiscountTask extends AsyncTask<Coupon, Void, Coupon> {
		
		@Override
		protected Coupon doInBackground(Coupon...params) {
			String url = "https://www.ebookshop.example/xml/coupon_discount.asp?os=android&member_num=" + MelvetoURLUtil.memberNumUtf8(order.getUser_num());
			// Serial number and price are only sent for serial items.
			if(order.getSerial_num() != null && !"".equals(order.getSerial_num())) {
				url += "&serial_num=" + order.getSerial_num();
				url += "&price=" + order.getPrice();
			}
			url += "&service_type=" + order.getSell_type();
			Coupon coupon = params[0];
			B2COrder b2cOrder = new B2COrder();
			url += "&member_coupon_num=" + coupon.getMember_coupon_num();
			try {
				String discount = b2cOrder.getCouponDiscountAmount(url);
				coupon.setDiscount_amount(discount);
			}catch (Throwable e) { errorStop(e); }
			
			return coupon;
		}
		
		@Override
		protected void onPostExecute(Coupon coupon) {
			// Re-enables payment in every outcome, including a failed lookup.
			progressBar1.setVisibility(View.INVISIBLE);
			payBtn.setEnabled(true);
			if(coupon.getDiscount_amount() == null) {
				mPosition = 0;
				couponSpinner.setSelection(0);
				return;
			}
			discount = Long.parseLong(coupon.getDiscount_amount());
			amount = price - discount;
			amountTv.setText(amount + getString(R.string.won) + "(할인 " + discount + getString(R.string.won) + ")");
			checkPayMethod();
		}
	}
	
	/**
	 * Checks, in order, that a required password is entered, that the chosen balance covers
	 * amount, that some balance is chosen, and that the network is up; only then does payment
	 * start.
	 */
	private void payFinish() { 
		if( (this.isPasswordCheck || confirmPasswdCheckBox.isChecked()) ) {
			String passwd = passwdText.getText().toString();
			if(passwd == null || passwd.length() == 0) {
				Toast.makeText(this, getString(R.string.need_passwd), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		if(bookcashRadio.isChecked() && amount > this.bookcash) {
			Toast.makeText(this, getString(R.string.bookcash_amount_lessthen_pay_amount), Toast.LENGTH_SHORT).show();
			return;
		}
		if(mileageRadio.isChecked() && amount > this.savemoney) {
			Toast.makeText(this, getString(R.string.mileage_amount_lessthen_pay_amount), Toast.LENGTH_SHORT).show();
			return;
		}
		if(giftRadio.isChecked() && amount > this.gift) {
			Toast.makeText(this, getString(R.string.gift_amount_lessthen_pay_amount), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!bookcashRadio.isChecked() && !mileageRadio.isChecked() && !giftRadio.isChecked()) {
			Toast.makeText(this, getString(R.string.bookcash), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!BookPlayer.getInstance().isConnectedNetwork()) {
			Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
			return;
		}
		progressBar1.setVisibility(View.VISIBLE);
		// Set before the task starts so every control is locked until PayTasker.onPostExecute
		// clears it.
		this.isPending = true;
		// The checkbox state and password are captured at click time for use on the background
		// thread.
		new PayTasker(confirmPasswdCheckBox.isChecked(), passwdText.getText().toString()).execute();
	}
	
	/**
	 * Validates the password when required, submits the order and records the purchase; null means
	 * a system failure, and an Order with an error carries a message to show.
	 */
	private class PayTasker extends AsyncTask<Void, Void, Order> {

		private boolean confirmPasswdChecked;
		private String passwd;
		
		private PayTasker(boolean _isChecked, String _passwd) {
			this.confirmPasswdChecked = _isChecked;
			this.passwd = _passwd;
		}
		
		@Override
		protected Order doInBackground(Void... params) {
			if( (OrderActivity.this.isPasswordCheck || this.confirmPasswdChecked) ) {
				try {
					// The second argument is always true here because it repeats the enclosing
					// condition, so password_input_yn "Y" is sent.
					Error error = checkPassword(passwd, (OrderActivity.this.isPasswordCheck || this.confirmPasswdChecked) );
					if(error == null) {
						return null;
					}else if(!"Y".equals(error.getError_num())){
						error = new Error();
						error.setError_num("N");
						error.setError_message(getString(R.string.mismatched_passwd));
						Order order = new Order();
						order.setError(error);
						return order;
					}
				} catch (Throwable e) { e.printStackTrace(); return null; }
			}
			
			try {
				ArrayList<Order> orderList = payProcess();
				if(orderList == null) {
					return null;
				}else if(!orderList.isEmpty()) {
					// An error on the first entry aborts without touching the library.
					if(orderList.get(0).hasError()) {
						return orderList.get(0);
					}else {
						Order order = orderList.get(0);
						addMylibrary(orderList);
						// The last order flagged isView is returned; without one, the first order
						// is returned.
						for(Order order2 : orderList) {
							if(order2.isView()) {
								order = order2;
							}
						}
						return order;
					}
				}
			}catch (Throwable e) { e.printStackTrace(); }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Order order) {
			// Cleared first so the controls unlock whatever the outcome.
			isPending = false;
			if(order != null) {
				if(order.hasError()) {
					progressBar1.setVisibility(View.INVISIBLE);
					Toast.makeText(OrderActivity.this, order.getError().getError_message(), Toast.LENGTH_SHORT).show();
				}else {
					try {
						Intent intent = new Intent();
						intent.putExtra("order", (Parcelable)order);
						// Result 7 with the order tells the caller that payment succeeded.
						setResult(7, intent);
					}catch (Throwable e) { e.printStackTrace(); errorStop(e); }
					isFinished = true;
					OrderActivity.this.finish();
				}
			}else {
				progressBar1.setVisibility(View.INVISIBLE);
				Toast.makeText(OrderActivity.this, getString(R.string.system_fail_report_cs), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void hideSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager)OrderActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        if(this.getCurrentFocus()!=null){
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }
	
	/**
	 * Unchecking while a password is required opens the password dialog instead of hiding the
	 * field; unchecking otherwise hides and clears the field, and checking shows it.
	 */
	private void changeConfirmCheck() {
		boolean isChecked = confirmPasswdCheckBox.isChecked();
		if( this.isPasswordCheck && isChecked == false ) {
			passwordDialog();
		}else if(isChecked == false ){
			passwdText.setVisibility(View.GONE);
			passwdText.setText("");
			hideSoftKeyboard();
		}else {
			passwdText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Confirming starts a server check; an empty entry only shows a toast and leaves
	 * isPasswordCheck true, so payFinish still demands a password. Cancel puts the checkbox back
	 * on.
	 */
	private void passwordDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.order_password_dialog, null);
		new SafeAlertDialog(this)
			.setTitle(getString(R.string.passwd_input_))
			.setMessage(getString(R.string.you_need_passwd_))
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, whichButton) -> {
                EditText editor = ((AlertDialog) dialog).findViewById(R.id.editText1);
                String passwd = editor.getText().toString();
                if (passwd == null || "".equals(passwd)) {
                    Toast.makeText(OrderActivity.this, getString(R.string.need_passwd), Toast.LENGTH_SHORT).show();
                } else {
                    new PasswordCheckTasker().execute(passwd);
                }
            }).setNeutralButton(getString(R.string.cancel), (dialog, which) -> {
                isPasswordCheck = true;
                confirmPasswdCheckBox.setChecked(true);
            }).create().show();
	}
	
	/**
	 * Builds the validation URL from the member number, the device key without hyphens, the
	 * URL-encoded password and a Y/N flag; the response is parsed into an Error whose error_num
	 * reports the outcome.
	 */
	private Error checkPassword(String _passwd, boolean checked) throws IOException {
		B2COrder b2cOrder = new B2COrder();
		String url = "https://www.ebookshop.example/xml/validate_password.asp?member_num=" + MelvetoURLUtil.memberNumUtf8(order.getUser_num());
		url += "&devicekey=" + pre.getDevice_key().replaceAll("-", "");
		url += "&password=" + URLEncoder.encode(_passwd, "utf-8");
		url += "&password_input_yn=" + (checked==true?"Y":"N");
		return b2cOrder.validatePassword(url);
	}

	/**
	 * Submits the payment and returns the resulting order lines, which may be null or empty.
	 */
	private ArrayList<Order> payProcess() throws IOException {
		String paymethod = null;
		if(bookcashRadio.isChecked()) {
			paymethod = "bookcash";
		}else if(mileageRadio.isChecked()) {
			paymethod = "savemoney";
		}else if(giftRadio.isChecked()) {
			paymethod = "gift_card";
		}
		String url = "https://www.ebookshop.example/xml/b2c_order_process.asp?os=android&member_num=" + MelvetoURLUtil.memberNumUtf8(order.getUser_num());
		url += "&devicekey=" + pre.getDevice_key().replaceAll("-", "");
		// "Y" when either the server requirement or the checkbox asks for a password.
		url += "&password_input_yn=" + (!this.isPasswordCheck && !confirmPasswdCheckBox.isChecked()?"N":"Y");
	 	url += "&paymethod=" + paymethod;
		if(order.getSerial_num() != null && !"".equals(order.getSerial_num())) {
			url += "&serial_num=" + order.getSerial_num();
		}else {
			url += "&series_num=" + order.getSeries_num();
		}
		url += "&service_type=" + order.getSell_type();
		
		// With no coupon list or position 0, the undiscounted price is sent; otherwise the coupon
		// number and the discounted amount go. Example: price 5000 with a 1000 coupon sends
		// price=4000.
		if(couponList == null || couponSpinner.getSelectedItemPosition() <= 0) {
			url += "&price=" + order.getPrice();
		}else {
			url += "&member_coupon_num=" + couponList.get(couponSpinner.getSelectedItemPosition()).getMember_coupon_num();
			url += "&price=" + this.amount;
		}
		url += "&file_type=" + order.getFile_type();
		B2COrder b2cOrder = new B2COrder();
		return b2cOrder.payProcess(url);
	}
	
	/**
	 * Converts each paid order into a download record; orders that fail conversion are skipped.
	 * Serial orders are stored one at a time with a single split entry, while other books are
	 * stored in one batch, and cover images are then downloaded for what that batch returns.
	 */
	private void addMylibrary(ArrayList<Order> orderList) throws IOException {
		ArrayList<DownloadDTO> bookList = new ArrayList<>();
		for(Order order : orderList) {
			DownloadDTO download = B2COrder.convertDownload(order);
			if(download != null){
				download.setUser_num(order.getUser_num());
				if(order.getSerial_num() != null && !"".equals(order.getSerial_num())) {
					download.setBook_num(order.getSerial_num());
					SerialSplitDTO split = B2COrder.convertSerial(order);
					ArrayList<SerialSplitDTO> splitList = new ArrayList<SerialSplitDTO>();
					splitList.add(split);
					mylibraryManager.putMyLibrarySerial(download, splitList);
				}else {
					bookList.add(download);
				}
			}
		}
		ArrayList<DownloadDTO> downloadList = mylibraryManager.putMyLibraryBook(bookList, null);
		if(downloadList != null && !downloadList.isEmpty()) {
			new BookImgDownload(downloadList).doProcess(null);
		}
	}

}
