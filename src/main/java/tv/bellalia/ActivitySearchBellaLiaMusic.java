/*
 * Shows an online music catalog where the user can filter tracks by tag, stream a preview of a
 * track and download one. The catalog JSON comes from a cache file in the temp folder when that
 * file is under an hour old; otherwise Ion fetches it and writes it back to the cache.
 * processMusicJson fills musicList and builds the filter buttons in the list header. The adapter
 * picks between the full and the filtered list on each getCount call. The play buttons, the
 * MediaPlayer callbacks and onPause all share current_playing and current_playing_viewholder. A
 * download hands its URL to the download manager and keeps the target file, whose path
 * downloadFinish returns as the activity result.
 */
package tv.bellalia;

import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.bellalia.view.ToastCustomed;

public class ActivitySearchBellaLiaMusic extends ActivityIAPBase  {
    public static final String TAG = "ActivitySearchBellaLiaMusic";
    public BellaLiaMusicListAdapter adapterList;
    /**
     * Set by downloadMusicUrl and read by downloadFinish; while it is null, downloadFinish does
     * nothing.
     */
    File downloadFile;
    /**
     * Header view of the list, used as a FlowLayout into which prepareFilters adds one button per
     * category.
     */
    View filters;

    public ListView listview;
    public ProgressBar loading;
    public ProgressBar loading2;

    MediaPlayer mPlayer;
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    Resources resources = null;

    /**
     * Every catalog item parsed by processMusicJson, appended in JSON order and never cleared.
     */
    ArrayList<OnlineMusic> musicList = null;
    /**
     * Rebuilt from musicList each time a filter other than "All" is clicked.
     */
    ArrayList<OnlineMusic> musicListFiltered = null;
    /**
     * Chooses which list the adapter shows; read in getCount.
     */
    boolean usingFiltered = false;
    /**
     * Button currently drawn as selected; its colour is reset on the next filter click.
     */
    View previousFilter = null;

    /**
     * Adapter position of the playing row in the list shown at the time. -2 means nothing is
     * playing and -1 means the track finished; neither matches a row, because positions start at
     * 0.
     */
    int current_playing = -2;
    /**
     * Row view drawn as playing, so the next tap can restore its colour and icon without rebinding
     * the list.
     */
    View current_playing_viewholder = null;


    @Override
    public void onBackPressed() {
        // The exit animation is applied after finish so it affects this activity's close.
        finish();
        overridePendingTransition(R.anim.push_down_out, 0);
    }


    public void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback does not outlive the screen, nor does its mark. The next play tap builds a new
        // player in playMusicUrl.
        if (mPlayer!=null) {
            // Releasing frees the decoder while the screen is hidden. Resetting current_playing
            // and notifying redraws every row with the play icon.
            mPlayer.release();
            mPlayer = null;
            current_playing = -2;
            adapterList.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        // Keeps the screen on while this screen is in front, so previews are not cut off by sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        resources = getResources();

        setContentView(R.layout.activity_search_bellalia_music);

        // Created before any catalog is parsed, because processMusicJson appends to musicList and
        // the filter listener clears musicListFiltered.
        musicList = new ArrayList<OnlineMusic>();
        musicListFiltered = new ArrayList<OnlineMusic>();

        loading = (ProgressBar) findViewById(R.id.loading);
        loading2 = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        findViewById(R.id.download_text).setVisibility(View.GONE);
        findViewById(R.id.download_progress).setVisibility(View.GONE);

        listview = (ListView) findViewById(R.id.listview);

        adapterList = new BellaLiaMusicListAdapter();

        filters = getLayoutInflater().inflate(R.layout.activity_search_bellalia_music_filters, null);
        // The header is added before setAdapter, which older Android versions require. Row buttons
        // carry adapter positions in their tags, so the header's offset in ListView positions does
        // not affect them.
        listview.addHeaderView(filters);

        listview.setAdapter(adapterList);
        // Row taps do nothing; actions go through the per-row play and download buttons.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

        });

        showLoading(false);

        final File music_temp = new File(Global().tempFolder, "music_temp.json");
        Date now = new Date();

        // use the cached catalog if it is at most one hour old
        if(music_temp.exists() && (now.getTime() - music_temp.lastModified()) <= 3600000) {

            trackEvent("audio", "audio-get-bellalia-music-cache", null, 1);


            Log.i(TAG, "audio-get-bellalia-music-cache");

            // A read failure is only printed and leaves musicList empty, so the network fetch
            // below runs.
            try {
                String temp;
                temp= FileUtils.readFileToString(music_temp, "utf-8");

                processMusicJson(temp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached with an empty list when the cache is missing, older than an hour, unreadable or
        // holds no parsable items.
        if(musicList == null || musicList.size() == 0) {
            Ion.with(ActivitySearchBellaLiaMusic.this)
                    .load(UtilsBellaLia.serverUrl(ActivitySearchBellaLiaMusic.this, "https://music.studio.example/music"))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // On failure result is null and nothing happens: no list, no message
                            // and no cache write.
                            if (result != null) {
                                trackEvent("audio", "audio-get-bellalia-music", null, 1);
                                Log.i(TAG, "audio-get-bellalia-music");

                                processMusicJson(result);

                                //save temp
                                PrintWriter writer = null;
                                try {
                                    // Overwrites the cache file with the raw response, so launches
                                    // within the next hour read it instead of the network. A write
                                    // failure is only printed.
                                    writer = new PrintWriter(music_temp);
                                    writer.write(result);
                                    writer.close();
                                } catch (FileNotFoundException e1) {
                                    e1.printStackTrace();
                                }


                            }
                        }
                    });
        }

    }

    /**
     * Adds one button per category, all sharing one click listener, then selects the first
     * category. Each button's tag is the category's "tag"; its label comes from the string
     * resource "audio_filter_" plus the category "text" with spaces turned into underscores. For
     * example, "Hip Hop" looks up audio_filter_Hip_Hop and falls back to "Hip Hop" itself when
     * that resource does not exist.
     */
    private void prepareFilters(final JSONArray categs){
        if (filters == null)
            return;

        View.OnClickListener onFilterClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (previousFilter != null)
                    previousFilter.setBackgroundResource(R.color.startbutton1);

                String current_tag = (String) v.getTag();

                // Only the exact tag "All" shows the whole list. Any other tag keeps titles that
                // contain it, case-sensitively: tag "Rock" matches "Rock Anthem" but not "rock
                // ballad".
                if (current_tag.equals("All")) {
                    //show all music
                    usingFiltered = false;
                }
                else {
                    //set filtered music
                    musicListFiltered.clear();
                    for (OnlineMusic m : musicList) {
                        if (m.title.contains(current_tag)) {
                            musicListFiltered.add(m);
                        }
                    }
                    usingFiltered = true;
                }

                v.setBackgroundResource(R.color.startbutton2);
                previousFilter = v;
                // The playing index belonged to the previous list, so no row of this one is marked.
                current_playing = -2;

                // Makes the ListView call getCount again, which switches the adapter to the list
                // just chosen.
                adapterList.notifyDataSetChanged();
            }
        };

        for(int i=0;i<categs.length();i++){
            // Inflated without a parent, so its FlowLayout parameters are set by hand below.
            Button tv = (Button) getLayoutInflater().inflate(R.layout.activity_search_bellalia_music_filter_item , null);
            tv.setOnClickListener(onFilterClickListener);

            try {
                JSONObject categ = categs.getJSONObject(i);

                // getIdentifier returns 0 when no string of that name exists in the app package.
                int id_string = getResources().getIdentifier("audio_filter_" + categ.getString("text").replace(" ", "_"), "string", this.getApplicationInfo().packageName);

                if(id_string != 0){
                    tv.setText(getString(id_string));
                }
                else{
                    tv.setText(categ.getString("text"));
                }

                tv.setTag(categ.getString("tag"));

                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Leaves 5 dp of space to the right of and below each button, and none on the left
                // or top.
                params.setMargins(0, 0, UtilsBellaLia.dpToPx(getResources(), 5), UtilsBellaLia.dpToPx(getResources(), 5));
                tv.setLayoutParams(params);

                ((FlowLayout)filters).addView(tv);

                if (i == 0){
                    // Clicking the first category runs the listener, so the first filter in the
                    // JSON decides what the list shows at start. If it is not "All", the list
                    // starts out filtered.
                    tv.performClick();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ((ViewGroup)filters).requestLayout();
    }

    /**
     * Expects a JSON object with an "items" array and a "filters" array, and each item needs all
     * ten string fields. A missing field throws a JSONException that stops parsing. Items added
     * before it stay in musicList, but the filters are not built and the adapter is not notified.
     */
    private void processMusicJson(String result){
        try {
            // If the top-level value is not an object, the cast throws ClassCastException, which
            // reaches the generic catch below.
            JSONObject catalog = (JSONObject)new JSONTokener(result).nextValue();

            JSONArray musics = catalog.getJSONArray("items");

            // Appends without clearing, so calling this twice would list items twice.
            for(int i=0;i<musics.length();i++){
                JSONObject music = musics.getJSONObject(i);
                musicList.add(new OnlineMusic(music.getString("id"),
                        music.getString("title"),
                        music.getString("duration"),
                        music.getString("permalink_url"),
                        music.getString("artwork_url"),
                        music.getString("stream_url"),
                        music.getString("download_url"),
                        music.getString("username"),
                        music.getString("original_content_size"),
                        music.getString("original_format")));
            }

            //get filters
            JSONArray categs = catalog.getJSONArray("filters");

            prepareFilters(categs);

            adapterList.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch(Exception ex){
            Toast.makeText(this, getString(R.string.server_down), Toast.LENGTH_LONG).show();
        }
    }



    //------------- prepared listener-----------
    MediaPlayer.OnPreparedListener musicPreparedListener = new MediaPlayer.OnPreparedListener() {
        // Called once prepareAsync finishes. It starts playback, hides the spinner and stores the
        // duration in milliseconds, as MediaPlayer.getDuration returns it.
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            showLoading(false);

            // The completion and info listeners are attached only after the player is prepared.
            mPlayer.setOnCompletionListener(musicCompleteListener);
            mPlayer.setOnInfoListener(musicInfoListener);

            Global().duration_audio = mp.getDuration();
        }
    };

    MediaPlayer.OnCompletionListener musicCompleteListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Only the marker changes; the row keeps its pause icon until it is rebound or tapped.
            // Because -1 matches no row, tapping that row again restarts the track instead of
            // stopping it.
            current_playing = -1;
        }
    };

    MediaPlayer.OnInfoListener musicInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Buffering start and end toggle the spinner while streaming. Returning true marks the
            // event as handled.
            Log.i(TAG, "musicInfoListener: "+what);

            if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
                showLoading(true);
            }
            else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
                showLoading(false);
            }
            return true;
        }
    };


    //-------------------------------------
    private void showLoading(boolean show){
        // Uses the spinner from the layout.
        if (show)
            loading.setVisibility(View.VISIBLE);
        else
            loading.setVisibility(View.GONE);
    }


    /**
     * Releases any previous player first, so at most one player exists, then builds a new one.
     * prepareAsync returns at once; musicPreparedListener starts playback later, and the spinner
     * shows until then. An IOException from setDataSource is only logged and leaves the spinner
     * hidden.
     */
    public void playMusicUrl(String url){
        try {

            Log.i(TAG, "play music: " + url);

            if (mPlayer!=null){
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }

            mPlayer = new MediaPlayer();

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(UtilsBellaLia.encondeUrlString(url));
            mPlayer.setOnPreparedListener(musicPreparedListener);
            mPlayer.prepareAsync();

            showLoading(true);

        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }

    }

    /**
     * Leaves current_playing unchanged; callers reset it themselves.
     */
    public void stopMusic(){
        if (mPlayer!=null){
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

     /**
      * Clears downloadFile, builds the target path from the track's metadata through
      * Global().createOnlineMusicFileName and starts the download through
      * UtilsBellaLia.downloadUsingManager. The File it returns is kept for downloadFinish.
      */
     public void downloadMusicUrl(String url, OnlineMusic item){
         downloadFile = null;
         trackEvent("audio", "audio-download-bellalia", url, 1);

         String filePath = Global().createOnlineMusicFileName("BellaLia", item.title, item.username, item.permalink_url, item.original_format);

         ToastCustomed.makeText(this, getString(R.string.online_music_download_started), Toast.LENGTH_SHORT).show();
         downloadFile = UtilsBellaLia.downloadUsingManager(this, UtilsBellaLia.encondeUrlString(url), filePath, item.title);
     }

    /**
     * Returns the downloaded file's absolute path as the "music_path" extra with RESULT_OK, then
     * closes with the same animation as the back button.
     */
    public void downloadFinish(){
        if (downloadFile != null){
            Intent s = new Intent();
            s.putExtra("music_path", downloadFile.getAbsolutePath());
            ToastCustomed.makeText(this, "OK: "+downloadFile.getAbsolutePath(), Toast.LENGTH_LONG).show();

            setResult(RESULT_OK, s);
            finish();
            overridePendingTransition(R.anim.push_down_out, 0);
        }
    }

    //-------------------------------------
    public class BellaLiaMusicListAdapter extends BaseAdapter {

        /**
         * targetList is chosen here, so getView and the row button listeners use whichever list
         * was picked at the last getCount call.
         */
        public int getCount() {
            if (usingFiltered)
                targetList = musicListFiltered;
            else
                targetList = musicList;

            return targetList==null ? 0 : targetList.size();
        }

        /**
         * Either musicList or musicListFiltered itself, not a copy.
         */
        ArrayList<OnlineMusic> targetList;

        public Object getItem(int position) {
            // Rows read targetList directly, so nothing calls getItem.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Listeners are attached once per inflated row. They read the position from the
            // button's tag, which is reset on every bind below, so a recycled row acts on the item
            // it currently shows.
            if (convertView == null) {
                MusicViewHolder holder = new MusicViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_list_music, parent, false);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.play = (ImageView) convertView.findViewById(R.id.play_music);
                holder.download = (ImageView) convertView.findViewById(R.id.download_music);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);
                holder.text = (TextView) convertView.findViewById(R.id.text);

                holder.play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mypos is an adapter position, counted without the header.
                        int mypos = (Integer)v.getTag();

                        // Restores the previously playing row before deciding, so at most one row
                        // stays highlighted.
                        if (current_playing_viewholder != null){
                            current_playing_viewholder.setBackgroundResource(R.color.white);

                            ImageView iv = (ImageView) current_playing_viewholder.findViewById(R.id.play_music);
                            iv.setImageResource(R.drawable.play2);
                        }

                        // A different row starts playing; the same row stops. For example, with
                        // row 3 playing, tapping row 5 resets row 3 and plays row 5, and tapping
                        // row 5 again stops it and sets the marker to -2.
                        if (current_playing != mypos){
                            final String url = targetList.get(mypos).stream_url;
                            playMusicUrl(url);
                            current_playing = mypos;
                            Log.i(TAG, "current_playing on click: " + current_playing);

                            ((ImageView) v).setImageResource(R.drawable.pause2);

                            // Takes the play button's parent as the row view; the lookup of
                            // play_music above relies on that same layout.
                            current_playing_viewholder = (View) v.getParent();
                            current_playing_viewholder.setBackgroundResource(R.color.startbutton1);
                        }
                        else{
                            stopMusic();
                            current_playing = -2;
                            ((ImageView) v).setImageResource(R.drawable.play2);

                            current_playing_viewholder = (View) v.getParent();
                            current_playing_viewholder.setBackgroundResource(R.color.white);
                            // Cleared so the next tap has no row to restore.
                            current_playing_viewholder = null;
                        }
                    }
                });


                holder.download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int mypos = (Integer)v.getTag();
                        final String url = targetList.get(mypos).download_url;
                        downloadMusicUrl(url, targetList.get(mypos));
                        trackEvent("audio", "audio-select-bellalia", null, 1);
                    }
                });

                convertView.setTag(holder);
            }

            final MusicViewHolder holder = (MusicViewHolder) convertView.getTag();

            // Artwork is requested unless its URL is null or "x".
            if (!(targetList.get(position).artwork_url == null) && !targetList.get(position).artwork_url.equals("x"))
                imageLoader.displayImage(targetList.get(position).artwork_url, holder.image,imageloaderOptions);

            holder.image.setVisibility(View.GONE);
            holder.play.setTag(position);
            holder.download.setTag(position);

            // The highlight is recomputed on every bind from current_playing, so recycled views
            // never keep another row's state.
            if (current_playing == position){
                holder.play.setImageResource(R.drawable.pause2);
                convertView.setBackgroundResource(R.color.startbutton1);
            }
            else {
                holder.play.setImageResource(R.drawable.play2);
                convertView.setBackgroundResource(R.color.white);
            }

            holder.title.setText(targetList.get(position).title);
            holder.text.setText(targetList.get(position).username);
            holder.duration.setText(targetList.get(position).durationText);

           // Highlights the duration when the track is at least as long as
           // Global().duration_video.
           if (Global().duration_video <= targetList.get(position).duration)
                holder.duration.setBackgroundColor(getResources().getColor(R.color.startbutton1));
            else
                holder.duration.setBackgroundColor(getResources().getColor(R.color.empty));

            return convertView;
        }

    }
    //-----------------------
    static class OnlineMusic{
        String musicid;
        String title;
        /**
         * Length in milliseconds.
         */
        long duration;
        /**
         * The length formatted as hh:mm:ss.
         */
        String durationText;
        String permalink_url;
        String artwork_url;
        String stream_url;
        String download_url;
        String username;
        String original_content_size;
        String original_format;


        /**
         * durationString is either "m:ss" or a plain millisecond count. For "3:25", (3×60+25)×1000
         * gives 205000 ms, which formats as "00:03:25". Only the first colon splits the string, so
         * text after it must be a plain number; any non-numeric part throws NumberFormatException.
         */
        public OnlineMusic(String musicid, String title, String durationString,
                           String permalink_url, String artWork, String streamUrl,
                           String downloadUrl, String username, String original_content_size, String original_format){
            this.musicid = musicid;
            this.title = title;

            // m:ss time format, otherwise milliseconds
            if (durationString.contains(":"))
                this.duration = (Integer.parseInt(durationString.substring(0, durationString.indexOf(":"))) * 60 +
                        Integer.parseInt(durationString.substring(durationString.indexOf(":")+1))) * 1000;
            else
                this.duration = Long.parseLong(durationString);


            // Hours are unbounded, minutes are taken within the hour and seconds within the
            // minute.
            this.durationText = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(this.duration),
                    TimeUnit.MILLISECONDS.toMinutes(this.duration % (1000 * 60 * 60)),
                    (this.duration % (1000 * 60)) / 1000);

            this.permalink_url = permalink_url;
            this.artwork_url = artWork;
            this.stream_url = streamUrl;
            this.download_url = downloadUrl;
            this.username = username;
            this.original_content_size = original_content_size;
            this.original_format = original_format;
        }
    }

    //------------------view holder
    static class MusicViewHolder {

        /**
         * Views looked up once when a row is inflated and reused on every later bind.
         */
        ImageView image;
        TextView title;
        ImageView play;
        ImageView download;
        TextView duration;
        TextView text;
    }
}
