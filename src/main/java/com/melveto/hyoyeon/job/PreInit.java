/*
 * Prepares stored settings and folders before the app runs, using the shared Preference and
 * AppEnvironment from the BookPlayer singleton. It makes sure a device key exists and a download
 * location is set, creates the default image and bookshelf folders, and creates the card bookshelf
 * folder when an external card data dir is reported. When no card data dir is reported, it resets
 * the download location to the default bookshelf. Every change is saved right away. equals()
 * matches another PreInit or the name string.
 */
package com.melveto.hyoyeon.job;

import com.melveto.bookplayer.AppEnvironment;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;

import java.io.File;
import java.util.UUID;

public class PreInit {
	private String name = "PreInit";
	
	public boolean equals(Object object){
    	if(object instanceof PreInit) return name.equals(((PreInit) object).getName());
    	return name.equals(object);
    }
    
	public int hashCode(){
    	return name.hashCode();
    }
	
	public String getName(){
    	return name;
    }
	
	public void doProcess() throws Exception
	{
		Preference pref = BookPlayer.getInstance().getPreference();
		
		// UUID 검사
		String uuid = pref.getDevice_key();
		if(uuid == null || "".equals(uuid))
		{
			// A newly created key also sets the free-book download flag to false.
			pref.setDevice_key(UUID.randomUUID().toString());
			pref.setDownloadFreeBook(false);
			pref.save();
		}
		AppEnvironment env = BookPlayer.getInstance().getAppEnvironment();
		// Only an empty string counts as unset; a null value does not match here.
		if("".equals(pref.getBookFileDownloadLocation())) { // 설정값이 없으면
			pref.setBookFileDownloadLocation(env.getDefaultBookshelfPath()); 
			pref.save();
		}
		// 볼륨 존재 검사
		File fdefaultImg 	= new File(env.getDefaultBookImgPath());
		File fdefaultBook 	= new File(env.getDefaultBookshelfPath());
		
		// 기본 볼륨이 없으면 만들어준다
		if(fdefaultImg.exists()==false)	 fdefaultImg.mkdir();
		if(fdefaultBook.exists()==false) fdefaultBook.mkdir();
		
		// 확장카드 파일시스템이 있는지 검사해서 없다면 신호를 꺼버린다
		if(env.getExtSdCardDataDir() != null)
		{	
			// 확장카드에 볼륨을 만들어준다.
			File fsdcardBook = new File(env.getSdCardBookshelfPath());
			if(fsdcardBook.exists()==false)	 fsdcardBook.mkdir();
		}
		else
		{
			// A location set to anything other than the default bookshelf, such as the card path,
			// is reset when no card is reported.
			if(!pref.getBookFileDownloadLocation().equals(env.getDefaultBookshelfPath()))
			{
				pref.setBookFileDownloadLocation(env.getDefaultBookshelfPath());
				pref.save();
			}
		}
	
	}
}
