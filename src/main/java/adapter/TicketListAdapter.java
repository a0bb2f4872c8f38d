/*
 * Binds parallel ticket lists into RecyclerView rows inflated from view_ticket. Each TicketHolder
 * caches its four text views and the hint mark, onBindViewHolder fills them by position, and a
 * click builds a map of the row's id, title and status for the registered OnItemClickListener.
 * getItemCount follows ids, so the other five lists must be at least as long.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brineno.app.res.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Rows of the support ticket list: title, type, date and status; a mark when showHint is set. A tap
 * hands the row's ticket_id, message (the title) and ticket_status to the listener.
 */
public class TicketListAdapter extends RecyclerView.Adapter<TicketListAdapter.TicketHolder> {

	public interface OnItemClickListener {
		void onItemClick(View view, int position, LinkedHashMap item);
	}

	private final Activity activity;
	/**
	 * Parallel lists indexed by row; the constructor keeps the caller's references rather than
	 * copies.
	 */
	private final ArrayList<String> dates, types, statuses, ids, titles;
	private final ArrayList<Boolean> showHints;
	private OnItemClickListener listener;

	public TicketListAdapter(Activity activity, ArrayList<String> dates, ArrayList<String> types, ArrayList<String> statuses,
			ArrayList<String> ids, ArrayList<String> titles, ArrayList<Boolean> showHints) {
		this.activity = activity;
		this.dates = dates;
		this.types = types;
		this.statuses = statuses;
		this.ids = ids;
		this.titles = titles;
		this.showHints = showHints;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	static class TicketHolder extends RecyclerView.ViewHolder {
		TextView titleText, typeText, dateText, statusText;
		View hintMark;

		TicketHolder(View view) {
			super(view);
			titleText = view.findViewById(R.id.txtTicketTitle);
			typeText = view.findViewById(R.id.txtTicketType);
			dateText = view.findViewById(R.id.txtTicketDate);
			statusText = view.findViewById(R.id.txtTicketStatus);
			hintMark = view.findViewById(R.id.viewTicketHint);
		}
	}

	@Override
	public TicketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TicketHolder(LayoutInflater.from(activity).inflate(R.layout.view_ticket, parent, false));
	}

	@Override
	public void onBindViewHolder(final TicketHolder holder, int position) {
		holder.titleText.setText(titles.get(position));
		holder.typeText.setText(types.get(position));
		holder.dateText.setText(dates.get(position));
		holder.statusText.setText(statuses.get(position));
		// GONE rather than INVISIBLE, so a row without a hint leaves no space for the mark.
		holder.hintMark.setVisibility(showHints.get(position) ? View.VISIBLE : View.GONE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time instead of being captured at bind time,
				// because rows can move after binding. NO_POSITION means the row is being removed
				// or its data is pending, so the click is dropped.
				int row = holder.getAdapterPosition();
				if (listener != null && row != RecyclerView.NO_POSITION) {
					// LinkedHashMap keeps insertion order, so the listener iterates ticket_id,
					// message and ticket_status in that order.
					LinkedHashMap<String, String> item = new LinkedHashMap<>();
					item.put("ticket_id", ids.get(row));
					item.put("message", titles.get(row));
					item.put("ticket_status", statuses.get(row));
					listener.onItemClick(v, row, item);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return ids.size();
	}
}
