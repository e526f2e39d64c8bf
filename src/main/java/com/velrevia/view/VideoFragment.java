/*
 * Shows every camera in MainActivity.CameraList and, depending on the radio group, opens either
 * LocalVideoActivity or EventListActivity for the tapped camera. Each radio change calls
 * setStatus, which records the mode and installs a fresh adapter so every row is redrawn for that
 * mode. Rows show the name and UID, plus a connection status only in online mode. Both
 * destinations receive the same four extras and are started for a result with the mode's request
 * code.
 */
package com.velrevia.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

public class VideoFragment extends ListFragment implements IRegisterIOListener {

	/**
	 * Values for selected_status; the request codes below use the same number for each mode.
	 */
	public final static int STATUS_LOCAL = 0;
	public final static int STATUS_ONLINE = 1;

	public final static int REQUEST_CODE_LOCAL_VIDEO = 0;
	public final static int REQUEST_CODE_ONLINE_VIDEO = 1;

	private View mView;
	private LayoutInflater mInflater;
	private RadioGroup mRadioGroup;
	private int selected_status;
	private DeviceListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mView = inflater.inflate(R.layout.fragment_video, null);

		mRadioGroup = (RadioGroup) mView.findViewById(R.id.radioGroup);
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						setStatus(checkedId);
					}
				});
		// Applies the radio button checked in the layout at creation, so a mode and adapter exist
		// before the first click. Any id other than radio_local_video counts as online, including
		// -1 when nothing is checked.
		setStatus(mRadioGroup.getCheckedRadioButtonId());
		return mView;
	}

	private void initDeviceList() {
		// A new adapter on each mode change makes the list rebuild its rows, since getView reads
		// selected_status when binding.
		adapter = new DeviceListAdapter(mInflater);
		setListAdapter(adapter);
	}

	private void setStatus(int checkedID) {
		if (checkedID == R.id.radio_local_video) {
			selected_status = STATUS_LOCAL;
		} else {
			selected_status = STATUS_ONLINE;
		}
		initDeviceList();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if (selected_status == STATUS_ONLINE) {
			Bundle mBundle = new Bundle();
			// The row position indexes CameraList directly. The extras carry the UID, the nickname
			// and the camera's account and password for the next screen.
			mBundle.putString("dev_uid",
					MainActivity.CameraList.get(position).getmDevUID());
			mBundle.putString("dev_nickname", MainActivity.CameraList.get(
					position).getName());
			mBundle.putString("view_acc", MainActivity.CameraList.get(position)
					.getAccount());
			mBundle.putString("view_pwd", MainActivity.CameraList.get(position)
					.getPassword());
			Intent intent = new Intent();
			intent.putExtras(mBundle);
			intent.setClass(getActivity(), EventListActivity.class);
			startActivityForResult(intent, REQUEST_CODE_ONLINE_VIDEO);
		} else {
			Bundle mBundle = new Bundle();
			mBundle.putString("dev_uid",
					MainActivity.CameraList.get(position).getmDevUID());
			mBundle.putString("dev_nickname", MainActivity.CameraList.get(
					position).getName());
			mBundle.putString("view_acc", MainActivity.CameraList.get(position)
					.getAccount());
			mBundle.putString("view_pwd", MainActivity.CameraList.get(position)
					.getPassword());
			Intent intent = new Intent();
			intent.putExtras(mBundle);
			intent.setClass(getActivity(), LocalVideoActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOCAL_VIDEO);
		}
		// Runs for both modes after the launch, sliding the new screen in from the right.
		getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	
	/**
	 * Received IO control data is ignored here.
	 */
	@Override
	public void receiveIOCtrlData(final Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}

	private class DeviceListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public DeviceListAdapter(LayoutInflater layoutInflater) {
			mInflater = layoutInflater;
		}

		@Override
		public int getCount() {
			return MainActivity.CameraList.size();
		}

		@Override
		public Object getItem(int position) {
			return MainActivity.CameraList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, matching how onListItemClick indexes CameraList.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			MyCamera cam = MainActivity.CameraList.get(position);
			if (cam != null) {
				ViewHolder holder = null;
				// Recycled rows reuse the ViewHolder from their tag; new rows are inflated from
				// video_camera_list and tagged.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.video_camera_list,
							null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.txt_camera_name);
					holder.info = (TextView) convertView
							.findViewById(R.id.txt_camera_id);
					holder.status = (TextView) convertView
							.findViewById(R.id.txt_status);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				if (holder != null) {
					holder.title.setText(cam.getName());
					holder.info.setText(cam.getUID());

					// Online mode shows "connected" when the camera is online and "disconnected"
					// otherwise.
					if (VideoFragment.this.selected_status == STATUS_ONLINE) {
						if (cam.isOnline()) {
							holder.status.setText(getText(R.string.connstus_connected));
						} else {
							holder.status.setText(getText(R.string.connstus_disconnect));
						}
					} else {
						// Local mode hides the status view entirely instead of leaving it blank.
						holder.status.setVisibility(View.GONE);
					}
				}

				view = convertView;
			}
			return view;
		}

		public final class ViewHolder {
			public TextView title;
			public TextView info;
			public TextView status;
		}
	}
}
