/*
 * Lets the user view and change a camera's Wi-Fi link through IO-control messages. onCreate finds
 * the camera whose UID matches the intent's "dev_uid" extra, registers as its listener and asks
 * for the current link. Replies arrive in receiveIOCtrlData, are packed into Messages and decoded
 * in handler, which updates the views. The list button fills m_wifiList and, through it,
 * WifiListAdapter; clicking an entry sets selected, and the link button then sends that entry with
 * the typed password. Progress dialogs opened by the buttons are cancelled when the matching reply
 * or refusal arrives.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrevia.VelreViaDefines;
import com.velrevia.VelreViaDefines.HI_P2P_S_WIFI_PARAM;
import com.velrevia.VelreViaDefines.SWifiAp;
import com.velrevia.Packet;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

import java.util.ArrayList;
import java.util.List;

public class WifiSettingActivity extends Activity implements
		IRegisterIOListener, View.OnClickListener, AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Stays null when no camera in MainActivity.CameraList matches the UID; every send checks for
	 * null, so the screen then opens but requests nothing.
	 */
	private MyCamera mCamera;
	private TextView txtWifiName;
	private TextView txtWifiEnctype;
	private TextView txtWifiSignal;
	private Button btnWifiManager;
	private Button btnLink;
	private Button btnCancel;
	private ListView listViewWifi;
	private WifiListAdapter wifiAdapter;
	private LinearLayout layoutPassword;
	private EditText editPassword;
	private CheckBox checkBoxDisplayPwd;
	private TextView txtLoading;
	/**
	 * -1 means no entry of the list shown has been picked; a new list clears the pick. The link
	 * button sends nothing until an entry is clicked.
	 */
	int selected = -1;
	private ProgressDialog progressDialog;
	/**
	 * Shared by the adapter, the item click and the link button; it is rebuilt only when a list
	 * reply arrives, and selected indexes into it.
	 */
	private List<SWifiAp> m_wifiList = new ArrayList<VelreViaDefines.SWifiAp>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wifi_settings);
		Bundle bundle = getIntent().getExtras();
		String dev_uid = bundle.getString("dev_uid");

		// The UID match ignores case and stops at the first hit, so with duplicate UIDs the
		// earlier camera wins; the listener registered here is removed in quit and onDestroy.
		for (int i = 0; i < MainActivity.CameraList.size(); i++) {
			MyCamera camera = MainActivity.CameraList.get(i);
			if (dev_uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOListener(this);
				break;
			}
		}
		txtLoading = (TextView) findViewById(R.id.txt_loading);
		txtLoading.setVisibility(View.GONE);
		txtWifiName = (TextView) findViewById(R.id.txt_wifiname);
		txtWifiEnctype = (TextView) findViewById(R.id.txt_enctype);
		txtWifiSignal = (TextView) findViewById(R.id.txt_signal);

		btnWifiManager = (Button) findViewById(R.id.btnWifiManager);
		btnWifiManager.setOnClickListener(this);

		btnLink = (Button) findViewById(R.id.buttonLink);
		btnLink.setOnClickListener(this);

		listViewWifi = (ListView) findViewById(R.id.listViewWifi);
		wifiAdapter = new WifiListAdapter(this);
		listViewWifi.setAdapter(wifiAdapter);
		listViewWifi.setOnItemClickListener(this);

		layoutPassword = (LinearLayout) findViewById(R.id.layout_wifi_password);
		checkBoxDisplayPwd = (CheckBox) findViewById(R.id.checkBoxPassword);
		checkBoxDisplayPwd.setOnCheckedChangeListener(this);
		editPassword = (EditText) findViewById(R.id.editTextPassword);

		btnCancel = (Button) findViewById(R.id.title_btn_back);
		btnCancel.setOnClickListener(this);

		// Sent only after every view is bound, because the reply handler writes into the text
		// views.
		requestWifiParam();
	}

	private void requestWifiParam() {
		if (mCamera != null) {
			// 获取当前wifi连接参数
			mCamera.sendIOCtrl(16643, new byte[0]);
		}
	}

	/**
	 * Replies from other cameras are dropped by reference comparison. The channel and payload go
	 * into a Bundle and the message type becomes msg.what, so decoding and all view updates run in
	 * handler rather than on the calling thread.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Built in a field initializer while the activity is constructed, so it is bound to that
	 * thread's looper, the main thread for an activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			case 16643: // 获取当前wifi连接参数 P2P_S_WIFI_PARAM
			{
				// Signal 0 is passed so the signal line keeps what it showed before, and status 1
				// marks this network as connected.
				HI_P2P_S_WIFI_PARAM wifi_param = new HI_P2P_S_WIFI_PARAM(data);
				String ssid = getString(wifi_param.strSSID);
				Log.v("velrevia", "ssid:" + ssid);
				setSelectedWifiInfo(ssid, wifi_param.EncType, (byte) 0,
						(byte) 1);// 1表示连接的状态
			}
				break;
			case 16644: // 设置wifi连接参数 P2P_S_WIFI_PARAM
				Toast.makeText(WifiSettingActivity.this, R.string.txt_wifi_suc_connect, Toast.LENGTH_LONG).show();
				txtLoading.setText(getText(R.string.txt_wifi_connected));
				if (progressDialog != null)
					progressDialog.cancel();
				break;
			case -2999: // the camera refused the network (wrong password)
				// A refusal carries the refused request type little-endian in its first four
				// bytes; only refusals of the set request end the dialog, other refusals are
				// ignored.
				if (Packet.byteArrayToInt_Little(data) == 16644) {
					Toast.makeText(WifiSettingActivity.this, R.string.txt_wifi_fail_connect, Toast.LENGTH_LONG).show();
					if (progressDialog != null)
						progressDialog.cancel();
				}
				break;
			case 16645: // 获取wifi列表 P2P_S_WIFI_AP
			{
				// The list reply starts with a little-endian entry count; a null payload or one
				// under four bytes counts as zero entries and yields an empty list.
				int cnt = (data != null && data.length >= 4) ? Packet.byteArrayToInt_Little(data, 0) : 0;
				int size = SWifiAp.getTotalSize();
				m_wifiList.clear();
				// The pick is cleared with the list because an old index may not fit the new one.
				selected = -1;
				// Forty bytes is the four-byte count plus the 36 bytes that one entry needs.
				if (cnt > 0 && size > 0 && data.length >= 40) {
					int pos = 4;
					// Entry i starts at 4 + i*size: 32 SSID bytes, then mode, enctype, signal and
					// status at offsets 32 to 35. The loop stops at cnt or when the next 36 bytes
					// would run past the payload, and the long cast keeps i*size from overflowing.
					// With size 36 and 76 bytes, entry 0 needs 40 and entry 1 needs 76, both fit;
					// entry 2 would need 112, so it stops even if cnt says 3.
					for (int i = 0; i < cnt
							&& (long) i * size + pos + 36 <= data.length; i++) {
						byte[] bty_ssid = new byte[32];
						System.arraycopy(data, (i * size) + pos, bty_ssid, 0, 32);
						byte mode = data[(i * size) + pos + 32];
						byte enctype = data[(i * size) + pos + 33];
						byte signal = data[(i * size) + pos + 34];
						byte status = data[(i * size) + pos + 35];
						m_wifiList.add(new SWifiAp(bty_ssid, mode, enctype,
								signal, status));
					}
				}
				// Refresh and cancel also run for an empty list, so the list spinner always ends
				// on a reply.
				wifiAdapter.notifyDataSetChanged();
				if (progressDialog != null)
					progressDialog.cancel();
			}
				break;
			}
		}
	};

	/**
	 * Unregisters before finishing so no further replies reach handler.
	 */
	private void quit() {
		if (mCamera != null)
			mCamera.unregisterIOListener(this);
		this.finish();
		this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);// 窗口动画
	}

	@Override
	protected void onDestroy() {
		// also when the activity ends without quit, e.g. on rotation
		if (mCamera != null)
			mCamera.unregisterIOListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
			quit();
			break;
		case R.id.btnWifiManager:
			if (mCamera != null) {
				// 获取wifi列表
				mCamera.sendIOCtrl(16645, new byte[0]);
				showProgressDialog(0);
			}
			break;
		case R.id.buttonLink:// 连接
			{
				// Needs a camera and a clicked entry, otherwise nothing is sent. The entry's mode,
				// enctype and raw SSID bytes go out with the password bytes from the platform
				// default charset.
				if (mCamera != null && selected >= 0) {
					String pwd = editPassword.getText().toString();
					SWifiAp wifi = m_wifiList.get(selected);
					mCamera.sendIOCtrl(
							16644,
							HI_P2P_S_WIFI_PARAM.parseContent(0, 1, wifi.Mode,
									wifi.EncType, wifi.strSSID,
									pwd.getBytes()));
					showProgressDialog(1);
				}
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SWifiAp wifiAp = m_wifiList.get(position);
		if (wifiAp.EncType == 2 || wifiAp.Status == 1) {// 加密类型为2或已连接时不显示密码输入框
			layoutPassword.setVisibility(View.GONE);
		} else {
			layoutPassword.setVisibility(View.VISIBLE);
		}
		setSelectedWifiInfo(Packet.getString(wifiAp.strSSID), wifiAp.EncType,
				wifiAp.Signal, wifiAp.Status);
		txtLoading.setVisibility(View.VISIBLE);
		selected = position;
	}

	/**
	 * Fills the detail block above the list. The signal line changes only for a positive signal,
	 * so 0 or a byte above 127, read as negative, leaves the earlier text and visibility. Status 1
	 * shows connected, any other value unconnected.
	 */
	private void setSelectedWifiInfo(String ssid, byte enctype, byte signal,
			byte status) {
		txtWifiName.setText(ssid);
		String[] textArray = getResources().getStringArray(R.array.enctype);
		String strEnctype = getString(R.string.txt_wifi_enctype);
		txtWifiEnctype.setText(strEnctype + getEnctypeText(textArray, enctype));
		if (signal > 0) {
			txtWifiSignal.setText(getString(R.string.txt_wifi_signal)
					+ signal + "%");
			txtWifiSignal.setVisibility(View.VISIBLE);
		}
		if (status == 1) {
			txtLoading.setText(getText(R.string.txt_wifi_connected));
		} else {
			txtLoading.setText(getText(R.string.txt_wifi_unconnected));
		}
	}

	/**
	 * Reads m_wifiList on every call, so after changing that list notifyDataSetChanged must run,
	 * as handler does.
	 */
	private class WifiListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public WifiListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return m_wifiList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_wifiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			SWifiAp wifiAp = m_wifiList.get(position);
			// A row is inflated once and its four text views cached in a ViewHolder tag; a
			// recycled row reuses that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.wifi_list, null);
				holder = new ViewHolder();
				holder.tvWifiName = (TextView) convertView
						.findViewById(R.id.txt_wifiname);
				holder.tvNectype = (TextView) convertView
						.findViewById(R.id.txt_nectype);
				holder.tvSignal = (TextView) convertView
						.findViewById(R.id.txt_signal);
				holder.tvStatus = (TextView) convertView
						.findViewById(R.id.txt_wifi_status);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			if (holder != null) {
				String[] textArray = getResources().getStringArray(
						R.array.enctype);
				holder.tvWifiName.setText(Packet.getString(wifiAp.strSSID));
				holder.tvNectype.setText(getText(R.string.txt_wifi_enctype)
						+ getEnctypeText(textArray, wifiAp.EncType));
				// Unlike the detail block, a row always shows the signal, printed as a signed
				// byte.
				holder.tvSignal.setText(getText(R.string.txt_wifi_signal)
						.toString() + wifiAp.Signal + "%");
				if (wifiAp.Status == 1) {
					holder.tvStatus
							.setText(getText(R.string.txt_wifi_connected));
				} else {
					holder.tvStatus
							.setText(getText(R.string.txt_wifi_unconnected));
				}
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView tvWifiName;
			public TextView tvNectype;
			public TextView tvSignal;
			public TextView tvStatus;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			editPassword.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		editPassword.setSelection(editPassword.getText().toString().length());
	}

	/**
	 * Type 0 is the list request, any other value the connect request. Each call replaces the
	 * field with a new dialog, so handler cancels only the latest one. Back cancels it, an outside
	 * touch does not, and the key listener returns false so keys get default handling.
	 */
	private void showProgressDialog(int type) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}
		});
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return false;
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		if (type == 0)
			progressDialog.setMessage(getText(R.string.txt_wifi_getlist));
		else
			progressDialog.setMessage(getText(R.string.txt_wifi_connect));
		progressDialog.show();
	}

	/**
	 * Returns the label at index enctype, or "" for a negative or too large value, e.g. 5 with
	 * four labels.
	 */
	private static String getEnctypeText(String[] textArray, byte enctype) {
		if (enctype >= 0 && enctype < textArray.length)
			return textArray[enctype];
		return "";
	}

	/**
	 * Stops at the first zero byte or the array's end and casts each byte to char, so
	 * {'A','B',0,'C'} gives "AB".
	 */
	private static String getString(byte[] data) {
		StringBuilder sBuilder = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (data[i] != 0)
				sBuilder.append((char) data[i]);
			else
				break;
		}
		return sBuilder.toString();
	}
}
