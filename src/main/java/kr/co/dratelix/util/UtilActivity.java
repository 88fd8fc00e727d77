/*
 * An Activity whose only behavior, on creation, is passing a resource ID to setContentView.
 */
package kr.co.dratelix.util;

import android.app.Activity;
import android.os.Bundle;

import com.melveto.digitallibrary.R;

public class UtilActivity extends Activity {
    
    @Override
    public void onCreate(Bundle saveInstanceState){
        // Android requires this superclass call, and omitting it makes the framework throw when
        // the activity is created.
        super.onCreate(saveInstanceState);
        
        setContentView(R.array.align_array);
    }

}
