/*
 * Shows a small settings dialog over the bookshelf screen where the user picks list or grid
 * display and a default sort order, for either the "book" shelf or the "serial" shelf. The host
 * screen is captured in onAttach. setArguments supplies the shelf kind and a vertical offset.
 * onCreateView binds every row and check icon, shows the rows that fit the shelf kind, wires their
 * clicks and marks the current choices through displayCheckedIcon. A click writes the shared
 * Preference, saves it, asks the host's book list fragment to redraw or refresh, then dismisses
 * the dialog. onResume sizes and places the dialog window.
 */
package com.melveto.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.Sort;

public class OptionMenuFragment extends AppCompatDialogFragment {
	/**
	 * Set in onAttach by casting the context, so the fragment must be attached to a
	 * BookShelfActivity or the cast throws ClassCastException; every click handler reaches the
	 * book list through it.
	 */
	private BookShelfActivity bookShelfActivity;
	/**
	 * Either "book" or "serial"; it decides which rows are visible and which Preference sort
	 * fields are read and written.
	 */
	private String action;
	/**
	 * Pixel offset from the top used as the window's y in onResume; Bundle.getInt gives 0 when the
	 * key is absent.
	 */
	private int topMargin;
	private RelativeLayout listType;
	private RelativeLayout gridType;
	private RelativeLayout readOrder;
	private RelativeLayout downOrder;
	private RelativeLayout titleOrder;
	private RelativeLayout authorOrder;
	private RelativeLayout expireOrder;
	private RelativeLayout splitAscOrder;
	private RelativeLayout splitDescOrder;
	private RelativeLayout buyOrder;

	private ImageView listTypeCheckImg;
	private ImageView gridTypeCheckImg;
	private ImageView readOrderCheckImg;
	private ImageView downOrderCheckImg;
	private ImageView titleOrderCheckImg;
	private ImageView authorOrderCheckImg;
	/**
	 * Bound to the expire row's image; displayCheckedIcon shows it for both RENTAL and
	 * EXPIRE_DATE.
	 */
	private ImageView rentalOrderCheckImg;
	private ImageView splitAscOrderCheckImg;
	private ImageView splitDescOrderCheckImg;
	private ImageView buyOrderCheckImg;

	/**
	 * Fetched in onCreateView, so the listeners and displayCheckedIcon, which all use it, must
	 * only run after the view is created.
	 */
	private Preference pref;

	public void onAttach(Context activity) {
		super.onAttach(activity);
		bookShelfActivity = (BookShelfActivity) activity;
	}

	/**
	 * Reads "action" and "topMargin" as the bundle arrives, so args must not be null. Action must
	 * be "book" or "serial"; onCreateView calls equals on it directly. The bundle is also kept as
	 * the fragment's arguments, which a recreated screen hands back here.
	 */
	public void setArguments(Bundle args) {
		super.setArguments(args);
		action = args.getString("action");
		topMargin = args.getInt("topMargin");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_option_menu, container);
		// Must be read before displayCheckedIcon is called at the end of this method.
		pref = BookPlayer.getInstance().getPreference();
		listType = (RelativeLayout) view.findViewById(R.id.list_type_check);
		gridType = (RelativeLayout) view.findViewById(R.id.grid_type_check);
		readOrder = (RelativeLayout) view.findViewById(R.id.read_order_check);
		downOrder = (RelativeLayout) view.findViewById(R.id.down_order_check);
		titleOrder = (RelativeLayout) view.findViewById(R.id.title_order_check);
		authorOrder = (RelativeLayout) view.findViewById(R.id.author_order_check);
		expireOrder = (RelativeLayout) view.findViewById(R.id.expire_order_check);
		splitAscOrder = (RelativeLayout) view.findViewById(R.id.split_order_asc_check);
		splitDescOrder = (RelativeLayout) view.findViewById(R.id.split_order_desc_check);
		buyOrder = (RelativeLayout) view.findViewById(R.id.buy_order_check);

		listTypeCheckImg = (ImageView) view.findViewById(R.id.list_type_check_img);
		gridTypeCheckImg = (ImageView) view.findViewById(R.id.grid_type_check_img);
		readOrderCheckImg = (ImageView) view.findViewById(R.id.read_order_check_img);
		downOrderCheckImg = (ImageView) view.findViewById(R.id.down_order_check_img);
		titleOrderCheckImg = (ImageView) view.findViewById(R.id.title_order_check_img);
		authorOrderCheckImg = (ImageView) view.findViewById(R.id.author_order_check_img);
		rentalOrderCheckImg = (ImageView) view.findViewById(R.id.expire_order_check_img);
		splitAscOrderCheckImg = (ImageView) view.findViewById(R.id.split_order_asc_check_img);
		splitDescOrderCheckImg = (ImageView) view.findViewById(R.id.split_order_desc_check_img);
		buyOrderCheckImg = (ImageView) view.findViewById(R.id.buy_order_check_img);

		// The list row acts only when the stored mode differs (0 is list, 1 is grid), so tapping
		// the choice already in use does nothing and leaves the dialog open. The preference is
		// saved before the book list redraws, and the dialog is dismissed last.
		listType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pref.getIsListOrThumnail() != 0) {
					pref.setIsListOrThumnail(0);
					pref.save();
					listTypeCheckImg.setVisibility(View.VISIBLE);
					gridTypeCheckImg.setVisibility(View.INVISIBLE);
					bookShelfActivity.getBookListFragment().displayListOrGrid(0);
					OptionMenuFragment.this.dismiss();
				}
			}
		});

		gridType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pref.getIsListOrThumnail() != 1) {
					pref.setIsListOrThumnail(1);
					pref.save();
					listTypeCheckImg.setVisibility(View.INVISIBLE);
					gridTypeCheckImg.setVisibility(View.VISIBLE);
					bookShelfActivity.getBookListFragment().displayListOrGrid(1);
					OptionMenuFragment.this.dismiss();
				}
			}
		});

		// All sort rows share onClickedTextView, which tells them apart by the clicked view's id.
		readOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedTextView(v);
			}
		});

		downOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedTextView(v);
			}
		});

		titleOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedTextView(v);
			}
		});

		expireOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedTextView(v);
			}
		});

		// The serial shelf hides the author row and shows the two split rows, and the book shelf
		// does the reverse; the author row gets a listener only in the book branch.
		if (action.equals("serial")) {
			authorOrder.setVisibility(View.GONE);
			splitAscOrder.setVisibility(View.VISIBLE);
			splitDescOrder.setVisibility(View.VISIBLE);
		} else {
			authorOrder.setVisibility(View.VISIBLE);
			splitAscOrder.setVisibility(View.GONE);
			splitDescOrder.setVisibility(View.GONE);
			authorOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickedTextView(v);
				}
			});
		}

		// The split rows get listeners in both modes, but they are gone on the book shelf and
		// onClickedTextView ignores their ids unless action is "serial".
		splitAscOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedTextView(v);
			}
		});

		splitDescOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedTextView(v);
			}
		});

		buyOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedTextView(v);
			}
		});

		// Runs after pref and action are both set, because it reads each of them.
		displayCheckedIcon();
		getDialog().setTitle("View Type Setting Dialog");
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background leaves only the layout's own drawing visible, and
		// top-right gravity anchors the dialog to that corner.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Width and y are applied to the window's attributes here, once the dialog's window
		// exists.
		int width = getResources().getDimensionPixelSize(R.dimen.dialog_view_setting_width);
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = width;
		// With top gravity, y counts down from the top edge: a topMargin of 120 places the dialog
		// 120 px below the top, right-aligned, at the width given by the dimension resource.
		params.y = topMargin;
		getDialog().getWindow().setAttributes(params);
	}

	/**
	 * Maps the clicked row id to a Sort value. A "book" shelf writes the single default sort; a
	 * "serial" shelf writes the serial and series sorts together with the same value.
	 */
	private void onClickedTextView(View v) {
		switch (v.getId()) {
		case R.id.read_order_check:
			if ("book".equals(action)) {
				pref.setDefaultSort(Sort.LAST_READ);
			} else if ("serial".equals(action)) {
				pref.setDefaultSerialSort(Sort.LAST_READ);
				pref.setDefaultSeriesSort(Sort.LAST_READ);
			}
			break;

		case R.id.down_order_check:
			if ("book".equals(action)) {
				pref.setDefaultSort(Sort.DOWNLOAD);
			} else if ("serial".equals(action)) {
				pref.setDefaultSerialSort(Sort.DOWNLOAD);
				pref.setDefaultSeriesSort(Sort.DOWNLOAD);
			}
			break;

		case R.id.title_order_check:
			if ("book".equals(action)) {
				pref.setDefaultSort(Sort.TITLE);
			} else if ("serial".equals(action)) {
				pref.setDefaultSerialSort(Sort.TITLE);
				pref.setDefaultSeriesSort(Sort.TITLE);
			}
			break;

		// Author sorting applies only to books; on a serial shelf this case changes nothing, yet
		// the save, refresh and dismiss below still run.
		case R.id.author_order_check:
			if ("book".equals(action)) {
				pref.setDefaultSort(Sort.AUTHOR);
			}
			break;

		case R.id.expire_order_check:
			if ("book".equals(action)) {
				pref.setDefaultSort(Sort.EXPIRE_DATE);
			}
			if ("serial".equals(action)) {
				pref.setDefaultSerialSort(Sort.EXPIRE_DATE);
				pref.setDefaultSeriesSort(Sort.EXPIRE_DATE);
			}
			break;

		// The split rows write paired values, SERIAL_ASC with SERIES_ASC or SERIAL_DESC with
		// SERIES_DESC, and only for serial shelves.
		case R.id.split_order_asc_check:
			if ("serial".equals(action)) {
				pref.setDefaultSerialSort(Sort.SERIAL_ASC);
				pref.setDefaultSeriesSort(Sort.SERIES_ASC);
			}
			break;

		case R.id.split_order_desc_check:
			if ("serial".equals(action)) {
				pref.setDefaultSerialSort(Sort.SERIAL_DESC);
				pref.setDefaultSeriesSort(Sort.SERIES_DESC);
			}
			break;

		case R.id.buy_order_check:
			if ("book".equals(action)) {
				pref.setDefaultSort(Sort.ORDER_TIME);
			}
			if ("serial".equals(action)) {
				pref.setDefaultSerialSort(Sort.ORDER_TIME);
				pref.setDefaultSeriesSort(Sort.ORDER_TIME);
			}
			break;
		}
		// Reached for any id, including when no setter ran: the preference is saved, the list
		// refreshes and the dialog closes.
		pref.save();
		bookShelfActivity.getBookListFragment().refreshBookList(true);
		OptionMenuFragment.this.dismiss();
	}

	/**
	 * Makes the check icons match the stored display mode and sort order, so the dialog opens
	 * showing the current choices.
	 */
	public void displayCheckedIcon() {
		// A stored value other than 0 or 1 matches neither case and leaves both icons as the
		// layout defines them.
		switch (pref.getIsListOrThumnail()) {
		case 0:
			listTypeCheckImg.setVisibility(View.VISIBLE);
			gridTypeCheckImg.setVisibility(View.INVISIBLE);
			break;
		case 1:
			gridTypeCheckImg.setVisibility(View.VISIBLE);
			listTypeCheckImg.setVisibility(View.INVISIBLE);
			break;
		}

		Sort sortOrder = null;
		if ("book".equals(action)) {
			sortOrder = pref.getDefaultSort();
		} else if ("serial".equals(action)) {
			// On a serial shelf only the serial sort is read; the series sort is always written
			// alongside it by onClickedTextView, so the icon reflects both.
			sortOrder = pref.getDefaultSerialSort();
		}

		switch (sortOrder) {
		// The RENTAL, DOWNLOAD, LAST_READ, TITLE and AUTHOR cases do not touch the two split
		// icons, which keep the visibility the layout gives them.
		case RENTAL:
			readOrderCheckImg.setVisibility(View.INVISIBLE);
			downOrderCheckImg.setVisibility(View.INVISIBLE);
			titleOrderCheckImg.setVisibility(View.INVISIBLE);
			authorOrderCheckImg.setVisibility(View.INVISIBLE);
			rentalOrderCheckImg.setVisibility(View.VISIBLE);
			buyOrderCheckImg.setVisibility(View.INVISIBLE);
			break;
		case DOWNLOAD:
			readOrderCheckImg.setVisibility(View.INVISIBLE);
			downOrderCheckImg.setVisibility(View.VISIBLE);
			titleOrderCheckImg.setVisibility(View.INVISIBLE);
			authorOrderCheckImg.setVisibility(View.INVISIBLE);
			rentalOrderCheckImg.setVisibility(View.INVISIBLE);
			buyOrderCheckImg.setVisibility(View.INVISIBLE);
			break;
		case LAST_READ:
			readOrderCheckImg.setVisibility(View.VISIBLE);
			downOrderCheckImg.setVisibility(View.INVISIBLE);
			titleOrderCheckImg.setVisibility(View.INVISIBLE);
			authorOrderCheckImg.setVisibility(View.INVISIBLE);
			rentalOrderCheckImg.setVisibility(View.INVISIBLE);
			buyOrderCheckImg.setVisibility(View.INVISIBLE);
			break;
		case TITLE:
			readOrderCheckImg.setVisibility(View.INVISIBLE);
			downOrderCheckImg.setVisibility(View.INVISIBLE);
			titleOrderCheckImg.setVisibility(View.VISIBLE);
			authorOrderCheckImg.setVisibility(View.INVISIBLE);
			rentalOrderCheckImg.setVisibility(View.INVISIBLE);
			buyOrderCheckImg.setVisibility(View.INVISIBLE);
			break;
		case AUTHOR:
			readOrderCheckImg.setVisibility(View.INVISIBLE);
			downOrderCheckImg.setVisibility(View.INVISIBLE);
			titleOrderCheckImg.setVisibility(View.INVISIBLE);
			authorOrderCheckImg.setVisibility(View.VISIBLE);
			rentalOrderCheckImg.setVisibility(View.INVISIBLE);
			buyOrderCheckImg.setVisibility(View.INVISIBLE);
			break;
		case SERIAL_ASC:
			readOrderCheckImg.setVisibility(View.INVISIBLE);
			downOrderCheckImg.setVisibility(View.INVISIBLE);
			titleOrderCheckImg.setVisibility(View.INVISIBLE);
			authorOrderCheckImg.setVisibility(View.INVISIBLE);
			rentalOrderCheckImg.setVisibility(View.INVISIBLE);
			splitAscOrderCheckImg.setVisibility(View.VISIBLE);
			splitDescOrderCheckImg.setVisibility(View.INVISIBLE);
			buyOrderCheckImg.setVisibility(View.INVISIBLE);
			break;
		case SERIAL_DESC:
			readOrderCheckImg.setVisibility(View.INVISIBLE);
			downOrderCheckImg.setVisibility(View.INVISIBLE);
			titleOrderCheckImg.setVisibility(View.INVISIBLE);
			authorOrderCheckImg.setVisibility(View.INVISIBLE);
			rentalOrderCheckImg.setVisibility(View.INVISIBLE);
			splitAscOrderCheckImg.setVisibility(View.INVISIBLE);
			splitDescOrderCheckImg.setVisibility(View.VISIBLE);
			buyOrderCheckImg.setVisibility(View.INVISIBLE);
			break;
		// Shows rentalOrderCheckImg because that field holds the expire row's image, so
		// EXPIRE_DATE checks the expire row.
		case EXPIRE_DATE:
			readOrderCheckImg.setVisibility(View.INVISIBLE);
			downOrderCheckImg.setVisibility(View.INVISIBLE);
			titleOrderCheckImg.setVisibility(View.INVISIBLE);
			authorOrderCheckImg.setVisibility(View.INVISIBLE);
			rentalOrderCheckImg.setVisibility(View.VISIBLE);
			splitAscOrderCheckImg.setVisibility(View.INVISIBLE);
			splitDescOrderCheckImg.setVisibility(View.INVISIBLE);
			buyOrderCheckImg.setVisibility(View.INVISIBLE);
			break;
		// ORDER_TIME is what the buy row writes, so this case checks the buy row's icon and hides
		// every other sort icon.
		case ORDER_TIME:
			readOrderCheckImg.setVisibility(View.INVISIBLE);
			downOrderCheckImg.setVisibility(View.INVISIBLE);
			titleOrderCheckImg.setVisibility(View.INVISIBLE);
			authorOrderCheckImg.setVisibility(View.INVISIBLE);
			rentalOrderCheckImg.setVisibility(View.INVISIBLE);
			splitAscOrderCheckImg.setVisibility(View.INVISIBLE);
			splitDescOrderCheckImg.setVisibility(View.INVISIBLE);
			buyOrderCheckImg.setVisibility(View.VISIBLE);
			break;
		}
	}

}
