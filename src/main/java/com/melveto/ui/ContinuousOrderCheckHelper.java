/*
 * Static helpers launch order screens and the next-book viewer, while instances use the abstract
 * getBook, getSerial and getSeries to ask the server for the previous or next item and try to
 * acquire it. checkNext builds the query from the serial, else the series, else the plain book,
 * and returns the server's Order. checkBuy and subscription both start from checkNext, fill in the
 * user and sell type, store already-owned items in the library, and otherwise go on to the cart, a
 * zero-price purchase or a free-ticket request. Acquired results are written through
 * MyLibraryManager, and newly added books get their images downloaded.
 */
package com.melveto.ui;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MelvetoURLUtil;
import com.melveto.hyoyeon.job.B2COrder;
import com.melveto.hyoyeon.job.B2COrder.Error;
import com.melveto.hyoyeon.job.B2COrder.Order;
import com.melveto.hyoyeon.job.BookImgDownload;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.ServiceType;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 이전/다음 도서의 주문 상태를 확인하고 구매 및 내 서재 등록을 처리한다.
 */
public abstract class ContinuousOrderCheckHelper {
	
	/**
	 * The order, flagPrevOrNext and activityResult are passed through unchanged; the result comes
	 * back to the caller's onActivityResult under activityResult as the request code.
	 */
	public static void openOrderTypeActivity(AppCompatActivity activity, Order order, int flagPrevOrNext, int activityResult) {
		Intent intent = new Intent(activity, OrderTypeActivity.class);
		intent.putExtra("order", order);
		intent.putExtra("flag", flagPrevOrNext);

		activity.startActivityForResult(intent, activityResult);
	}
	
	public static void openOrderActivity(AppCompatActivity activity, Order order, int flagPrevOrNext, int activityResult) {
		Intent intent = new Intent(activity, OrderActivity.class);
		intent.putExtra("order", order);
		intent.putExtra("flag", flagPrevOrNext);

		activity.startActivityForResult(intent, activityResult);
	}
	
	/**
	 * With no matching library book, nothing is opened. The series extra is added only when the
	 * library has one.
	 */
	public static void openViewNextBookActivity(AppCompatActivity activity, Order order) {
		MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();
        DownloadDTO book = null;
        // Without a serial number, a series number picks the series' download entry; otherwise the
        // book is matched by book number, split number and file type.
        if(!order.hasSerial_num()) {

            if(order.hasSeries_num()) {
                book = manager.findDownloadSeries(order.getSeries_num());
            } else {
                book = manager.findBook(order.getBook_num(), order.getSplit_num(), order.getFile_type());
            }

	        if(book == null) {
                return;
            }

            SeriesDTO series = manager.findSeries(book.getId(), order.getBook_num(), order.getSplit_num(), order.getFile_type());
            Intent intent = new Intent(activity, ViewNextBookActivity.class);
            intent.putExtra("book", book);
            if(series != null) {
            	intent.putExtra("series", series);
            }
            activity.startActivity(intent);
        } else {
            // For serials the library book is looked up by the serial number alone, then the split
            // by split number and file type.
            book = manager.findBook(order.getSerial_num(), null, null);
            if(book == null) {
                return;
            }
            SerialSplitDTO serial = manager.findSerial(book.getId(), order.getSplit_num(), order.getFile_type());

            Intent intent = new Intent(activity, ViewNextBookActivity.class);
            intent.putExtra("book", book);
            intent.putExtra("serial", serial);
            activity.startActivity(intent);
        }
	}
	
	/**
	 * Builds the DTOs straight from the order without reading the library. For series orders the
	 * book's service type is set to 8 and the series' to 1; for serial orders the book number is
	 * replaced by the serial number, as addMylibrary does when storing serials.
	 */
	public static void noLoginOpenViewNextBookActivity(AppCompatActivity activity, Order order) {
		if(!order.hasSerial_num()) {

            DownloadDTO book = B2COrder.convertDownload(order);

            Intent intent = new Intent(activity, ViewNextBookActivity.class);
            intent.putExtra("book", book);
            if(order.hasSeries_num()) {
                book.setService_type(8);
                SeriesDTO series = B2COrder.convertSeries(order);
                series.setService_type(1);
                intent.putExtra("series", series);
            }

            activity.startActivity(intent);

        } else {
            DownloadDTO book = B2COrder.convertDownload(order);
            book.setBook_num(order.getSerial_num());
            SerialSplitDTO serial = B2COrder.convertSerial(order);

            Intent intent = new Intent(activity, ViewNextBookActivity.class);
            intent.putExtra("book", book);
            intent.putExtra("serial", serial);

            activity.startActivity(intent);
        }
	}
	
	/**
	 * Subclasses supply the current item; getBook must be non-null because every request reads its
	 * user number, while serial and series may be null.
	 */
	protected abstract DownloadDTO getBook();
	protected abstract SerialSplitDTO getSerial();
	protected abstract SeriesDTO getSeries();
	
	/**
	 * Example: a plain book with flag 1 sends its book, split and file-type numbers, the service
	 * type name, the device key with hyphens removed and flag=next; any other flag value asks for
	 * the previous item.
	 */
	public Order checkNext(int flag) throws IOException {
		String url = "https://www.ebookshop.example/xml/b2c_order_next.asp?os=android&member_num=" + MelvetoURLUtil.memberNumUtf8(getBook().getUser_num());
		if(getSerial() != null) {
			// In the serial case serial_num is the book's book number, with split and file type
			// taken from the serial.
			url += "&serial_num=" + getBook().getBook_num();
            url += "&split_num=" + getSerial().getSplit_num();
            url += "&file_type=" + getSerial().getFile_type();
            url += "&service_type=" + ServiceType.getSerivceTypeName(getSerial().getService_type());
        } else if(getSeries() != null) {
        	url += "&book_num=" + getSeries().getBook_num();
            url += "&split_num=" + getSeries().getSplit_num();
            url += "&file_type=" + getSeries().getFile_type();
            url += "&service_type=" + ServiceType.getSerivceTypeName(getSeries().getService_type());

            // series_num comes from the book, while the other parameters come from the series.
            url += "&series_num=" + getBook().getSeries_num();
		} else {
			url += "&book_num=" + getBook().getBook_num();
            url += "&split_num=" + getBook().getSplit_num();
            url += "&file_type=" + getBook().getFile_type();
            url += "&service_type=" + ServiceType.getSerivceTypeName(getBook().getService_type());
		}

		url += "&devicekey=" + BookPlayer.getInstance().getPreference().getDevice_key().replaceAll("-", "");

		if(flag == 1) {
    		url += "&flag=next";
    	} else {
    		url += "&flag=prev";
    	}
		
		B2COrder b2cOrder = new B2COrder();
		Order order = b2cOrder.getOrder(url);
		return order;
	}
	
	/**
	 * Checks run in a fixed order: already owned, not buyable, zero price, no id or free ticket
	 * usable, changed purchase info, and only then the cart.
	 */
	public Order checkBuy(int flag) throws IOException {
		Order order = checkNext(flag);
		if(order == null) {
			return null;
		}

        order.setUser_num(getBook().getUser_num());
		if(getSeries() != null) {
			// The sell type falls back to the current item's service type name only when the
			// server left it empty.
			if(order.isEmptySell_type()) {
				order.setSell_type(ServiceType.getSerivceTypeName(getSeries().getService_type()));
			}
		} else {
			if(order.isEmptySell_type()) {
				order.setSell_type(ServiceType.getSerivceTypeName(getBook().getService_type()));
			}
		}

		if(order.isBuyDone()) {	//무료이거나 매수한 도서
			addMylibrary(order);
			return order;
		}
		if(!order.isAnyTypeBuyable()) { //구매불가
			return order;
		}

		// A buyable zero-price item is bought through buyFreeBook instead of the cart.
		if(order.isBuyable() && order.isZeroPrice()) { //0원 도서
			return buyFreeBook(order);
		}

		// An order with no id, or one where a free ticket can be used, is returned untouched for
		// the caller to handle.
		if(order.getId() == null || "".equals(order.getId())
				|| order.isFreeTicketUseable()) {
			return order;
		}

		if(!order.sameServiceType() || order.orderTypeCount() > 1) {	//구매정보가 바뀜
			return order;
		}

		// A null cart reply returns null, a reply with an error attaches it to the order, and a
		// clean reply returns the order as it is.
		Error error = cart(order);
        if(error == null) {
            return null;
        }

		if(error.hasError()) {
			order.setError(error);
		}

		return order;
	}
	
	/**
	 * Serial results are stored one at a time with putMyLibrarySerial, plain books together in one
	 * putMyLibraryBook call; images are fetched only for books the manager reports as added.
	 */
	private void addMylibrary(ArrayList<Order> orderList) throws IOException {
		MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();
		ArrayList<DownloadDTO> bookList = new ArrayList<DownloadDTO>();
		for(Order order : orderList) {
			// If any order carries the user number "free", the method returns at once and the
			// books collected so far are not stored.
			if("free".equals(order.getUser_num())) {

				return;
			}
			
			DownloadDTO book = B2COrder.convertDownload(order);
			if(book != null) {
				book.setUser_num(order.getUser_num());

				if(order.getSerial_num() != null && !"".equals(order.getSerial_num())) {
					book.setBook_num(order.getSerial_num());
					SerialSplitDTO serial = B2COrder.convertSerial(order);

					ArrayList<SerialSplitDTO> list = new ArrayList<SerialSplitDTO>();
					list.add(serial);
					
					manager.putMyLibrarySerial(book, list);
				} else {
					bookList.add(book);
				}
			}
		}
		
		ArrayList<DownloadDTO> addedBookList = manager.putMyLibraryBook(bookList, null);
		if(addedBookList != null && !addedBookList.isEmpty()) {
			new BookImgDownload(addedBookList).doProcess(null);
		}
	}
	
	/**
	 * Same storing rules as the list version for one order; a "free" user number stores nothing.
	 */
	private void addMylibrary(Order order) throws IOException {
		if("free".equals(order.getUser_num())) {

			return;
		}
		
		MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();
		DownloadDTO book = B2COrder.convertDownload(order);
		if(book != null) {
			if(!order.hasSerial_num()) {
				ArrayList<DownloadDTO> bookList = new ArrayList<DownloadDTO>();
				bookList.add(book);
				ArrayList<DownloadDTO> addedBookList = manager.putMyLibraryBook(bookList, null);
				if(addedBookList != null && !addedBookList.isEmpty()) {
					new BookImgDownload(addedBookList).doProcess(null);
				}
			} else {
				book.setBook_num(order.getSerial_num());
				SerialSplitDTO serial = B2COrder.convertSerial(order);

				ArrayList<SerialSplitDTO> list = new ArrayList<SerialSplitDTO>();
				list.add(serial);
				
				manager.putMyLibrarySerial(book, list);
			}
		}
	}

    /**
     * Two steps: add the item to the cart, then run the payment process with price 0. A null from
     * either step returns null, and a cart error is attached to the order and returned.
     */
    public Order buyFreeBook(Order order) throws IOException {
    	String url = "https://www.ebookshop.example/xml/b2c_order_cart.asp?os=android&member_num=" +  MelvetoURLUtil.memberNumUtf8(order.getUser_num());
		if(order.hasSerial_num()) {
			url += "&serial_num=" + order.getSerial_num();
			url += "&split_num=" + order.getSplit_num();
		} else {
			url += "&book_num=" + order.getBook_num();
			url += "&series_num=" + order.getSeries_num();
		}
		url += "&service_type=" + order.getSell_type();
		
		
		B2COrder b2cOrder = new B2COrder();
		Error error = b2cOrder.orderCart(url);
		if(error == null) {
            return null;
        }

		if(!error.hasError()) {

			url = "https://www.ebookshop.example/xml/b2c_order_process.asp?os=android&member_num=" +  MelvetoURLUtil.memberNumUtf8(order.getUser_num());
			url += "&price=0";
			if(order.hasSerial_num()) {
				url += "&serial_num=" + order.getSerial_num();
				url += "&split_num=" + order.getSplit_num();
			} else {
				url += "&book_num=" + order.getBook_num();
				url += "&series_num=" + order.getSeries_num();
			}
			url += "&service_type=" + order.getSell_type();
			
			ArrayList<Order> list = b2cOrder.payProcess(url);
			if(list == null) {
                return null;
            }

			// The first result's error is returned as it is; otherwise all results go to the
			// library and the last one marked isView, or the first if none is, is returned with
			// view and sell flags set to "Y". An empty list returns null.
			if(!list.isEmpty()) {
				if(list.get(0).hasError()) { //error
					return list.get(0);
				} else {
					Order origin = list.get(0);
					addMylibrary(list);
					for(Order result : list) {
						if(result.isView()) {
							origin = result;
						}
					}
					
					origin.setView_yn("Y");
					origin.setSell_yn("Y");
					
					return origin;
				}
			}
        } else {
            order.setError(error);
            return order;
        }


		return null;
	}
	
	/**
	 * The member number comes from getBook(), not the order as in buyFreeBook; serial orders send
	 * serial and split numbers, others book and series numbers.
	 */
	public Error cart(Order order) throws IOException {
		String url = "https://www.ebookshop.example/xml/b2c_order_cart.asp?os=android&member_num=" +  MelvetoURLUtil.memberNumUtf8(getBook().getUser_num());
		if(order.hasSerial_num()) {
			url += "&serial_num=" + order.getSerial_num();
			url += "&split_num=" + order.getSplit_num();
		} else {
			url += "&book_num=" + order.getBook_num();
			url += "&series_num=" + order.getSeries_num();
		}
		url += "&service_type=" + order.getSell_type();
		
		
		B2COrder b2cOrder = new B2COrder();
		return b2cOrder.orderCart(url);
	}
	
	/**
	 * Same start as checkBuy, but any buyable order is then requested through the free-ticket call
	 * instead of the cart, and unbuyable orders come back unchanged.
	 */
	public Order subscription(int flag) throws IOException {
		Order order = checkNext(flag);
		if(order == null) {
			return null;
		}

        order.setUser_num(getBook().getUser_num());
		if(getSeries() != null) {
			if(order.isEmptySell_type()) {
				order.setSell_type(ServiceType.getSerivceTypeName(getSeries().getService_type()));
			}
		} else {
			if(order.isEmptySell_type()) {
				order.setSell_type(ServiceType.getSerivceTypeName(getBook().getService_type()));
			}
		}

		if(order.isBuyDone()) {	//무료이거나 구매된 도서 추가
			addMylibrary(order);
			return order;
		}

		if(!order.isBuyable()) {
			return order;
		}

		String url = "https://www.ebookshop.example/xml/b2c_order_freeticket.asp?os=android&member_num=" +  MelvetoURLUtil.memberNumUtf8(getBook().getUser_num());
		if(getSerial() != null) {
			// serial_num here takes the order's book number.
			url += "&serial_num=" + order.getBook_num();
			url += "&split_num=" + order.getSplit_num();
			url += "&file_type=" + order.getFile_type();
		} else if(getSeries() != null) {
			url += "&book_num=" + order.getBook_num();
			url += "&split_num=" + order.getSplit_num();
			url += "&file_type=" + order.getFile_type();

			url += "&series_num=" + order.getSeries_num();
		} else {
			url += "&book_num=" + order.getBook_num();
			url += "&split_num=" + order.getSplit_num();
			url += "&file_type=" + order.getFile_type();
		}
		url += "&service_type=" + order.getSell_type();
		
		
		B2COrder b2cOrder = new B2COrder();
		ArrayList<Order> list = b2cOrder.freeticket(url);
		if(list == null) {
			return null;
		}
		
		// Results are handled as in buyFreeBook: an error on the first entry is returned,
		// otherwise all are stored and the viewed one is returned marked "Y".
		if(!list.isEmpty()) {
			if(list.get(0).hasError()) {
				return list.get(0);
			} else {
				Order origin = list.get(0);
				addMylibrary(list);
				for(Order result : list) {
					if(result.isView()) {
						origin = result;
					}
				}
				
				origin.setView_yn("Y");
				origin.setSell_yn("Y");
				
				return origin;
			}
		}
		
		return null;
	}

}
