/*
 * Step-by-step setup screens chained through Intents that carry an int "mode". ChooseUsb starts
 * modes 0 to 3 and ChooseSpp modes -1 to -3; each ModeActivity reads the mode and picks its title
 * and next screen from it. Mode 2 runs CheckCable, InstallPackage, DetachPhone, EnableAdb and
 * AttachPhone. The other USB modes run DownloadPackage, optionally CopyPackage, then DetachPhone,
 * InstallPackage, EnableAdb and AttachPhone. SPP modes -1 and -3 pass through DownloadPackage and
 * InstallPackage, and -2 through InstallPackage only, before their connect screen. Every connect
 * screen's next button uses BellaTor.clearTopIntent.
 */
package bellator.phone;

import static bellator.phone.DeviceUtils.bindClickToIntent;
import static bellator.phone.DeviceUtils.viewIntent;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import eu.bellator.pro.R;

final class Setup{
	private static Intent helpIntent(){
		return new Intent(Intent.ACTION_VIEW,AppLinks.FAQ_URL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	/**
	 * True when the build brand, or the build user, equals one of the fixed vendor strings,
	 * ignoring case; InstallPackage checks it only in mode 0 to show the vendor driver note.
	 */
	private static boolean needsVendorDriver(){
		return "samsung".equalsIgnoreCase(Build.BRAND)||"lge".equalsIgnoreCase(Build.BRAND)||"lge".equalsIgnoreCase(Build.USER);
	}
	/**
	 * Base for screens that depend on the mode; each step must pass the mode on through intentFor,
	 * or later screens lose the branch.
	 */
	private abstract static class ModeActivity extends Activity{
		protected int mode;
		/**
		 * The next screen receives this screen's mode in the "mode" extra.
		 */
		protected Intent intentFor(Class<?> cls){
			return new Intent(this,cls).putExtra("mode",this.mode);
		}
		protected void setContentLayout(int contentView){
			super.setContentView(contentView);
			// Negative modes get the SPP title; zero and positive modes get the USB title.
			super.setTitle(mode<0?R.string.spp_setup:R.string.usb_setup);
		}
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			// Saved state takes precedence over the launching Intent, so the mode survives
			// recreation; a missing extra gives 0.
			mode=b!=null?b.getInt("mode"):this.getIntent().getIntExtra("mode",0);
		}
		@Override
		protected void onSaveInstanceState(Bundle b){
			super.onSaveInstanceState(b);
			b.putInt("mode",mode);
		}
	}
	public static final class ChooseUsb extends Activity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentView(R.layout.choose_usb);
			// USB modes 0, 1 and 3 start with the download step, while mode 2 skips it and checks
			// the cable first.
			bindClickToIntent(this,R.id.windows,new Intent(this,DownloadPackage.class).putExtra("mode",0));
			bindClickToIntent(this,R.id.macos,new Intent(this,DownloadPackage.class).putExtra("mode",1));
			bindClickToIntent(this,R.id.android,new Intent(this,CheckCable.class).putExtra("mode",2));
			bindClickToIntent(this,R.id.unix,new Intent(this,DownloadPackage.class).putExtra("mode",3));
		}
	}
	public static final class ChooseSpp extends Activity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentView(R.layout.choose_spp);
			// SPP modes are negative, and -2 skips the download step.
			bindClickToIntent(this,R.id.windows,new Intent(this,DownloadPackage.class).putExtra("mode",-1));
			bindClickToIntent(this,R.id.unix,new Intent(this,DownloadPackage.class).putExtra("mode",-3));
			bindClickToIntent(this,R.id.android,new Intent(this,InstallPackage.class).putExtra("mode",-2));
		}
	}
	public static final class DownloadPackage extends ModeActivity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentLayout(R.layout.download_package);
			bindClickToIntent(this,R.id.download_package_copy,intentFor(CopyPackage.class));
			// USB modes go on to DetachPhone and SPP modes to InstallPackage, so the same screen
			// serves both branches.
			bindClickToIntent(this,R.id.next,intentFor(mode<0?InstallPackage.class:DetachPhone.class));
		}
	}
	public static final class CopyPackage extends ModeActivity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentLayout(R.layout.copy_package);
			bindClickToIntent(this,R.id.copy_package_open,new Intent(Intent.ACTION_VIEW,AppLinks.DRIVERS_URL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			bindClickToIntent(this,R.id.next,intentFor(mode<0?InstallPackage.class:DetachPhone.class));
		}
	}
	public static final class InstallPackage extends ModeActivity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentLayout(R.layout.install_package);
			TextView tv=(TextView)this.findViewById(R.id.install_package);
			// Modes 0, 1 and -1 keep the layout's default text.
			switch(mode){
			case -2:case 2:
				tv.setText(R.string.install_package_android);break;
			case -3:case 3:
				tv.setText(R.string.install_package_unix);break;
			}
			Class<?> next=null;
			switch(mode){
			// Mode 0 may show the vendor driver note and then takes the same next step as modes 1
			// and 3.
			case 0:
				if(Setup.needsVendorDriver())
					this.findViewById(R.id.install_package_vendor).setVisibility(View.VISIBLE);
				//falls through
			case 1:case 3:
				next=EnableAdb.class;break;
			case 2:
				next=DetachPhone.class;break;
			case -1:
				next=ConnectSppWindows.class;break;
			case -2:
				next=ConnectSppAndroid.class;break;
			case -3:
				next=ConnectSppUnix.class;break;
			}
			bindClickToIntent(this,R.id.next,intentFor(next));
			bindClickToIntent(this,R.id.help,helpIntent());
		}
	}
	public static final class CheckCable extends ModeActivity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentLayout(R.layout.check_cable);
			// Reached only in mode 2; InstallPackage then sends mode 2 on to DetachPhone rather
			// than EnableAdb.
			bindClickToIntent(this,R.id.next,intentFor(InstallPackage.class));
		}
	}
	public static final class DetachPhone extends ModeActivity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentLayout(R.layout.detach_phone);
			// Mode 2 arrives here after InstallPackage and continues to EnableAdb; the other USB
			// modes arrive from the download step and continue to InstallPackage.
			bindClickToIntent(this,R.id.next,intentFor(mode==2?EnableAdb.class:InstallPackage.class));
		}
	}
	public static final class EnableAdb extends ModeActivity{
		private View enableAdbOn;
		private View enableAdbOff;
		private View nextButton;
		
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentLayout(R.layout.enable_adb);
			int sdkVersion=DeviceUtils.sdkVersion();
			// The instruction text depends on SDK level: below Ice Cream Sandwich both labels use
			// the _3 strings, below O only the main text uses _14, and newer versions keep the
			// layout's text.
			if(sdkVersion<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				((TextView)this.findViewById(R.id.enable_adb)).setText(R.string.enable_adb_3);
				((TextView)this.findViewById(R.id.enable_adb_open)).setText(R.string.open_development_3);
			}else if(sdkVersion<Build.VERSION_CODES.O){
				((TextView)this.findViewById(R.id.enable_adb)).setText(R.string.enable_adb_14);
			}
			enableAdbOn=this.findViewById(R.id.enable_adb_on);
			enableAdbOff=this.findViewById(R.id.enable_adb_off);
			this.findViewById(R.id.enable_adb_open).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					BellaTor.openDevelopmentSettings(EnableAdb.this);
				}
			});
			nextButton=this.findViewById(R.id.next);
			bindClickToIntent(this,R.id.next,intentFor(AttachPhone.class));
		}
		/**
		 * ADB state is rechecked on every resume, so coming back from developer settings updates
		 * the view. Next stays disabled until ADB is on, and services are started on each resume
		 * that finds it on.
		 */
		@Override
		protected void onResume(){
			super.onResume();
			boolean on=DeviceUtils.isAdbOn(this);
			enableAdbOn.setVisibility(on?View.VISIBLE:View.GONE);
			enableAdbOff.setVisibility(on?View.GONE:View.VISIBLE);
			nextButton.setEnabled(on);
			if(on){
				BellaTor.startServices(this,false,1);
			}
		}
	}
	public static final class AttachPhone extends ModeActivity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentLayout(R.layout.attach_phone);
			Class<?> nextActivity=null;
			// Only modes 0 to 3 reach this screen, and each maps to its own USB connect page.
			switch(mode){
			case 0:
				nextActivity=ConnectUsbWindows.class;break;
			case 1:
				nextActivity=ConnectUsbMacos.class;break;
			case 2:
				nextActivity=ConnectUsbAndroid.class;break;
			case 3:
				nextActivity=ConnectUsbUnix.class;break;
			}
			bindClickToIntent(this,R.id.next,intentFor(nextActivity));
		}
	}
	/* connect usb page per OS */
	public static final class ConnectUsbWindows extends Activity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentView(R.layout.connect_usb_windows);
			bindClickToIntent(this,R.id.help,viewIntent("notrayicon"));
			bindClickToIntent(this,R.id.next,BellaTor.clearTopIntent(this));
		}
	}
	public static final class ConnectUsbMacos extends Activity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentView(R.layout.connect_usb_macos);
			final TextView tv=(TextView)this.findViewById(R.id.connect_usb_macosx);
			// The labels and the spinner's values come from two arrays indexed by the same
			// position, so the arrays must have the same length and order.
			final CharSequence[] labels=getResources().getTextArray(R.array.macosx_version_labels);
			ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(this,R.array.macosx_version_values,android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spinner=(Spinner)this.findViewById(R.id.connect_usb_macosx_version);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0,View view,int pos,long id){
					tv.setText(labels[pos]);
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0){}
			});
			bindClickToIntent(this,R.id.help,helpIntent());
			bindClickToIntent(this,R.id.next,BellaTor.clearTopIntent(this));
		}
	}
	public static final class ConnectUsbAndroid extends Activity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentView(R.layout.connect_usb_android);
			bindClickToIntent(this,R.id.help,helpIntent());
			bindClickToIntent(this,R.id.next,BellaTor.clearTopIntent(this));
		}
	}
	public static final class ConnectUsbUnix extends Activity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentView(R.layout.connect_usb_unix);
			bindClickToIntent(this,R.id.help,viewIntent("linuxsetup"));
			bindClickToIntent(this,R.id.next,BellaTor.clearTopIntent(this));
		}
	}
	
	/* connect spp page per OS */
	public static final class ConnectSppWindows extends Activity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentView(R.layout.connect_spp_windows);
			bindClickToIntent(this,R.id.help,helpIntent());
			bindClickToIntent(this,R.id.next,BellaTor.clearTopIntent(this));
		}
	}
	public static final class ConnectSppAndroid extends Activity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentView(R.layout.connect_spp_android);
			bindClickToIntent(this,R.id.next,BellaTor.clearTopIntent(this));
			// Unlike the other connect screens, this one starts the services as soon as it is
			// created.
			BellaTor.startServices(this,false,2);
		}
	}
	public static final class ConnectSppUnix extends Activity{
		@Override
		protected void onCreate(Bundle b){
			super.onCreate(b);
			this.setContentView(R.layout.connect_spp_unix);
			bindClickToIntent(this,R.id.help,helpIntent());
			bindClickToIntent(this,R.id.next,BellaTor.clearTopIntent(this));
		}
	}
	
}
