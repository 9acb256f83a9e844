package com.solretro.phono;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretro.phono.data.DbContract;
import com.solretro.phono.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter to adapt the action info to view
 */
public class ActionAdapter extends CursorAdapter {

    private static final String LOG_TAG = ActionAdapter.class.getSimpleName();

    public ActionAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = LayoutInflater.from(context).inflate(R.layout.list_item_transaction, parent, false);

        return view;
    }

    /**
     * Fills a new or reused row from the cursor's current position. Columns are read by index: 1
     * success flag, 2 amount, 3 first label, 4 second label, 5 timestamp text, 6 impression id.
     * Every view is cleared first so a reused row keeps nothing from its previous item.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView firstLabelView = (TextView) view.findViewById(R.id.list_item_first_label);
        TextView secondLabelView = (TextView) view.findViewById(R.id.list_item_second_label);
        ImageView iconView = (ImageView) view.findViewById(R.id.list_item_icon);
        TextView timeView = (TextView) view.findViewById(R.id.list_item_timestamp);
        TextView amountTextView = (TextView) view.findViewById(R.id.amount_text_view);
        ImageView pendingImageView = (ImageView) view.findViewById(R.id.wait_image_view);

        // Reset viewGroup
        firstLabelView.setText("");
        secondLabelView.setText("");
        iconView.setImageBitmap(null);
        timeView.setText("");
        amountTextView.setText("");
        pendingImageView.setImageBitmap(null);


        // check for success or not
        boolean isSuccessful =  cursor.getInt(1) > 0;
        // check for impression
        boolean is_impression = !cursor.isNull(6);
        // check for amount
        boolean is_amount = !cursor.isNull(2);

        if (isSuccessful) {

            if (is_impression) {

                iconView.setImageResource(R.drawable.ic_correct);

                // For a credited impression, the second label is the banner message of the
                // campaign. It is found in two steps: impression row, then its campaign_id, then
                // the campaign row. If either row is missing or banner_action_type is NULL, the
                // label stays empty.
                if (is_amount) {
                    long impression_id = cursor.getLong(6);

                    Cursor c = context.getContentResolver().query(
                            DbContract.ImpressionEntry.buildIdUri(impression_id),null,null,null,null);

                    if ( c.moveToNext() ) {
                        long campaign_id = c.getLong(c.getColumnIndex("campaign_id"));

                        Cursor inner_c = context.getContentResolver().query(
                                DbContract.CampaignEntry.buildIdUri(campaign_id),null,null,null,null
                        );

                        if ( inner_c.moveToNext()) {

                            boolean found_inner = !inner_c.isNull(inner_c.getColumnIndex("banner_action_type"));

                            if ( found_inner ) {
                                int banner_action_type = inner_c.getInt(
                                        inner_c.getColumnIndex("banner_action_type"));
                                secondLabelView.setText(Utility.getBannerMsg(banner_action_type));
                            }

                        }

                        inner_c.close();

                    }

                    c.close();
                }

            } else {
                secondLabelView.setText(cursor.getString(4));
            }

            // The sign picks the colour and prefix. Zero counts as a credit. A negative amount is
            // shown as its magnitude, so -25.0 reads "-₹25.0", and 10 reads "+₹10.0".
            if (is_amount) {
                double amount = cursor.getDouble(2);

                if (amount >= 0) {
                    amountTextView.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
                    amountTextView.setText("+₹" + amount);
                } else {
                    amountTextView.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
                    amountTextView.setText("-₹" + (-1 * amount));
                }
            } else {
                // amount is NULL

                pendingImageView.setImageResource(android.R.drawable.ic_lock_idle_alarm);
                // A NULL amount means the credit is pending. This text replaces any second label
                // set above.
                secondLabelView.setText("Your credit for this call is pending.");
            }

        } else {
            // Failed actions show the wrong icon and the stored second label from column 4.
            ImageView icon_view = (ImageView) view.findViewById(R.id.list_item_icon);
            icon_view.setImageResource(R.drawable.ic_wrong);

            String secondLable = cursor.getString(4);
            TextView textView = (TextView) view.findViewById(R.id.list_item_second_label);
            textView.setText(secondLable);
        }


        String firstLable = cursor.getString(3);
        TextView textView = (TextView) view.findViewById(R.id.list_item_first_label);
        textView.setText(firstLable);

        // If column 5 does not parse with Utility.dateFormat, the timestamp shows "ERROR" instead.
        Date ts = null;
        String dateString = cursor.getString(5);
        try {
            ts = Utility.dateFormat.parse(dateString);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Parse Exception", e);
        }

        // Minutes are not zero-padded. In an English locale, 3:05 PM on 7 January shows as "3:5
        // PM, 7 Jan".
        SimpleDateFormat df = new SimpleDateFormat("h:m a, d MMM");

        if ( ts != null ) {
            TextView textView2 = (TextView) view.findViewById(R.id.list_item_timestamp);
            textView2.setText(df.format(ts));
        } else {
            TextView textView2 = (TextView) view.findViewById(R.id.list_item_timestamp);
            textView2.setText("ERROR");
        }

    }

    /**
     * The fields are static, so every holder shares them. They point at the views of the most
     * recently constructed holder.
     */
    public static class ActionViewHolder {

        public static TextView firstLabelView;
        public static TextView secondLabelView;
        public static ImageView iconView;
        public static TextView timeView;

        public ActionViewHolder(View view) {

            firstLabelView = (TextView) view.findViewById(R.id.list_item_first_label);
            secondLabelView = (TextView) view.findViewById(R.id.list_item_second_label);
            iconView = (ImageView) view.findViewById(R.id.list_item_icon);
            timeView = (TextView) view.findViewById(R.id.list_item_timestamp);

        }
    }
}
