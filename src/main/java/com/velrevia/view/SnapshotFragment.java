/*
 * Lists every camera in MainActivity.CameraList by name and UID and, when a row is tapped, opens
 * PhotoGridViewActivity on that camera's snapshot folder under external storage. onCreateView
 * inflates the layout and installs an adapter that reads the shared CameraList on each call, so a
 * row position is also a list index. If a camera's folder is empty or absent, the tap only shows a
 * short toast.
 */
package com.velrevia.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.symeto.vipcam.R;

import java.io.File;

public class SnapshotFragment extends ListFragment{

	private LayoutInflater myInflater;
	private View rootView;
	private DeviceListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_snapshot, null);
		myInflater = inflater;
    	initView();
    	setupView();
		return rootView;
	}
	
    private void setupView() {
    	adapter = new DeviceListAdapter(myInflater);
        setListAdapter(adapter);
	}
    
	private void initView() {
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {

		// The row position is used directly as a CameraList index, which holds because the adapter
		// counts and reads that same list. For UID "ABC" the folder becomes <external
		// storage>/Snapshot/ABC.
		String devUID = MainActivity.CameraList.get(position).getUID();
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()+"/Snapshot/"+devUID);
		// File.list() returns null when the folder does not exist or cannot be read. Both that
		// case and an empty folder stop here without starting the grid screen.
		String[] files = file.list();
		if (files == null || files.length <= 0) {
			Toast.makeText(getActivity(), getText(R.string.tips_no_snapshot_found).toString(),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("snap", devUID);
		intent.putExtra("images_path", file.getAbsolutePath());
		intent.setClass(getActivity(),PhotoGridViewActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			MyCamera cam = MainActivity.CameraList.get(position);
			if (cam != null) {
				ViewHolder holder = null;
				// Recycled rows keep their ViewHolder in the view tag, so only newly inflated rows
				// pay for findViewById.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.snapshot_list,null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.uid = (TextView) convertView.findViewById(R.id.uid);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				if (holder != null) {
					holder.title.setText(cam.getName());
					holder.uid.setText(cam.getmDevUID());
				}
				view = convertView;
			}
			return view;
		}

		public final class ViewHolder {
			public TextView title;
			public TextView uid;
		}
	}
}
