/*
 * Lists the video files stored for one device under "VideoRecoding/<dev_uid>" on external storage,
 * and lets the user play or delete them. onCreate scans the folder once with setVideosPath, which
 * fills video_list with names and sizes. VideoInfoAdapter renders that list directly. The edit
 * button flips isSetting. In edit mode each row shows its delete area, and tapping a row asks for
 * confirmation before deleting the file and its entry. Outside edit mode, tapping a row hands the
 * file to a video viewer. The list is rebuilt only in onCreate; a delete removes one entry.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symeto.vipcam.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalVideoActivity extends Activity implements AdapterView.OnItemClickListener {

    private ListView listViewVideo;
    /**
     * Shared by the adapter and onItemClick; list positions are the row positions.
     */
    private List<VideoInfo> video_list = new ArrayList<VideoInfo>();
    private VideoInfoAdapter adapter;
    private String mDevUID;
    private String absolutePath;
    private Button btnEdit;
    /**
     * Remembers the tapped row so the dialog's OK callback knows which entry to delete.
     */
    private int curPos;

    /**
     * Edit mode; getView reads it to show or hide each row's delete area.
     */
    private boolean isSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_video_activity);

        mDevUID = getIntent().getExtras().getString("dev_uid");

        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoRecoding/" + mDevUID);
        absolutePath = folder.getAbsolutePath();
        setVideosPath(absolutePath);

        listViewVideo = (ListView) findViewById(R.id.list_video);
        listViewVideo.setOnItemClickListener(this);
        adapter = new VideoInfoAdapter(this);
        listViewVideo.setAdapter(adapter);
        // Forces getView so the rows reflect the scan done above.
        adapter.notifyDataSetChanged();

        Button btnBack = (Button) findViewById(R.id.title_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LocalVideoActivity.this.finish();
                LocalVideoActivity.this.quit();

            }
        });

        btnEdit = (Button) findViewById(R.id.title_btn_right);
        btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The label names the mode the next tap enters: "done" while editing, "edit"
                // otherwise. notifyDataSetChanged redraws the rows so their delete areas appear or
                // disappear.
                isSetting = !isSetting;
                if (!isSetting) {
                    btnEdit.setText(R.string.edit);
                } else {
                    btnEdit.setText(R.string.done);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebuilds video_list from scratch. If folder.list() returns null (no such folder) or no
     * names, the list stays empty.
     */
    public final synchronized void setVideosPath(String path) {
        video_list.clear();
        File folder = new File(path);
        String[] videoFiles = folder.list();
        if (videoFiles != null && videoFiles.length > 0) {
            // Sorted by String order, so "rec_10" comes before "rec_9".
            Arrays.sort(videoFiles);
            for (String videoFile : videoFiles) {
                int fileLen = 0;
                File file = new File(path + "/" + videoFile);

                FileInputStream fis = null;
                try {
                    // If opening fails, for example for a subfolder, the exception is caught and
                    // fileLen stays 0.
                    fis = new FileInputStream(file);
                    // available() is used as the file's size; it is an int, so sizes are held as
                    // int.
                    fileLen = fis.available();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                    }
                }

                // An entry is added for every name, even when reading its size failed.
                VideoInfo vi = new VideoInfo();
                vi.filename = videoFile;
                vi.fileLen = fileLen;
                video_list.add(vi);
            }
        }
    }

    /**
     * One row: the file name relative to the device folder and its size in bytes.
     */
    private class VideoInfo {
        public String filename;
        public int fileLen;
    }

    /**
     * Reads the outer video_list directly. getItem returns null and getItemId returns 0, so
     * callers can rely only on positions.
     */
    public class VideoInfoAdapter extends BaseAdapter {
        /**
         * 布局加载器
         */
        private LayoutInflater mInflater;

        /**
         * 构造方法
         *
         * @param c 上下文
         */
        public VideoInfoAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return video_list.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null entry produces a null row view.
            VideoInfo vi = video_list.get(position);
            if (vi != null) {
                // New rows are inflated once and keep their views in a ViewHolder tag; recycled
                // rows reuse it.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.local_video_list, null);
                    holder = new ViewHolder();
                    holder.uid = (TextView) convertView.findViewById(R.id.uid);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.size = (TextView) convertView.findViewById(R.id.size);
                    holder.deletelayout = (FrameLayout) convertView.findViewById(R.id.deleteLayout);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.uid.setText(mDevUID);
                holder.name.setText(vi.filename);
                holder.size.setText(FormetFileSize(vi.fileLen));

                if (isSetting) {
                    holder.deletelayout.setVisibility(View.VISIBLE);
                } else {
                    holder.deletelayout.setVisibility(View.GONE);
                }
                return convertView;

            }
            return null;
        }


        /**
         * Deletes the file, then removes the entry and redraws even if File.delete returned false.
         * The return value reports whether the file was deleted.
         */
        public final boolean deleteVideoAtPosition(int position) {
            File file = new File(absolutePath + "/" + video_list.get(position).filename);
            boolean delete = file.delete();
            Log.v("velrevia", "path:" + absolutePath + video_list.get(position).filename + "      delete:" + delete);
            video_list.remove(position);
            this.notifyDataSetChanged();

            return delete;
        }

        /**
         * 存放控件
         */
        private final class ViewHolder {
            public TextView uid;
            public TextView name;
            public TextView size;
            public FrameLayout deletelayout;
        }
    }

    /**
     * Chooses the largest unit the size reaches, 1024 bytes per step, with two decimals. For
     * example 1536 gives 1536/1024 = 1.5, so "1.50KB"; 512 gives "512.00B"; 0 returns "0B" early.
     */
    private static String FormetFileSize(long fileS) {// 转换文件大小
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "0B";
        if (fileS == 0)
            return fileSizeString;
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap only asks to confirm; OK deletes the row saved in curPos and Cancel
        // does nothing.
        if (this.isSetting) {
            curPos = position;
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getText(R.string.tips_warning))
                    .setMessage(getText(R.string.tips_remove_loacl_video))
                    .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LocalVideoActivity.this.adapter.deleteVideoAtPosition(curPos);
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else {
            VideoInfo vi = video_list.get(position);
            Intent it = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("file://" + absolutePath + "/" + vi.filename);
            it.setDataAndType(uri, "video/*");
            Log.v("", "bpath:" + uri);
            startActivity(it);
        }
    }

    /**
     * Finishes with the slide-out transition.
     */
    private void quit() {
        this.finish();
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    /**
     * The back key runs quit and then still passes the event to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                this.quit();
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
