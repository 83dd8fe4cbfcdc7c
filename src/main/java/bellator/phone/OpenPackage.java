/*
 * Activity opened to view a file. When the file's last path segment matches one of two name
 * patterns, it shows the matching message with an info icon; otherwise it finishes at once without
 * showing anything.
 */
package bellator.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import eu.bellator.pro.R;

public final class OpenPackage extends Activity{
	/**
	 * Returns 0 for no match, a value no string resource id takes; only ACTION_VIEW intents with
	 * file: URIs are examined.
	 */
	private int titleResource(){
		Intent in=this.getIntent();
		if(Intent.ACTION_VIEW.equals(in.getAction())){
			Uri uri=in.getData();
			if(uri!=null){
				if("file".equals(uri.getScheme())){
					String seg=uri.getLastPathSegment();
					if(seg==null)return 0;
					if(seg.matches("easytether(\\.(exe|zip)|-(lion|yosemite)-\\w+\\.pkg|_\\d+\\.\\d+\\.\\d+_\\p{Alnum}+\\.deb|-\\d+\\.\\d+\\.\\d+-\\d+([\\w\\.]*)?\\.\\w+\\.rpm|-\\d+\\.\\d+\\.\\d+\\.t[bgx]z|(-legacy)?\\.dmg)"))
						return R.string.open_package;
					if(seg.matches("(SAMSUNG_USB_Driver_for_Mobile_Phones|LGMobileDriver_WHQL_Ver_\\d+\\.\\d+\\.\\d+)\\.(exe|zip)"))
						return R.string.open_package_vendor;
				}
			}
		}
		return 0;
	}
	@Override
	protected void onCreate(Bundle b){
		super.onCreate(b);
		int title=this.titleResource();
		if(title==0){
			this.finish();
			return;
		}
		// The window feature has to be requested before setContentView, and the icon is set after
		// it.
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.open_package);
		((TextView)this.findViewById(R.id.open_package)).setText(title);
		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
	}
}
