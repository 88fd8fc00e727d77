/*
 * Lets the user pick how to obtain one book or serial split (free ticket, purchase, long rental or
 * rental) for an Order passed in the launching intent, then registers that choice with the server
 * and reports back through the activity result. onCreate reads the order and flag, findControl
 * wires the buttons, and initLayout shows only the options the order allows and preselects one.
 * Confirm runs typeFinish, which starts CartTasker; its worker thread calls cart,
 * freeTicketPayProcess or buyFreeBook, and onPostExecute sets the result and finishes. The shared
 * isPending flag blocks closing, cancelling, confirming and changing the radios until that task
 * ends.
 */
package com.melveto.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MelvetoURLUtil;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.B2COrder;
import com.melveto.hyoyeon.job.B2COrder.Order;
import com.melveto.hyoyeon.job.BookImgDownload;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.widget.SafeAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class OrderTypeActivity extends AppCompatActivity {
	private Preference pre;
	private MyLibraryManager mylibraryManager;
	private Handler postHandler;
	private Button closeBtn;
	private TextView userIdTv;
	private TextView prevNextTv;
	private TextView titleNameTv;
	private Button detailBtn;
	private RelativeLayout typeFreeticket;
	private RadioButton freeTicketRadio;
	private TextView freeTicketTv;
	private TextView freeTicketRental;
	private View devider1;
	private RelativeLayout typeBuy;
	private RadioButton buyRadio;
	private TextView buyTv;
	private View devider2;
	private RelativeLayout typeRental10;
	private RadioButton rental10Radio;
	private TextView rental10Tv;
	private View devider3;
	private RelativeLayout typeRental;
	private RadioButton rentalRadio;
	private TextView rentalTv;
	private TextView rentalTerm;
	private LinearLayout order_type_message_frame;
	private LinearLayout order_type_message;
	private Button confirmBtn;
	private Button cancelBtn;
	/**
	 * Comes from the "order" intent extra. typeFinish and the background task change it through
	 * changeServiceType and setError, while isPending keeps the UI from acting on it.
	 */
	private Order order;
	/**
	 * Falls back to 1 when the extra is missing. Value 0 selects the previous-volume label and any
	 * other value the next-volume label. It is sent back unchanged with result code 9.
	 */
	private int flag = 0;
	/**
	 * Set to true in typeFinish just before the task starts and cleared in onPostExecute, so every
	 * input handler can refuse to act while a request is running.
	 */
	private boolean isPending; //결제중 여부
	/**
	 * Once set, it stops result 9 from being prepared a second time by a later task run in the
	 * same activity instance.
	 */
	private boolean isOpnedOrderActivity = false;
	private ProgressBar progressBar1;

	/**
	 * The Handler is created here on the UI thread, so errorStop can post its dialog back to that
	 * thread from the worker.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_type);
		mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();
		pre = BookPlayer.getInstance().getPreference();
		postHandler = new Handler();
		isPending = false;
		isOpnedOrderActivity = false;

		order = getIntent().getParcelableExtra("order");
		flag = getIntent().getIntExtra("flag", 1);

		// A missing order ends the activity with result 8 before findControl and initLayout run,
		// because both dereference order.
		if (order == null) {
			setResult(8);
			finish();
			return;
		}

		findControl();
		initLayout();
	}

	@Override
	public void onBackPressed() {
		// While a request is pending, back only shows a toast, so the activity cannot close
		// mid-payment.
		if (!isPending) {
			setResult(8);
			finish();
		} else {
			toastPayProcessing();
		}
	}

	private void findControl() {
		closeBtn = findViewById(R.id.closeBtn);
		userIdTv = findViewById(R.id.userIdTv);
		prevNextTv = findViewById(R.id.prevNextTv);
		titleNameTv = findViewById(R.id.titleNameTv);
		detailBtn = findViewById(R.id.detailBtn);
		typeFreeticket = findViewById(R.id.typeFreeticket);
		freeTicketRadio = findViewById(R.id.freeTicketRadio);
		freeTicketTv = findViewById(R.id.freeTicketTv);
		freeTicketRental = findViewById(R.id.freeTicketRental);
		devider1 = findViewById(R.id.devider1);
		typeBuy = findViewById(R.id.typeBuy);
		buyRadio = findViewById(R.id.buyRadio);
		buyTv = findViewById(R.id.buyTv);
		devider2 = findViewById(R.id.devider2);
		typeRental10 = findViewById(R.id.typeRental10);
		rental10Radio = findViewById(R.id.rental10Radio);
		rental10Tv = findViewById(R.id.rental10Tv);
		devider3 = findViewById(R.id.devider3);
		typeRental = findViewById(R.id.typeRental);
		rentalRadio = findViewById(R.id.rentalRadio);
		rentalTv = findViewById(R.id.rentalTv);
		rentalTerm = findViewById(R.id.rentalTerm);
		order_type_message_frame = findViewById(R.id.order_type_message_frame);
		order_type_message = findViewById(R.id.order_type_message);
		confirmBtn = findViewById(R.id.confirmBtn);
		cancelBtn = findViewById(R.id.cancelBtn);
		progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);

		closeBtn.setOnClickListener(v -> {
            if(!isPending) {
                setResult(8);
                finish();
            }
            else{
                toastPayProcessing();
            }

		});

		detailBtn.setOnClickListener(v -> openDetail());

		cancelBtn.setOnClickListener(v -> {
            if(!isPending) {
                setResult(8);
                finish();
            }
            else {
                toastPayProcessing();
            }
		});

		// The four radio listeners behave alike. When idle, changeTypeOption unchecks the other
		// three. While pending, the toggle is undone with setChecked(!isChecked) and a toast is
		// shown. CompoundButton does not notify again from inside its own listener, so the revert
		// does not loop.
		freeTicketRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(!isPending) {
                changeTypeOption(buttonView);
            }
            else{
                buttonView.setChecked(!isChecked);
                toastPayProcessing();
            }
		});

		buyRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(!isPending) {
                changeTypeOption(buttonView);
            }
            else{
                buttonView.setChecked(!isChecked);
                toastPayProcessing();
            }
		});

		rental10Radio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(!isPending) {
                changeTypeOption(buttonView);
            }
            else{
                buttonView.setChecked(!isChecked);
                toastPayProcessing();
            }
		});

		rentalRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(!isPending) {
                changeTypeOption(buttonView);
            }
            else{
                buttonView.setChecked(!isChecked);
                toastPayProcessing();
            }
		});

		// typeFinish checks isPending again itself, so a double tap that gets past this check
		// still starts only one task.
		confirmBtn.setOnClickListener(v -> {
            if(!isPending) {
                typeFinish();
            }
            else{
                toastPayProcessing();
            }
		});
	}

	private void initLayout() {
		userIdTv.setText(order.getId());
		// Only 0 means previous; for example, a missing extra gives 1 and shows the next-volume
		// wording.
		if (flag == 0) {
			prevNextTv.setText("이전 권을 ");
		} else {
			prevNextTv.setText("다음 권을 ");
		}

		// A null or empty serial number means a plain book, so the title is shown; otherwise the
		// name is used.
		if ((order.getSerial_num() == null || "".equals(order.getSerial_num()))) {
			titleNameTv.setText(order.getTitle());
		} else {
			titleNameTv.setText(order.getName());
		}

		// When a free ticket is usable, it is always preselected, and the sell_type preselection
		// below is skipped for the other rows.
		if (!order.isFreeTicketUseable()) {
			this.typeFreeticket.setVisibility(View.GONE);
			this.devider1.setVisibility(View.GONE);
		} else {
			freeTicketRadio.setChecked(true);
			freeTicketTv.setText(getString(R.string.freeticket_available, order.getUse_able_free_ticket_count()));
			freeTicketRental.setText(getString(R.string.term_rental, order.getFree_ticket_rental_term()));

		}

		if (!order.isOwnUseable()) {
			typeBuy.setVisibility(View.GONE);
			devider2.setVisibility(View.GONE);
		} else {
			// The buy row is preselected only when there is no free ticket and the order's
			// sell_type is "buy"; rental_10 and rental follow the same rule.
			if (!order.isFreeTicketUseable() && "buy".equals(order.getSell_type())) {
				buyRadio.setChecked(true);
			}
			buyTv.setText(getString(R.string.sell_price, order.getOwn_price()));
		}

		if (!order.isLongRentalUseable()) {
			typeRental10.setVisibility(View.GONE);
			devider3.setVisibility(View.GONE);
		} else {
			if (!order.isFreeTicketUseable() && "rental_10".equals(order.getSell_type())) {
				rental10Radio.setChecked(true);
			}
			rental10Tv.setText(getString(R.string.sell_price, order.getLong_term_rental_price()));
		}

		if (!order.isRentalUseable()) {
			typeRental.setVisibility(View.GONE);
		} else {
			if (!order.isFreeTicketUseable() && "rental".equals(order.getSell_type())) {
				rentalRadio.setChecked(true);
			}
			rentalTv.setText(getString(R.string.sell_price, order.getRental_price()));
			rentalTerm.setText(getString(R.string.term_rental, order.getRental_term()));
		}

		// Server reasons for unavailable options are shown one per line under the choices. A null
		// or empty list keeps the frame hidden.
		if (order.getUnable_message() != null && order.getUnable_message().size() > 0) {
			order_type_message_frame.setVisibility(View.VISIBLE);
			addMessageTextView(order.getUnable_message());
		}
	}

	/**
	 * Adds one TextView per message, in list order, with 15dp grey text and 10dp horizontal and
	 * 4dp vertical padding.
	 */
	private void addMessageTextView(ArrayList<String> message) {
		for (int i = 0; i < message.size(); i++) {
			TextView tv = new TextView(this);
			tv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			tv.setText(message.get(i));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			tv.setTextColor(Color.parseColor("#666666"));
			tv.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));
			order_type_message.addView(tv);
		}
	}

	/**
	 * Scales by the display density and truncates. For example, at density 2.625, 4dp gives 10.5,
	 * which becomes 10px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Releases the opened book, captures the stack trace as text, and posts a non-cancelable
	 * dialog to the UI-thread handler. If UTF-8 conversion fails, the dialog has no message. Its
	 * only button ends the activity with result 8.
	 */
	private void errorStop(final Throwable e) {
		BookPlayer.getInstance().closeOpenedBook();
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(200);
		e.printStackTrace(new PrintStream(bout));
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				SafeAlertDialog ad = new SafeAlertDialog(OrderTypeActivity.this);
				ad.setTitle(R.string.app_error_raise);
				try {
					ad.setMessage(bout.toString("utf-8"));
				} catch (UnsupportedEncodingException e) {
				}
				ad.setCancelable(false);
				ad.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
                    setResult(8);
                    finish();
                });
				ad.show();
			}
		});
	}

	private void toastPayProcessing(){
		Toast.makeText(this, getString(R.string.processing_pay), Toast.LENGTH_SHORT).show();
	}

	/**
	 * A series number takes precedence over a serial number. If both are null or empty, nothing
	 * opens. The member number is appended by MelvetoURLUtil before the browser intent starts.
	 */
	private void openDetail() {
		if (order.getSeries_num() != null && !"".equals(order.getSeries_num())) {
			String url = MelvetoURLUtil.appendMemberNum("https://www.melveto.com/mRoute.asp?site=melveto&page_type=detail&login=N&series_num=" + order.getSeries_num());
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else if (order.getSerial_num() != null && !"".equals(order.getSerial_num())) {
			String url = MelvetoURLUtil.appendMemberNum("https://www.melveto.com/mRoute.asp?site=storycube&page_type=detail&login=N&serial_num="+order.getSerial_num());
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * Keeps exactly one option checked when the user checks one. Unchecking the others fires their
	 * listeners with an unchecked button, which matches no branch, so the calls stop there.
	 */
	private void changeTypeOption(CompoundButton buttonView) {
		if (buttonView == freeTicketRadio && buttonView.isChecked()) {
			buyRadio.setChecked(false);
			rental10Radio.setChecked(false);
			rentalRadio.setChecked(false);
		} else if (buttonView == buyRadio && buttonView.isChecked()) {
			freeTicketRadio.setChecked(false);
			rental10Radio.setChecked(false);
			rentalRadio.setChecked(false);
		} else if (buttonView == rental10Radio && buttonView.isChecked()) {
			freeTicketRadio.setChecked(false);
			buyRadio.setChecked(false);
			rentalRadio.setChecked(false);
		} else if (buttonView == rentalRadio && buttonView.isChecked()) {
			freeTicketRadio.setChecked(false);
			buyRadio.setChecked(false);
			rental10Radio.setChecked(false);
		}
	}

	private void typeFinish() {
		if (isPending) {
			return;
		}

		// With no option checked, only a toast is shown and no request is sent.
		if (!freeTicketRadio.isChecked() && !buyRadio.isChecked()
				&& !rental10Radio.isChecked() && !rentalRadio.isChecked()) {
			BookPlayer.showToast(OrderTypeActivity.this, getString(R.string.select_service_type), Toast.LENGTH_SHORT);
			return;
		}
		// isPending must be set before the task starts so the handlers block input for the whole
		// request.
		progressBar1.setVisibility(View.VISIBLE);
		isPending = true;

		boolean isFreeTicket = false;
		// For a free ticket, the order's service type is left unchanged; the task uses
		// getMostUseableServiceType instead.
		if (freeTicketRadio.isChecked()) {
			isFreeTicket = true;
		} else {
			if (buyRadio.isChecked()) {
				order.changeServiceType("buy");
			} else if (rental10Radio.isChecked()) {
				order.changeServiceType("rental_10");
			} else if (rentalRadio.isChecked()) {
				order.changeServiceType("rental");
			}
		}
		new CartTasker(isFreeTicket).execute();
	}

	/**
	 * The result of doInBackground decides the outcome. Null means the request failed and the
	 * activity stays open. An order carrying an error gives a toast. Otherwise the activity sets a
	 * result or opens the next book, then finishes.
	 */
	private class CartTasker extends AsyncTask<Void, Void, Order> {
		boolean isFreeTicket;
		private CartTasker(boolean isFreeTicket) {
			this.isFreeTicket = isFreeTicket;
		}

		/**
		 * Runs the network calls off the UI thread. A null Error from cart counts as failure and
		 * returns null, while a server-side error is attached to the order and returned.
		 */
		@Override
		protected Order doInBackground(Void... params) {
			try {
				if(isFreeTicket) {
					// The free-ticket path first adds the item to the cart with the most usable
					// service type, then pays with the free ticket.
					B2COrder.Error error = cart(order, order.getMostUseableServiceType());
					if (error == null) {
						return null;
					}
					if (error.hasError()) {
						order.setError(error);
						return order;
					}
					return freeTicketPayProcess(order);
				} else {
					//무료 결제
					if (order.isZeroPrice()) {
						// A zero-price order is carted and paid in one step. A priced order is
						// only carted here, and the order itself is returned without buyDone being
						// set by this code.
						return buyFreeBook(order);
					} else {
						B2COrder.Error error = cart(order, order.getSell_type());
						if (error == null) {
							return null;
						}
						if (error.hasError()) {
							order.setError(error);
							return order;
						}
						return order;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * The parameter hides the order field, so the code below works on the order returned by
		 * the task.
		 */
		@Override
		protected void onPostExecute(Order order) {
			isPending = false;
			progressBar1.setVisibility(View.INVISIBLE);

			if (order != null) {
				if (order.hasError()) {
					Toast.makeText(OrderTypeActivity.this, order.getError().getError_message(), Toast.LENGTH_SHORT).show();
					return;
				}

				if (isFreeTicket) {
					try {
						Intent it = new Intent();
						it.putExtra("order", order);
						// Free-ticket success returns result 7 with the updated order. If that
						// fails, errorStop shows the error, but finish below still runs.
						setResult(7, it);
					} catch (Throwable e) {
						e.printStackTrace();
						errorStop(e);
					}
				} else {
					// When buyDone is set, no result is set here, so the caller gets whatever was
					// set before (RESULT_CANCELED by default).
					if (order.isBuyDone()) { //주문처리 완료
						openViewNextBookActivity(order);
					} else if (!isOpnedOrderActivity){
						isOpnedOrderActivity = true;
						Intent it = new Intent();
						it.putExtra("order", order);
						it.putExtra("flag", flag);
						setResult(9, it);
					}
				}

				finish();
			}
		}
	}

	//무료이용권 결제하기
	private Order freeTicketPayProcess(Order order) throws IOException {
		// Pays with a free ticket. The request is keyed by serial and split numbers when there is
		// a serial, and otherwise by book and series numbers. A null or empty list gives null. An
		// error in the first entry is returned as is. Otherwise every entry is added to the
		// library and one order is returned, marked as viewable and sold.
		StringBuilder xmlUrl = new StringBuilder("https://www.melveto.com/xml/b2c_order_process.asp?os=android");
		xmlUrl.append("&member_num=").append(MelvetoURLUtil.memberNumUtf8(order.getUser_num()));

		if (order.hasSerial_num()) {
			xmlUrl.append("&serial_num=").append(order.getSerial_num());
			xmlUrl.append("&split_num=").append(order.getSplit_num());
		} else {
			xmlUrl.append("&book_num=").append(order.getBook_num());
			xmlUrl.append("&series_num=").append(order.getSeries_num());
		}
		xmlUrl.append("&service_type=").append(order.getMostUseableServiceType());
		xmlUrl.append("&free_ticket_yn=").append("Y");

		B2COrder b2cOrder = new B2COrder();
		ArrayList<Order> orderList = b2cOrder.payProcess(xmlUrl.toString());

		if (orderList == null) return null;

		if (!orderList.isEmpty()) {
			Order currentOrder;
			//에러일때
			if (!orderList.get(0).hasError()) {
				currentOrder = orderList.get(0);
			} else {
				return orderList.get(0);
			}
			addMylibrary(orderList);
			// The last entry with isView wins, and the first entry is the fallback. For example,
			// with A, B(view) and C(view), C is returned.
			for (Order data : orderList) {
				if (data.isView()) {
					currentOrder = data;
				}
			}
			currentOrder.setView_yn("Y");
			currentOrder.setSell_yn("Y");

			return currentOrder;
		} else {
			return null;
		}
	}

	/**
	 * Serial orders are stored one by one as they are met. Book orders are collected and stored in
	 * one batch at the end.
	 */
	private void addMylibrary(ArrayList<Order> orderList) throws IOException {
		ArrayList<DownloadDTO> arr = new ArrayList<DownloadDTO>();
		for (Order order : orderList) {
			// The first order whose user number is "free" ends the method. Books collected so far
			// are not stored, but serials already stored stay.
			if ("free".equals(order.getUser_num())) return;

			DownloadDTO down = B2COrder.convertDownload(order);
			if (down != null) {
				down.setUser_num(order.getUser_num());
				if (order.getSerial_num() != null && !"".equals(order.getSerial_num())) {
					down.setBook_num(order.getSerial_num());
					SerialSplitDTO serial = B2COrder.convertSerial(order);
					ArrayList<SerialSplitDTO> arrSerial = new ArrayList<SerialSplitDTO>();
					arrSerial.add(serial);
					mylibraryManager.putMyLibrarySerial(down, arrSerial);
				} else{
					arr.add(down);
				}
			}
		}
		// Only the entries that putMyLibraryBook returns get cover images downloaded, and this
		// runs on the caller's thread, the task's worker here.
		ArrayList<DownloadDTO> addArr = mylibraryManager.putMyLibraryBook(arr, null);

		if (addArr != null && !addArr.isEmpty()) {
			BookImgDownload imgDown = new BookImgDownload(addArr);
			imgDown.doProcess(null);
		}
	}

	//지정 가격이 0원일때 구매목록 추가
	private Order buyFreeBook(Order order) throws IOException {
		// Adds the item to the cart with the order's sell_type, then runs the order process with
		// price 0. The outcome is handled the same way as in freeTicketPayProcess.
		B2COrder b2c = null;
		ArrayList<Order> orderList = null;
		B2COrder.Error error = null;

		StringBuilder url = new StringBuilder("https://www.melveto.com/xml/b2c_order_cart.asp?os=android&member_num=");
		url.append(MelvetoURLUtil.memberNumUtf8(order.getUser_num()));
		if (order.hasSerial_num()) {
			url.append("&serial_num=").append(order.getSerial_num());
			url.append("&split_num=").append(order.getSplit_num());
		} else {
			url.append("&book_num=").append(order.getBook_num());
			url.append("&series_num=").append(order.getSeries_num());
		}
		url.append("&service_type=").append(order.getSell_type());

		b2c = new B2COrder();
		error = b2c.orderCart(url.toString());
		// A null Error means the cart request failed, so null is returned and the payment step is
		// never attempted.
		if (error == null) {
			return null;
		}
		if (error.hasError()) {
			order.setError(error);
			return order;
		}

		StringBuilder xmlUrl = new StringBuilder("https://www.melveto.com/xml/b2c_order_process.asp?os=android");
		xmlUrl.append("&member_num=").append(MelvetoURLUtil.memberNumUtf8(order.getUser_num()));
		xmlUrl.append("&price=0");

		if (order.hasSerial_num()) {
			xmlUrl.append("&serial_num=").append(order.getSerial_num());
			xmlUrl.append("&split_num=").append(order.getSplit_num());
		} else {
			xmlUrl.append("&book_num=").append(order.getBook_num());
			xmlUrl.append("&series_num=").append(order.getSeries_num());
		}

		xmlUrl.append("&service_type=").append(order.getSell_type());

		orderList = b2c.payProcess(xmlUrl.toString());

		if (orderList == null) return null;

		if (!orderList.isEmpty()) {
			Order currentOrder;

			if (!orderList.get(0).hasError()) {
				currentOrder = orderList.get(0);
			} else {
				return orderList.get(0);
			}
			addMylibrary(orderList);
			for (Order data : orderList) {
				if (data.isView()) {
					currentOrder = data;
				}
			}
			currentOrder.setView_yn("Y");
			currentOrder.setSell_yn("Y");

			return currentOrder;
		} else {
			return null;
		}
	}

	//주문처리 완료
	private void openViewNextBookActivity(Order order) {
		// Looks up the just-bought item in the local library: by serial number for serials, and
		// otherwise by series number or by book, split and file type. If nothing is found, no
		// screen opens, yet onPostExecute still finishes the activity.
		if (!order.hasSerial_num()) {
			DownloadDTO down = null;
			if (order.hasSeries_num()) {
				down = mylibraryManager.findDownloadSeries(order.getSeries_num());
			} else {
				down = mylibraryManager.findBook(order.getBook_num(), order.getSplit_num(), order.getFile_type());
			}

			if (down != null) {
				SeriesDTO series = mylibraryManager.findSeries(down.getId(), order.getBook_num(), order.getSplit_num(), order.getFile_type());
				Intent it = new Intent(this, ViewNextBookActivity.class);
				it.putExtra("book", down);
				// A missing series record leaves the extra out rather than passing null.
				if (series != null) {
					it.putExtra("series", series);
				}
				startActivity(it);
			}
		} else {
			DownloadDTO serial = mylibraryManager.findBook(order.getSerial_num(), null, null);
			if (serial != null) {
				SerialSplitDTO split = mylibraryManager.findSerial(serial.getId(), order.getSplit_num(), order.getFile_type());
				Intent it = new Intent(this, ViewNextBookActivity.class);
				it.putExtra("book", serial);
				it.putExtra("serial", split);
				startActivity(it);
			}
		}
	}

	/**
	 * Builds the cart request with the given service type and returns the resulting Error. Null
	 * signals a failed request, and hasError signals a rejection from the server.
	 */
	private B2COrder.Error cart(Order order, String service_type) throws IOException {
		StringBuilder url = new StringBuilder("https://www.melveto.com/xml/b2c_order_cart.asp?os=android&member_num=");
		url.append(MelvetoURLUtil.memberNumUtf8(order.getUser_num()));
		if (order.hasSerial_num()) {
			url.append("&serial_num=").append(order.getSerial_num());
			url.append("&split_num=").append(order.getSplit_num());
		} else {
			url.append("&book_num=").append(order.getBook_num());
			url.append("&series_num=").append(order.getSeries_num());
		}
		url.append("&service_type=").append(service_type);

		B2COrder b2c = new B2COrder();
		B2COrder.Error error = b2c.orderCart(url.toString());

		return error;
	}
}
