/*
 * Shows every camera in the shared MainActivity.CameraList as a list row with snapshot, name, UID,
 * status and an alarm icon. An edit toggle switches rows into a mode with delete overlays, where
 * taps open the user edit screen. In normal mode, tapping an online camera opens live view, and
 * tapping the event area opens device editing. The fragment registers as IO and session listener
 * on every camera. Those callbacks only post to a handler that redraws the list. A finished
 * add-camera screen produces a new MyCamera that is connected, started and appended to the list. A
 * hidden tap counter on the debug view turns on MainActivity.debugMode, which adds connection
 * details to each row.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.velrevia.control.IRegisterSessionListener;
import com.symeto.vipcam.R;

import java.io.File;

/**
 * 摄像机显示Fragment
 * 
 */
public class CameraFragment extends ListFragment implements
		MainActivity.CameraMsgListener, IRegisterIOListener, IRegisterSessionListener {

	/**
	 * Kept from onCreateView so that setupView can give it to the adapter.
	 */
	private LayoutInflater myInflater;
	private View rootView;

	private DeviceListAdapter adapter;
	private int mVideoQuality = 2;


	/**
	 * Of these codes, only REQUEST_CODE_CAMERA_ADD is acted on in onActivityResult; the results of
	 * the edit screens are ignored.
	 */
	private static final int REQUEST_CODE_CAMERA_ADD = 0;
	
	private static final int REQUEST_CODE_CAMERA_EDIT = 2;
	private static final int REQUEST_CODE_USER_EDIT = 3;

	private View addCameraView = null;
	/**
	 * Edit mode flag; it is read by getView and by the row and event-area click handlers.
	 */
	private boolean isSetting = false;
	private Button btnEdit;
	public static final int CAMERA_MAX_LIMITS = 4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_camera, null);
		myInflater = inflater;
		initView();
		setupView();

		// Registration on every listed camera is undone by quit when the fragment is destroyed.
		for (MyCamera camera : MainActivity.CameraList) {
			camera.registerIOListener(this);
			camera.registerSessionListener(this);
		}
		return rootView;
	}

	private void initView() {
		TextView buttondebug = (TextView) rootView.findViewById(R.id.debug_btn);
		buttondebug.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startdebug();
			}
		});

		btnEdit = (Button) rootView.findViewById(R.id.title_btn_right);
		btnEdit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				isSetting = !isSetting;
				setSettingStatus(isSetting);

			}
		});

		RelativeLayout btnAddCarmera = (RelativeLayout) rootView
				.findViewById(R.id.add_camera_layout);
		btnAddCarmera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("TUTKCamera", "press add camera");
				Intent intent = new Intent();
				intent.setClass(getActivity(), AddDeviceActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
	}

	private void setSettingStatus(boolean issetting) {

		// Does nothing until initView has found the button; setupView creates the adapter right
		// after, in the same onCreateView pass.
		if (btnEdit != null) {
			isSetting = issetting;
			if (!isSetting)
				btnEdit.setText(R.string.edit);
			else
				btnEdit.setText(R.string.done);

			// The redraw is what shows or hides each row's delete overlay.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list position indexes CameraList directly, in the same order the adapter draws it.
		MyCamera c = MainActivity.CameraList.get(position);
		Log.v("Camera", "press item :" + position);

		if (isSetting) {

			editUserCamear(c);

		} else {

			// Outside edit mode, taps on offline cameras do nothing.
			if (c.isOnline()) {
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", c.getmDevUID());
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(getActivity(), GLLiveViewActivity.class);
				startActivityForResult(intent, 11229);
				// Opening live view clears the per-device "Subid_" + UID preference values
				// ALARM_STATE and "delete" to 0. It also clears the in-memory alarmState, so the
				// row's alarm icon is hidden on the next redraw.
				SharedPreferences SubidPref = getActivity().getSharedPreferences(
						"Subid_" + c.getmDevUID(),
						Context.MODE_PRIVATE);
				SubidPref.edit().putInt("ALARM_STATE", 0).commit();
				SubidPref.edit().putInt("delete", 0).commit();
				c.alarmState = 0;
			}
		}

	}

	private void setupView() {
		adapter = new DeviceListAdapter(myInflater);
		setListAdapter(adapter);

		adapter.notifyDataSetChanged();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("TUTKCamera", "requestCode:" + requestCode
				+ "             resultCode:" + resultCode);
		switch (requestCode) {
		// Only a RESULT_OK from the add screen is handled; every other code and result falls
		// through unchanged.
		case REQUEST_CODE_CAMERA_ADD:
			switch (resultCode) {
			case Activity.RESULT_OK:
				Bundle bundle = data.getExtras();
				long db_id = bundle.getLong("db_id");
				String dev_nickname = bundle.getString("dev_nickname");
				String dev_uid = bundle.getString("dev_uid");
				String view_acc = bundle.getString("view_acc");
				String view_pwd = bundle.getString("view_pwd");
				int event_notification = 3;
				int channel = bundle.getInt("camera_channel");
				MyCamera camera = new MyCamera(db_id, dev_nickname, dev_uid,
						"", event_notification, channel, null,
						1);

				// MainActivity receives IO, session and alarm callbacks; this fragment receives
				// only IO and session callbacks, matching what quit removes.
				camera.registerIOListener((MainActivity) getActivity());
				camera.registerSessionListener((MainActivity) getActivity());
				camera.registerAlarmListener((MainActivity) getActivity());
				camera.registerIOListener(this);
				camera.registerSessionListener(this);

				// The camera is connected and channel 0 is started before it is appended, and the
				// notify then shows it as a new last row.
				camera.connect(dev_uid, view_acc, view_pwd);
				camera.start(0);
				MainActivity.CameraList.add(camera);

				adapter.notifyDataSetChanged();
				break;
			}
			break;
		}
	}

	private void editUserCamear(MyCamera c) {
		Bundle bundle = new Bundle();
		bundle.putString("dev_uid", c.getmDevUID());
		Intent intent = new Intent();
		intent.setClass(getActivity(), UserCameraEditActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_USER_EDIT);
		getActivity().overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}

	private class DeviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DeviceListAdapter(LayoutInflater layoutInflater) {
			this.mInflater = layoutInflater;
		}

		public int getCount() {

			return MainActivity.CameraList.size();
		}

		public Object getItem(int position) {
			return MainActivity.CameraList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			// If the list holds null at this position, the method returns a null view.
			final MyCamera cam = MainActivity.CameraList.get(position);
			if (cam != null) {
				ViewHolder holder;
				// A fresh row is inflated only when there is no recycled view; its child views are
				// cached in a ViewHolder stored as the tag.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.device_list, null);
					holder = new ViewHolder();
					holder.deleteLayout = (FrameLayout) convertView
							.findViewById(R.id.deleteLayout);
					holder.img = (ImageView) convertView.findViewById(R.id.img);
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.info = (TextView) convertView.findViewById(R.id.info);
					holder.status = (TextView) convertView
							.findViewById(R.id.status);
					holder.eventLayout = (LinearLayout) convertView
							.findViewById(R.id.eventLayout);
					holder.img_alarm = (ImageView) convertView
							.findViewById(R.id.img_alarm_event);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				if (holder != null) {
					holder.img.setImageBitmap(cam.Snapshot);
					holder.title.setText(cam.getName());
					holder.info.setText(cam.getmDevUID());
					// The status is wrapped in brackets. In debug mode, an online camera also gets
					// a label when getConnectType returns 0, 2 or 1; type 2, for example, appends
					// "(" plus the connect_type_lan text plus ")". Any other type gets no label.
					String status = "(" + cam.getStatus() + ")";
					if (cam.isOnline() && MainActivity.debugMode) {

						if (cam.getConnectType() == 0) {
							status = status
									+ "("
									+ getText(R.string.connect_type_p2p)
											.toString() + ")";
						} else if (cam.getConnectType() == 2) {
							status = status
									+ "("
									+ getText(R.string.connect_type_lan)
											.toString() + ")";
						} else if (cam.getConnectType() == 1) {
							status = status
									+ "("
									+ getText(R.string.connect_type_re)
											.toString() + ")";
						}

						// Debug mode then appends local, remote and WAN addresses, the session
						// mode and the QoS flag, one per line.
						status = status
								+ ("\n(Local: " + cam.sessionInfo
										.getMyLocalIP() + "\n"
										+ "Remote: "
										+ cam.sessionInfo.getRemoteIP() + "\n"
										+ "Wan: " + cam.sessionInfo.getMyWanIP()
										+ "\n" + "Mode:"
										+ cam.sessionInfo.getMode() + "   qos:"
										+ cam.isQOSon() + ")");
					}

					holder.status.setText(status);

					if (isSetting) {
						holder.deleteLayout.setVisibility(View.VISIBLE);

					} else {
						holder.deleteLayout.setVisibility(View.GONE);
					}
					// The alarm icon shows only when alarmState is exactly 1.
					if (cam.alarmState == 1) {
						holder.img_alarm.setVisibility(View.VISIBLE);
					} else {
						holder.img_alarm.setVisibility(View.GONE);

					}

					// Listeners are set again on every bind because recycled rows must capture the
					// camera now at this position.
					holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							new AlertDialog.Builder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle(
											CameraFragment.this
													.getText(R.string.tips_warning))
									.setMessage(
											CameraFragment.this
													.getText(R.string.tips_remove_camera_confirm))
									.setPositiveButton(
											CameraFragment.this
													.getText(R.string.ok),
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
													// The camera is stopped, disconnected and unhooked
													// from the activity and this fragment before it
													// leaves the shared list.
													cam.stop(0);
													cam.disconnect();
													cam.unRegisterSessionListener((IRegisterSessionListener) getActivity());
													cam.unRegisterSessionListener(CameraFragment.this);
													cam.unregisterIOListener(CameraFragment.this);
													MainActivity.CameraList.remove(cam);

													// delete snapshot in db and
													// file
													DatabaseManager dbManager = new DatabaseManager(
															getActivity());
													SQLiteDatabase db = dbManager
															.getReadableDatabase();
													// Snapshot file paths are read from the database and
													// the files deleted before removeSnapshotByUID drops
													// the rows, since those rows are the only place the
													// paths are found here.
													Cursor c = db.query(
															"snapshot",
															new String[] {
																	"_id",
																	"dev_uid",
																	"file_path",
																	"time" },
															"dev_uid = ?",
															new String[] { cam.getmDevUID() },
															null, null, null);
													while (c.moveToNext()) {
														String file_path = c
																.getString(2);
														File f = new File(
																file_path);
														Log.v("Hicamera",
																"path:" + f);
														if (f.exists())
															f.delete();
													}
													c.close();
													db.close();
													dbManager
															.removeSnapshotByUID(cam
																	.getmDevUID());
													dbManager
															.removeDeviceByUID(cam
																	.getmDevUID());

													// The redraw comes after the list removal, so the
													// deleted row disappears.
													adapter.notifyDataSetChanged();

													dbManager
															.removeDeviceAlartEvent(cam
																	.getmDevUID());
													cam.deletePush(getActivity());
												
													MainActivity
															.showAlert(
																	getActivity(),
																	CameraFragment.this
																			.getText(R.string.tips_warning),
																	CameraFragment.this
																			.getText(R.string.tips_remove_camera_ok),
																	CameraFragment.this
																			.getText(R.string.ok));

												}
											})
									.setNegativeButton(
											CameraFragment.this
													.getText(R.string.cancel),
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();

						}
					});

					holder.eventLayout
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {

									// In normal mode, only online cameras open EditDeviceActivity
									// with their stored connection details; in edit mode the event
									// area acts like a row tap.
									if (!isSetting) {
										if (cam.isOnline()) {

											Bundle bundle = new Bundle();
											Intent intent = new Intent();
											bundle.putLong("db_id", cam.DBID);
											bundle.putString("dev_uid",
													cam.getmDevUID());
											bundle.putString("view_acc",
													cam.getAccount());
											bundle.putString("view_pwd",
													cam.getPassword());
											bundle.putString("dev_nickname",
													cam.getName());
											bundle.putInt("camera_channel",
													cam.ChannelIndex);

											intent.putExtras(bundle);
											intent.setClass(getActivity(),
													EditDeviceActivity.class);
											startActivityForResult(intent,
													REQUEST_CODE_CAMERA_EDIT);
											getActivity()
													.overridePendingTransition(
															R.anim.in_from_right,
															R.anim.out_to_left);
										}
									}else{
										editUserCamear(cam);
									}

								}
							});

				}
				v = convertView;
			}

			return v;
		}

		public final class ViewHolder {
			public FrameLayout deleteLayout;
			public ImageView img;
			public TextView title;
			public TextView info;
			public TextView status;
			public LinearLayout eventLayout;
			public ImageView img_alarm;
		}

	}

	@Override
	public void onResume() {

		// Each resume returns the list to normal mode, so coming back from another screen never
		// leaves delete overlays showing.
		setSettingStatus(false);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.v("velrevia", "CameraFragment onDestroy");
		// Cameras deleted earlier were already unregistered in the delete handler; this loop
		// covers those still listed.
		quit();
	}

	private void quit() {
		for (MyCamera camera : MainActivity.CameraList) {
			camera.unregisterIOListener(this);
			camera.unRegisterSessionListener(this);
		}
	}

	public void recvCameraState(int status) {
		adapter.notifyDataSetChanged();
		Log.v("TUTKCamera", "recvCameraState-----------");
	}

	/**
	 * Messages from any camera are posted as their IO type; the handler reads only msg.what, not
	 * the UID.
	 */
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {
		Bundle bundle = new Bundle();
		bundle.putString("uid", camera.getmDevUID());
		Message msg = handler.obtainMessage();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private static final int HANDLE_SESSION = 0;

	/**
	 * Only type 37125 and HANDLE_SESSION redraw the list; other types are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 37125:
				adapter.notifyDataSetChanged();
				break;
			case HANDLE_SESSION:
				adapter.notifyDataSetChanged();
				break;
			default:
			}
		}
	};

	/** Each tap counts; nine within the DebugThread's five seconds turn on debugMode. */
	public void startdebug() {
		// The count lives in MainActivity, so taps keep adding to it while one DebugThread window
		// is open.
		MainActivity.debugCount++;
		// Only one thread runs at a time; taps while it runs only raise the count.
		if (debugThread == null) {
			debugThread = new DebugThread();
			debugThread.start();
		}
	}

	private DebugThread debugThread = null;

	private class DebugThread extends Thread {
		private boolean bIsRunning = false;
		int index = 0;

		@Override
		public void run() {
			super.run();
			bIsRunning = true;
			// Each 100 ms tick checks the count. Once it passes 8 (the ninth tap), every later
			// tick sets debugMode and posts a redraw. After 51 ticks, roughly 5.1 s, the count
			// resets and the loop ends.
			while (bIsRunning) {
				try {
					DebugThread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (MainActivity.debugCount > 8) {

					MainActivity.debugMode = true;
					Message msg = handler.obtainMessage();
					msg.what = HANDLE_SESSION;
					handler.sendMessage(msg);
				}
				index++;
				if (index > 50) {
					MainActivity.debugCount = 0;
					break;
				}
			}

			// Clearing the reference lets the next tap start a new window; debugMode stays true
			// once set.
			debugThread = null;
		};
	}

	/**
	 * The camera and status are not used; the redraw makes each row read getStatus again.
	 */
	public void receiveSessionData(Camera camera, int avChannel, int status) {
		Message msg = handler.obtainMessage();
		msg.what = HANDLE_SESSION;
		handler.sendMessage(msg);
	}
}
