/*
 * Opens one DRM-protected PDF book through a native handle and serves its pages, thumbnails,
 * outline and search to the viewer. The constructor allocates the handle and finds a certificate
 * file beside the book. openBook must then certify the book with a device key, using one of three
 * DRM paths chosen by the format code. Full pages are rendered through the native handle:
 * loadPdfPage sizes the page to viewRect, which must be set first, and drawPage fills one of two
 * alternating bitmaps. Thumbnails come from a separately supplied Document. The page position
 * reported to callers (pageNumGL, pageCountGL) is kept apart from the native pageNum, and UI
 * actions are forwarded to a PdfChangedListener.
 */
package com.melveto.pdfreader;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;

import com.melveto.epubreader.DrmException;
import com.melveto.epubreader.ExpireException;
import com.melveto.epubreader.SearchResultCallback;
import com.melveto.mylibrary.FileFormat;
import com.melveto.pdf.OutLine;
import com.melveto.pdf.OutLineItem;
import com.talsara.XSyncManager;
import com.talsara.drm.xsync.DRMFile;
import com.talsara.drm.xsync.ErrorCode;
import com.talsara.drm.xsync.LicenseData;
import com.talsara.drm.xsync.enXSyncVersions;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.util.RDMemStream;
import com.radaee.util.RadaeePluginCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PdfPlayer {

	static {
		// Runs once when the class is initialized, so every native method declared below is bound
		// before any instance exists.
		System.loadLibrary("c++_shared");
		System.loadLibrary("FrameWork2");
		System.loadLibrary("Drm2");
		System.loadLibrary("PdfReaderWrap");
	}

	/**
	 * Holds the decrypted content that readKpcDrm25 copies in for format 15 books; stays null for
	 * the other formats.
	 */
	private RDMemStream rdMemStream;
	/**
	 * Filled by setReadFile from the native reader; it is null after setReadFile runs with a freed
	 * handle.
	 */
	private byte[] readFile;

	/*
	* Native 핸들 값.
	* 0이면 에러
	*/
	private long nativeHandle = 0;

	/**
	 * Zero means no code has been recorded; it is set from the native handle or from the DRM
	 * license request when certification fails.
	 */
	private long errorCode = 0;

	private String dataPath;
	/**
	 * Format code derived from the file name; certify handles only 8, 9 and 15 and rejects every
	 * other value.
	 */
	private int bookFormat;

	private String book_num;
	private String split_num;
	private String file_type;
	private String series_num;
	private ArrayList<PdfTocItem> tocList;
	private String errorMessage;

	/**
	 * Path of the .hsc or .hul file next to the book, or null when neither exists.
	 */
	private String certPath;
	private boolean isCertified = false;
	private boolean isFirstOpen;				//최초 열람 여부
	private boolean isSearching;
	private String title, isbn;
	private int price;
	private Rect viewRect;

	/**
	 * index is 0 or 1 and picks which of mBitmap0 and mBitmap1 drawPage fills; pageNumGL and
	 * pageCountGL are the values reported to callers, not the native page.
	 */
	private int index, pageNumGL, pageCountGL;
	// for viewer
	private float zoomScale = 1.0f;

	/**
	 * Page size after loadPdfPage scales it; drawPage passes it as the full destination size.
	 */
	private PointF pdfSize;
	/**
	 * Page size scaled to fit entirely inside viewRect.
	 */
	private PointF defaultPdfSize;
	/**
	 * Region of the scaled page that drawPage renders; loadPdfPage resets it to the whole page.
	 */
	private Rect patchRect;

	/**
	 * Native page index moved by prevPage, nextPage and loadPage; it is separate from pageNumGL.
	 */
	private int pageNum = 0;
	private int pageCount = 0;

	private int lastReadPage = 0;

	private PdfChangedListener pdfChangedListener;

	private boolean isEqualPrevFile;
	private boolean isViewingTwoPage;
	private boolean searchableText;

	/**
	 * Double buffer: a page turn flips index, so the new page is drawn into the other bitmap and
	 * the one shown last is left intact.
	 */
	private Bitmap mBitmap0;
	private Bitmap mBitmap1;

	/**
	 * Used only by the thumbnail methods; when it is null they render nothing.
	 */
	private Document document;
	/**
	 * Thumbnail buffers that are kept between calls and reallocated only when the requested size
	 * changes; recycleBitmap releases them.
	 */
	private Bitmap bitmap1;
	private Bitmap bitmap2;
	private Bitmap  bitmap1_2;
	private Bitmap highLightBitmap;

	public PdfPlayer(String dataPath, String book_num, String split_num, String file_type, String series_num) {
		// The handle is allocated before anything else, so every later native call on this
		// instance uses it.
		nativeHandle = newHandle();
		this.dataPath = dataPath;
		this.book_num = book_num;
		this.split_num = split_num;
		this.file_type = file_type;
		this.series_num = series_num;
		// The format must be known before findCertFile and isFullset, which branch on it.
		bookFormat = FileFormat.getFileFormatByFileName(dataPath);
		findCertFile();

		pdfSize = new PointF();
		defaultPdfSize = new PointF();
		patchRect = new Rect();

		index = 0;

		// Only didChangePage acts: it stores the page the plugin viewer reports, which getPageNum,
		// isMorePrev and isMoreNext then read.
		RadaeePluginCallback.getInstance().setListener(new RadaeePluginCallback.PDFReaderListener() {
			@Override
			public void onDoubleTapped(int npage, float x, float y) {

			}

			@Override
			public void onLongPressed(int npage, float x, float y) {

			}

			@Override
			public void onAnnotTapped(Page.Annotation annot) {

			}

			@Override
			public void onBlankTapped(int npage) {

			}

			@Override
			public void willShowReader() {

			}

			@Override
			public void didShowReader() {

			}

			@Override
			public void willCloseReader() {

			}

			@Override
			public void didCloseReader() {

			}

			@Override
			public void didChangePage(int newPageNo) {
				pageNumGL = newPageNo;
			}

			@Override
			public void didSearchTerm(String key, boolean reset) {

			}

		});
	}

	/**
	 * Replaces the last five characters of dataPath with a certificate extension, e.g.
	 * "x/book.abcd" becomes "x/book.hsc". .hsc is tried before .hul, and certPath stays null if
	 * neither file exists. A dataPath shorter than five characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private void findCertFile() {
		certPath = dataPath.substring(0,
				dataPath.length() - 5)
				+ ".hsc"; // hsc
		File certFile = new File(certPath);
		if (certFile.exists()) {
			return;
		}
		certPath = dataPath.substring(0,
				dataPath.length() - 5)
				+ ".hul"; // hul
		if (new File(certPath).exists()) {
			return;
		}

		certPath = null;
	}

	/**
	 * Formats 8 and 15 count as complete only when a certificate file was found; format 9 needs
	 * none; any other format is false.
	 */
	public boolean isFullset() {
		switch (bookFormat) {
			case 8:
			case 15:
				if (certPath == null) {
					return false;
				}
				break;
			case 9:
				break;
			default:
				return false;
		}
		return true;
	}

	public String getDataPath() {
		return dataPath;
	}

	public int getFileFormat() {
		return bookFormat;
	}

	public String getBookNum() {
		return book_num;
	}

	public String getSplitNum() {
		return split_num;
	}

	public String getFileType() {
		return file_type;
	}

	public String getSeries_num() {
		return series_num;
	}

	@Override
	public boolean equals(Object o) {
		// Two players are equal only when they share both dataPath and native handle, so two
		// players that were closed on the same path (handle 0 in both) compare equal.
		return o instanceof PdfPlayer && ((((PdfPlayer) o).dataPath != null)
				&& ((PdfPlayer) o).dataPath.equals(dataPath)
				&& (((PdfPlayer) o).nativeHandle == nativeHandle));
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public void setPrice(int price) {
		this.price = price;
	}
	public String getIsbn() {
		return isbn;
	}
	public int getPrice() {
		return price;
	}
	public void setViewRect(Rect viewRect) {
		this.viewRect = viewRect;
	}
	public Rect getViewRect() {
		return viewRect;
	}
	public boolean isCertified() {
		return isCertified;
	}
	public void openBook(final String deviceKey, long page, boolean isFirstOpen) throws IOException, DrmException {
		// The short circuit skips certify once the book is certified and stores a fresh result in
		// isCertified. Error code 21 throws ExpireException, 37 reports a device clock mismatch,
		// and any other code gives a generic download-again message that includes it.
		if (!isCertified() && !(isCertified = certify(deviceKey))) {
			if(getErrorCode() == 21){
				//유효기간 검증 실패
				throw new ExpireException("이용기간이 만료된 도서입니다.(오류코드:"+getErrorCode()+")");
			}else if(getErrorCode() == 37){
				//UTC 날짜 검증 실패
				throw new DrmException("단말기의 시간(날짜)정보가 현재시간과 맞지 않습니다.\n단말기의 시간(날짜)정보 확인 부탁 드립니다.");
			}else{
				//DRM 발급 실패
				throw new DrmException("책읽기가 실패하였습니다. 책파일 삭제후 다시 다운로드 받아주세요.(오류코드:"+getErrorCode()+")\n계속 책읽기 실패시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요.");
			}

		}

		this.isFirstOpen = isFirstOpen;

		// A nonzero page is a resume point, so it overrides isFirstOpen. The long is cast to int
		// for storage.
		if(page != 0){
			this.isFirstOpen = false;
			setLastReadPage((int)page);
		}else{
			setLastReadPage(0);
		}
	}

	public int getLastReadPage() {
		return lastReadPage;
	}

	public void setLastReadPage(int page){
		lastReadPage = page;
	}

	/**
	 * Format 8 opens with the certificate and the device key without hyphens ("ab-cd-12" becomes
	 * "abcd12"). Format 9 opens the file alone. Format 15 first decrypts into memory with
	 * readKpcDrm25, then opens from native memory; on that path a failed openKpdfFile leaves
	 * errorCode as it was.
	 */
	private boolean certify(String deviceKey) throws IOException, DrmException {
		if (isCertified)  return true;

		if (!isFullset()) return false;

		switch (bookFormat) {
			case 8:
				this.isCertified = openFile(nativeHandle, certPath, dataPath, deviceKey.replaceAll("-", ""));
				if(!this.isCertified)
					this.errorCode = getErrorCodeInternal(nativeHandle);
				break;
			case 9:
				this.isCertified = openFile(nativeHandle, this.dataPath);
				if(!this.isCertified)
					this.errorCode = getErrorCodeInternal(nativeHandle);
				break;

			case 15:
				if (!readKpcDrm25(deviceKey)) return false;
				this.isCertified = openKpdfFile(nativeHandle);
				break;

			default:
				return false;
		}

		return this.isCertified;
	}

	/**
	 * certPath is non-null here, because readKpcDrm25 runs only after isFullset has confirmed a
	 * certificate for format 15.
	 */
	private boolean isB2C() {
		return certPath.endsWith(".hsc");
	}

	private boolean isB2B() {
		return certPath.endsWith(".hul");
	}

	/**
	 * Reads user data from the certificate, obtains a license through the XSync manager, then
	 * streams the decrypted content into rdMemStream. It returns false for any unsupported or
	 * failed step, and it turns every exception into a DrmException with a user-facing message.
	 */
	private boolean readKpcDrm25(String deviceKey) throws DrmException {
		XSyncManager xsyncMan = XSyncManager.getInstance();

		DRMFile file = null;
		LicenseData license = null;

		try {
			// Returning here records no error code, so getErrorCode later reports 1.
			if (!xsyncMan.isDBOpened()) {
				return false;
			} else if (!readCertFile(nativeHandle, certPath)) {
				return false;
			}

			// The user id comes from the certificate metadata and must be set on the manager,
			// together with the device key, before openFile.
			String userid = getCertMeta(nativeHandle, "user_id");
			if (userid == null) {
				return false;
			}
			xsyncMan.setUserId(userid);
			xsyncMan.setDeviceKey(deviceKey.replaceAll("-", ""));

			file = xsyncMan.openFile(dataPath);
			if (file != null) {
				if (file.IsDRMFile()) {
					enXSyncVersions drmType = file.getDrmType();
					boolean isReHeader = file.NeedReHeader();

					// A version 2.5 file that needs a new header is rewritten with an owner domain
					// unless its license domain already contains the expected marker: B2C uses a
					// fixed owner, B2B a library id from the certificate. The license is then
					// requested with splid for B2B or order_num otherwise.
					if (drmType == enXSyncVersions.E_XSYNCV25_0 && isReHeader) {

						license = new LicenseData();
						file.GetLicense(license);

						String domain = license.getDomain();

						if (domain == null || domain.contains("melveto@KPC") == false) {
							if (isB2C()) {
								file.ReHeader("melveto", book_num);
							} else {
								file.ReHeader(getCertMeta(nativeHandle, "libraryid_b2c") + "@melveto", book_num);
							}
						}
						license.delete();
						license = null;

						if (isB2B()) {
							this.errorCode = xsyncMan.getLicense(file, "sp_pid=" + getCertMeta(nativeHandle, "splid"));
						} else {
							this.errorCode = xsyncMan.getLicense(file, "sp_pid=" + getCertMeta(nativeHandle, "order_num"));
						}
						// Only this path also keeps the manager's error string in errorMessage.
						if(this.errorCode != ErrorCode.E_DRM_OK.swigValue()){
							this.errorMessage = xsyncMan.getErrorString();
							return false;
						}
					} else if (drmType == enXSyncVersions.E_XSYNCV20_0) {

						// A version 2.0 file requests its license directly, with no re-header
						// step.
						this.errorCode = xsyncMan.getLicense(file, true, null);
						if(this.errorCode != ErrorCode.E_DRM_OK.swigValue()){
							return false;
						}

					} else {
						return false;
					}
				} else {
					return false;
				}

				// The native side must reserve the full content size before any data is read; an
				// OutOfMemoryError from it is caught below as a Throwable.
				long contentsSize = file.GetContentsLength();
				if (!setKpcMemorySize(nativeHandle, contentsSize)) {
					return false;
				}

				byte[] buffer = new byte[4096];
				byte[] tempBuffer = null;
				byte wrap[];
				int nReadLenght = 0;

				rdMemStream = new RDMemStream(new byte[(int)contentsSize]);

				// Reads in 4096-byte chunks until Read returns zero or less. A short chunk is
				// copied into an exact-length array because write takes the whole array; 10000
				// bytes arrive as 4096, 4096 and 1808.
				while ((nReadLenght = (int) file.Read(buffer)) > 0) {
					wrap = buffer;
					if (nReadLenght != 4096) {
						tempBuffer = new byte[nReadLenght];
						System.arraycopy(buffer, 0, tempBuffer, 0, nReadLenght);
						wrap = tempBuffer;
					}
					rdMemStream.write(wrap);
				}

			} else
				return false;
		} catch (DrmException e) {
			// DRM errors keep their message as the code shown to the user; any other Throwable is
			// logged and rewrapped.
			throw new DrmException("책읽기가 실패하였습니다. 책파일 삭제후 다시 다운로드 받아주세요.(KPC오류코드:"+e.getMessage()+")\n계속 책읽기 실패시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요.");
		} catch (Throwable th) {
			th.printStackTrace();
			throw new DrmException("책읽기가 실패하였습니다. 책파일 삭제후 다시 다운로드 받아주세요. ("+th.getMessage()+")\n계속 책읽기 실패시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요.");
		} finally {
			// Runs on early returns as well: it releases the license and the file and closes the
			// server, and it swallows cleanup errors so they cannot hide the result.
			try {
				if (license != null) {
					license.delete();
				}
				if (file != null) {
					file.Close();
					file.delete();
					file = null;
				}
				if (xsyncMan != null) xsyncMan.closeServer();
			} catch (Throwable th) {}
		}

		return true;
	}

	/**
	 * A recorded code wins. Otherwise 2 means the format or certificate check fails, e.g. a format
	 * 15 book with no certificate, and 1 covers every other failure.
	 */
	public long getErrorCode() {
		if(this.errorCode != 0){
			return this.errorCode;
		}else{
			if (!isFullset()) {
				return 2;
			}
		}
		return 1;
	}

	/**
	 * tocList is replaced with an empty list first, so getToc returns an empty list rather than
	 * null when the book has no outline.
	 */
	private void parsingOutlineToc() {
		tocList = new ArrayList<PdfTocItem>();
		OutLine outline = getOutlineInternal(nativeHandle);
		if (outline == null) {
			return;
		}
		ArrayList<OutLineItem> list = outline.getDatas();
		if (list == null) {
			return;
		}
		for (OutLineItem item : list) {
			tocList.add(new PdfTocItem(item));
		}
	}
	public void setTocList(ArrayList<PdfTocItem> list){
		tocList = list;
	}
	public ArrayList<PdfTocItem> getToc() {
		return tocList;
	}

	/**
	 * Needs a listener set beforehand; there is no null check.
	 */
	public void changeBookmark() {
		pdfChangedListener.reDrawBookmark();
	}

	public boolean isFirstOpen() {
		return isFirstOpen;
	}

	public void setFirstOpen(boolean flag){
		isFirstOpen = flag;
	}

	public int getPageCount() {
		return this.pageCountGL;
	}

	public void setPageCountGL(int cnt){
		this.pageCountGL = cnt;
	}

	public int getPageNum() {
		return pageNumGL;
	}

	/**
	 * In two-page mode positions are compared as spreads (page / 2).
	 */
	public boolean isMorePrev() {
		if(isViewingTwoPage){
			return (pageNumGL / 2) > 0;
		} else {
			return pageNumGL > 0;
		}
	}

	public boolean isMoreNext() {
		if(isViewingTwoPage){
			// Example with 5 pages: the last spread is (5-1)/2 = 2, so page 3 (spread 1) has a
			// next and page 4 (spread 2) does not. With 0 pages both modes return false.
			return (pageNumGL / 2) < ((pageCountGL - 1) / 2);
		} else {
			return pageNumGL < (pageCountGL - 1);
		}
	}

	public void prevPage() {
		if (pageNum > 0) {
			pageNum--;
			// Flips 0 to 1 and 1 to 0, so the next drawPage fills the other buffer.
			index = ++index % 2;
			loadPdfPage();
		}
	}

	public void nextPage() {
		// The page count is refreshed from the native document on every call before the bound
		// check.
		pageCount = countPagesInternal(nativeHandle);
		if (pageNum < pageCount - 1) {
			pageNum++;
			index = ++index % 2;
			loadPdfPage();
		}
	}

	/**
	 * No bound check and no buffer flip, so the next drawPage overwrites the bitmap currently
	 * returned by getBitmap.
	 */
	public void loadPage(int targetPage) {
		pageNum = targetPage;
		loadPdfPage();
	}

	public void load() {
		loadPdfPage();
	}

	/**
	 * Moves the native document to pageNum, reads its size and derives two sizes from it. Example:
	 * view 1000x800 and page 500x1000 give defaultScale min(2, 0.8) = 0.8, so 400x800. The render
	 * scale is min(max(2, 0.8), max(800/500, 1000/1000)) = min(2, 1.6) = 1.6, so 800x1600.
	 * viewRect must be set, or this throws NullPointerException.
	 */
	private void loadPdfPage() {
		gotoPageInternal(nativeHandle, pageNum);
		pdfSize.x = getPageWidth(nativeHandle);
		pdfSize.y = getPageHeight(nativeHandle);

		float defaultWidthScale = viewRect.width() / pdfSize.x;
		float defaultHeightScale = viewRect.height() / pdfSize.y;
		float defaultScale = Math.min(defaultWidthScale, defaultHeightScale);
		defaultPdfSize.x = pdfSize.x * defaultScale;
		defaultPdfSize.y = pdfSize.y * defaultScale;

		float widthScale = viewRect.width() / pdfSize.x;
		float heightScale = viewRect.height() / pdfSize.y;
		// 가로/세로 회전 어느 쪽에서도 같은 배율이 되도록 두 방향 중 작은 값 사용
		float scale = Math.min(Math.max(widthScale, heightScale),
				Math.max(viewRect.height() / pdfSize.x, viewRect.width() / pdfSize.y));
		pdfSize.x *= scale;
		pdfSize.y *= scale;

		this.zoomScale = 1.0f;

		// The whole scaled page becomes the render region; the sizes are truncated to int.
		patchRect.left = 0;
		patchRect.top = 0;
		patchRect.right = (int)pdfSize.x;
		patchRect.bottom = (int)pdfSize.y;
	}

	/**
	 * Must follow loadPdfPage: before that patchRect is empty and createBitmap rejects a zero
	 * width. The old bitmap in the current slot is recycled, so references to it obtained earlier
	 * become unusable.
	 */
	public void drawPage() {
		if (index == 0) {
			if (mBitmap0 != null) mBitmap0.recycle();
			mBitmap0 = Bitmap.createBitmap(patchRect.width(), patchRect.height(), Bitmap.Config.ARGB_8888);
			drawPage(nativeHandle, mBitmap0, (int)pdfSize.x, (int)pdfSize.y, patchRect.left, patchRect.top, patchRect.width(), patchRect.height());
		} else {
			if (mBitmap1 != null) mBitmap1.recycle();
			mBitmap1 = Bitmap.createBitmap(patchRect.width(), patchRect.height(), Bitmap.Config.ARGB_8888);
			drawPage(nativeHandle, mBitmap1, (int)pdfSize.x, (int)pdfSize.y, patchRect.left, patchRect.top, patchRect.width(), patchRect.height());
		}
	}

	public Bitmap getBitmap() {
		if (this.index == 0) return mBitmap0;
		else return mBitmap1;
	}

	public PointF getDefaultPdfSize() {
		return this.defaultPdfSize;
	}

	/**
	 * After this the handle is 0, so readFile, setReadFile and readFileToStream return null;
	 * calling close again does nothing.
	 */
	public void close() {
		if (nativeHandle != 0) {
			freeHandle(nativeHandle);
			nativeHandle = 0;
		}
		tocList = null;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public void setPdfChangedListener(PdfChangedListener listener){
		pdfChangedListener = listener;
	}

	public void changeViewerMode() {
		if(pdfChangedListener != null) pdfChangedListener.changeViewerMode();
	}
	public void changePageDirection(int direction) {
		if(pdfChangedListener != null) pdfChangedListener.changePageDirection(direction);
	}
	public void movePage(int pageNo) {
		if(pdfChangedListener != null) pdfChangedListener.movePage(pageNo);
	}

	public void moveSearchResult(int docID, ArrayList<float[]> searchResult, Bundle bundle) {
		if(pdfChangedListener != null) pdfChangedListener.moveSearchResult(docID, searchResult, bundle);
	}

	/**
	 * Returns the native reader's bytes for the book, using the device key without hyphens.
	 */
	public byte[] readFile(String deviceKey) throws IOException {
		if (nativeHandle != 0) {
			return readFile(nativeHandle, certPath, dataPath, deviceKey.replaceAll("-", ""));
		}
		return null;
	}

	public boolean isEqualPrevFile(){
		return isEqualPrevFile;
	}

	public void setIsEqualPrevFile(boolean flag){
		isEqualPrevFile = flag;
	}

	public boolean isViewingTwoPage(){
		return isViewingTwoPage;
	}

	public void setIsViewingTwoPage(boolean isTwo){
		isViewingTwoPage = isTwo;
	}

	public boolean searchableText(){
		return searchableText;
	}

	public void setSearchableText(boolean text){
		searchableText = text;
	}

	/**
	 * The caller owns the result: both the rendered bitmap and its padded copy (isGrid false) are
	 * newly made. The width keeps the page's aspect ratio, e.g. 600x800 at height 200 gives 150.
	 * When document is null it returns null.
	 */
	public Bitmap getScrapThumbnailBitmap(final int pageNo, final int targetHeight){
		Bitmap bmp = null;
		if(document != null){
			Page page = document.GetPage(pageNo);
			float pageWidth = document.GetPageWidth(pageNo);
			float pageHeight = document.GetPageHeight(pageNo);
			int targetWidth = (int) (pageWidth/pageHeight * targetHeight);
			try{
				bmp = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
				bmp.eraseColor(Color.TRANSPARENT);
				page.RenderThumb(bmp);
			}catch (Exception e){
				page.Close();
				return null;
			}
			page.Close();
		}
		return highlightBitmap(bmp, false);
	}

	public Bitmap getThumbnailBitmap(final int pageNo, final int targetHeight){
		if(document != null){
			Page page = document.GetPage(pageNo);
			float pageWidth = document.GetPageWidth(pageNo);
			float pageHeight = document.GetPageHeight(pageNo);
			int targetWidth = (int) (pageWidth/pageHeight * targetHeight);
			try{
				// bitmap1 is reused and reallocated only when the requested size changes. The
				// returned highLightBitmap is shared and overwritten by the next grid thumbnail.
				if(bitmap1 == null || bitmap1.getHeight() != targetHeight || bitmap1.getWidth() != targetWidth) {
					bitmap1 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
				}
				bitmap1.eraseColor(Color.TRANSPARENT);
				page.RenderThumb(bitmap1);
			}catch (Exception e){
				page.Close();
				return null;
			}
			page.Close();
		}
		// When document is null, whatever bitmap1 last held (or null) is passed on.
		return highlightBitmap(bitmap1, true);
	}

	/**
	 * Builds a spread thumbnail. An odd pageNo is paired with the page before it, and an even one
	 * with the page after it, unless it is the last page, which is drawn alone. With 5 pages, 2 or
	 * 3 gives pages 2+3 and 4 gives page 4 alone.
	 */
	public Bitmap getTwoThumbnailBitmap(final int pageNo, final int targetHeight, boolean isRtoL){
		int leftPageNo;
		boolean isLastPage = false;
		Page firstPage;
		Page secondPage = null;
		Page lastPage;
		float firstPageWidth = 0;
		float firstPageHeight = 0;
		float secondPageWidth = 0;
		float secondPageHeight = 0;
		float lastPageWidth = 0;
		float lastPageHeight = 0;
		int firstTargetWidth;
		int secondTargetWidth;
		int lastTotalhWidth;

		// When pageNo is out of range nothing is rendered and the composite from an earlier call
		// is returned.
		if(document != null && pageCountGL > pageNo){
			if(pageNo%2 == 1){
				leftPageNo = pageNo - 1;
			} else {
				leftPageNo = pageNo;
			}

			// 홀수 페이지는 항상 앞 페이지와 한 쌍으로 표시
			if(pageNo%2 == 1 || pageCountGL != pageNo + 1) {
				firstPage = document.GetPage(leftPageNo);
				try {
					firstPageWidth = document.GetPageWidth(leftPageNo);
					firstPageHeight = document.GetPageHeight(leftPageNo);
					firstTargetWidth = (int) (firstPageWidth / firstPageHeight * targetHeight);

					// firstPageBmp; each bitmap is made again when its page's size differs
					if(bitmap1 == null || bitmap1.getHeight() != targetHeight || bitmap1.getWidth() != firstTargetWidth){
						this.bitmap1 = Bitmap.createBitmap(firstTargetWidth, targetHeight, Bitmap.Config.ARGB_8888);
					}
					this.bitmap1.eraseColor(Color.TRANSPARENT);
					firstPage.RenderThumb(bitmap1);

					secondPage = document.GetPage(leftPageNo + 1);
					secondPageWidth = document.GetPageWidth(leftPageNo + 1);
					secondPageHeight = document.GetPageHeight(leftPageNo + 1);
					secondTargetWidth = (int) (secondPageWidth / secondPageHeight * targetHeight);

					// secondPageBmp
					if(bitmap2 == null || bitmap2.getHeight() != targetHeight || bitmap2.getWidth() != secondTargetWidth){
						this.bitmap2 = Bitmap.createBitmap(secondTargetWidth, targetHeight, Bitmap.Config.ARGB_8888);
					}
					this.bitmap2.eraseColor(Color.TRANSPARENT);
					secondPage.RenderThumb(bitmap2);

					// The composite is as wide as both pages together, so the two drawings cover
					// it completely and it needs no clearing.
					if(bitmap1_2 == null || bitmap1_2.getWidth() != bitmap1.getWidth() + bitmap2.getWidth() || bitmap1_2.getHeight() != targetHeight){
						this.bitmap1_2 = Bitmap.createBitmap(bitmap1.getWidth() + bitmap2.getWidth(), bitmap1.getHeight(), Bitmap.Config.ARGB_8888);
					}
					Canvas canvas = new Canvas(bitmap1_2);
					// In right-to-left order the first page goes on the right and the second on
					// the left.
					if(isRtoL){
						canvas.drawBitmap(bitmap1, bitmap2.getWidth(), 0f, null);
						canvas.drawBitmap(bitmap2, 0f, 0f, null);
					} else {
						canvas.drawBitmap(bitmap1, 0f, 0f, null);
						canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0f, null);
					}

				} catch (Exception e) {
					firstPage.Close();
					if (secondPage != null) {
						secondPage.Close();
					}
					return null;
				}

				firstPage.Close();
				if (secondPage != null) {
					secondPage.Close();
				}
			} else {
				isLastPage = true;
				lastPage = document.GetPage(pageNo);
				try {
					lastPageWidth = document.GetPageWidth(pageNo);
					lastPageHeight = document.GetPageHeight(pageNo);
					lastTotalhWidth = (int) (lastPageWidth / lastPageHeight * targetHeight);

					// firstPageBmp
					if(bitmap1 == null || bitmap1.getHeight() != targetHeight || bitmap1.getWidth() != lastTotalhWidth){
						this.bitmap1 = Bitmap.createBitmap(lastTotalhWidth, targetHeight, Bitmap.Config.ARGB_8888);
					}
					this.bitmap1.eraseColor(Color.TRANSPARENT);
					lastPage.RenderThumb(bitmap1);
					new Canvas(bitmap1).drawBitmap(bitmap1, 0f, 0f, null);
				} catch (Exception e) {
					lastPage.Close();
					return null;
				}
				lastPage.Close();
			}
		}
		return isLastPage ? highlightBitmap(bitmap1, true) : highlightBitmap(bitmap1_2, true);
	}

	/**
	 * Pads the image by 10 px on each side, draws an outer-blurred copy of its alpha in black as a
	 * shadow, then draws the original on top at (10, 10). extractAlpha returns the blur's offset,
	 * which places the shadow around the image. Grid results share highLightBitmap, so the next
	 * grid call overwrites them.
	 */
	public Bitmap highlightBitmap(final Bitmap originBitmap, boolean isGrid){

		if(originBitmap == null){
			return null;
		}

		Canvas hightlightCanvas = null;
		Bitmap bitmap = null;

		if(!isGrid){
			bitmap = Bitmap.createBitmap(originBitmap.getWidth() + 20, originBitmap.getHeight() + 20, Bitmap.Config.ARGB_8888);
			hightlightCanvas = new Canvas(bitmap);
		} else {
			if(this.highLightBitmap == null ||
					this.highLightBitmap.getWidth() != originBitmap.getWidth() || this.highLightBitmap.getHeight() != originBitmap.getHeight()) {
				this.highLightBitmap = Bitmap.createBitmap(originBitmap.getWidth() + 20, originBitmap.getHeight() + 20, Bitmap.Config.ARGB_8888);
			}
			hightlightCanvas = new Canvas(this.highLightBitmap);
		}

		Paint hightlightPaint = new Paint();
		Bitmap shadow;
		// Clears the canvas so content from an earlier call on the reused bitmap cannot show
		// through.
		hightlightCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		hightlightPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.OUTER));
		int[] offsetXY = new int[2];
		shadow = originBitmap.extractAlpha(hightlightPaint, offsetXY);
		hightlightPaint = new Paint();
		hightlightPaint.setColor(Color.BLACK);
		hightlightCanvas.drawBitmap(shadow, 10 + offsetXY[0], 10 + offsetXY[1], hightlightPaint);

		// The shadow is only needed for this one draw and is recycled at once.
		shadow.recycle();
		hightlightCanvas.drawBitmap(originBitmap, 10, 10, null);

		return !isGrid ? bitmap : highLightBitmap;
	}

	/**
	 * Fields are set to null after recycling, so the next thumbnail call allocates fresh bitmaps
	 * instead of touching recycled ones.
	 */
	public void recycleBitmap(){
		if(bitmap1 != null && !bitmap1.isRecycled()){
			this.bitmap1.recycle();
			this.bitmap1 = null;
		}
		if(bitmap2 != null && !bitmap2.isRecycled()){
			this.bitmap2.recycle();
			this.bitmap2 = null;
		}
		if(bitmap1_2 != null && !bitmap1_2.isRecycled()){
			this.bitmap1_2.recycle();
			this.bitmap1_2 = null;
		}
		if(this.highLightBitmap != null && !highLightBitmap.isRecycled()){
			this.highLightBitmap.recycle();
			this.highLightBitmap= null;
		}
	}

	/**
	 * The search itself is run by the listener, which must be set; this only sets the flag that
	 * getIsSearching reports.
	 */
	public void search(String keyword, final SearchResultCallback callback) {
		isSearching = true;
		pdfChangedListener.onSearchStart(keyword, callback);
	}

	public void stopSearch() {
		isSearching = false;
	}

	public boolean getIsSearching() {
		return isSearching;
	}

	public RDMemStream getRdMemStream() {
		return rdMemStream;
	}

	public byte[] getReadFile() {
		return readFile;
	}

	public void setReadFile(String deviceKey) throws IOException {
		if (nativeHandle != 0) {
			readFile = readFile(nativeHandle, certPath, dataPath, deviceKey.replaceAll("-", ""));
		} else {
			readFile = null;
		}
	}

	/**
	 * A native stream value of 0 means failure and gives null; any other value is wrapped in a
	 * PDFStream.
	 */
	public PDFStream readFileToStream(String deviceKey) throws IOException {
		if (nativeHandle == 0) {
			return null;
		}
		long stream = readFileToStream(nativeHandle, certPath, dataPath, deviceKey.replaceAll("-", ""));
		if (stream != 0) {
			return new PDFStream(stream);
		}
		return null;
	}

	/*************** C, C++ ******************
	// 데이터 메서드
	//   - PDF는 native로 동작하기 때문에, java에서 모든 데이터를 가지고 있지 않아도 됨  */

	// 초기화 메서드
	// handle을 하나로 유지
	private native long newHandle();
	/**
	 * The handle must not be used after this; close sets the field to 0 for that reason.
	 */
	private native void freeHandle(long handle);

	// DRM 파일의 reheader를 위해 인증 정보를 읽어오기 위한 메서드
	private native boolean readCertFile(long handle, String certPath) throws IOException;
	private native String getCertMeta(long handle, String key);

	// 파일 열기
	private native boolean openFile(long handle, String filename) throws IOException;
	private native boolean openFile(long handle, String cert, String filename, String userKey) throws IOException;

	// 페이지 하나에 대한 작업 메서드
	// 읽기 모드이며, 수정이나 annotation 작업이 없는 상태
	//
	// 페이지 수 구하기
	private native int countPagesInternal(long handle);
	/**
	 * Sets the current page that getPageWidth, getPageHeight and drawPage then use.
	 */
	private native void gotoPageInternal(long handle, int pageNo);

	// 페이지 사이즈 얻어오기
	//
	//   pageWidth, pageHeight는 로딩된 페이지의 실 사이즈
	//   drawPage()를 통해 출력할 때 스케일은 입력값과 로딩값 두개에 따라 출력
	//
	// @see drawPage
	private native float getPageWidth(long handle);
	private native float getPageHeight(long handle);

	// 페이지 출력
	//   destOnDeviceWidth, destOnDeviceHeight : 출력되는 페이지 전체 사이즈
	//
	//   startX, startY, partWidth, partHeight : 출력되는 사이즈중 일부를 출력해야 할 때의 영역
	private native boolean drawPage(long handle, Bitmap mBitmap, int destOnDeviceWidth, int destOnDeviceHeight,
									int startX, int startY, int partWidth, int partHeight);

	private native boolean updatePageInternal(long handle, Bitmap mBitmap, int destOnDeviceWidth, int destOnDeviceHeight,
											  int startX, int startY, int partWidth, int partHeight, int pNo);

	// 목차(outline) 조회
	private native OutLine getOutlineInternal(long handle);
	private native boolean hasOutlineInternal(long handle);

	/**
	 * Opens the content written into memory reserved by setKpcMemorySize, so it only works after
	 * readKpcDrm25 succeeds.
	 */
	private native boolean openKpdfFile(long nativeHandle) throws IOException;
	private native boolean setKpcMemorySize(long nativeHandle, long size) throws OutOfMemoryError;
	private native void writeKpcData(long nativeHandle, byte[] buffer, int offset, int size);

	// handle에 특정 정보 얻는 메서드들을 추가한다.
	private native int getErrorCodeInternal(long handle);

	private native String fileFormatInternal(long handle);

	private native byte[] readFile(long nativeHandle, String certPath, String filename, String userKey) throws IOException;
	private native long readFileToStream(long nativeHandle, String certPath, String filename, String userKey)
			throws IOException;

}
