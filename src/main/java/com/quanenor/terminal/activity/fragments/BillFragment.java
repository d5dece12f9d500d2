/*
 * Shows an editable bill form for the current order draft and sends the finished bill through the
 * host activity's connection callbacks. onResume registers the broadcast receiver and calls
 * restoreSavedBill, which loads or creates the draft, fills the fields and may start one customer
 * lookup. Lookups and bill creation are asynchronous; their replies come back as broadcasts that
 * BillBroadcastReceiver passes to onCustomerFound, lookupCustomerByNip or onBillCreated. Pressing
 * create runs validateAndCreateBill, then an optional confirmation, then applyFormToBill,
 * chooseInvoiceType and sendBill. The companyId and billGroupId fields hold the result of the last
 * fill, and they decide whether the form is locked and which invoice path is taken.
 */
package com.quanenor.terminal.activity.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.EnterDestinationAddressDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.CustomerBillDataType;
import com.quanenor.terminal.types.CustomerType;
import com.quanenor.terminal.types.OrderDraft;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.ChecksumValidator;
import com.quanenor.terminal.util.NavigationHelper;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.bill.BillLoadTask;
import com.quanenor.terminal.util.bill.BillSource;
import com.quanenor.terminal.util.bill.BillSourceFactory;
import com.quanenor.terminal.util.display.CurrencyFormat;
import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.geocoder.task.ReverseGeocodeTask;
import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;

public class BillFragment extends Fragment {
	protected ImageView progressIv;
    private FragmentActivity activity;
	private TerminalCallbacks host;
	private ImageView serviceTypeBtn;
	private Spinner serviceTypeSpinner;
	private ArrayAdapter<ServiceTypeItem> serviceTypeAdapter;
	private ImageView deliveryTypeBtn;
	private Spinner deliveryTypeSpinner;
	private ArrayAdapter<DeliveryTypeItem> deliveryTypeAdapter;
	private EditText priceEt;
	private EditText distanceEt;
	private EditText phoneEt;
	private EditText emailEt;
	private EditText nipEt;
	private EditText nameEt;
	private EditText billGroupNameEt;
	private EditText streetEt;
	private EditText cityEt;
	private EditText postCodeEt;
	private EditText timeEt;
	private TextView addressFromTv;
	private TextView addressToTv;
	private View formContainer;
	private View addressFromContainer;
	private View addressToContainer;
	private View cashlessLayout;
	private View addressFromGroup;
	private View addressToGroup;
	private View distanceGroup;
	private View timeGroup;
	private View phoneGroup;
	private View progressView;
	private Button createButton;
	private Button cancelBtn;
	private ImageButton phoneFindButton;
	private ImageButton nipFindButton;
	/**
	 * The draft being edited. It stays null until restoreSavedBill runs from onResume. The address
	 * click listeners, the geocode callback and validation all dereference it, so they depend on
	 * onResume having run first.
	 */
	private OrderDraft bill = null;
	/**
	 * Non-null only between onResume and onPause. onReceive checks it, so any broadcast that
	 * arrives after onPause cleared it is ignored.
	 */
	private BillBroadcastReceiver receiver = null;
	/**
	 * Used only by lookupCustomerByNip, the local fallback when a server lookup by NIP alone
	 * fails.
	 */
	private final BillSource customerApi = BillSourceFactory.create();
	/**
	 * Limits the automatic customer lookup in updateOrderView to one per fragment instance.
	 * Without it, every onResume (through restoreSavedBill) would start another lookup.
	 */
	private boolean firstUpdate = true;
	/**
	 * Set by fillFromBillData and reset by fillFromCustomer. A non-zero value locks the form,
	 * skips the NIP checksum check and sends chooseInvoiceType down the collective-only cashless
	 * path.
	 */
	private int companyId = 0; // used for cashless payment
	/**
	 * Copied into the collected bill data. A non-zero value also makes the group name row visible.
	 */
	private int billGroupId = 0; // used for group bill

	/**
	 * Exactly one way of identifying the customer is filled in: phone, NIP, or company and group
	 * ids, with the rest left empty or zero. On a successful request the method returns with
	 * progress still shown, and the reply broadcast hides it later. If the host or its callbacks
	 * are missing, an error is shown and control falls through to hideProgress.
	 */
	private void lookupCustomerOnServer(String phone, String nip, int companyId, int groupId) {
		showProgress();
		if (host == null) {
            MyApplication.getInstance().showErrorRes(R.string.unknown_error_please_try_again_later);
        } else {
			ConnectionCallbacks cb = host.getConnectionCallbacks();
			if (cb == null) {
                MyApplication.getInstance().showErrorRes(R.string.unknown_error_please_try_again_later);
            } else {
                cb.requestCustomer(phone, nip, companyId, groupId);
                return;
            }
        }
		hideProgress();
	}

	/**
	 * The callback overwrites bill.addressTo and only then calls updateOrderView. For drafts that
	 * take this path, the fields and the first-update lookup wait until the geocode result
	 * arrives.
	 */
	private void geocodeAddressTo() {
		showProgress();
		ReverseGeocodeTask t = new ReverseGeocodeTask(new ReverseGeocodeTask.Callback() {
			@Override
			public void onAddressResult(Address addr) {
				bill.addressTo = addr;
				hideProgress();
				updateOrderView();
			}
		});
		t.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    private View billGroupNameGroup;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity must implement TerminalCallbacks, or this cast throws. The same
		// activity is kept as the context for dialogs and adapters.
		host = (TerminalCallbacks) (activity = getActivity());
		final View v = inflater.inflate(R.layout.fragment_bill, container, false);

		// Tapping the header sends the back-button broadcast instead of calling goBack directly.
		// The receiver registered in onResume turns that broadcast into host.goBack.
		v.findViewById(R.id.fragment_bill_header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TerminalBroadcaster(getActivity()).notifyBackButtonPressed();
			}
		});

		formContainer = v.findViewById(R.id.fragment_bill_container);
		priceEt = v.findViewById(R.id.fragment_bill_price_et);
		distanceEt = v.findViewById(R.id.fragment_bill_distance_et);
		phoneEt = v.findViewById(R.id.fragment_bill_phone_number_et);
		emailEt = v.findViewById(R.id.fragment_bill_email_et);
		nipEt = v.findViewById(R.id.fragment_bill_nip_et);
		nameEt = v.findViewById(R.id.fragment_bill_name_et);
		billGroupNameEt = v.findViewById(R.id.fragment_bill_bill_group_name_et);
		streetEt = v.findViewById(R.id.fragment_bill_street_et);
		cityEt = v.findViewById(R.id.fragment_bill_city_et);
		postCodeEt = v.findViewById(R.id.fragment_bill_post_code_et);
		timeEt = v.findViewById(R.id.fragment_bill_time_et);
		distanceGroup = v.findViewById(R.id.fragment_bill_distance_group);
		timeGroup = v.findViewById(R.id.fragment_bill_time_group);
		phoneGroup = v.findViewById(R.id.fragment_bill_phone_number_group);
		addressFromGroup = v.findViewById(R.id.fragment_bill_address_from_group);
		addressToGroup = v.findViewById(R.id.fragment_bill_address_to_group);
        billGroupNameGroup = v.findViewById(R.id.fragment_bill_bill_group_name_group);
		cashlessLayout = v.findViewById(R.id.fragment_bill_cashless_layout);

		serviceTypeBtn = v.findViewById(R.id.fragment_bill_service_type_spinner_btn);
		serviceTypeBtn.setOnClickListener(this::onServiceTypeClick);
		// The ids 0 and 1 are the values applyFormToBill stores in bill.serviceType. The labels
		// only appear in the spinner.
		ArrayList<ServiceTypeItem> serviceTypeList = new ArrayList<>();
		serviceTypeList.add(new ServiceTypeItem(0, getString(R.string.bill_service_type_passenger_transport)));
		serviceTypeList.add(new ServiceTypeItem(1, getString(R.string.bill_service_type_goods_transport)));
		serviceTypeAdapter = new ArrayAdapter<ServiceTypeItem>(activity, R.layout.text_spinner_item, serviceTypeList);
		serviceTypeSpinner = v.findViewById(R.id.fragment_bill_service_type_spinner);
		serviceTypeSpinner.setAdapter(serviceTypeAdapter);

		deliveryTypeBtn = v.findViewById(R.id.fragment_bill_delivery_type_spinner_btn);
		deliveryTypeBtn.setOnClickListener(this::onDeliveryTypeClick);
		// The ids 0, 1 and 2 become bill.deliveryType. selectDelivery matches on these ids, and
		// validation stops requiring an email when id 1 is selected.
		ArrayList<DeliveryTypeItem> deliveryTypeList = new ArrayList<>();
		deliveryTypeList.add(new DeliveryTypeItem(0, getString(R.string.bill_delivery_type_electronic)));
		deliveryTypeList.add(new DeliveryTypeItem(1, getString(R.string.bill_delivery_type_post)));
		deliveryTypeList.add(new DeliveryTypeItem(2, getString(R.string.bill_delivery_type_electronic_and_post)));
		deliveryTypeAdapter = new ArrayAdapter<DeliveryTypeItem>(activity, R.layout.text_spinner_item, deliveryTypeList);
		deliveryTypeSpinner = v.findViewById(R.id.fragment_bill_delivery_type_spinner);
		deliveryTypeSpinner.setAdapter(deliveryTypeAdapter);

		addressFromTv = v.findViewById(R.id.fragment_bill_address_from_tv);
		addressFromContainer = v.findViewById(R.id.fragment_bill_address_from_tv_container);
		// The dialog opens with the current start address. A selection writes to the draft and to
		// the label at once, and cancelling leaves both unchanged.
		addressFromContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EnterDestinationAddressDialog dlg = new EnterDestinationAddressDialog(activity, bill.addressFrom);
				dlg.setListener(new EnterDestinationAddressDialog.AddressSelectListener() {
					@Override
					public void onAddressSelected(Address anAddress) {
						bill.addressFrom = anAddress;
						addressFromTv.setText(anAddress.toString());
					}

					@Override
					public void onCancel() {
						// DO NOTHING
					}
				});
				dlg.show();
			}
		});

		addressToTv = v.findViewById(R.id.fragment_bill_address_to_tv);
		addressToContainer = v.findViewById(R.id.fragment_bill_address_to_tv_container);
		// Same pattern as the start address, but for the destination, which restoreSavedBill may
		// also fill by geocoding.
		addressToContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EnterDestinationAddressDialog dlg = new EnterDestinationAddressDialog(activity, bill.addressTo);
				dlg.setListener(new EnterDestinationAddressDialog.AddressSelectListener() {
					@Override
					public void onAddressSelected(Address anAddress) {
						bill.addressTo = anAddress;
						addressToTv.setText(anAddress.toString());
					}

					@Override
					public void onCancel() {
						// DO NOTHING
					}
				});
				dlg.show();
			}
		});

		createButton = v.findViewById(R.id.create_btn);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndCreateBill();
			}
		});

		cancelBtn = (Button) v.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host.goBack();
			}
		});

		phoneFindButton = v.findViewById(R.id.fragment_bill_phone_number_find_button);
		phoneFindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A lookup by phone only. An empty NIP and zero ids mean no other criterion is
				// sent.
				lookupCustomerOnServer(phoneEt.getText().toString(), "", 0, 0);
			}
		});

		nipFindButton = v.findViewById(R.id.fragment_bill_nip_find_button);
		nipFindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A lookup by NIP only. If the server reply fails and carries this NIP with no
				// company id, the receiver retries through lookupCustomerByNip.
				lookupCustomerOnServer("", nipEt.getText().toString(), 0, 0);
			}
		});

		progressIv = (ImageView) v.findViewById(R.id.fragment_bill_progress_iv);
		progressView = v.findViewById(R.id.fragment_bill_progress);
		// Called only after formContainer, progressView and progressIv are bound, because
		// hideProgress uses all three. It makes sure the form starts visible.
		hideProgress();

		// These rows follow the preferences. Validation reads the same preferences instead of the
		// row visibility, except for the phone row.
		addressFromGroup.setVisibility(AppPreferences.isBillShowAddressFromInTerminal() ? View.VISIBLE : View.GONE);
		addressToGroup.setVisibility(AppPreferences.isBillShowAddressToInTerminal() ? View.VISIBLE : View.GONE);
		distanceGroup.setVisibility(AppPreferences.isBillShowDistanceInTerminal() ? View.VISIBLE : View.GONE);
		timeGroup.setVisibility(AppPreferences.isBillShowTimeInTerminal() ? View.VISIBLE : View.GONE);
		// The cashless and group-name rows stay hidden until a lookup returns bill data with a
		// non-zero company or group id.
		cashlessLayout.setVisibility(View.GONE);
        billGroupNameEt.setVisibility(View.GONE);
        billGroupNameGroup.setVisibility(View.GONE);
		return v;
	}

	/**
	 * Takes a snapshot of the invoice fields plus the current companyId and billGroupId.
	 * Validation and applyFormToBill both use it. Email, phone and delivery type are stored on the
	 * draft separately.
	 */
	private CustomerBillDataType collectBillData() {
		final CustomerBillDataType bd = new CustomerBillDataType();
		bd.nip = nipEt.getText().toString();
		bd.name = nameEt.getText().toString();
		bd.street = streetEt.getText().toString();
		bd.city = cityEt.getText().toString();
		bd.postCode = postCodeEt.getText().toString();
        bd.billGroupName = billGroupNameEt.getText().toString();
        bd.billCompanyId = companyId;
        bd.billGroupId = billGroupId;
		return bd;
	}

	/**
	 * A customer record with a non-zero id takes priority. Bill data is accepted only when its
	 * billCompanyId is non-zero. Anything else, including a successful reply with neither, shows
	 * the not-found dialog. The found message is reported through showErrorRes.
	 */
	private void onCustomerFound(boolean succeed, final CustomerType customer, final CustomerBillDataType customerBillDataType) {
		hideProgress();
		if (succeed && customer != null && customer.id != 0) {
			MyApplication.getInstance().showErrorRes(R.string.customer_bill_data_found);
			fillFromCustomer(customer);
			hideKeyboard();
		} else if (succeed && customerBillDataType != null && customerBillDataType.billCompanyId != 0) {
			MyApplication.getInstance().showErrorRes(R.string.customer_bill_data_found);
			fillFromBillData(customerBillDataType, true);
			hideKeyboard();
		} else {
			final MessageDialog d = new MessageDialog(activity, activity.getString(R.string.error), activity.getString(R.string.customer_bill_data_not_found));
			d.show();
		}
	}

	private void hideProgress() {
		formContainer.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
		progressIv.clearAnimation();
	}

	/**
	 * getView returns null once the view is destroyed, and in that case the keyboard is left
	 * alone.
	 */
	private void hideKeyboard() {
		View view = getView();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Positive button of the "now or collective" dialog, which marks the bill as individual.
	 */
	private void createIndividualBill(DialogInterface dlg, int which) {
		bill.partOfCollectiveInvoice = false;
		sendBill();
	}

	/**
	 * customerData was set by applyFormToBill just before this dialog was shown, and its nip comes
	 * from getText().toString(), so it is non-null here. An empty NIP blocks the collective
	 * invoice.
	 */
	private void createCollectiveBill(DialogInterface dlg, int which) {
		if (!bill.customerData.nip.isEmpty()) {
			bill.partOfCollectiveInvoice = true;
			sendBill();
		} else {
			final MessageDialog d = new MessageDialog(activity, activity.getString(R.string.error), activity.getString(R.string.collective_bill_only_if_nip_exists));
			d.show();
		}
	}

	/**
	 * Used only for cashless customers. Unlike createCollectiveBill, it marks the bill collective
	 * without checking the NIP.
	 */
	private void confirmCollectiveBill(DialogInterface dlg, int which) {
		bill.partOfCollectiveInvoice = true;
		sendBill();
	}

	// service type click handler
	private void onServiceTypeClick(View v) {
		serviceTypeSpinner.performClick();
	}

	// delivery type click handler
	private void onDeliveryTypeClick(View v) {
		deliveryTypeSpinner.performClick();
	}

	// dialog create bill handler
	private void onConfirmBill(DialogInterface dlg, int which) {
		applyFormToBill();
	}

	// dialog create bill handler for high price
	private void onConfirmBillHighPrice(DialogInterface dlg, int which) {
		applyFormToBill();
	}

	// dialog create bill handler for empty NIP
	private void onConfirmBillNoNip(DialogInterface dlg, int which) {
		applyFormToBill();
	}

	/**
	 * fillEmail is false for the local BillSource result, so an email the driver already typed is
	 * kept. Example: billCompanyId 5 with billGroupId 0 disables the form, shows the cashless row
	 * and hides the group row.
	 */
	private void fillFromBillData(CustomerBillDataType bd, boolean fillEmail) {
		nipEt.setText(bd.nip);
		nameEt.setText(bd.name);
		streetEt.setText(bd.street);
		cityEt.setText(bd.city);
		postCodeEt.setText(bd.postCode);
		if (fillEmail) {
			emailEt.setText(bd.email);
		}
		selectDelivery(bd.deliveryType);
		billGroupNameEt.setText(bd.billGroupName);
		billGroupNameEt.setVisibility(bd.billGroupId != 0 ? View.VISIBLE : View.GONE);
        billGroupNameGroup.setVisibility(bd.billGroupId != 0 ? View.VISIBLE : View.GONE);
		companyId = bd.billCompanyId;
		billGroupId = bd.billGroupId;
		setFormEnabled(companyId == 0);
		cashlessLayout.setVisibility(bd.billCompanyId != 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Resets companyId and billGroupId to 0, so a cashless result from an earlier lookup cannot
	 * carry over into a plain customer. The delivery type selection is left as it was.
	 */
	private void fillFromCustomer(CustomerType c) {
		emailEt.setText(c.email);
		nipEt.setText(c.nip);
		nameEt.setText(c.name);
		streetEt.setText(c.street);
		cityEt.setText(c.city);
		postCodeEt.setText(c.postCode);
		billGroupNameEt.setText("");
		billGroupNameEt.setVisibility(View.GONE);
        billGroupNameGroup.setVisibility(View.GONE);
        companyId = 0;
		billGroupId = 0;
		setFormEnabled(true);
		cashlessLayout.setVisibility(View.GONE);
	}

	/**
	 * If no item has the given id, the current selection stays unchanged.
	 */
	private void selectDelivery(int id) {
		for (int i = 0; i < deliveryTypeAdapter.getCount(); ++i) {
			if (deliveryTypeAdapter.getItem(i).getId() == id) {
				deliveryTypeSpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Commas become dots so either decimal separator is accepted, including the locale-formatted
	 * text updateOrderView wrote. Distance in kilometres is stored as metres: "2,5" gives 2500.
	 * Time in whole minutes is stored as seconds: "15" gives 900. "1.5" in the time field makes
	 * Integer.parseInt throw; the generic error is shown, nothing is sent, and fields assigned
	 * before the throw keep their new values.
	 */
	private void applyFormToBill() {
		try {
			ServiceTypeItem serviceType = (ServiceTypeItem) serviceTypeSpinner.getSelectedItem();
			DeliveryTypeItem deliveryType = (DeliveryTypeItem) deliveryTypeSpinner.getSelectedItem();
			String price = priceEt.getText().toString().replace(",", ".");
			String distance = distanceEt.getText().toString().replace(",", ".");
			String time = timeEt.getText().toString().replace(",", ".");
			String phone = phoneEt.getText().toString();
			String email = emailEt.getText().toString();
			bill.serviceType = serviceType.getId();
			bill.deliveryType = deliveryType.getId();
			bill.price = !TextUtils.isEmpty(price) ? Double.parseDouble(price) : 0d;
			bill.distance = !TextUtils.isEmpty(distance) ? (int) (Double.parseDouble(distance) * 1000d) : 0;
			bill.time = !TextUtils.isEmpty(time) ? 60 * Integer.parseInt(time) : 0;
			bill.phoneNumber = phone;
			bill.email = email;
			bill.customerData = collectBillData();
			chooseInvoiceType();
		} catch (Exception e) {
			MyApplication.getInstance().showErrorRes(R.string.unknown_error_please_try_again_later);
		}
	}

	/**
	 * Price, distance, time, addresses and service type stay editable in every case. The
	 * background colour is one of two colour resources, chosen by the flag.
	 */
	private void setFormEnabled(boolean enabled) {
		phoneEt.setEnabled(enabled);
		emailEt.setEnabled(enabled);
		nipEt.setEnabled(enabled);
		nameEt.setEnabled(enabled);
		streetEt.setEnabled(enabled);
		cityEt.setEnabled(enabled);
		postCodeEt.setEnabled(enabled);
        billGroupNameEt.setEnabled(enabled);
		deliveryTypeSpinner.setEnabled(enabled);
		deliveryTypeBtn.setEnabled(enabled);
		nipFindButton.setEnabled(enabled);
		phoneFindButton.setEnabled(enabled);

		int color = getContext().getResources().getColor(enabled ? R.color.h : R.color.k);

		phoneEt.setBackgroundColor(color);
		emailEt.setBackgroundColor(color);
		nipEt.setBackgroundColor(color);
		nameEt.setBackgroundColor(color);
		streetEt.setBackgroundColor(color);
		cityEt.setBackgroundColor(color);
		postCodeEt.setBackgroundColor(color);
        billGroupNameEt.setBackgroundColor(color);
	}

	/**
	 * Hides the form and shows the rotating progress image. hideProgress undoes this on every
	 * reply path.
	 */
	private void showProgress() {
		formContainer.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.progress_rotation);
		progressIv.startAnimation(animation);
	}

	@SuppressLint("DefaultLocale")
	private void restoreSavedBill() {
		// The draft comes from the shared TaxiState on every resume, so the draft reference is
		// replaced each time. With no stored draft, a fresh OrderDraft is created and the
		// system-order phone preference applies.
		bill = TaxiState.instance.getGeoArea();
		if (bill == null) {
			bill = new OrderDraft();
			phoneGroup.setVisibility(AppPreferences.isBillShowPhoneNumberForOrdersFromSystem() ? View.VISIBLE : View.GONE);
			updateOrderView();
		} else {
			// Drafts with source 1 get their destination from the reverse geocode before the view
			// is filled, and they use the street-order phone preference.
			if (bill.source == 1) {
				geocodeAddressTo();
				phoneGroup.setVisibility(AppPreferences.isBillShowPhoneNumberForOrdersFromStreet() ? View.VISIBLE : View.GONE);
			} else {
				phoneGroup.setVisibility(AppPreferences.isBillShowPhoneNumberForOrdersFromSystem() ? View.VISIBLE : View.GONE);
				updateOrderView();
			}
		}
	}

	/**
	 * Zero values are shown as empty fields. Distance is converted from metres to kilometres: 2500
	 * gives "2.50". Time uses integer division: 930 seconds gives "15". String.format uses the
	 * default locale here and may produce a comma, which applyFormToBill converts back to a dot.
	 */
	private void updateOrderView() {
		priceEt.setText(bill.price != 0d ? String.format("%.2f", bill.price) : "");
		distanceEt.setText(bill.distance != 0 ? String.format("%.2f", bill.distance / 1000d) : "");
		timeEt.setText(bill.time != 0 ? String.format("%d", bill.time / 60) : "");
		if (bill.addressFrom != null) {
			addressFromTv.setText(bill.addressFrom.toString());
		}
		if (bill.addressTo != null) {
			addressToTv.setText(bill.addressTo.toString());
		}
		// The phone and email fields are overwritten only when the draft value is non-empty, so
		// text already typed survives a resume with an empty draft value.
		if (!bill.phoneNumber.isEmpty()) {
			phoneEt.setText(bill.phoneNumber);
		}
		if (!bill.email.isEmpty()) {
			emailEt.setText(bill.email);
		}
		if (firstUpdate) {
			firstUpdate = false;
			// Only on the first update, extraInfo takes priority and triggers a lookup by company
			// and group ids. Otherwise a draft phone number triggers a lookup by phone.
			if (bill.extraInfo != null) {
				lookupCustomerOnServer("", "", bill.extraInfo.billCompanyId, bill.extraInfo.billGroupId);
			} else if (!bill.phoneNumber.isEmpty()) {
				lookupCustomerOnServer(bill.phoneNumber, "", 0, 0);
			}
		}
	}

	/**
	 * Every check runs and all messages are shown together in one dialog. Non-numeric price text
	 * leaves priceValue at 0, which reports price_empty.
	 */
	private void validateAndCreateBill() {
		final ArrayList<String> errors = new ArrayList<String>();
		final ServiceTypeItem serviceType = (ServiceTypeItem) serviceTypeSpinner.getSelectedItem();
		if (serviceType == null) {
			errors.add(getString(R.string.bill_service_type_must_be_selected));
		}
		final DeliveryTypeItem deliveryType = (DeliveryTypeItem) deliveryTypeSpinner.getSelectedItem();
		if (deliveryType == null) {
			errors.add(getString(R.string.bill_delivery_type_must_be_selected));
		}
		final String price = priceEt.getText().toString().replace(",", ".");
		double priceValue = 0d;
		try {
			priceValue = Double.parseDouble(price);
		} catch (NumberFormatException ignored) {
		}
		if (priceValue <= 0) {
			errors.add(getString(R.string.price_empty));
		}
		final TaxiState state = TaxiState.instance;
		final OrderType activeOrder = state.getActiveOrder();
		// A bill is refused while the active order has a QR code or a payment operation id above
		// zero.
		if ((activeOrder != null && !TextUtils.isEmpty(activeOrder.qrcode)) || state.getPaymentOperationId() > 0) {
			errors.add(getString(R.string.qrcode_is_invalid));
		}
		final String nip = nipEt.getText().toString();
		// The NIP checksum is checked only for non-cashless customers. An empty NIP passes here
		// and is handled later by a confirmation dialog.
		if (!TextUtils.isEmpty(nip) && !ChecksumValidator.isValidChecksum(nip) && companyId == 0) {
			errors.add(getString(R.string.nip_is_invalid));
		}
		final String phone = phoneEt.getText().toString();
		if (TextUtils.isEmpty(phone) && phoneGroup.getVisibility() == View.VISIBLE && AppPreferences.isBillPhoneNumberRequired()) {
			errors.add(getString(R.string.phone_number_empty));
		}
		final String email = emailEt.getText().toString();
		// Email becomes mandatory only when the phone is empty, the preference is on and delivery
		// is not id 1.
		if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(email) && AppPreferences.isBillEmailRequiredIfPhoneNumberEmpty() && deliveryType != null && deliveryType.getId() != 1) {
			errors.add(getString(R.string.email_empty));
		}
		if (!TextUtils.isEmpty(email) && !TerminalSettings.isValidEmail(email)) {
			errors.add(getString(R.string.email_is_not_valid));
		}
		final String from = bill.addressFrom != null ? bill.addressFrom.toString() : "";
		if (TextUtils.isEmpty(from) && AppPreferences.isBillShowAddressFromInTerminal()) {
			errors.add(getString(R.string.start_address_empty));
		}
		final CustomerBillDataType bd = collectBillData();
		if (TextUtils.isEmpty(bd.name)) {
			errors.add(getString(R.string.name_is_not_valid));
		}
		if (TextUtils.isEmpty(bd.street)) {
			errors.add(getString(R.string.street_is_not_valid));
		}
		if (TextUtils.isEmpty(bd.postCode)) {
			errors.add(getString(R.string.post_code_is_not_valid));
		}
		if (TextUtils.isEmpty(bd.city)) {
			errors.add(getString(R.string.city_is_not_valid));
		}
		if (errors.size() > 0) {
			final MessageDialog d = new MessageDialog(activity, activity.getString(R.string.error), NavigationHelper.joinWithSeparator("\n\n", errors));
			d.show();
		} else if (priceValue > 99) {
			if (nip.isEmpty()) {
				final MessageDialog d = new MessageDialog(activity, "", String.format(getString(R.string.bill_price_value_is_big_empty_nip), CurrencyFormat.formatMoney(priceValue)));
				d.setPositiveButton(R.string.yes, (dlg, which) -> onConfirmBill(dlg, which));
				d.setNegativeButton(R.string.no, (dlg, which) -> {});
				d.show();
			} else {
				final MessageDialog d = new MessageDialog(activity, "", String.format(getString(R.string.bill_price_value_is_big), CurrencyFormat.formatMoney(priceValue)));
				d.setPositiveButton(R.string.yes, (dlg, which) -> onConfirmBillHighPrice(dlg, which));
				d.setNegativeButton(R.string.no, (dlg, which) -> {});
				d.show();
			}
		} else if (nip.isEmpty()) {
			final MessageDialog d = new MessageDialog(activity, "", String.format(getString(R.string.nip_is_empty), CurrencyFormat.formatMoney(priceValue)));
			d.setPositiveButton(R.string.yes, (dlg, which) -> onConfirmBillNoNip(dlg, which));
			d.setNegativeButton(R.string.no, (dlg, which) -> {});
			d.show();
		} else {
			applyFormToBill();
		}
	}

	/**
	 * Cashless customers always end up with a collective invoice after OK. Otherwise the two
	 * preferences decide: both on asks the driver; only "now" sends an individual bill; only
	 * collective sends a collective bill without the NIP check; neither on shows a configuration
	 * error.
	 */
	private void chooseInvoiceType() {
		if (companyId != 0) {
			MessageDialog alert = new MessageDialog(activity, activity.getString(R.string.payment_cashless_title), activity.getString(R.string.bill_collective_invoice_for_casshless_payment));
			alert.setPositiveButton(R.string.ok, (dlg, which) -> confirmCollectiveBill(dlg, which));
			alert.setNegativeButton(R.string.cancel, (dlg, which) -> {});
			alert.show();
		} else {
			if (AppPreferences.isBillCollectiveEnabled() && AppPreferences.isBillNowEnabled()) {
				final MessageDialog alert = new MessageDialog(activity, "", activity.getString(R.string.bill_ask_if_collective_invoice));
				alert.setPositiveButton(R.string.now, (dlg, which) -> createIndividualBill(dlg, which));
				alert.setNegativeButton(R.string.connective_invoice, (dlg, which) -> createCollectiveBill(dlg, which));
				alert.setCancelButton(R.string.cancel, (dlg, which) -> {});
				alert.show();
			} else if (AppPreferences.isBillNowEnabled()) {
				bill.partOfCollectiveInvoice = false;
				sendBill();
			} else if (AppPreferences.isBillCollectiveEnabled()) {
				bill.partOfCollectiveInvoice = true;
				sendBill();
			} else {
				final MessageDialog d = new MessageDialog(activity, activity.getString(R.string.error), activity.getString(R.string.bill_create_error_wrong_configuration));
				d.show();
			}
		}
	}

	/**
	 * Same structure as lookupCustomerOnServer. Progress stays visible until the
	 * CREATE_BILL_RECEIVED broadcast reaches onBillCreated.
	 */
	private void sendBill() {
		showProgress();
		if (host == null) {
            MyApplication.getInstance().showErrorRes(R.string.unknown_error_please_try_again_later);
        } else {
			ConnectionCallbacks cb = host.getConnectionCallbacks();
			if (cb == null) {
                MyApplication.getInstance().showErrorRes(R.string.unknown_error_please_try_again_later);
            } else {
                cb.createBill(bill);
                return;
            }
        }
		hideProgress();
	}

	/**
	 * The success dialog cannot be cancelled, so the driver leaves only through OK, which calls
	 * goBack. Its text depends on the partOfCollectiveInvoice flag set just before sending. On
	 * failure, the message from the broadcast is shown as is.
	 */
	private void onBillCreated(boolean succeed, String message) {
		hideProgress();
		if (succeed) {
			final MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.success), activity.getString(bill.partOfCollectiveInvoice ? R.string.bill_collective_created : R.string.bill_created));
			dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					host.goBack();
				}
			});
			dialog.setCancelable(false);
			dialog.show();
		} else {
			final MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.error), message);
			dialog.show();
		}
	}

	/**
	 * Asynchronous lookup through the local BillSource. A null result means not found. Bill data
	 * found this way keeps the typed email.
	 */
	private void lookupCustomerByNip(String nip) {
		new BillLoadTask(customerApi, nip, new BillLoadTask.Listener() {

			@Override
			public void onStart() {
				showProgress();
			}

			@Override
			public void onResult(CustomerBillDataType billData) {
				hideProgress();
				if (billData == null) {
					final MessageDialog d = new MessageDialog(activity, activity.getString(R.string.error), activity.getString(R.string.customer_bill_data_not_found));
					d.show();
				} else {
					MyApplication.getInstance().showErrorRes(R.string.customer_bill_data_found);
					fillFromBillData(billData, false);
					hideKeyboard();
				}
			}
		}).execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Clearing the field also makes any late
		// onReceive call return early.
		getActivity().unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		receiver = new BillBroadcastReceiver();
		// One receiver instance is registered under three separate filters. RECEIVER_NOT_EXPORTED
		// restricts delivery to broadcasts from this app.
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.CREATE_BILL_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.GET_CUSTOMER_REPLY_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// Runs after registration, so replies to any lookup it starts already have a receiver.
		restoreSavedBill();
	}

	/**
	 * Sends each of the three registered actions to its handler. An intent without an action would
	 * make getAction().equals throw.
	 */
	private class BillBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (receiver == null) {
				return;
			}
			if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
				host.goBack();
			} else if (intent.getAction().equals("com.quanenor.CREATE_BILL_RECEIVED")) {
				onBillCreated(intent.getBooleanExtra("succeed", false), intent.getStringExtra("message"));
			} else if (intent.getAction().equals("com.quanenor.terminal.GET_CUSTOMER_REPLY_RECEIVED")) {
				boolean succeed = intent.getBooleanExtra("succeed", false);
				String byNip = intent.getStringExtra("byNip");
				int byBillCompanyId = intent.getIntExtra("byBillCompanyId", 0);
				// When a lookup by NIP alone fails on the server, the code retries through the
				// local BillSource with the NIP that was looked up. Any other failure goes
				// straight to onCustomerFound.
				if (!succeed && byNip != null && !byNip.isEmpty() && byBillCompanyId == 0) {
					lookupCustomerByNip(byNip);
				} else {
					onCustomerFound(
							succeed,
							(CustomerType) intent.getParcelableExtra("customer"),
							(CustomerBillDataType) intent.getParcelableExtra("customerBillData")
					);
				}
			}
		}
	}

	/**
	 * ArrayAdapter shows toString in the spinner rows, which is why it returns the label. The id
	 * is the value the bill carries.
	 */
	private static class ServiceTypeItem {

		private final int id;
		private final String label;

		public ServiceTypeItem(int id, String label) {
			this.id = id;
			this.label = label;
		}

		public int getId() {
			return this.id;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Same shape as ServiceTypeItem. selectDelivery and validation compare the id, and the label
	 * is only shown in the spinner.
	 */
	private static class DeliveryTypeItem {

		private final int id;
		private final String label;

		public DeliveryTypeItem(int id, String label) {
			this.id = id;
			this.label = label;
		}

		public int getId() {
			return this.id;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
