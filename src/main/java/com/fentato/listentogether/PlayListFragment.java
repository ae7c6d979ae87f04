/*
 * Keeps the play queue as a static list of AudioInfo, shared by every instance and kept across
 * fragment recreation. A static current index and each track's isPlay flag mark the track playing,
 * and the flag drives its row's highlight. Taps, playAudio, playNextAudio, playPrevAudio and
 * removeAudioFromPlayList move that index, set the flags, refresh the adapter, show a notification
 * and play through startPlay. addAudio skips a track whose name and path both match an entry.
 */
package com.fentato.listentogether;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentato.listentogether.utils.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class PlayListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private Activity mActivity;
	private ListAdapter mAdapter;
	private static String TAG = PlayListFragment.class.getSimpleName();
	/**
	 * getPlayList returns this same list, so callers see and can change the live queue.
	 */
	private static List<AudioInfo> mPlayList = new ArrayList<AudioInfo>();
	private ListView mListView;
	/**
	 * Starts at 0 even while the queue is empty; after the last entry is removed it can equal the
	 * list size.
	 */
	private static int mCurrentPlayIndex;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.play_list_layout, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept for resource lookups and notifications in callbacks.
		mActivity = getActivity();
		mListView = (ListView)getActivity().findViewById(R.id.play_list);
		mAdapter = new ListAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setSelector(R.color.transparent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns without changes when an entry has the same name and path; otherwise appends and
	 * refreshes the list.
	 */
	public void addAudio(AudioInfo info) {
		for(int i = 0; i < mPlayList.size(); ++i) {
			AudioInfo tmp = mPlayList.get(i);
			if(tmp.musicName.equals(info.musicName) && tmp.musicPath.equals(info.musicPath)) {
				return ;
			}
		}
		mPlayList.add(info);
		mAdapter.notifyDataSetChanged();
	}
	
	public void clearPlayList() {
		mPlayList.clear();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The null check lets callers use it before onActivityCreated has created the adapter.
	 */
	public void updateList() {
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mPlayList != null ? mPlayList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mPlayList != null ? mPlayList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.play_list_item, null);
				holder.mSign = (ImageView)convertView.findViewById(R.id.play_sign);
				holder.mIcon = (ImageView)convertView.findViewById(R.id.play_list_icon);
				holder.mTitle = (TextView)convertView.findViewById(R.id.play_list_title);
				holder.mArtist = (TextView)convertView.findViewById(R.id.play_list_artist);
				holder.mDelBtn = (ImageButton)convertView.findViewById(R.id.play_list_delete);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final AudioInfo info = mPlayList.get(index);
			// Both branches set the sign and the title colour, so a recycled row does not keep the
			// last row's highlight.
			if(info.isPlay) {
				holder.mSign.setVisibility(View.VISIBLE);
				holder.mTitle.setTextColor(mActivity.getResources().getColor(R.color.light_blue));
			}else{
				holder.mSign.setVisibility(View.INVISIBLE);
				holder.mTitle.setTextColor(mActivity.getResources().getColor(R.color.blue_sky));
			}
			holder.mTitle.setText(info.musicName);
			holder.mArtist.setText(info.artist);
				
			holder.mDelBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// index is captured at bind time; a new listener on each bind keeps it matched
					// to the row's current position.
					removeAudioFromPlayList(index);
				}
			});						
			
			return convertView;
		}
		
		class ViewHolder {
			ImageView mSign;
			ImageView mIcon;
			TextView mTitle;
			TextView mArtist;
			ImageButton mDelBtn;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// Only the tapped entry keeps isPlay; all others are cleared before the adapter redraws.
		AudioInfo info = mPlayList.get(index);
		info.isPlay = true;
		for(int i = 0; i < mPlayList.size(); ++i) {
			AudioInfo tmp = mPlayList.get(i);
			if(i != index) {
				tmp.isPlay = false;
			}
		}
		
		mCurrentPlayIndex = index;
		mAdapter.notifyDataSetChanged();
		NotificationHelper.showNotify(mActivity, R.drawable.play_on, info.musicName, info.artist);
		startPlay(info);		
	}
	
	/**
	 * Stops a running player before starting the new track.
	 */
	private void startPlay(AudioInfo info) {
		if(mService.isPlayerStart()) {
			mService.stopPlayer();
		}		
		mService.startPlayer(info);
	}
	
	/**
	 * Removing the playing entry starts the next one. With [A,B,C] playing B at 1, removing 1
	 * makes playNextAudio set the index to 2 and play C, and the decrement returns it to 1, where
	 * C sits once B is removed. When the playing entry is last, the player stops and the index
	 * ends equal to the new size. Removing an earlier entry moves the index down by one. An index
	 * at or past the size does nothing.
	 */
	public void removeAudioFromPlayList(int index) {
		if(index < mPlayList.size()) {
			if(mCurrentPlayIndex == index) {
				if(mCurrentPlayIndex + 1 < mPlayList.size()) {
					playNextAudio();
					--mCurrentPlayIndex;
				}else{
					mService.stopPlayer();
				}
			}
			
			// After the decrement on the next-track path the index equals index, so it is not
			// lowered twice.
			if(mCurrentPlayIndex > index) {
				--mCurrentPlayIndex;
			}
			mPlayList.remove(index);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Clears the old entry's flag, then plays the matching queued entry if one has the same name
	 * and path; otherwise it inserts the track at the front and makes it current.
	 */
	public void playAudio(AudioInfo info) {
		// The bounds check covers an empty queue and an index left equal to the size by a removal.
		if(mCurrentPlayIndex >= 0 && mCurrentPlayIndex < mPlayList.size()) {
			AudioInfo preInfo = mPlayList.get(mCurrentPlayIndex);
			preInfo.isPlay= false;
		}
		
		for(int i = 0; i < mPlayList.size(); ++i) {
			AudioInfo tmp = mPlayList.get(i);
			if(tmp.musicName.equals(info.musicName) && tmp.musicPath.equals(info.musicPath)) {
				mCurrentPlayIndex = i;
				tmp.isPlay = true;
				mAdapter.notifyDataSetChanged();
				startPlay(info);
				NotificationHelper.showNotify(mActivity, R.drawable.play_on, info.musicName, info.artist);
				return ;
			}
		}

		mPlayList.add(0, info);
		mCurrentPlayIndex = 0;
		info.isPlay = true;
		mAdapter.notifyDataSetChanged();
		startPlay(info);
		NotificationHelper.showNotify(mActivity, R.drawable.play_on, info.musicName, info.artist);
	}
	
	public void playNextAudio() {
		// At the last entry nothing changes and the player keeps its state.
		if(mCurrentPlayIndex + 1 < mPlayList.size()) {
			AudioInfo preInfo = mPlayList.get(mCurrentPlayIndex);
			preInfo.isPlay= false;
			++mCurrentPlayIndex;
			AudioInfo info = mPlayList.get(mCurrentPlayIndex);
			info.isPlay = true;
			mAdapter.notifyDataSetChanged();			
			startPlay(info);
			NotificationHelper.showNotify(mActivity, R.drawable.play_on, info.musicName, info.artist);
		}
	}
	
	/**
	 * At the first entry this does nothing. After the current last entry is removed the index is
	 * the list's size, and the new last entry plays.
	 */
	public void playPrevAudio() {
		if(mCurrentPlayIndex - 1 >= 0) {
			if(mCurrentPlayIndex < mPlayList.size()) {
				AudioInfo preInfo = mPlayList.get(mCurrentPlayIndex);
				preInfo.isPlay= false;
			}
			--mCurrentPlayIndex;
			AudioInfo info = mPlayList.get(mCurrentPlayIndex);
			info.isPlay = true;
			mAdapter.notifyDataSetChanged();
			startPlay(info);
			NotificationHelper.showNotify(mActivity, R.drawable.play_on, info.musicName, info.artist);
		}
	}
	
	public List<AudioInfo> getPlayList() {
		return mPlayList;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
