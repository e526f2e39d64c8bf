/*
 * Lists every file in the folder given by the images_path extra, sorted by name, and shows them as
 * grid thumbnails through ImageAdapter. A tap passes the file to whatever app handles ACTION_VIEW
 * for images. The list is built once in onCreate, so files added later appear only when the screen
 * is opened again.
 */
package com.velrevia.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.symeto.vipcam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地图片: the snapshots of one camera (extras snap = UID, images_path = its folder) as a grid;
 * a tap shows the picture in the phone's image viewer.
 */
public class PhotoGridViewActivity extends Activity implements AdapterView.OnItemClickListener {

	private List<String> images = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_grid_view_activity);

		String path = getIntent().getExtras().getString("images_path");
		// list() returns null when the path is not a readable directory, which leaves the grid
		// empty; sorting by name puts timestamp-named files in time order.
		String[] files = new File(path).list();
		if (files != null) {
			Arrays.sort(files);
			for (String f : files) {
				// Every file name is taken, not only pictures; a file that does not decode gets a
				// null bitmap and shows as an empty cell.
				images.add(path + "/" + f);
			}
		}

		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setAdapter(new ImageAdapter());
		grid.setOnItemClickListener(this);

		findViewById(R.id.title_btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quit();
			}
		});
	}

	private class ImageAdapter extends BaseAdapter {
		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			return images.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused; only a missing one is inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.grid_item, null);
			}
			// thumbnails: a quarter of the picture's width and height is enough for the grid
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// For example, a 1280×720 picture decodes to 320×180, a sixteenth of the pixels.
			opts.inSampleSize = 4;
			((ImageView) convertView.findViewById(R.id.imageview))
					.setImageBitmap(BitmapFactory.decodeFile(images.get(position), opts));
			return convertView;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		// The file URI is handed to the viewer with a generic image type.
		it.setDataAndType(Uri.fromFile(new File(images.get(position))), "image/*");
		startActivity(it);
	}

	private void quit() {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
