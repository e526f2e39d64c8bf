/*
 * Shows a camera's device and network details. On creation it finds the camera whose UID arrived
 * in the launching intent, registers as its IO listener and sends two requests with empty
 * payloads. Replies come in through receiveIOCtrlData, are wrapped into Messages and posted to a
 * Handler, whose handleMessage parses each payload by message type and fills the text views. The
 * listener is removed in onDestroy, and the back key or back button finish the screen with a
 * result code. Helpers also build a time zone list from CSV assets and format a packed version
 * number.
 */
package com.velrevia.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class DeviceInfoActivity extends Activity  implements IRegisterIOListener  {
	/**
	 * Stays null when no camera in MainActivity.CameraList matches the UID; initDeviceInfo and
	 * onDestroy check for that.
	 */
	private MyCamera mCamera;
	private int mTotalSize = -1;
	private String[] timeZoneList = null;
	private String[] timeZoneNameList = null;
	
	private TextView txtDeviceID;
	private TextView txtNetworkConnection;
	private TextView txtCurrentClient;
	private TextView txtIPaddress;
	private TextView txtSubnetmask;
	private TextView txtGateway;
	private TextView txtPrimaryDNS;
	private TextView txtSoftVersion;
	private Button btnCancel;
	private LinearLayout pnlDeviceInfo;
	/**
	 * These flags and newPassword are static, so they are shared by every instance of this
	 * activity; quit reads both flags when picking the result code.
	 */
	private static boolean isModifyPassword = false;
	private static boolean isModifyWiFi = false;
	private static String newPassword;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.dialog_AdvancedSetting));

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
		     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.device_info);
		// The extras must hold "dev_uid": a missing bundle or key makes the lookup below throw.
		Bundle bundle = this.getIntent().getExtras();
		String dev_uid = bundle.getString("dev_uid");
		for (MyCamera camera : MainActivity.CameraList) {
			if (dev_uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				// Registering here pairs with unregisterIOListener in onDestroy, so replies are
				// only delivered while the activity exists.
				mCamera.registerIOListener(this);
				break;
			}
		}
		pnlDeviceInfo = (LinearLayout) this.findViewById(R.id.panelDeviceInfo);
		txtDeviceID = (TextView) this.findViewById(R.id.textDeviceID);
		txtNetworkConnection = (TextView) this.findViewById(R.id.textNetworkConnection);
		txtCurrentClient = (TextView) this.findViewById(R.id.textCurrentClient);
		txtIPaddress = (TextView) this.findViewById(R.id.textIPaddress);
		txtSubnetmask = (TextView) this.findViewById(R.id.textSubnetmask);
		txtGateway = (TextView) this.findViewById(R.id.textGateway);
		txtPrimaryDNS = (TextView) this.findViewById(R.id.textPrimaryDNS);
		txtSoftVersion = (TextView) this.findViewById(R.id.textSoftVersion);
		btnCancel = (Button)this.findViewById(R.id.title_btn_back);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		this.initDeviceInfo();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // quit finishes the activity and sets the result, and the key is still passed to super
            // afterwards.
            quit(false);
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Configuration cf = this.getResources().getConfiguration();
        if (cf.orientation != Configuration.ORIENTATION_LANDSCAPE) {
        	int ori = cf.orientation;
        }
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	boolean stopCheck = true;
	@Override
	protected void onStop() {

		stopCheck = true;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mCamera != null) {
			mCamera.unregisterIOListener(this);
		}
		super.onDestroy();
	}

	private void initDeviceInfo() {

		// Every field shows the "retrieving" text in bold italic until its reply arrives;
		// handleMessage sets the style back to normal as it fills each one.
		txtDeviceID.setText(getText(R.string.tips_wifi_retrieving));
		txtNetworkConnection.setText(getText(R.string.tips_wifi_retrieving));
		txtCurrentClient.setText(getText(R.string.tips_wifi_retrieving));
		txtIPaddress.setText(getText(R.string.tips_wifi_retrieving));
		txtSubnetmask.setText(getText(R.string.tips_wifi_retrieving));
		txtGateway.setText(getText(R.string.tips_wifi_retrieving));
		txtPrimaryDNS.setText(getText(R.string.tips_wifi_retrieving));
		txtSoftVersion.setText(getText(R.string.tips_wifi_retrieving));
		txtDeviceID.setTypeface(null, Typeface.BOLD_ITALIC);
		txtNetworkConnection.setTypeface(null, Typeface.BOLD_ITALIC);
		txtCurrentClient.setTypeface(null, Typeface.BOLD_ITALIC);
		txtIPaddress.setTypeface(null, Typeface.BOLD_ITALIC);
		txtSubnetmask.setTypeface(null, Typeface.BOLD_ITALIC);
		txtGateway.setTypeface(null, Typeface.BOLD_ITALIC);
		txtPrimaryDNS.setTypeface(null, Typeface.BOLD_ITALIC);
		txtSoftVersion.setTypeface(null, Typeface.BOLD_ITALIC);
		// Without a matched camera nothing is requested, and the placeholders stay on screen.
		if (mCamera != null) {
			// request device info, then network parameters
			mCamera.sendIOCtrl(28945, new byte[0]);
			mCamera.sendIOCtrl(16641, new byte[0]);
		}
	}

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			quit(false);
		}
	};
	
	
	private void quit(boolean isPressOK) {

		Intent intent = new Intent();
		Bundle b = new Bundle();
		
		intent.putExtras(b);
		// RESULT_OK is returned if OK was pressed or either static modify flag is set; otherwise
		// RESULT_CANCELED. Both callers here pass false.
		setResult(isPressOK || isModifyPassword || isModifyWiFi ? RESULT_OK: RESULT_CANCELED,	intent);
		DeviceInfoActivity.this.finish();
		DeviceInfoActivity.this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);		
	}

	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * its handleMessage may touch the views.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			// The network parameter reply carries NUL-terminated byte strings, each cut at its
			// first zero byte by getString.
			case 16641: {
				VelreViaDefines.HI_P2P_S_NET_PARAM net_param = new VelreViaDefines.HI_P2P_S_NET_PARAM(data);
				String ip = getString(net_param.strIPAddr);
				String netMask = getString(net_param.strNetMask);
				String getway = getString(net_param.strGateWay);
				String dns = getString(net_param.strFDNSIP);
				txtIPaddress.setText(ip);
				txtIPaddress.setTypeface(null, Typeface.NORMAL);
				txtSubnetmask.setText(netMask);
				txtSubnetmask.setTypeface(null, Typeface.NORMAL);
				txtGateway.setText(getway);
				txtGateway.setTypeface(null, Typeface.NORMAL);
				txtPrimaryDNS.setText(dns);
				txtPrimaryDNS.setTypeface(null, Typeface.NORMAL);
				

			}
				break;
			case 28945: {
				VelreViaDefines.HI_P2P_S_DEV_INFO dev_info = new VelreViaDefines.HI_P2P_S_DEV_INFO(data);
				String id = getString(dev_info.strDeviceName);
				int netType = dev_info.u32NetType;// 1 wifi
				int userNum = dev_info.sUserNum;
				
				txtDeviceID.setText(id);
				txtDeviceID.setTypeface(null, Typeface.NORMAL);
				String network = "";
				// A net type of 1 shows the WiFi label; any other value, including 0, shows the
				// LAN label.
				if (netType == 1) {
					network = getText(R.string.txtNetTypeWifi).toString();
				} else {
					network = getText(R.string.txtNetTypeLan).toString();
				}
				txtNetworkConnection.setText(network);
				txtNetworkConnection.setTypeface(null, Typeface.NORMAL);
				txtCurrentClient.setText(String.valueOf(userNum));
				txtCurrentClient.setTypeface(null, Typeface.NORMAL);
				txtSoftVersion.setText(getString(dev_info.strSoftVer));
				txtSoftVersion.setTypeface(null, Typeface.NORMAL);
				// The hardware version is only logged, not shown.
				Log.v("velrevia","dev_info.strHardVer:"+getString(dev_info.strHardVer));
			}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Builds a string from bytes up to the first zero or the array end, casting each byte straight
	 * to char; for example {'A','B',0,'C'} gives "AB".
	 */
	private static String getString(byte[] data) {

		StringBuilder sBuilder = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0) {
				break;
			}
			sBuilder.append((char) data[i]);
		}
		return sBuilder.toString();
	}

	private String getVersion(int version) {
	      byte[] bytVer = new byte[4];  
	      StringBuffer sb = new StringBuffer();
	      bytVer[3] = (byte) (version );  
	      bytVer[2] = (byte) (version  >>> 8);  
	      bytVer[1] = (byte) (version  >>> 16);  
	      bytVer[0] = (byte) (version  >>> 24);  
	      // Masking with 0xff prints each byte as 0 to 255, so a byte of 0xC8 shows as 200 rather
	      // than -56.
	      sb.append(bytVer[0]& 0x000000ff).append('.').append(bytVer[1]& 0x000000ff).append('.').append(bytVer[2]& 0x000000ff).append('.').append(bytVer[3]& 0x000000ff);
	      return sb.toString();
	}

	

	/**
	 * Counts the usable rows per asset file first, then fills the arrays in a second pass so each
	 * file's rows land in their own slice.
	 */
	private void getTimeZoneCSV() {
		String filename[] = { "africa.csv", "america.csv", "asia.csv",
				"europe.csv", "oceania.csv" };
		int nCount[] = new int[filename.length + 1];
		// nCount holds running totals: with 3 and 5 usable rows in the first two files it starts
		// {0, 3, 8, ...}, and its last entry sizes the arrays.
		for (int i = 1; i <= filename.length; i++) {
			nCount[i] = getConut(filename[i - 1], nCount[i - 1]);
		}
		timeZoneList = new String[nCount[filename.length]];
		timeZoneNameList = new String[nCount[filename.length]];
		int i = 0;
		for (String f : filename) {
			// Each file writes from its running-total start index, which only lines up because
			// getConut and getCSVdata skip the same rows.
			getCSVdata(f, nCount[i++]);
		}
		Arrays.sort(timeZoneList);
		Arrays.sort(timeZoneNameList);
	}

	/**
	 * Returns count plus the number of usable rows in the file; if the asset cannot be opened,
	 * count is returned unchanged.
	 */
	private int getConut(String sFileName, int count) {
		InputStream is = null;
		BufferedReader brd = null;
		try {
			is = this.getResources().getAssets().open(sFileName);
			brd = new BufferedReader(new InputStreamReader(is));
		} catch (IOException ioex) {
			ioex.printStackTrace();
			return count;
		}
		try {
			String strline;

			while ((strline = brd.readLine()) != null) {
				String[] RowData = strline.split(",");
				// Each line needs at least three comma-separated fields; a third field of "--"
				// leaves the row out.
				if (!RowData[2].equals("--")) {
					count++;
				}
			}
		} catch (IOException ioex) {
		} finally {
			try {
				is.close();
				brd.close();
			} catch (IOException ioex) {
			}
		}
		return count;
	}

	private void getCSVdata(String sFileName, int nCount) {

		InputStream is = null;
		BufferedReader brd = null;
		try {
			is = this.getResources().getAssets().open(sFileName);
			brd = new BufferedReader(new InputStreamReader(is));
		} catch (IOException ioex) {
			ioex.printStackTrace();
			return;
		}
		try {
			String strline;

			while ((strline = brd.readLine()) != null) {
				String[] RowData = strline.split(",");
				if (!RowData[2].equals("--")) {
					// The list entry joins the second and third fields with a newline, while the
					// name list keeps only the second field.
					timeZoneList[nCount] = RowData[1] + "\n" + RowData[2];
					timeZoneNameList[nCount] = RowData[1];
					nCount++;
				}
			}
		} catch (IOException ioex) {
		} finally {
			try {
				is.close();
				brd.close();
			} catch (IOException ioex) {
			}
		}
	}



	/**
	 * May be called off the main thread, so the payload and channel go into a Message for the
	 * handler instead of updating views here.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Callbacks for any camera other than mCamera are dropped.
		if (mCamera != camera)
			return;
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", sessionChannel);
		bundle.putByteArray("data", data);
		Message msg = new Message();
		// The message type becomes msg.what, which handleMessage switches on to choose the parser.
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);

	}
}
