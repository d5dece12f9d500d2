/*
 * Renders one TextMessageType into header, from, to, body and footer rows inflated from
 * message_details. With bindDetails the caller chooses which rows appear and supplies the header
 * title, while setMessage chooses them from the message's read flag. Both put only the send time
 * in the footer when the message's day start equals the current day start, and the date plus time
 * otherwise. Station ids become labels through formatStationName.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.util.DateUtils;

import java.text.SimpleDateFormat;

public class MessageDetails extends LinearLayout
{

    private final TextView headerView;
    private final TextView fromView;
    private final TextView toView;
    private final TextView bodyView;
    private final TextView footerView;
    /**
     * The blocks, not the text views, are shown or hidden, so the header, from and to rows appear
     * or vanish as units.
     */
    private final View headerBlock;
    private final View fromBlock;
    private final View toBlock;

    public MessageDetails(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_details, this, true);

        headerView = (TextView) findViewById(R.id.message_details_header_tv);
        fromView = (TextView) findViewById(R.id.message_details_from_tv);
        toView = (TextView) findViewById(R.id.message_details_to_tv);
        bodyView = (TextView) findViewById(R.id.message_details_body_tv);

        footerView = (TextView) findViewById(R.id.message_details_footer_tv);
        TextView footerTitle = (TextView) findViewById(R.id.message_details_footer_title_tv);

        headerBlock = findViewById(R.id.message_details_header_block);
        fromBlock = findViewById(R.id.message_details_from_block);
        toBlock = findViewById(R.id.message_details_to_block);
    }

    /**
     * Any other id becomes "T" followed by its decimal value, so 42 gives "T42" and a negative id
     * keeps its sign, as in "T-1".
     */
    String formatStationName(int stationId)
    {
        // 65535 stands for the dispatcher
        return stationId == 65535 ? getResources().getString(R.string.dispatcher) : "T" + stationId;
    }

    public void bindDetails(TextMessageType message, String title, boolean showFooter, boolean showFrom, boolean showTo)
    {
        // A null message leaves every row as it was.
        if (message != null)
        {

            bodyView.setText(message.text);

            // A null or empty title hides the whole header block instead of showing a blank
            // header.
            if ((title != null) && !title.equals(""))
            {
                headerView.setText(title);
                headerBlock.setVisibility(View.VISIBLE);
            }
            else
                headerBlock.setVisibility(View.GONE);

            if (showFooter)
            {

                // The day-start comparison picks the format: same day shows only HH:mm, any other
                // day shows dd.MM.yyyy plus HH:mm. SimpleDateFormat uses the device's default time
                // zone and locale.
                if (DateUtils.startOfDay(message.date).equals(DateUtils.currentDayStart()))
                    footerView.setText(String.format(getResources().getString(R.string.message_details_sent_at_time), new SimpleDateFormat("HH:mm").format(message.date)));
                else
                    footerView.setText(String.format(getResources().getString(R.string.message_details_sent_at_date_and_time), new SimpleDateFormat("dd.MM.yyyy").format(message.date), new SimpleDateFormat("HH:mm").format(message.date)));

                footerView.setVisibility(View.VISIBLE);
            }
            else
                footerView.setVisibility(View.GONE);

            if (showFrom)
            {
                fromView.setText(formatStationName(message.senderId));
                fromBlock.setVisibility(View.VISIBLE);
            }
            else
                fromBlock.setVisibility(View.GONE);

            if (showTo)
            {
                toView.setText(formatStationName(message.recipientId));
                toBlock.setVisibility(View.VISIBLE);
            }
            else
                toBlock.setVisibility(View.GONE);
        }

    }

    /**
     * Unlike bindDetails, the visible rows here follow message.read, and the footer's visibility
     * is left as it was. Sender and recipient labels are written in every case, even when their
     * blocks end up hidden.
     */
    public void setMessage(TextMessageType message)
    {

        if (message != null)
        {
            fromView.setText(formatStationName(message.senderId));
            toView.setText(formatStationName(message.recipientId));
            bodyView.setText(message.text);

            if (message.read)
            {

                headerView.setText(getResources().getString(R.string.dashboard_message));
                headerBlock.setVisibility(View.VISIBLE);

                // No From/To, the footer shows the date
                fromBlock.setVisibility(View.GONE);
                toBlock.setVisibility(View.GONE);

                // The block after this if/else runs for read and unread messages alike and writes
                // the footer again, so this date-only text is replaced.
                footerView.setText(new SimpleDateFormat("dd.MM.yyyy").format(message.date));
            }
            else
            {
                headerBlock.setVisibility(View.GONE);

                fromBlock.setVisibility(View.VISIBLE);
                toBlock.setVisibility(View.VISIBLE);
            }

            if (DateUtils.startOfDay(message.date).equals(DateUtils.currentDayStart()))
                footerView.setText(String.format(getResources().getString(R.string.message_details_sent_at_time), new SimpleDateFormat("HH:mm").format(message.date)));
            else
                footerView.setText(String.format(getResources().getString(R.string.message_details_sent_at_date_and_time), new SimpleDateFormat("dd.MM.yyyy").format(message.date), new SimpleDateFormat("HH:mm").format(message.date)));

        }
    }

}
