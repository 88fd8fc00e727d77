/*
 * Moves files from the app's internal "bookimg" folder into the default book image path given by
 * the app environment, but only when the two paths differ. Each file is copied to the target under
 * the same name, and the source is deleted only when the copy exists with the same length.
 */
package com.melveto.hyoyeon.job;

import android.content.Context;

import com.melveto.bookplayer.BookPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MoveBookImgFolder {
	public void doProcess(Context context)
	{
		String new_bookimg_dir = context.getFilesDir().getAbsolutePath() + "/bookimg";
		String current_bookimg_dir = BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath();
		
		if(new_bookimg_dir==null || !new_bookimg_dir.equals(current_bookimg_dir))
		{
			File file_new_bookimg_dir = new File(new_bookimg_dir);
			
			if(file_new_bookimg_dir != null && file_new_bookimg_dir.exists() && file_new_bookimg_dir.isDirectory())
			{
				File[] imgfiles = file_new_bookimg_dir.listFiles();
				// listFiles() returns null on an I/O error, in which case nothing is moved.
				if(imgfiles == null) return;
				
				for(File f: imgfiles)
				{
					// A file of the same name already in the target folder is overwritten.
					File f_current = new File(current_bookimg_dir, f.getName());
					copyFile(f, f_current);
					// copyFile() swallows its errors, so this length check is what decides whether
					// the source may be removed; on a failed or partial copy the source stays.
					if(f_current.exists() && f_current.length() == f.length()) f.delete();
				}
			}
		}
	}
	
	/**
	 * Copies in 1 KB chunks; both streams are closed in finally even after a failure.
	 */
	private void copyFile(File src, File target)
	{
		InputStream in = null;
        OutputStream out = null;
         
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(target);
             
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
            	if(in!=null) in.close();
            	if(out!=null) out.close();
            } catch (Exception ignore) { }
        }
	}

}
