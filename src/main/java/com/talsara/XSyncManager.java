package com.talsara;

import android.util.Log;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.epubreader.DrmException;
import com.talsara.drm.xsync.DRMFile;
import com.talsara.drm.xsync.DRMServer;
import com.talsara.drm.xsync.ErrorCode;
import com.talsara.drm.xsync.LicenseData;
import com.talsara.drm.xsync.LicenseResult;

/**
 * Same flow as DRMManager, but rooted at the app's internal data directory. It reports failures as
 * DrmException and keeps the last install's error code and text.
 */
public class XSyncManager {
	private static final String tag = "XSyncDRMManager";
	private static XSyncManager drmManager = null;
	private DRMServer drmServer =null;
	private String contentPath ;
	private String secureDbPath;
	private int errorCode;
	private String errorStr;
	private XSyncManager(String path) {
		contentPath = path;
		// The database path is derived from the content path, so "/data/app" gives
		// "/data/app/MAStorage.db".
		secureDbPath = path + "/MAStorage.db";
		drmServer = new DRMServer(contentPath, secureDbPath);
		// 시간 동기화 서버 설정

		drmServer.SetTimeServer("http://rtc-time.example/XSync/RTCTimer/RTCTimer.asp");
		// 시간 동기화(Update) 작업은 DRMServer 객체 생성시 1회 수행해주시기 바랍니다.
		drmServer.UpdateTime();
		// 서버 연결 동작에 타임아웃 시간을 설정합니다.
		drmServer.SetTimeOut(7000, 3000);
	}

	public static synchronized XSyncManager getInstance() {

		if (drmManager == null) {
			// The data directory is read only on the first call. Later calls reuse the instance
			// built from that path.
			drmManager = new XSyncManager(BookPlayer.getInstance().getAppEnvironment().getInternalDataDir());
		}
		return drmManager;
	}

	@Override
	protected void finalize() throws Throwable {
		closeServer();
		drmServer.delete();
		drmServer= null; 
		drmManager = null;
	}

	
	/**
	 * 보안 서버 동작.
	 * 
	 * @throws Exception
	 */
	public boolean runServer() throws Exception {
		Log.d(tag, "\n___ RUN SERVER ___\n");
		boolean result = false;

		// 보안 서버 동작
		if (drmServer != null) {
			result = drmServer.Start(30000, 31000);
		}
		Log.d(tag, "\n___ END RUN SERVER ___ result: " + result + "\n");
		return result;
	}

	/**
	 * 보안 서버 종료
	 * 
	 * @throws Exception
	 */
	public boolean closeServer() throws Exception {
		Log.d(tag, "\n___ CLOSE SERVER ___\n");
		boolean result = false;

		if (drmServer != null) { 
			// 보안 서버 종료 및 관련 DB 자원을 해제합니다.
			Log.d(tag, "-- stop drmServer --");
			result = drmServer.Stop();
		}

		Log.d(tag, "\n___ END CLOSE SERVER ___ result: " + result + "\n");
		return result;
	}

	/**
	 * 보안 DB가 오픈되었는지 여부 검사
	 */
	public boolean isDBOpened() {
		return drmServer.IsDBOpened(); 
	}

	/**
	 * 디바이스 키 지정
	 * 
	 * @param deviceKey
	 * @throws Exception
	 */
	public void setDeviceKey(String deviceKey) throws Exception {
		drmServer.SetDeviceKey(deviceKey);
	}

	/**
	 * 사용자 ID 지정
	 * 
	 * @param userId
	 * @throws Exception
	 */
	public void setUserId(String userId) throws Exception {
		drmServer.SetUserID(userId);
	}

	/**
	 * 보호된 파일 제어
	 * 
	 * @param filepath
	 */
	public DRMFile openFile(String filepath) {
		return drmServer.OpenFile(filepath);
	}

	/**
	 * 로컬 시간 동기화
	 * 
	 * @param url
	 * @throws Exception
	 */
	public boolean updateTime(String url) throws Exception {
		return drmServer.UpdateTime(url);
	}

	/**
	 * 라이선스 설치함수 Error Code 및 Description 은 Log에 출력
	 * 
	 * @param drmFile
	 * @param customParam 네트워크 라이선스 취득시 보내는 커스터마이징 파라미터 
	 * @return 라이선스 설치 결과 코드
	 */
	public int installLicense(DRMFile drmFile, String customParam) throws DrmException {

		int returnCode = 0;
		LicenseResult drmResult = new LicenseResult();

		try {
			// 라이선스 자동 설치(취득) 요청을 합니다.
			returnCode = drmFile.InstallLicense(drmResult, customParam);

			// errorCode becomes E_DRM_OK whenever the SDK call returns, even when returnCode is an
			// error. errorStr is written only on failure, so it still holds the last failure's
			// text after a later success.
			errorCode = ErrorCode.E_DRM_OK.swigValue();
			if (ErrorCode.E_DRM_OK.swigValue() != returnCode) {
				Log.d(tag, "Return Error code : " + returnCode + " "	+ ErrorCode.swigToEnum(returnCode));
				Log.d(tag, "Server Error code : " + drmResult.getErrCode());
				Log.d(tag, "Server Error Result : " + drmResult.getResult());
				Log.d(tag, "Server Error Description : " + drmResult.getDescription());
				// Joins the enum name and the server description with no separator between them.
				errorStr = "" + ErrorCode.swigToEnum(returnCode)+drmResult.getDescription();
			}
		} catch (Throwable e) {
			// Anything thrown by the SDK is turned into a DrmException carrying its message. The
			// finally block still releases drmResult.
			throw new DrmException(e.getMessage());
		} finally {
			drmResult.delete();
		}
		
		return returnCode;
	}

	/**
	 * 라이선스 상태를 검사한다. 라이선스 취득여부 설정값에 따라서 라이선스 취득이 가능함.
	 * 
	 * @param drmFile
	 * @param bInstallLicense
	 *            true - 이미 라이선스 취득을 시도함 (라이선스가 유효하지 않으면 예외 발생), false - 라이선스가 유효하지 않으면 네트워크를 통해서 라이선스 취득
	 * @param customParam 라이선스 취득시 보내는 커스터마이징 파라미터 
	 * @return 0 - 라이선스 유효 또는 설치 성공, 그 외 - 라이선스 설치 결과 코드
	 */
	public int getLicense(DRMFile drmFile, boolean bInstallLicense, String customParam) throws DrmException {

		int result = 0;
		
		// 파일에 대한 라이선스 유효성 검사를 수행합니다. (유효한 약관 또는 정액권 등을 보유하여 인가된 상태)
		LicenseData data = new LicenseData(); 
		
		try {		
			drmFile.GetLicense(data);
	
			// 반환된 LicenseData객체가 유효한 라이선스인지 검사해야 하며,
			// 필요에 따라 license type(LicenseType)에 따른 라이선스 종류를 검사할 수 있습니다.
			if (data.getReadable()) { // 라이선스 유효 상태
	
				// A readable license with any other type throws instead of returning a code.
				switch (data.getLicenseType()) {
				case LICENSE_UNLIMITED:  //무제한
				case LICENSE_TERM: // 약관
				case LICENSE_IS_NOT_DRM_FILE:  //DRM형식 파일아님.
					result = 0;
					break;
				default: { //처리할수 없는 라인선스 타입
					throw new DrmException("NONE_MATCHED_LICENSE");
				}
				}
			} else {// 라이선스 유효하지 않은 상태. 라이선스가 만료되었거나, 라이선스 없는 상태 등
	
				// 이미 라이선스 취득을 시도한 경우 라이선스 상태에 따라 예외를 발생시킴.
				if (true == bInstallLicense) {
	
					// With bInstallLicense true every branch throws, so the install below runs
					// only when it is false.
					switch (data.getLicenseType()) {
					case LICENSE_NO: {// 라이선스 없음
						throw new DrmException("LICENSE_NO");
					}
	
					case LICENSE_EXPIRED: { // 만료된 라이선스
						String str = "LICENSE_EXPIRED Start Date :" + data.getStartDate()+ " End Date : " + data.getEndDate();
						throw new DrmException(str);						
					}
	
					case LICENSE_INVALID_VERSION: {
						throw new DrmException("LICENSE_INVALID_VERSION");
					}
	
					case LICENSE_INVALID_DOMAIN: {
						throw new DrmException("LICENSE_INVALID_DOMAIN");
					}
	
					case LICENSE_INVALID_UID: {
						throw new DrmException("LICENSE_INVALID_UID");
					}
	
					case LICENSE_INVALID_DEVICE_KEY: {
						throw new DrmException("LICENSE_INVALID_DEVICE_KEY");
					}
	
					case LICENSE_INVALID_TERM: {
						String str = "LICENSE_INVALID_TERM Start Date :" + data.getStartDate()+ " End Date : " + data.getEndDate();
						throw new DrmException(str);
					}
	
					case LICENSE_ROLLBACK: {
						throw new DrmException("LICENSE_ROLLBACK");					
					}
	
					case LICENSE_TERM_NOT_YET_STARTED: {
						String str = "LICENSE_TERM_NOT_YET_STARTED Start Date :" + data.getStartDate()+ " End Date : " + data.getEndDate();
						throw new DrmException(str);						
					}
	
					case LICENSE_INVALID: {
						String str =  "LICENSE_INVALID version: " + data.getVersion();
						throw new DrmException(str);
					}
					default: {
						throw new DrmException("LICENSE_NONE_MATCHED");
					}
					}
				}
	
				// 자동 설치 (라이선스 취득)
				result = installLicense(drmFile,customParam); 		
				// A download timeout is retried once with a 12000 first timeout, and result
				// becomes the second attempt's code.
				if (ErrorCode.E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT.swigValue() == result) {
					// 타임아웃 시간을 12초로 수정 후 라이선스 설치
					drmServer.SetTimeOut(12000, 3000);
					result = installLicense(drmFile,customParam);
					// Restores the constructor's 7000/3000 timeouts.
					drmServer.SetTimeOut(7000, 3000);
				}
			} // end if-else
		}
		finally
		{	
			// Releases data on every path, including each thrown DrmException.
			data.delete();
		}
		return result;
	}

	/**
	 * 로컬 라이선스를 검사하고, 유효하지 않으면 라이선스를 취득한 뒤 다시 검사함.
	 * 보다 자세한 정보는 getLicense(DRMFile drmFile, boolean bInstallLicense, String customParam)
	 * @param drmFile
	 * @param customParam 라이선스 취득시 보내는 커스터마이징 파라미터
	 */
	public int getLicense(DRMFile drmFile, String customParam) throws DrmException {
		//로컬에 저장된 라이선스를 검사하고, 유효하지 않으면 라이선스를 취득함.
		int result = getLicense(drmFile, false, customParam);
		
		//취득 이후 라이선스 상태를 다시 검사함.
		if( result == 0)
			getLicense(drmFile, true,customParam);
		
		// Returns the first pass's code. The recheck runs only when that code is 0, and it can
		// only throw, never change the value returned.
		return result;
	}

	/**
	 * 에러코드 반환
	 */
	public int getErrorCode()
	{
		// Reflects the last installLicense call whose SDK call returned.
		return errorCode;
	}
	
	/**
	 * 에러스트링 반환
	 */
	public String getErrorString() 
	{
		return errorStr;
	}

}
