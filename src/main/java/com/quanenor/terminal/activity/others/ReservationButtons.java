/*
 * Pages through the open orders list held by TaxiState.instance, with prev/next buttons and an
 * "index / size" counter. The position is kept both as an index and as the order itself. refresh
 * finds the order again in the list by id, so the selection survives list changes, and then
 * notifies the listener. Clicking a button steps the index, updates the counter and notifies, but
 * only while a listener is set, and the whole view hides when fewer than two orders are open.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderType;

import app.session.TaxiState;

public class ReservationButtons extends LinearLayout {

	private final Button prevButton;
	private final Button nextButton;
	private final TextView counterText;

	/**
	 * findCurrentIndex replaces this with the list's own instance that has the same id.
	 */
	private OrderType currentOrder = null;
	private int currentIndex = 0;
	
	public interface OnOrderReservationChangeListener {
		public void onOrderChanged(OrderType order);
	}
	
	private OnOrderReservationChangeListener listener;

	public ReservationButtons(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.reservation_buttons, this, true);

		prevButton = (Button) findViewById(R.id.reservation_button_prev_btn);
		prevButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Steps back only with a listener set and when not at the first order; the size
				// check guards against a list that shrank since the last refresh.
				if ((listener != null)
						&& (currentIndex > 0)) {
					if (TaxiState.instance.getOpenOrders().size() > (currentIndex - 1)) {						
						currentIndex--;
						
						currentOrder = TaxiState.instance.getOpenOrders().get(currentIndex);

						updateCounter();
						
						listener.onOrderChanged(currentOrder);
					}
				}
			}
		});

		nextButton = (Button) findViewById(R.id.reservation_button_next_btn);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Steps forward only while an order exists after currentIndex: index 1 of 3
					// moves to 2, while index 2 of 3 stays.
					if ((currentIndex < TaxiState.instance.getOpenOrders().size()-1)
							&& (TaxiState.instance.getOpenOrders().size() > (currentIndex + 1))) {
						
						currentIndex++;
						
						currentOrder = TaxiState.instance.getOpenOrders().get(currentIndex); 
						
						updateCounter();

						listener.onOrderChanged(currentOrder);
					}
				}
			}
		});

		counterText = (TextView) findViewById(R.id.reservation_button_reservations_number);

		refresh();
	}

	/**
	 * Matches the current order by isSameId and adopts the list's instance at that position. If
	 * the order is null or not found, it falls back to index 0 and the first order, or to null for
	 * an empty list.
	 */
	private void findCurrentIndex() {
		currentIndex = 0;

		if (currentOrder != null) {
			for (int i = 0; i < TaxiState.instance.getOpenOrders().size(); i++) {
				if (TaxiState.instance.getOpenOrders().get(i).orderId.isSameId(currentOrder.orderId)) {
					currentOrder = TaxiState.instance.getOpenOrders().get(i);
					currentIndex = i;
					return;
				}
			}
		}
		
		if (TaxiState.instance.getOpenOrders().size() > 0)
			currentOrder = TaxiState.instance.getOpenOrders().get(currentIndex);
		else
			currentOrder = null;
		
		String state = "Current order = " + (currentOrder != null ? currentOrder.getFromAddress() : null)
				+ ", current index = " + currentIndex + ", reservations size = "
				+ TaxiState.instance.getOpenOrders().size();
	}

	/**
	 * Shows a 1-based position, so index 0 of 3 reads "1 / 3" and an empty list reads "1 / 0".
	 */
	private void updateCounter() {
		counterText.setText((currentIndex + 1) + " / " + TaxiState.instance
						.getOpenOrders().size());
	}

	public OrderType getCurrentOrderReservation() {
		return currentOrder;
	}

	public void refresh() {
		findCurrentIndex();
		updateCounter();
		
		// Hidden when zero or one order is open.
		this.setVisibility(TaxiState.instance.getOpenOrders().size() > 1 ? View.VISIBLE : View.GONE);

		if (listener != null) {
			String state = "Inform listener current order = "
					+ (currentOrder != null ? currentOrder.getFromAddress() : "null");
			// Notifies even when the order is unchanged or null.
			listener.onOrderChanged(currentOrder);
		}
	}
	
	/**
	 * refresh resolves the given order against the list again, so an order that is not in the list
	 * is replaced by the first one.
	 */
	public void setCurrentOrder(OrderType currentOrder) {
		this.currentOrder = currentOrder;
		refresh();
	}
	
	/**
	 * Until a listener is set, both buttons do nothing.
	 */
	public void setOnOrderReservationChangeListener(
			OnOrderReservationChangeListener listener) {
		this.listener = listener;
	}
}
