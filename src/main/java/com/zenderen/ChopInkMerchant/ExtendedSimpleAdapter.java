/*
 * Binds each feed map to a row with SimpleAdapter's normal text binding, then adjusts the row
 * using three map values: type shows or hides the reward line, place shows or hides the place
 * line, and pic picks the avatar loaded with Picasso. Each row map must hold non-null pic, type
 * and place strings, because equals is called on them.
 */
package com.zenderen.ChopInkMerchant;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class ExtendedSimpleAdapter extends SimpleAdapter {

    Context context2;
    public ExtendedSimpleAdapter(Context context,
                                 List<? extends Map<String, String>> data, int resource,
                                 String[] from, int[] to) {
        super(context, data, resource, from, to);
        // With a null context, context2 stays null and getView skips everything beyond the plain
        // text binding.
        if (context!=null)
            this.context2 = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v = super.getView(position, convertView, parent);

        if (context2!=null) {

            // The avatar ImageView is cached in the row's tag, so a recycled row skips the
            // findViewById lookup.
            ImageView img = (ImageView ) v.getTag();
            TextView txt = (TextView) v.findViewById(R.id.reward_item);
            TextView txtPlace = (TextView) v.findViewById(R.id.place);

            if(img == null) {
                img = (ImageView) v.findViewById(R.id.usr_pic);
                v.setTag(img);
            }
            String url = (String) ((Map) getItem(position)).get("pic");
            String type = (String) ((Map) getItem(position)).get("type");
            String place = (String) ((Map) getItem(position)).get("place");

            if(type.equals("reward")){
                txt.setVisibility(View.VISIBLE);
            }else{
                txt.setVisibility(View.GONE);
            }

            if(place.equals("")){
                txtPlace.setVisibility(View.GONE);
            }else{
                txtPlace.setVisibility(View.VISIBLE);
            }

            // An empty URL loads the bundled male drawable. Otherwise the URL is loaded with that
            // drawable as a placeholder, resized to 100 by 100 and center-cropped.
            if( url.equals("")) {
                 Picasso.with(context2).load(R.drawable.male).into(img);
            } else {
                Picasso.with(context2).load(url)
                        .placeholder(R.drawable.male)
                        .resize(100, 100)
                        .centerCrop()
                        .into(img);
            }
        }

        return v;
    }
}
