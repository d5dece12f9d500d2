/*
 * Lists questionnaires showing each title and its start time as a relative date. Both texts are
 * colored from the combination of status and scale: either the normal text color, a dimmed text
 * color, or the error color. Rows cache their child views in a holder stored as the view tag.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.QuestionnaireType;
import com.quanenor.terminal.util.DateUtils;

import java.util.ArrayList;

public class QuestionnaireAdapter extends ArrayAdapter<QuestionnaireType> {

    private final Context context;
    private final ArrayList<QuestionnaireType> questionnaires;

    public QuestionnaireAdapter(Context context, ArrayList<QuestionnaireType> questionnaires) {
        super(context, R.layout.adapter_item_questionnaire, questionnaires);
        this.context = context;
        this.questionnaires = questionnaires;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestionnaireViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_item_questionnaire, parent, false);
            holder = new QuestionnaireViewHolder();

            holder.date = (TextView) convertView.findViewById(R.id.adapter_item_questionnaire_date);
					holder.body = (TextView) convertView
							.findViewById(R.id.adapter_item_questionnaire_body);

            convertView.setTag(holder);
        } else {
            holder = (QuestionnaireViewHolder) convertView.getTag();
        }

        // Rows are read from the list passed to the constructor, the same list the superclass
        // holds.
        QuestionnaireType q = questionnaires.get(position);

        holder.body.setText(q.title);

        // DateUtils turns the start date into relative text for the current context.
        holder.date.setText(DateUtils.formatRelativeDateTime(getContext(), q.startDate));

				// text color depends on the status and the scale
				if (q.status == 0) {
					// Status 0 uses the normal text color for scale 3 and the dimmed color for any
					// other scale.
					if (q.scale == 3) {
						holder.body.setTextColor(getContext().getResources().getColor(R.color.text_a));
						holder.date.setTextColor(getContext().getResources().getColor(R.color.text_a));
					}
					else {
						holder.body.setTextColor(getContext().getResources().getColor(R.color.text_a_d));
						holder.date.setTextColor(getContext().getResources().getColor(R.color.text_a_d));
					}
				}
				else if (q.status == 1) {
					// Status 1 turns red (error) only for scale 3; other scales are dimmed.
					if (q.scale == 3) {
						holder.body.setTextColor(getContext().getResources().getColor(R.color.error));
						holder.date.setTextColor(getContext().getResources().getColor(R.color.error));
					}
					else {
						holder.body.setTextColor(getContext().getResources().getColor(R.color.text_a_d));
						holder.date.setTextColor(getContext().getResources().getColor(R.color.text_a_d));
					}
				}
				else if (q.status == 2) {
					// Status 2 shows error for every scale except 1: scale 3 is red, scale 1 is
					// dimmed.
					if (q.scale != 1) {
                holder.body.setTextColor(getContext().getResources().getColor(R.color.error));
                holder.date.setTextColor(getContext().getResources().getColor(R.color.error));
            } else {
						holder.body.setTextColor(getContext().getResources().getColor(R.color.text_a_d));
						holder.date.setTextColor(getContext().getResources().getColor(R.color.text_a_d));
					}
				}
				else if (q.status == 3) {
					// Status 3 shows error for every scale except 2: scale 1 is red, scale 2 is
					// dimmed.
					if (q.scale != 2) {
                holder.body.setTextColor(getContext().getResources().getColor(R.color.error));
                holder.date.setTextColor(getContext().getResources().getColor(R.color.error));
            } else {
						holder.body.setTextColor(getContext().getResources().getColor(R.color.text_a_d));
						holder.date.setTextColor(getContext().getResources().getColor(R.color.text_a_d));
					}
				}


        // For any status other than 0 to 3 no color is set, so a recycled row keeps the colors of
        // the row it showed before.
        return convertView;
    }

    static class QuestionnaireViewHolder {
        TextView date;
        TextView body;
    }
}
