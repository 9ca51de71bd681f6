/*
 * A spinner adapter whose rows show only a font preview image. Each image is taken from the
 * "Image" entry of the matching data map, and the drop-down list reuses the same row view. The
 * static arrays hold 16 entries each and are aligned by index. For example, index 1 is "Chewy",
 * "Chewy.ttf" and R.drawable.font_chewy.
 */
package tv.bellalia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;
import java.util.Map;

public class FontSpinnerAdapter extends SimpleAdapter implements SpinnerAdapter {
    LayoutInflater mInflater;
    private List<? extends Map<String, ?>> dataRecieved;

    /**
     * Display names, in the same order as fontFileNames and fontImages. Adding a font means adding
     * to all three at the same index.
     */
    static String[] fontTexts = {"Cabin Sketch", "Chewy", "Oswald", "Iceland", "Love Ya Like A Sister", 
        "Playball", "Sansita One", "Gabriela", "Pacifico", "Dancing Script", "Anton", "Nunito", "Indie Flower", "Varela Round", "Lobster", "Roboto"};
    
    static String[] fontFileNames = {"CabinSketch-Regular.ttf", "Chewy.ttf", "Oswald-Regular.ttf", "Iceland-Regular.ttf", "LoveYaLikeASister.ttf", 
        "Playball-Regular.ttf", "SansitaOne.ttf", "Gabriela-Regular.ttf", "Pacifico.ttf", "DancingScript-Regular.ttf", "Anton.ttf", "Nunito-Regular.ttf", 
        "IndieFlower.ttf", "VarelaRound-Regular.ttf", "Lobster.ttf", "Roboto-Regular.ttf"};
    
    static int[] fontImages = {
        R.drawable.font_cabin_sketch,
        R.drawable.font_chewy, 
        R.drawable.font_oswald, 
        R.drawable.font_iceland, 
        R.drawable.font_love_ya_like_a_sister, 
        R.drawable.font_playball,
        R.drawable.font_sansita_one, 
        R.drawable.font_gabriela, 
        R.drawable.font_pacifico, 
        R.drawable.font_dancing_script, 
        R.drawable.font_anton,
        R.drawable.font_nunito, 
        R.drawable.font_indie_flower, 
        R.drawable.font_varela_round,
        R.drawable.font_lobster,
        R.drawable.font_roboto
    };
    
    // Custom adapter class to show an image and can be populated using res/drawable id's
    public FontSpinnerAdapter(Context context, 
            List<? extends Map<String, ?>> data,
            int resource, 
            String[] from, 
            int[] to) 
    {
        super(context, data, resource, from, to);
        this.dataRecieved = data;
        this.mInflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        if (convertView == null) {
            // The row is inflated without a parent; later calls reuse the recycled convertView.
            convertView = mInflater.inflate(R.layout.spinner_fonts,    null);
        }

        ImageView imgFont = (ImageView)convertView.findViewById(R.id.font_image);
        // Each data map must hold an Integer drawable id under "Image". A missing entry unboxes
        // null and throws.
        imgFont.setImageResource((Integer)dataRecieved.get(position).get("Image"));
        return convertView;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same image-only view as the closed spinner.
        return getView(position, convertView, parent);
    }
}
