package com.talsara;

import android.os.Environment;
import android.util.Log;

import com.talsara.drm.xsync.DRMFile;
import com.talsara.drm.xsync.DRMServer;
import com.talsara.drm.xsync.ErrorCode;
import com.talsara.drm.xsync.LicenseData;
import com.talsara.drm.xsync.LicenseResult;

/**
 * Process-wide holder of a single DRMServer rooted at external storage, with its secure database
 * kept at the storage root as MAStorage.db.
 */
public class DRMManager
{
	String tag = "XSyncDRMManager";
	String contentPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	String secureDbPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/MAStorage.db";
	String deviceKey = "dev0123456789";
	String userId = "demo_user";

	private static DRMManager drmManager = null;
	private DRMServer drmServer = null;

	private DRMManager()
	{
		// The time server is set before UpdateTime() runs. The 7000/3000 timeouts set last are the
		// values getLicense restores after its timeout retry.
		drmServer = new DRMServer(contentPath, secureDbPath);

		// 시간 동기화 서버 설정
		drmServer.SetTimeServer("http://rtc-time.example/XSync/RTCTimer/RTCTimer.asp");

		// 시간 동기화(Update) 작업은 DRMServer 객체 생성시 1회 수행해주시기 바랍니다.
		drmServer.UpdateTime();

		// 서버 연결 동작에 타임아웃 시간을 설정합니다.
		drmServer.SetTimeOut(7000, 3000);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance and one DRMServer.
	 */
	public static synchronized DRMManager getInstance()
	{
		if (drmManager == null)
		{
			drmManager = new DRMManager();
		}

		return drmManager;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// The server is stopped before delete() releases the wrapped object. Clearing the static
		// lets a later getInstance() build a fresh instance.
		closeServer();

		drmServer.delete();
		drmServer = null;
		drmManager = null;
	}

	/**
	 * 보안 DB가 오픈되었는지 여부 검사
	 */
	public boolean isDBOpened()
	{
		return drmServer.IsDBOpened();
	}

	/**
	 * 디바이스 키 지정
	 * 
	 * @param deviceKey
	 * @throws Exception
	 */
	public void setDeviceKey(String deviceKey) throws Exception
	{
		drmServer.SetDeviceKey(deviceKey);
	}

	/**
	 * 사용자 ID 지정
	 * 
	 * @param userId
	 * @throws Exception
	 */
	public void setUserId(String userId) throws Exception
	{
		drmServer.SetUserID(userId);
	}

	/**
	 * 보호된 파일 제어
	 * 
	 * @param filepath
	 */
	public DRMFile openFile(String filepath)
	{
		return drmServer.OpenFile(filepath);
	}

	/**
	 * 로컬 시간 동기화
	 * 
	 * @param url
	 * @throws Exception
	 */
	public boolean updateTime(String url) throws Exception
	{
		return drmServer.UpdateTime(url);
	}

	/**
	 * 유효한 라이선스 여부 검사, 라이선스가 유효하지 않을 경우 자동으로 라이선스 취득함.
	 * 
	 * @throws Exception
	 */
	public boolean getLicense(DRMFile drmFile, String customParam) throws Exception
	{
		//로컬에 저장된 라이선스를 검사하고, 유효하지 않으면 라이선스를 취득함.
		getLicense(drmFile, false, customParam);
		
		//취득 이후 라이선스 상태를 다시 검사함.
		return getLicense(drmFile, true, customParam);
	}

	/**
	 * 라이선스 상태를 검사한다. 라이선스 취득여부 설정값에 따라서 라이선스 취득이 가능함.
	 * 
	 * @param bInstallLicense true - 이미 라이선스 취득을 시도함 (다시 취득하지 않음), false - 라이선스가 유효하지 않으면 라이선스 취득
	 * @return true - 라이선스 유효함, false - 라이선스가 유효하지 않음
	 */
	public boolean getLicense(DRMFile drmFile, boolean bInstallLicense, String customParam) throws Exception
	{
		// This stays false unless the license is readable with an accepted type or the timeout
		// retry succeeds. A successful first install also returns false here, so the two-argument
		// overload learns the outcome by checking again with bInstallLicense true.
		boolean result = false;
		// 파일에 대한 라이선스 유효성 검사를 수행합니다. (유효한 약관 또는 정액권 등을 보유하여 인가된 상태)
		LicenseData data = new LicenseData();

		// GetLicense fills data in place. Every path must call data.delete(), so both default
		// branches release it before throwing.
		drmFile.GetLicense(data);
		// 반환된 LicenseData객체가 유효한 라이선스인지 검사해야 하며,
		// 필요에 따라 license type(LicenseType)에 따른 라이선스 종류를 검사할 수 있습니다.
		if (data.getReadable())
		{
			Log.d(tag, "-- License readable --");

			// While readable, only these three types count as valid, and any other type throws.
			switch (data.getLicenseType()) {
			case LICENSE_UNLIMITED: {
				Log.d(tag, "LICENSE_UNLIMITED");
				result = true;
			}
				break;

			case LICENSE_TERM: {
				Log.d(tag, "LICENSE_TERM");
				Log.d(tag, "Start Date : " + data.getStartDate());
				Log.d(tag, "End Date : " + data.getEndDate());

				result = true;
			}
				break;

			case LICENSE_IS_NOT_DRM_FILE: {
				Log.d(tag, "LICENSE_IS_NOT_DRM_FILE");
				result = true;
			}
				break;

			default: {
				data.delete();
				throw new Exception("NONE_MATCHED_LICENSE");
			}
			}
		}
		else
		{
			// Unreadable types are only logged here. The one effect of this switch is that an
			// unknown type throws.
			switch (data.getLicenseType()) {
			case LICENSE_NO: {
				Log.d(tag, "LICENSE_NO");
			}
				break;

			case LICENSE_EXPIRED: {
				Log.d(tag, "LICENSE_EXPIRED");
				Log.d(tag, "Start Date : " + data.getStartDate());
				Log.d(tag, "End Date : " + data.getEndDate());
			}
				break;

			case LICENSE_INVALID_VERSION: {
				Log.d(tag, "LICENSE_INVALID_VERSION");
				Log.d(tag, "version: " + data.getVersion());
			}
				break;

			case LICENSE_INVALID_DOMAIN: {
				Log.d(tag, "LICENSE_INVALID_DOMAIN");
				Log.d(tag, "domain: " + data.getDomain());
			}
				break;

			case LICENSE_INVALID_UID: {
				Log.d(tag, "LICENSE_INVALID_UID");
				Log.d(tag, "userID: " + data.getUID());
			}
				break;

			case LICENSE_INVALID_DEVICE_KEY: {
				Log.d(tag, "LICENSE_INVALID_DEVICE_KEY");
				Log.d(tag, "deviceKey: " + data.getDeviceKey());
			}
				break;

			case LICENSE_INVALID_TERM: {
				Log.d(tag, "LICENSE_INVALID_TERM");
				Log.d(tag, "Start Date : " + data.getStartDate());
				Log.d(tag, "End Date : " + data.getEndDate());
			}
				break;

			case LICENSE_ROLLBACK: {
				Log.d(tag, "LICENSE_ROLLBACK");
				Log.d(tag, "Start Date : " + data.getStartDate());
				Log.d(tag, "End Date : " + data.getEndDate());
			}
				break;

			case LICENSE_TERM_NOT_YET_STARTED: {
				Log.d(tag, "LICENSE_TERM_NOT_YET_STARTED");
				Log.d(tag, "Start Date : " + data.getStartDate());
				Log.d(tag, "End Date : " + data.getEndDate());
			}
				break;

			case LICENSE_INVALID: {
				Log.d(tag, "LICENSE_INVALID");
				Log.d(tag, "version: " + data.getVersion());
				Log.d(tag, "userID: " + data.getUID());
				Log.d(tag, "deviceKey: " + data.getDeviceKey());
				Log.d(tag, "Start Date : " + data.getStartDate());
				Log.d(tag, "End Date : " + data.getEndDate());
				Log.d(tag, "Description: " + data.getDescription());
			}
				break;

			default: {
				data.delete();
				throw new Exception("LICENSE_NONE_MATCHED");
			}
			}

			// 이미 라이선스 취득을 시도한 경우 더 이상 취득하지 않음.
			if (true == bInstallLicense)
			{
				Log.d(tag, "License acquisition failed");
			}
			else
			{
				// 라이선스 취득을 시도함.
				int returnCode = installLicense(drmFile, customParam);
				// Only a download timeout is retried, just once, with the first timeout raised
				// from 7000 to 12000. Any other error code leaves result false.
				if (ErrorCode.E_DRM_OK.swigValue() != returnCode)
				{
					// 타임아웃인 경우 타임아웃 시간을 늘려서 한 번 더 시도함.
					if (ErrorCode.E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT == ErrorCode.swigToEnum(returnCode))
					{
						Log.d(tag, "Receiving License timed-out! - trying once again");
						drmServer.SetTimeOut(12000, 3000);
						if (installLicense(drmFile, customParam) == ErrorCode.E_DRM_OK.swigValue())
						{
							result = true;
						}
						// This puts back the constructor's timeouts so that the longer value does
						// not carry over to later calls.
						drmServer.SetTimeOut(7000, 3000);
					}
				}
			}
		}

		data.delete();
		return result;
	}

	/**
	 * 라이선스를 취득(설치)함.
	 * 
	 * @return 라이선스 설치 결과 코드
	 */
	public int installLicense(DRMFile drmFile, String customParam)
	{
		Log.d(tag, "-- Install License --");

		int returnCode = 0;
		LicenseResult drmResult = new LicenseResult();

		// 라이선스 자동 설치(취득) 요청을 합니다.
		Log.d(tag, "\n!!!! Install Licnese 1 !!!!\n");
		// The SDK code is returned unchanged, and only E_DRM_OK's swigValue means success.
		returnCode = drmFile.InstallLicense(drmResult, customParam);
		Log.d(tag, "\n!!!! Install Licnese 2 !!!!\n");

		if (ErrorCode.E_DRM_OK.swigValue() != returnCode)
		{
			Log.d(tag, "Return Error code : " + returnCode + " " + ErrorCode.swigToEnum(returnCode));
			Log.d(tag, "Server Error code : " + drmResult.getErrCode());
			Log.d(tag, "Server Error Result : " + drmResult.getResult());
			Log.d(tag, "Server Error Description : " + drmResult.getDescription());
		}

		// The result fields are logged before delete(), and drmResult must not be read after it.
		drmResult.delete();

		return returnCode;
	}

	/**
	 * 보안 서버 동작.
	 * 
	 * @throws Exception
	 */
	public boolean runServer() throws Exception
	{
		Log.d(tag, "\n___ RUN SERVER ___\n");
		boolean result = false;

		// 보안 서버 동작
		if (drmServer != null)
		{
			// If finalize() has already cleared drmServer, this returns false without starting
			// anything.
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
	public boolean closeServer() throws Exception
	{
		Log.d(tag, "\n___ CLOSE SERVER ___\n");
		boolean result = false;

		if (drmServer != null)
		{
			// 보안 서버 종료 및 관련 DB 자원을 해제합니다.
			Log.d(tag, "-- stop drmServer --");
			result = drmServer.Stop();
		}

		Log.d(tag, "\n___ END CLOSE SERVER ___ result: " + result + "\n");
		return result;
	}

}
