/*
 * Shows a pull-to-refresh list of local audio tracks and passes row taps and add-button presses to
 * an OnMusicListItemOperal listener. Scans run on a SearchTask thread that fills the shared
 * mMusicFiles list and sends UPDATE_FILE_LIST to mHandler. The handler copies that list into the
 * adapter on the handler's thread, ends the pull indicator and clears mIsRefresh. scanMusicFile
 * starts a thread only while mIsRefresh is false, so requests from activity creation, a pull
 * gesture or a finished media scan do not overlap. onAttach registers the media-scan receiver and
 * onDetach unregisters it.
 */
package com.fentato.listentogether;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentato.pullrefreshex.AbsPullRefresh;
import com.fentato.pullrefreshex.PRListView;
import com.utils.ScanMediaStoreReceiver;
import com.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MusicListFragment extends BaseFragment implements
	AdapterView.OnItemClickListener, 
	AbsPullRefresh.OnRefreshListener,
	ScanMediaStoreReceiver.OnScanMediaStoreListener{
	
	/**
	 * Matched case-insensitively by mFileFilter against the part of a file name from its last dot.
	 */
	public static final String[] EXTENSIONS = {".mp3", ".wma", ".wav", ".ogg", ".aac", ".ape", ".flac"};
	private static String TAG = MusicListFragment.class.getSimpleName();
	private static final int MAX_SEARCH_DEPTH = 4;	
	/**
	 * 300 * 1024 = 307200 bytes; an audio file must be strictly larger than this to pass
	 * mFileFilter.
	 */
	private static final int MIN_FILE_SIZE = 300 * 1024;
	/**
	 * The only message code mHandler acts on.
	 */
	private static final int UPDATE_FILE_LIST = 1;
	/**
	 * SCAN_MUSIC and GET_MUSIC pick the branch SearchTask.run takes.
	 */
	private static final int SCAN_MUSIC = 10;
	private static final int GET_MUSIC = 11;
	private List<File> mDirFiles = new ArrayList<File>();
	/**
	 * Written by the SearchTask thread and read by mHandler when it copies the list into the
	 * adapter.
	 */
	private List<AudioInfo> mMusicFiles = new ArrayList<AudioInfo>();
	private PRListView mPRListView;	
	private ListView mListView;
	private ListAdapter mAdapter;
	private OnMusicListItemOperal mListener;
	private Activity mActivity;
	/**
	 * True from the start of a SearchTask until mHandler handles UPDATE_FILE_LIST; scan requests
	 * made meanwhile are dropped, not queued.
	 */
	private boolean mIsRefresh = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.music_list_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Utils.logi(TAG, "onActivityCreate");
		getView().setBackgroundColor(Color.TRANSPARENT);
		mPRListView = (PRListView)getActivity().findViewById(R.id.music_list);
		mAdapter = new ListAdapter(getActivity());
		mListView = (ListView)mPRListView.getContentView();
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);		
		mListView.setSelector(R.color.transparent); 
		mListView.setDividerHeight(0);
		mPRListView.setOnRefreshListener(this);
		mPRListView.setClickable(true);
		mPRListView.setTopPullMessage(getString(R.string.scan_pull_str), getString(R.string.scan_release_str), getString(R.string.scanning_file), getString(R.string.scan_complete));
		mPRListView.setAdapter(mAdapter);
		// Takes the activity's service as it stands now; ServiceActivity sets it only in its bind
		// callback, so this can be null and is not read again here.
		mService = ((ServiceActivity)getActivity()).mService;
		ScanMediaStoreReceiver.setScanMediaStoreListener(this);
		// The first load uses SCAN_MUSIC, which always queries the MediaStore rather than the rows
		// cached in the app's provider.
		scanMusicFile(MusicListFragment.SCAN_MUSIC);
	}

	@Override
	public void onAttach(Activity activity) {
		mActivity = activity;
		// Paired with unregister in onDetach, which uses the same stored activity.
		ScanMediaStoreReceiver.register(activity);
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.logi(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
    	ScanMediaStoreReceiver.setScanMediaStoreListener(null);
    	ScanMediaStoreReceiver.unregister(mActivity);
		super.onDetach();
	}
	
	/**
	 * Reads the cached rows from the app's provider into mMusicFiles and sorts them by name
	 * ascending, so the query's DESC order does not survive. Returns false on a null or empty
	 * cursor and leaves mMusicFiles untouched then; the list is cleared only once rows exist.
	 */
	private boolean getMusicFromProvider() {			
		boolean okFlag = false;
		Cursor cursor = mActivity.getContentResolver().query(Uri.parse("content://com.fentato.listentogether.provider/local_music_path"), new String[]{"_name","_path", "_artist"}, null, null, " _name DESC");
		if(cursor != null) {
			if(cursor.getCount() == 0) {
				cursor.close();
			}else {
				mMusicFiles.clear();
				cursor.moveToFirst();
				do{
					AudioInfo audioInfo = new AudioInfo();
					audioInfo.musicName = cursor.getString(cursor.getColumnIndex("_name"));
					audioInfo.musicPath = cursor.getString(cursor.getColumnIndex("_path"));
					audioInfo.artist = cursor.getString(cursor.getColumnIndex("_artist"));
					mMusicFiles.add(audioInfo);
				}while(cursor.moveToNext());
				cursor.close();
				// String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
				Collections.sort(mMusicFiles, new Comparator<AudioInfo>() {
					@Override
					public int compare(AudioInfo lhs, AudioInfo rhs) {
						return lhs.musicName.compareTo(rhs.musicName);
					}
				});
				okFlag = true;
 			}
		}
		return okFlag;
	}
	
	/**
	 * With GET_MUSIC it tries the cached provider rows first and queries the MediaStore only when
	 * there are none; with SCAN_MUSIC it always queries the MediaStore. Both branches end by
	 * posting UPDATE_FILE_LIST.
	 */
	class SearchTask extends Thread {
		private int mFlag;
		
		public SearchTask(int flag) {
			mFlag = flag;
		}
		
		@Override
		public void run() {			
			if(mFlag == MusicListFragment.GET_MUSIC) {
				if(getMusicFromProvider()) {
					mHandler.sendEmptyMessage(UPDATE_FILE_LIST);
				}else {
					scanMusicFileFromProvider();
					mHandler.sendEmptyMessage(UPDATE_FILE_LIST);
				}				
			}else if(mFlag == MusicListFragment.SCAN_MUSIC) {
				scanMusicFileFromProvider();
				mHandler.sendEmptyMessage(UPDATE_FILE_LIST);				
			}			
		}
	}
	
	private void scanMusicFile(int flag) {
		// mIsRefresh is read and set on the caller's thread before the new thread starts.
		if(!mIsRefresh) {
			mIsRefresh = true;
			SearchTask st = new SearchTask(flag);
			st.start();
		}
	}
	
	/**
	 * Refills mMusicFiles from the MediaStore external audio table, limited to seven MIME types.
	 * It keeps only rows that pass the duration or APE check.
	 */
	private void scanMusicFileFromProvider() {
		mMusicFiles.clear();
		String[] selectionArgs = { "audio/x-ms-wma", 
									"application/ogg", 
									"audio/x-monkeys-audio", 
									"audio/x-wav", 
									"audio/mpeg", 
									"audio/flac", 
									"audio/aac-adts"
								 };
		// Seven "=?" placeholders joined by "or", bound in order to the seven selectionArgs.
		String selection = "(" + 
			MediaStore.Audio.Media.MIME_TYPE + "=?" + " or " +
			MediaStore.Audio.Media.MIME_TYPE + "=?" + " or " +
			MediaStore.Audio.Media.MIME_TYPE + "=?" + " or " +
			MediaStore.Audio.Media.MIME_TYPE + "=?" + " or " +
			MediaStore.Audio.Media.MIME_TYPE + "=?" + " or " +
			MediaStore.Audio.Media.MIME_TYPE + "=?" + " or " + 
			MediaStore.Audio.Media.MIME_TYPE + "=?" + ")" ;
		// The list keeps the MediaStore's title-key order on the SCAN_MUSIC path, since nothing
		// re-sorts it there.
		String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = {
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.MIME_TYPE
		};
		
		// mActivity, since getActivity() is null once the fragment detaches while this thread runs.
		ContentResolver cr = mActivity.getContentResolver();
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
		// moveToFirst is false on an empty result, so mMusicFiles stays cleared.
		if (cursor != null && cursor.moveToFirst()) {
			// These indexes follow the order of the projection array.
			int titleColumn = 0;
			int nArtist = 1;
			int nPath = 2;
			int nDuration = 3;
			int nMineType = 4;
			do {
				String title = cursor.getString(titleColumn);
				String artist = cursor.getString(nArtist);
				String path = cursor.getString(nPath);
				// A null duration reads as 0.
				int duration = cursor.getInt(nDuration);
				String mineType = cursor.getString(nMineType);
				AudioInfo musicParam =  new AudioInfo();
				musicParam.musicName = title;
				musicParam.artist = artist;
				musicParam.musicPath = path;
				// keep tracks longer than 40 seconds, APE files always
				if(duration > 40000 || mineType.equals("audio/x-monkeys-audio")) {
					mMusicFiles.add(musicParam);
				}
			} while (cursor.moveToNext());
		}
		
		if(cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * For a directory path it shows a loading dialog, refills mMusicFiles from the MediaStore,
	 * sorts it by name, and replaces every row of the provider table with it, building the cache
	 * that getMusicFromProvider reads. Returns whether the path was a directory; any other path
	 * changes nothing.
	 */
	private boolean searchMusicFile(String filePath) {		
		File file = new File(filePath);
		boolean isDir = false;
		if(file.isDirectory()) {
			isDir = true;	
			// The dialog is posted through mHandler so it opens on the handler's thread while the
			// provider work continues on the calling thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {					
					Utils.showProgressDialog(getActivity(), getString(R.string.loading), true);
				}
			});			
			mMusicFiles.clear();			
			mDirFiles.clear();
			mDirFiles.add(file);
			scanMusicFileFromProvider();			
			
			ContentResolver contentResolver = mActivity.getContentResolver();
			Collections.sort(mMusicFiles, new Comparator<AudioInfo>() {
				@Override
				public int compare(AudioInfo lhs, AudioInfo rhs) {
					return lhs.musicName.compareTo(rhs.musicName);
				}
			});
			
			Uri uri = Uri.parse("content://com.fentato.listentogether.provider/local_music_path");
			// All old rows are deleted first so that the table holds exactly the new list, one
			// inserted row per track.
			contentResolver.delete(uri, null, null);
			for(AudioInfo musicParam: mMusicFiles) {				
				ContentValues values = new ContentValues();
				values.put("_name", musicParam.musicName);
				values.put("_path", musicParam.musicPath);
				// The "<unknown>" substitute is written into the AudioInfo itself, so mMusicFiles
				// shows it too.
				if(musicParam.artist == null) {
					musicParam.artist = "<unknown>";
				}
				values.put("_artist", musicParam.artist);				
			    contentResolver.insert(uri, values);
			}		
		}
		
		return isDir;
	}
	
	/**
	 * Accepts directories whose names do not start with "." and accepts audio files larger than
	 * MIN_FILE_SIZE.
	 */
	FileFilter mFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			boolean conditionAccepted = false;			
			String fileName = file.getName();
			
			if(file.isDirectory()) {
				if(!file.getName().startsWith(".")) {
					conditionAccepted = true;
				}
			}else {
				// index > 0 rejects names without a dot and names whose only dot is first;
				// "Song.MP3" yields ".MP3", which matches ".mp3".
				int index = fileName.lastIndexOf(".");
				if(index > 0){
					String fileSuffix = fileName.substring(index);
					for(String extension: EXTENSIONS) {
						if(fileSuffix.equalsIgnoreCase(extension)) {
							// The size is checked only once the suffix matches.
							if(file.length() > MIN_FILE_SIZE) {
								conditionAccepted = true;
								break;
							}
						}
					}				
				}
			}
			
			return conditionAccepted;
		}
	};
	
	/**
	 * Holds its own copy of the tracks, so the list on screen changes only when setListData runs,
	 * not while a scan refills mMusicFiles.
	 */
	class ListAdapter extends BaseAdapter{

		private List<AudioInfo> mAudioList = new ArrayList<AudioInfo>();
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Called from mHandler, so the copy and the notify happen on the handler's thread.
		 */
		public void setListData(List<AudioInfo> audioList) {
			this.mAudioList.clear();
			this.mAudioList.addAll(audioList);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mAudioList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null only for an empty list; an out-of-range position on a non-empty list
			// makes ArrayList.get throw.
			return mAudioList.size() > 0 ? mAudioList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.music_list_item, null);
				holder.mIcon = (ImageView)convertView.findViewById(R.id.music_list_icon);
				holder.mTitle = (TextView)convertView.findViewById(R.id.music_list_title);
				holder.mArtist = (TextView)convertView.findViewById(R.id.music_list_artist);
				holder.mAddBtn = (ImageButton)convertView.findViewById(R.id.add_list);
				holder.mAddIv = (ImageView)convertView.findViewById(R.id.add_list_iv);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final AudioInfo info = mAudioList.get(position);
			final ImageView iv = holder.mAddIv;
			holder.mTitle.setText(info.musicName);
			holder.mArtist.setText(info.artist);
			
			// A new listener is set on every bind so that a recycled row adds the track it shows
			// now, not the one it first showed.
			holder.mAddBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					if(mActivity != null){
						Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.click_alpha);
						iv.startAnimation(anim);
					}
					
					if(mListener != null) {
						mListener.onAddToList(info);
					}
				}
				
			});
			
			return convertView;
		}
		
		class ViewHolder {
			ImageView mIcon;
			TextView mTitle;
			TextView mArtist;
			ImageButton mAddBtn;
			ImageView mAddIv;
		}
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; setListData and
	 * onRefreshComplete run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case UPDATE_FILE_LIST:
					// mAdapter is null until onActivityCreated, and the message is ignored then.
					if(mAdapter != null) {
						mAdapter.setListData(mMusicFiles);
						mPRListView.onRefreshComplete();
						// Cleared only after the adapter has the new data, which lets the next
						// scan request start a thread.
						mIsRefresh = false;
					}
					break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's copy, not mMusicFiles, which a running scan may be refilling.
		AudioInfo info = (AudioInfo)mAdapter.getItem(position);
		if(mListener != null) {
			mListener.onPlay(info);
		}
	}

	@Override
	public void onRefresh() {
		scanMusicFile(MusicListFragment.SCAN_MUSIC);
	}
	
	public void setListener(OnMusicListItemOperal listener) {
		this.mListener = listener;
	}

	@Override
	public void onScanFinished() {
		scanMusicFile(SCAN_MUSIC);		
	}
	
	/**
	 * Implemented by the owner of this fragment; onAddToList comes from a row's add button and
	 * onPlay from a row tap.
	 */
	public interface OnMusicListItemOperal {
		public void onAddToList(AudioInfo info);	
		public void onPlay(AudioInfo info);
	}
}
