/*
 * Declares the calls the connection service offers to its bound clients. ConnectionServiceBinder
 * casts the binder from ConnectionService.LocalBinder to this type and hands it out through
 * getService. That returns null before onServiceConnected has run, and again after unbind or a
 * disconnect, so callers must check for null first. The methods fall into request calls, setters
 * that pass values in, event-style on-methods, and one query. Only isConnected returns a value;
 * every other method is void.
 */
package com.quanenor.terminal.service;

import com.quanenor.terminal.types.DriverInfo;
import com.quanenor.terminal.types.MyPreferenceType;
import com.quanenor.terminal.types.OrderAddressType;
import com.quanenor.terminal.types.OrderDraft;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.geocoder.model.Address;

import java.util.ArrayList;
import java.util.Date;

public interface ConnectionCallbacks {
	void showWait();

	void hideWait();

	/**
	 * Positional arguments: latitude comes before longitude, and zoneId is last. setOrderAddress
	 * likewise takes lat before lng.
	 */
	void setOrderFromStreet(int areaId, String address, boolean isPickupAddress, double latitude, double longitude, int zoneId);

	void showMessage(String s);

	void requestTermOrders();

	void confirmStillAtWork();

	void pauseTaximeterIfStopped();

	void onNewMessages();

	void setTextMessages(ArrayList<TextMessageType> m);

	void onSmsReceived(SmsMessageType sms);

	/**
	 * Start comes before end, here and in requestBillsHistory and setOrderTimeRange.
	 */
	void setTimeRange(Date start, Date end);

	void requestBillsHistory(Date start, Date end);

	void setOrderTimeRange(Date start, Date end);

	void setDistance(double distance);

	void setServerTime(long time);

	void createBill(OrderDraft order);

	void setTaxiId(int number);

	void assignToShift(long shiftId, boolean assign);

	void onTimeUpdate();

	void onOrderTime(long time, OrderIDType orderId, Date pickupDate);

	void setOrderAddress(String street, String houseNumber, String city, double lat, double lng, String comment, String phone);

	void onRoute(OrderAddressType pickup, OrderAddressType destination, int distance);

	/**
	 * setOrderPrice, setOrderPaymentMethod and setCarMileage all end with an int action.
	 * setCarMileage puts the mileage before the order id, while the other two lead with the id.
	 */
	void setOrderPrice(OrderIDType orderId, double priceBeforeDiscount, int action);

	void sendAudioIn(String audioId, int channel, int taxiId);

	void requestDashboard();

	void setPreferences(ArrayList<MyPreferenceType> pr);

	void requestTaxiPosition(int taxiId);

	void reportBadOrder();

	void setDiscountKey(OrderIDType orderId, String key, double discount);

	void reportNoCustomer();

	void setTravelTime(OrderIDType orderId, int minutes);

	void requestTaxiPositions();

	void requestAreaPause();

	void setOrderPaymentMethod(OrderIDType orderId, int method, int action);

	void setQuestionnaireResponse(int questionnaireId, int answer);

	void setOrderFlowStep(int step);

	void requestAreaInfo(int areaId);

	void setStandId(int standId);
	
	void setAreaId(int areaId);
	
	void setDriver(int driver);
	
	void requestShifts(int monthOffset);
	
	void cancelOrder(int reasonId);
	
	void onLoginResult(String field, String message, boolean success);
	
	void onOrderSelected(OrderIDType orderId);
	
	void reportWrongAddress();

	void requestLastOrders();

	void ringBell();

	void requestMyPreferences();

	void setDestinationAddress(Address address, int type);

	void onVia(OrderIDType id, ViaType item);

	void setTimeToFree(int minutes);

	/**
	 * onPassengerChange is overloaded with a form that takes only the order id. A call resolves by
	 * argument count, so leaving out the passenger silently selects the other method.
	 */
	void onPassengerChange(OrderIDType orderId, ViaPassengerType passenger);

	void onPassengerVia(OrderIDType orderId, ViaPassengerType passenger);

	/**
	 * result_date and end_date arrive as Strings, not Date values, and every argument is
	 * positional. Both are Strings, so swapping them still compiles.
	 */
	void onOrderUpdate(OrderIDType orderId, double distance, boolean pickup_date_changed, String result_date, String end_date, long idle_error_timeout);

	void requestTaxiBaseInfo(int taxiId);

	void setDestinationArea(int areaId);

	void requestStockOrders(int range);

	void setPanic(boolean enabled);

	void askForConfirmPrice(DriverInfo price);

	void onPickup(OrderIDType orderId);

	void requestQuestionnaires();

	void onPassengerChange(OrderIDType orderId);

	void takeOrderFromStock(OrderIDType orderId);
	
	void setTerminalState(int state);

	void onOrderChange(int i, OrderIDType orderId);
	
	void requestInstructions();

	void switchApplication();

	void requestOrder(OrderIDType orderId);

	void sendSms(String number, String body, boolean sendByPhone);

	boolean isConnected();

	/**
	 * Four flag and int arguments come before orderId and order. Three of them are booleans, so
	 * putting two booleans in each other's place still compiles.
	 */
	void onOrderDetails(boolean force_update, boolean force_call, int time_order_error, boolean order_time_error_notice, boolean is_from_upcoming, OrderIDType orderId, OrderType order);

	/**
	 * Takes reasonId first and then the order id, as cancelTermReservedOrder does. cancelOrder
	 * takes only the reason.
	 */
	void cancelReservedOrder(int reasonId, OrderIDType orderId);

	void clearOrders();

	void cancelTermReservedOrder(int reasonId, OrderIDType orderId);

	void requestBalance();

	/**
	 * phone and nip are both Strings and both ids are ints, so swapping either pair compiles
	 * without error.
	 */
	void requestCustomer(String phone, String nip, int billCompanyId, int billGroupId);

	void setCarMileage(int carMileageKm, OrderIDType orderId, int action);

	void disconnect();

	void requestAreas(); 
}
