/*
 * Lists the device's audio files through a loader, keeps the rows flagged as music in `musics`,
 * and shows them in a list where each row can be played or paused, or picked. Picking a row sends
 * its file path back to the caller as the activity result. A single MediaPlayer is shared by all
 * rows. `current_playing` and `current_playing_viewholder` record which row is playing, and
 * `getView` redraws each row's highlight from `current_playing`. `onPause` releases the player and
 * clears that state.
 */
package tv.bellalia;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * get local music
 *
 */
public class ActivitySelectMusic extends ActivityIAPBase implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "ActivitySelectMusic";

    /**
     * Id passed to initLoader; onCreateLoader returns null for any other id.
     */
    private static final int LOADER_ID = 828;

    private ListView listview = null;
    private MusicAdapter adapter = null;



    /**
     * Sort column for the query; onCreateLoader appends " desc" so the newest additions come
     * first.
     */
    String orderBy = MediaStore.MediaColumns.DATE_ADDED;

    /**
     * Columns requested from the media store. onLoadFinished looks each value up by column name,
     * so the position comments here are not used when reading.
     */
    static final String[] MUSIC_PROJECTION = new String[] {
            MediaStore.Audio.Media.DATA, // 0
            MediaStore.Audio.Media._ID, // 1
            MediaStore.Audio.Media.DURATION, // 2
            MediaStore.Audio.Media.IS_MUSIC, // 3
            MediaStore.Audio.Media.TITLE, // 4
            MediaStore.Audio.Media.DISPLAY_NAME, // 5
            MediaStore.Audio.Media.ARTIST, //6
            MediaStore.Audio.Media.SIZE, //7
            MediaStore.Audio.Media.MIME_TYPE, //8
            MediaStore.Audio.Media.ALBUM, //9
            MediaStore.Audio.Media.ARTIST, //10
    };


    /**
     * One listed track, with its duration kept both as raw milliseconds and as display text.
     */
    public class Music{

        String title;
        String path;
        String size;
        String artist;
        String duration;
        int miliseconds;
        public Music(String title,String path,String duration,String artist,String size) {
            super();
            this.title = title;
            this.path = path;
            this.artist = artist;
            this.size = size;
            // Integer.parseInt throws NumberFormatException on a null or non-numeric duration;
            // onLoadFinished catches it and leaves that row out.
            this.miliseconds = Integer.parseInt(duration);
            int seconds = this.miliseconds / 1000;
            // Formats hours:minutes:seconds with no day rollover; for example 3725000 ms gives
            // 3725 s, shown as 01:02:05.
            this.duration =  String.format("%02d:%02d:%02d",seconds/3600,(seconds%3600)/60,(seconds%60));

        }


    }

    /**
     * Stays null until the first non-empty load; the adapter reports zero rows while it is null.
     */
    public ArrayList<Music> musics;
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_music);

        listview = (ListView) findViewById(R.id.listview);
        // The adapter is attached before any data exists and shows an empty list until the loader
        // delivers.
        adapter = new MusicAdapter();
        listview.setAdapter(adapter);
        // Plain row taps do nothing; playing and picking go through the two buttons inside each
        // row.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Starts, or reattaches to, the media query; its rows arrive in onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, this);

    }

    public void onBackClick(View view) {

        onBackPressed();
        overridePendingTransition(R.anim.push_down_out, 0);
    }


    /**
     * Queries every external audio row with no selection filter and only the projected columns,
     * sorted by date added in descending order.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return id == LOADER_ID ? new CursorLoader(
                this,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MUSIC_PROJECTION,
                null,
                null,
                orderBy + " desc") : null;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A null or empty cursor leaves musics and the adapter as they were. Each delivery
        // replaces the list, since the loader hands over all rows again.
        if (cursor != null && cursor.getCount() > 0) {

            // Clearing removes the rows of an earlier delivery before this cursor's rows are
            // added.
            if (musics == null)
                musics = new ArrayList<ActivitySelectMusic.Music>();
            musics.clear();

            if (cursor.moveToFirst()) {
                do {

                    // The list title comes from DISPLAY_NAME, the file name, not from the TITLE
                    // column.
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String size = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    try {
                        // Rows whose IS_MUSIC is 0 are skipped. A bad duration throws inside the
                        // Music constructor and is caught below, so that row is dropped.
                        int is_music = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
                        if (is_music != 0){
                            musics.add(new Music(title,path,duration,artist,size));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();

                    }

                } while (cursor.moveToNext());

                try {
                    // Any exception from the refresh is reported to Crashlytics and not rethrown.
                    adapter.notifyDataSetChanged();
                } catch (java.lang.Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        }

    }

    /**
     * Nothing is released here, so `musics` keeps the last rows that were read.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Rows map one-to-one to `musics` indexes. getItem returns null and getItemId returns the
     * position, so callers work with positions.
     */
    public class MusicAdapter extends BaseAdapter {

        public int getCount() {

            return musics == null ? 0 : musics.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            MusicViewHolder holder;
            // A new row is inflated and given its listeners only once. Recycled rows reuse the
            // holder kept in their tag. The listeners read the position from the button's tag,
            // which every bind refreshes, so a recycled row acts on its current track.
            if (convertView == null) {

                holder = new MusicViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.item_list_music, parent, false);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.play = (ImageView) convertView.findViewById(R.id.play_music);
                holder.download = (ImageView) convertView.findViewById(R.id.download_music);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);
                holder.text = (TextView) convertView.findViewById(R.id.text);

                holder.image.setVisibility(View.GONE);

                holder.play.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The tag is the row position set at the end of getView.
                        int id = (Integer) v.getTag();
                        // The previously highlighted row is reset to white with the play icon
                        // before the new state is applied.
                        if (current_playing_viewholder!= null) {
                            current_playing_viewholder.setBackgroundResource(R.color.white);
                            ((ImageView) current_playing_viewholder.findViewById(R.id.play_music)).setImageResource(R.drawable.play2);
                        }
                        // Example: row 5 is playing and row 3 is tapped. Row 5 is reset, playMusic
                        // replaces the player, and current_playing becomes 3. Tapping row 3 again
                        // takes the else branch and stops playback.
                        if (current_playing != id) {
                            playMusic(musics.get(id).path);
                            current_playing = id;
                            Log.i(TAG, "current_playing on click: " + current_playing);

                            //update UI
                            ((ImageView) v).setImageResource(R.drawable.pause2);
                            // The button's parent is kept as the highlighted view so the next tap
                            // can reset it.
                            current_playing_viewholder = (View) v.getParent();
                            current_playing_viewholder.setBackgroundResource(R.color.startbutton1);


                        } else {
                            stopMusic();
                            // -2 matches no position, so getView draws every row with the play
                            // icon.
                            current_playing = -2;

                            //update UI
                            ((ImageView) v).setImageResource(R.drawable.play2);
                            current_playing_viewholder = (View) v.getParent();
                            current_playing_viewholder.setBackgroundResource(R.color.white);
                            current_playing_viewholder = null;
                        }


                    }
                });

                // Picking a track logs an event, returns its path as the "music_path" extra with
                // RESULT_OK, and closes the screen.
                holder.download.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        int id = (Integer) v.getTag();
                        trackEvent("audio", "audio-selectLocal", null, 1L);
                        Intent result = new Intent();
                        result.putExtra("music_path", musics.get(id).path);
                        setResult(RESULT_OK,result);
                        finish();
                        overridePendingTransition(R.anim.push_down_out, 0);
                    }
                });

                convertView.setTag(holder);

            } else {
                holder = (MusicViewHolder) convertView.getTag();
            }

            // The title is cut before the first "{{"; for example "song{{x}}.mp3" shows as "song",
            // and a title starting with "{{" shows as empty.
            if(musics.get(position).title.contains("{{")){
                int end = musics.get(position).title.indexOf("{{");
                holder.title.setText(musics.get(position).title.substring(0,end));
            } else {
                holder.title.setText(musics.get(position).title);
            }
            // Tags are rewritten on every bind because recycled views may hold an older position.
            holder.play.setTag(position);
            holder.download.setTag(position);

            // The highlight is drawn from current_playing on each bind, so a recycled view does
            // not keep another row's pause state.
            if (current_playing == position) {
                holder.play.setImageResource(R.drawable.pause2);
                convertView.setBackgroundResource(R.color.startbutton1);
            } else {
                holder.play.setImageResource(R.drawable.play2);
                convertView.setBackgroundResource(R.color.white);
            }
            holder.text.setText(musics.get(position).artist);
            holder.duration.setText(musics.get(position).duration);


            // Tracks whose millisecond length is at least Global().duration_video get the
            // startbutton1 background on the duration label; shorter ones get the empty colour.
            if(Global().duration_video<=musics.get(position).miliseconds){
                holder.duration.setBackgroundColor(getResources().getColor(R.color.startbutton1));
            } else holder.duration.setBackgroundColor(getResources().getColor(R.color.empty));

            return convertView;
        }
    }
    /**
     * Position of the playing row, or -2 when nothing plays.
     */
    int current_playing = -2;
    /**
     * Row view currently highlighted, used to reset it on the next play tap.
     */
    View current_playing_viewholder = null;



    /**
     * At most one player exists; playMusic and stopMusic release the previous one first.
     */
    MediaPlayer mPlayer;
    /**
     * prepare() is synchronous, so this blocks until the file is ready. An IOException from
     * setDataSource or prepare is only logged.
     */
    public void playMusic(String path) {

        try {
            Log.i(TAG, "play music: " + path);
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
            mPlayer = new MediaPlayer();

            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
    }
	

	
	/**
	 * Does nothing when no player exists; otherwise stops, releases and drops it.
	 */
	public void stopMusic() {
		if (mPlayer != null) {
            mPlayer.stop();
			mPlayer.release();
            mPlayer = null;
        }
	}


    @Override
    public void onPause() {
        super.onPause();

        // The player is released when the activity leaves the foreground, and nothing is marked
        // as playing any more, so the next tap on the same row starts it again.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            current_playing = -2;
            // The redraw swaps every row back to the play icon and a white background.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches one row's child views in the row's tag so getView skips repeated findViewById calls.
     */
    static class MusicViewHolder {
        ImageView image;
        TextView title;
        ImageView play,download;
        TextView duration;
        TextView text;


    }



    /**
     * Only calls super; the player is released in onPause.
     */
    public void onDestroy() {
        super.onDestroy();
    }
}
