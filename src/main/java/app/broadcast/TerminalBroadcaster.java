/*
 * Turns terminal events into Android broadcasts that stay inside the application. Each notify
 * method builds a fresh Intent with a fixed action string, copies its arguments into named extras
 * and hands it to one shared context. The constructor wraps the given Context so that each send
 * through that wrapper stamps the intent with the app's own package before the platform delivers
 * it. The class holds no state beyond that wrapper, so methods may be called in any order and any
 * number of times. Receivers register for the action strings and must read extras by the exact
 * keys written here. Several methods first read fields of their arguments, so a null argument
 * there throws before anything is sent.
 */
package app.broadcast;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.quanenor.terminal.database.Message;
import com.quanenor.terminal.types.AreaInfoType;
import com.quanenor.terminal.types.BillHistoryType;
import com.quanenor.terminal.types.BlockedTaxiType;
import com.quanenor.terminal.types.CustomerBillDataType;
import com.quanenor.terminal.types.CustomerType;
import com.quanenor.terminal.types.DriverStatementHistoryType;
import com.quanenor.terminal.types.InfoLogType;
import com.quanenor.terminal.types.MyPreferenceType;
import com.quanenor.terminal.types.OrderBillType;
import com.quanenor.terminal.types.OrderHistoryType;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderSummaryType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.QuestionnaireType;
import com.quanenor.terminal.types.TaxiBaseInfoType;
import com.quanenor.terminal.types.TaxiInfoType;
import com.quanenor.terminal.types.TaxiPositionType;
import com.quanenor.terminal.types.TaxiType;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.types.ViaPassengerType;

import app.connection.ConnectionState;
import app.network.message.TextMessage;

import java.util.ArrayList;
import java.util.Date;

/**
 * Nothing is queued or deduplicated: each call builds a new Intent and sends it at once, so
 * calling a method twice sends two broadcasts, and sendBroadcast returns without waiting for
 * receivers.
 */
public class TerminalBroadcaster {

	/**
	 * Set in the constructor to the package-restricting wrapper. Every method sends through this
	 * field, so a new method must use it too to keep that restriction.
	 */
	private Context context = null;

	/**
	 * Any Context works as the base, and the wrapper delegates everything to it except the one
	 * send method overridden below.
	 */
	public TerminalBroadcaster(Context context) {
		// Only the single-argument sendBroadcast is overridden. That is the overload every method
		// in this class calls, so each broadcast passes through the package stamp.
		this.context = new ContextWrapper(context) {
			@Override
			public void sendBroadcast(Intent intent) {
				// setPackage limits delivery to receivers in this application's package, even
				// though the actions are plain strings. It modifies the intent it is given, which
				// is one reason each method builds its own intent instead of reusing one.
				intent.setPackage(getPackageName());
				super.sendBroadcast(intent);
			}
		};
	}

	/**
	 * The area id goes under the key action and the found flag under succeed, not under keys named
	 * after the parameters. lat and lng are doubles, the same keys notifyPanicButtonAppealReceived
	 * uses.
	 */
	public void notifyDestinationAddressChanged(boolean changedFound, int selectedAreaID, double lat, double lng) {
		Intent intent = new Intent("com.quanenor.terminal.DESTINATION_ADDRESS_CHANGED");
		intent.putExtra("succeed", changedFound);
		intent.putExtra("action", selectedAreaID);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		context.sendBroadcast(intent);
	}

	/**
	 * A null file name is not rejected; it is stored as a null String extra, which receivers then
	 * see as absent.
	 */
	public void notifyPictureTaken(String fileName, boolean verification) {
		String logMessage = "pictureTaken fileName=" + fileName + " verification=" + verification;
		Intent intent = new Intent("com.quanenor.terminal.PICTURE_TAKEN");
		intent.putExtra("fileName", fileName);
		intent.putExtra("verification", verification);
		context.sendBroadcast(intent);
	}

	/**
	 * Carries only the zone number, under zone. notifyTaximeterRateIndexChanged sends a zone too,
	 * but under the different key zoneNumber.
	 */
	public void notifyTaximeterZoneChanged(int taximeterZone) {
		Intent intent = new Intent("com.quanenor.terminal.TAXIMETER_ZONE_CHANGED");
		intent.putExtra("zone", taximeterZone);
		context.sendBroadcast(intent);
	}

	/**
	 * Signal-only broadcast: receivers learn that the discount changed but get no data with it.
	 */
	public void notifyDiscountChanged() {
		Intent intent = new Intent("com.quanenor.terminal.DISCOUNT_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * The action string must be matched character for character, including the COMPLATE spelling.
	 * position is the int index of the selected entry.
	 */
	public void notifyPlacesItemSelected(int position) {
		Intent intent = new Intent("com.quanenor.terminal.PLACES_AUTO_COMPLATE_ITEM_SELECTED");
		intent.putExtra("position", position);
		context.sendBroadcast(intent);
	}

	/**
	 * Separate from TERM_ORDERS_IDS_CHANGED and TERM_ORDERS_SEEN. A receiver registered for one of
	 * these three actions does not get the other two.
	 */
	public void notifyTermOrdersChanged() {
		Intent intent = new Intent("com.quanenor.terminal.TERM_ORDERS_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * The action carries a DISPLAY_ prefix that the method name lacks, and the flag goes under
	 * basicVersionEnabled.
	 */
	public void notifyBasicVersionEnabledChange(boolean basicVersionEnabled) {
		String logMessage = "displayBasicVersionEnabledChange basicVersionEnabled=" + basicVersionEnabled;
		Intent intent = new Intent("com.quanenor.terminal.DISPLAY_BASIC_VERSION_ENABLED_CHANGE");
		intent.putExtra("basicVersionEnabled", basicVersionEnabled);
		context.sendBroadcast(intent);
	}

	/**
	 * Two queue positions go out in one broadcast: value under positionInQueue and value2 under
	 * positionInQueueByInAreaDateTime. For example, value 3 and value2 5 give extras 3 and 5 under
	 * those keys. Both are int, so swapped arguments are not caught by the compiler.
	 */
	public void notifyPositionInQueueChanged(int value, int value2) {
		String logMessage = "positionInQueueChanged " + value + "(" + value2 + ")";
		Intent intent = new Intent("com.quanenor.terminal.POSITION_IN_QUEUE_CHANGED");
		intent.putExtra("positionInQueue", value);
		intent.putExtra("positionInQueueByInAreaDateTime", value2);
		context.sendBroadcast(intent);
	}

	public void notifyTermOrdersIdsChanged() {
		Intent intent = new Intent("com.quanenor.terminal.TERM_ORDERS_IDS_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * The parameter named value is the area id and is sent under areaId.
	 */
	public void notifyDownloadNextAreaContour(int value) {
		String logMessage = "downloadNextAreaContour areaId=" + value;
		Intent intent = new Intent("com.quanenor.terminal.DOWNLOAD_NEXT_AREA_CONTOUR");
		intent.putExtra("areaId", value);
		context.sendBroadcast(intent);
	}

	/**
	 * The stand queue position has its own action and key, separate from the two positions sent by
	 * notifyPositionInQueueChanged.
	 */
	public void notifyPositionInStandQueueChanged(int value) {
		String logMessage = "positionInStandQueueChanged " + value;
		Intent intent = new Intent("com.quanenor.terminal.POSITION_IN_STAND_QUEUE_CHANGED");
		intent.putExtra("positionInStandQueue", value);
		context.sendBroadcast(intent);
	}

	public void notifyTermOrdersSeen() {
		Intent intent = new Intent("com.quanenor.terminal.TERM_ORDERS_SEEN");
		context.sendBroadcast(intent);
	}

	/**
	 * value.size() runs before the intent is built, so a null list throws NullPointerException and
	 * nothing is sent. An empty list is sent as an empty list.
	 */
	public void notifyDriverStatementsHistoryReceived(ArrayList<DriverStatementHistoryType> value) {
		String logMessage = "driverStatementsHistoryResponseReceived size=" + value.size();
		Intent intent = new Intent("com.quanenor.terminal.DRIVER_STATEMENTS_HISTORY_RESPONSE_RECEIVED");
		// putParcelableArrayListExtra only accepts this list because DriverStatementHistoryType is
		// Parcelable.
		intent.putParcelableArrayListExtra("driverStatements", value);
		context.sendBroadcast(intent);
	}

	/**
	 * This method does not touch the list first, so a null list is stored as a null extra instead
	 * of throwing.
	 */
	public void notifyQuestionnairesReceived(ArrayList<QuestionnaireType> questionnaires) {
		Intent intent = new Intent("com.quanenor.terminal.QUESTIONNAIRES_MESSAGES_RECEIVED");
		intent.putParcelableArrayListExtra("questionnaires", questionnaires);
		context.sendBroadcast(intent);
	}

	/**
	 * newState and prevState are both int and are the first and fifth arguments, so a swap at a
	 * call site compiles. prevState goes under previousState, and the booleans go under their own
	 * names.
	 */
	public void notifyTerminalStateChanged(int newState, boolean fromStreet, boolean orderFromStreetExist,
			int destinationAreaId, int prevState, boolean showMyOrder) {
		String logMessage = "terminalStateChanged " + newState;
		Intent intent = new Intent("com.quanenor.terminal.TERMINAL_STATE_CHANGED");
		intent.putExtra("state", newState);
		intent.putExtra("fromStreet", fromStreet);
		intent.putExtra("orderFromStreetExist", orderFromStreetExist);
		intent.putExtra("destinationAreaId", destinationAreaId);
		intent.putExtra("previousState", prevState);
		intent.putExtra("showMyOrder", showMyOrder);
		context.sendBroadcast(intent);
	}

	/**
	 * Signal with no extras, on its own action and separate from the other close actions below.
	 */
	public void notifyEmptyListCloseApplicationOnClick() {
		Intent intent = new Intent("com.quanenor.terminal.EMPTY_LIST_CLOSE_APPLICATION_ON_CLICK");
		context.sendBroadcast(intent);
	}

	/**
	 * Close requests come on several distinct actions with no extras: the rooted device one, the
	 * server one, the empty-list click, GPS and SMS permission. A receiver that closes the app
	 * must register for each action it handles.
	 */
	public void notifyRootedDeviceForceClose() {
		Intent intent = new Intent("com.quanenor.terminal.ROOTED_DEVICE_FORCE_CLOSE_APPLICATION");
		context.sendBroadcast(intent);
	}

	public void notifyServerForceCloseApplication() {
		Intent intent = new Intent("com.quanenor.terminal.SERVER_FORCE_CLOSE_APPLICATION");
		context.sendBroadcast(intent);
	}

	public void notifyViewPagerCenterCurrentFragment() {
		Intent intent = new Intent("com.quanenor.terminal.VIEW_PAGER_CENTER_CURRENT_FRAGMENT");
		context.sendBroadcast(intent);
	}

	/**
	 * duration is an int stored under time, while price and distance are doubles. Receivers must
	 * read time with getIntExtra, because a typed getter that meets a value of another type
	 * returns its default. notifyShowConfirmCodeDialog sends time as a long.
	 */
	public void notifyEstimatePriceReceived(boolean succeed, double price, double distance, int duration) {
		Intent intent = new Intent("com.quanenor.terminal.ESTIMATE_PRICE_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("price", price);
		intent.putExtra("distance", distance);
		intent.putExtra("time", duration);
		context.sendBroadcast(intent);
	}

	/**
	 * Forwards one log line under log. This class only broadcasts it and stores nothing.
	 */
	public void notifySendLog(String logEntry) {
		Intent intent = new Intent("com.quanenor.terminal.SEND_LOG");
		intent.putExtra("log", logEntry);
		context.sendBroadcast(intent);
	}

	public void notifyVoiceNotificationsInitCompleted() {
		Intent intent = new Intent("com.quanenor.terminal.VOICE_NOTIFICATIONS_INITIALIZATION_COMPLETED");
		context.sendBroadcast(intent);
	}

	/**
	 * The lookup criteria go back with the result: byPhoneNumber, byNip, byBillCompanyId and
	 * byBillGroupId, next to succeed, customer and customerBillData. The int parameters
	 * billCompanyId and billGroupId gain a by prefix in their keys.
	 */
	public void notifyCustomerReplyReceived(boolean succeed, String byPhoneNumber, String byNip, int billCompanyId, int billGroupId, CustomerType customer, CustomerBillDataType billData) {
		Intent intent = new Intent("com.quanenor.terminal.GET_CUSTOMER_REPLY_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("byPhoneNumber", byPhoneNumber);
		intent.putExtra("byNip", byNip);
		intent.putExtra("byBillCompanyId", billCompanyId);
		intent.putExtra("byBillGroupId", billGroupId);
		intent.putExtra("customer", customer);
		intent.putExtra("customerBillData", billData);
		context.sendBroadcast(intent);
	}

	/**
	 * sendByPhone is stored under sendByPhoneIfServerFailed, so the key and the parameter name
	 * differ.
	 */
	public void notifyServerSendSms(String number, String body, boolean sendByPhone) {
		Intent intent = new Intent("com.quanenor.terminal.SERVER_SEND_SMS");
		intent.putExtra("number", number);
		intent.putExtra("body", body);
		intent.putExtra("sendByPhoneIfServerFailed", sendByPhone);
		context.sendBroadcast(intent);
	}

	public void notifyVoucherPaymentPaymentResponseChanged() {
		Intent intent = new Intent("com.quanenor.terminal.VOUCHER_PAYMENT_PAYMENT_RESPONSE_CHANGE");
		context.sendBroadcast(intent);
	}

	/**
	 * Order, summary and bill go as three separate extras. A null argument is stored as a null
	 * extra, so receivers must handle any one of them being absent.
	 */
	public void notifyOrderReplyReceived(OrderType order, OrderSummaryType orderSummary, OrderBillType orderBill) {
		Intent intent = new Intent("com.quanenor.terminal.GET_ORDER_REPLY_RECEIVED");
		intent.putExtra("order", order);
		intent.putExtra("orderSummary", orderSummary);
		intent.putExtra("orderBill", orderBill);
		context.sendBroadcast(intent);
	}

	/**
	 * Unlike notifyAreaInfoChanged, which sends no data, this method carries the area info object
	 * itself under areaInfo.
	 */
	public void notifyAreaInfoForSimpleFragmentChanged(AreaInfoType areaInfoForSimple) {
		Intent intent = new Intent("com.quanenor.terminal.AREA_INFO_FOR_SIMPLE_FRAGMENT_CHANGED");
		intent.putExtra("areaInfo", areaInfoForSimple);
		context.sendBroadcast(intent);
	}

	public void notifyVoucherPaymentVerificationResponseChanged() {
		Intent intent = new Intent("com.quanenor.terminal.VOUCHER_PAYMENT_VERIFICATION_RESPONSE_CHANGE");
		context.sendBroadcast(intent);
	}

	public void notifyShiftsReplyReceived() {
		Intent intent = new Intent("com.quanenor.terminal.GET_SHIFTS_REPLY_RECEIVED");
		context.sendBroadcast(intent);
	}

	/**
	 * action is an int code forwarded unchanged; nothing here interprets it. response carries the
	 * text that came with the reply.
	 */
	public void notifySetCarMileageReplyReceived(boolean succeed, int action, String response) {
		String logMessage = "setCarMileageReplayReceived succeed=" + succeed + " action=" + action;
		Intent intent = new Intent("com.quanenor.terminal.SET_CAR_MILEAGE_REPLY_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("action", action);
		intent.putExtra("response", response);
		context.sendBroadcast(intent);
	}

	public void notifyWhenEndReceived() {
		Intent intent = new Intent("com.quanenor.terminal.WHEN_END_RECEIVED");
		context.sendBroadcast(intent);
	}

	/**
	 * balance is sent whatever succeed is, and priorityName goes under taxiPriorityName.
	 */
	public void notifyTaxiBalanceReceived(boolean succeed, double balance, String priorityName) {
		Intent intent = new Intent("com.quanenor.terminal.GET_TAXI_BALANCE_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("balance", balance);
		intent.putExtra("taxiPriorityName", priorityName);
		context.sendBroadcast(intent);
	}

	/**
	 * The fragment identifier goes under the key tag.
	 */
	public void notifyCurrentFragmentSet(String value) {
		String logMessage = "setCurrentFragment " + value;
		Intent intent = new Intent("com.quanenor.terminal.SET_CURRENT_FRAGMENT");
		intent.putExtra("tag", value);
		context.sendBroadcast(intent);
	}

	public void notifyWhenPickupReceived() {
		Intent intent = new Intent("com.quanenor.terminal.WHEN_PICKUP_RECEIVED");
		context.sendBroadcast(intent);
	}

	/**
	 * taxiPosition.index is read before anything is sent, so a null position throws
	 * NullPointerException and no broadcast is made.
	 */
	public void notifyTaxiPositionReceived(TaxiPositionType taxiPosition) {
		String logMessage = "getTaxiPositionReceived taxiId=" + taxiPosition.index;
		Intent intent = new Intent("com.quanenor.terminal.TAXI_POSITION_RECEIVED");
		intent.putExtra("position", taxiPosition);
		context.sendBroadcast(intent);
	}

	/**
	 * The action string contains REPLAY rather than REPLY, and receivers must match it exactly.
	 */
	public void notifyCustomerInCarReplyReceived() {
		Intent intent = new Intent("com.quanenor.terminal.CUSTOMER_IN_CAR_REPLAY_RECEIVED");
		context.sendBroadcast(intent);
	}

	/**
	 * No data is attached. The single-position method above carries the position object instead.
	 */
	public void notifyTaxiPositionsReceived() {
		Intent intent = new Intent("com.quanenor.terminal.TAXI_POSITIONS_RECEIVED");
		context.sendBroadcast(intent);
	}

	public void notifySetDiscountKeyReplyReceived(boolean succeed, String message) {
		Intent intent = new Intent("com.quanenor.terminal.SET_DISCOUNT_KEY_REPLY_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * Separate from GPS_FORCE_CLOSE_APPLICATION. This action carries no extras.
	 */
	public void notifyGpsAllowMockLocation() {
		Intent intent = new Intent("com.quanenor.terminal.GPS_ALLOW_MOCK_LOCATION");
		context.sendBroadcast(intent);
	}

	/**
	 * action is an int passed through unchanged next to the success flag. The same pair appears in
	 * the payment-method reply below.
	 */
	public void notifySetOrderFromStreetReplyReceived(boolean succeed, int action) {
		Intent intent = new Intent("com.quanenor.terminal.SET_ORDER_FROM_STREET_REPLY_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("action", action);
		context.sendBroadcast(intent);
	}

	public void notifyGpsForceCloseApplication() {
		Intent intent = new Intent("com.quanenor.terminal.GPS_FORCE_CLOSE_APPLICATION");
		context.sendBroadcast(intent);
	}

	public void notifySendSmsPermissionForceCloseApplication() {
		Intent intent = new Intent("com.quanenor.terminal.SEND_SMS_PERMISSION_FORCE_CLOSE_APPLICATION");
		context.sendBroadcast(intent);
	}

	/**
	 * Same succeed and action keys as the street-order reply, but on a different action, so
	 * receivers tell them apart only by action.
	 */
	public void notifySetOrderPaymentMethodReplyReceived(boolean succeed, int action) {
		String logMessage = "setOrderPaymentMethodReplayReceived succeed=" + succeed + " action=" + action;
		Intent intent = new Intent("com.quanenor.terminal.SET_ORDER_PAYMENT_METHOD_REPLY_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("action", action);
		context.sendBroadcast(intent);
	}

	public void notifyGpsLocationChanged() {
		Intent intent = new Intent("com.quanenor.terminal.GPS_LOCATION_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * orderId is an OrderIDType stored under orderId. notifyTermSelected uses the same key for a
	 * plain long, so the getter a receiver needs depends on which action it received.
	 */
	public void notifyOrderPriceSetReplyReceived(boolean succeed, int action, OrderIDType orderId) {
		String logMessage = "setOrderPriceSetReplayReceived succeed=" + succeed + " action=" + action;
		Intent intent = new Intent("com.quanenor.terminal.ORDER_PRICE_SET_REPLY_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("action", action);
		intent.putExtra("orderId", orderId);
		context.sendBroadcast(intent);
	}

	/**
	 * The flag is stored under isGpsFix, not gpsFix.
	 */
	public void notifyGpsStatusChanged(boolean gpsFix) {
		String logMessage = "gpsStatusChanged " + gpsFix;
		Intent intent = new Intent("com.quanenor.terminal.GPS_STATUS_CHANGED");
		intent.putExtra("isGpsFix", gpsFix);
		context.sendBroadcast(intent);
	}

	/**
	 * The parameter result is stored under succeed, the key the other reply broadcasts use.
	 */
	public void notifySetQuestionnaireResponseReceived(boolean result) {
		Intent intent = new Intent("com.quanenor.terminal.SET_QUESTIONNAIRE_RESPONSE_RECEIVED");
		intent.putExtra("succeed", result);
		context.sendBroadcast(intent);
	}

	public void notifyHistoryChanged() {
		Intent intent = new Intent("com.quanenor.terminal.HISTORY_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * This action string lacks the terminal segment most actions here have, so receivers must
	 * register that exact string. executionTime is flattened to epoch milliseconds: a Date 1500 ms
	 * after the epoch arrives as the long 1500 under date, and new Date(long) rebuilds it. A null
	 * Date throws at getTime() before sending.
	 */
	public void notifySetTravelTimeReplyReceived(boolean accepted, Date executionTime) {
		String logMessage = "setSetTravelTimeReplyReceived accepted=" + accepted;
		Intent intent = new Intent("com.quanenor.SET_TRAVEL_TIME_REPLY_RECEIVED");
		intent.putExtra("accepted", accepted);
		intent.putExtra("date", executionTime.getTime());
		context.sendBroadcast(intent);
	}

	/**
	 * Sends the OrderIDType object itself under orderId, the same key and type as
	 * notifyOrderPriceSetReplyReceived.
	 */
	public void notifyHistorySelected(OrderIDType orderId) {
		String logMessage = "historySelected Id=" + orderId;
		Intent intent = new Intent("com.quanenor.terminal.HISTORY_SELECTED");
		intent.putExtra("orderId", orderId);
		context.sendBroadcast(intent);
	}

	/**
	 * Carries the same four extras as notifyOrderTermReservationAccepted under a different action,
	 * so a receiver registered for one does not get the other.
	 */
	public void notifyShowNewOrderReservationAcceptedDialog(OrderType order, boolean accepted, boolean forced, String reason) {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_NEW_ORDER_RESERVATION_ACCEPTED_DIALOG");
		intent.putExtra("order", order);
		intent.putExtra("accepted", accepted);
		intent.putExtra("forced", forced);
		intent.putExtra("reason", reason);
		context.sendBroadcast(intent);
	}

	public void notifyInfoLogSelected(InfoLogType infoLog) {
		Intent intent = new Intent("com.quanenor.terminal.INFO_LOG_SELECTED");
		intent.putExtra("infoLog", infoLog);
		context.sendBroadcast(intent);
	}

	/**
	 * Same conversion as the travel-time reply: accTime becomes a long under date, and a null
	 * accTime throws at getTime(). This action also lacks the terminal segment.
	 */
	public void notifySetTimeToFreeReplyReceived(boolean accepted, Date accTime) {
		String logMessage = "setTimeToFreeReceivedReply accepted=" + accepted;
		Intent intent = new Intent("com.quanenor.SET_TIME_TO_FREE_REPLY_RECEIVED");
		intent.putExtra("accepted", accepted);
		intent.putExtra("date", accTime.getTime());
		context.sendBroadcast(intent);
	}

	/**
	 * The restart flag travels under serverRestarted.
	 */
	public void notifyInitializationCompleted(boolean isServerRestarted) {
		Intent intent = new Intent("com.quanenor.terminal.INITIALIZATION_COMPLETED");
		intent.putExtra("serverRestarted", isServerRestarted);
		context.sendBroadcast(intent);
	}

	public void notifyShiftsChanged() {
		Intent intent = new Intent("com.quanenor.terminal.SHIFTS_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * The text messages go under instructions. TextMessageType being Parcelable is what lets
	 * putParcelableArrayListExtra accept the list.
	 */
	public void notifyInstructionMessagesReceived(ArrayList<TextMessageType> textMessages) {
		Intent intent = new Intent("com.quanenor.terminal.INSTRUCTION_MESSAGES_RECEIVED");
		intent.putParcelableArrayListExtra("instructions", textMessages);
		context.sendBroadcast(intent);
	}

	/**
	 * Same keys and types as notifyConfirmCodeReceived but a different action. Here time is a
	 * long, unlike the int time of the price estimate.
	 */
	public void notifyShowConfirmCodeDialog(ViaPassengerType viaPassenger, double distance, long time) {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_CONFIRM_CODE_DIALOG");
		intent.putExtra("viaPassenger", viaPassenger);
		intent.putExtra("distance", distance);
		intent.putExtra("time", time);
		context.sendBroadcast(intent);
	}

	/**
	 * value.messageId is read before anything is sent, so a null message throws and nothing is
	 * broadcast.
	 */
	public void notifyInstructionSelected(TextMessageType value) {
		String logMessage = "instructionSelected Id=" + value.messageId;
		Intent intent = new Intent("com.quanenor.terminal.INSTRUCTION_SELECTED");
		intent.putExtra("message", value);
		context.sendBroadcast(intent);
	}

	/**
	 * messageIcon is stored under type, not icon.
	 */
	public void notifyShowMessageBox(String message, int messageIcon) {
		String logMessage = "showMessageBox message=" + message;
		Intent intent = new Intent("com.quanenor.terminal.SHOW_MESSAGE_BOX");
		intent.putExtra("message", message);
		intent.putExtra("type", messageIcon);
		context.sendBroadcast(intent);
	}

	/**
	 * The version bounds go under minVersion and maxVersion as ints.
	 */
	public void notifyInvalidApiVersion(int min, int max) {
		Intent intent = new Intent("com.quanenor.terminal.INVALID_API_VERSION");
		intent.putExtra("minVersion", min);
		intent.putExtra("maxVersion", max);
		context.sendBroadcast(intent);
	}

	public void notifyShowNewOrderReceivedDialog() {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_NEW_ORDER_RECEIVED_DIALOG");
		context.sendBroadcast(intent);
	}

	public void notifyInvalidLicenseNumber() {
		Intent intent = new Intent("com.quanenor.terminal.INVALID_LICENSE_NUMBER");
		context.sendBroadcast(intent);
	}

	public void notifyShowNewOrderReservationReceivedDialog() {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_NEW_ORDER_RESERVATION_RECEIVED_DIALOG");
		context.sendBroadcast(intent);
	}

	public void notifyLastOrdersReplyReceived() {
		Intent intent = new Intent("com.quanenor.terminal.LAST_ORDERS_REPLY_RECEIVED");
		context.sendBroadcast(intent);
	}

	/**
	 * The three dialog actions for new order, reservation and term reservation each differ from
	 * the matching NEW_ORDER received actions below, so a dialog trigger and a received event
	 * never share a receiver registration.
	 */
	public void notifyShowNewOrderTermReservationReceivedDialog() {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_NEW_ORDER_TERM_RESERVATION_RECEIVED_DIALOG");
		context.sendBroadcast(intent);
	}

	/**
	 * Key spelling must be matched exactly. areaID, destinationAreaID and areaIDByGps end in ID,
	 * the boolean keys use Id, and areaIdChangedManually is stored as areaIdChangedManualy.
	 * areaIdByGps is the third of three ints in a row, so a swap at a call site compiles.
	 */
	public void notifyAreaIdChanged(int areaId, int destinationAreaId, int areaIdByGps, boolean destinationAreaIdChange, boolean areaIdChangedManually,
			boolean areaIdChangedSucceed, String response) {
		String logMessage = "areaIdChanged " + areaId + "(" + destinationAreaId + ")";
		Intent intent = new Intent("com.quanenor.terminal.AREA_ID_CHANGED");
		intent.putExtra("areaID", areaId);
		intent.putExtra("destinationAreaID", destinationAreaId);
		intent.putExtra("destinationAreaIdChange", destinationAreaIdChange);
		intent.putExtra("areaIdChangedManualy", areaIdChangedManually);
		intent.putExtra("areaIdChangedSucceed", areaIdChangedSucceed);
		intent.putExtra("areaIDByGps", areaIdByGps);
		intent.putExtra("response", response);
		context.sendBroadcast(intent);
	}

	/**
	 * The thread id goes under threadName.
	 */
	public void notifyMessageThreadChanged(String messageThreadId) {
		String logMessage = "messageThreadChanged " + messageThreadId;
		Intent intent = new Intent("com.quanenor.terminal.MESSAGE_THREAD_CHANGED");
		intent.putExtra("threadName", messageThreadId);
		context.sendBroadcast(intent);
	}

	public void notifyShowOrderDataModifiedDialog() {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_ORDER_DATA_MODIFIED_DIALOG");
		context.sendBroadcast(intent);
	}

	public void notifyAreaInfoChanged() {
		Intent intent = new Intent("com.quanenor.terminal.AREA_INFO_CHANGED");
		context.sendBroadcast(intent);
	}

	public void notifyMessagesRead() {
		Intent intent = new Intent("com.quanenor.terminal.MESSAGES_READ");
		context.sendBroadcast(intent);
	}

	/**
	 * showConnectionInfo is sent whatever show is, so it is present even when show is false.
	 */
	public void notifyShowProgressDialogConnecting(boolean show, boolean showConnectionInfo) {
		String logMessage = "showProgressDialogConnecting show=" + show;
		Intent intent = new Intent("com.quanenor.terminal.SHOW_PROGRESS_DIALOG_CONNECTING");
		intent.putExtra("show", show);
		intent.putExtra("showConnectionInfo", showConnectionInfo);
		context.sendBroadcast(intent);
	}

	public void notifyAreaPauseReceived(String areaPauseMessage) {
		Intent intent = new Intent("com.quanenor.terminal.AREA_PAUSE_RECEIVED");
		intent.putExtra("message", areaPauseMessage);
		context.sendBroadcast(intent);
	}

	/**
	 * The list goes under myPreferencesList. The save result comes back on a separate action
	 * through notifyMyPreferencesSaved.
	 */
	public void notifyMyPreferencesListReceived(ArrayList<MyPreferenceType> myPreferenceList) {
		Intent intent = new Intent("com.quanenor.terminal.MY_PREFERENCES_LIST_RECEIVED");
		intent.putParcelableArrayListExtra("myPreferencesList", myPreferenceList);
		context.sendBroadcast(intent);
	}

	public void notifyShowProgressDialogGeocoding(boolean show) {
		String logMessage = "showProgressDialogGeocoding show=" + show;
		Intent intent = new Intent("com.quanenor.terminal.SHOW_PROGRESS_DIALOG_GEOCODING");
		intent.putExtra("show", show);
		context.sendBroadcast(intent);
	}

	/**
	 * Uses the same areaID key spelling as notifyAreaIdChanged.
	 */
	public void notifyAreaSelected(int areaId) {
		Intent intent = new Intent("com.quanenor.terminal.AREA_SELECTED");
		intent.putExtra("areaID", areaId);
		context.sendBroadcast(intent);
	}

	public void notifyMyPreferencesSaved(boolean succeed) {
		// This action lacks the terminal segment most actions here carry.
		Intent intent = new Intent("com.quanenor.MY_PREFERENCES_SAVED");
		intent.putExtra("succeed", succeed);
		context.sendBroadcast(intent);
	}

	public void notifyShowSetOrderPrice() {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_SET_ORDER_PRICE");
		context.sendBroadcast(intent);
	}

	public void notifyAreaShortInfoChanged() {
		Intent intent = new Intent("com.quanenor.terminal.AREA_SHORT_INFO_CHANGED");
		context.sendBroadcast(intent);
	}

	public void notifyNewInfoLogReceived() {
		Intent intent = new Intent("com.quanenor.terminal.NEW_INFO_LOG_RECEIVED");
		context.sendBroadcast(intent);
	}

	public void notifyShowSetOrderPriceDialog() {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_SET_ORDER_PRICE_DIALOG");
		context.sendBroadcast(intent);
	}

	public void notifyAreasSummaryChanged() {
		Intent intent = new Intent("com.quanenor.terminal.AREAS_SUMMARY_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * newMessages.size() runs before the intent is built, so a null list throws and nothing is
	 * sent. Message must be Parcelable for putParcelableArrayListExtra to accept the list.
	 */
	public void notifyNewMessagesReceived(ArrayList<Message> newMessages) {
		String logMessage = "newMessagesReceived size=" + newMessages.size();
		Intent intent = new Intent("com.quanenor.terminal.NEW_MESSAGES_RECEIVED");
		intent.putParcelableArrayListExtra("messages", newMessages);
		context.sendBroadcast(intent);
	}

	/**
	 * standId goes under standID, the key notifyStandIdChanged also uses, and login goes under
	 * login.
	 */
	public void notifyShowStandIdChangedQuestion(int standId, boolean login) {
		String logMessage = "showStandIDChangedQuestion " + standId + "login" + login;
		Intent intent = new Intent("com.quanenor.terminal.SHOW_STAND_ID_CHANGED_QUESTION");
		intent.putExtra("standID", standId);
		intent.putExtra("login", login);
		context.sendBroadcast(intent);
	}

	/**
	 * The action begins with VOUCHER_ and contains REPLAY, though the method name has neither.
	 * Receivers must use the action string as written.
	 */
	public void notifyAskForConfirmPriceReplyReceived(boolean accepted, String response) {
		String logMessage = "askForConfirmPriceReplyReceived accepted=" + accepted + " response=" + response;
		Intent intent = new Intent("com.quanenor.terminal.VOUCHER_ASK_FOR_CONFIRM_PRICE_REPLAY_RECEIVED");
		intent.putExtra("accepted", accepted);
		intent.putExtra("response", response);
		context.sendBroadcast(intent);
	}

	public void notifyNewMessagesSent() {
		Intent intent = new Intent("com.quanenor.terminal.NEW_MESSAGES_SENT");
		context.sendBroadcast(intent);
	}

	public void notifyShowStillAtWorkDialog() {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_STILL_AT_WORK_DIALOG");
		context.sendBroadcast(intent);
	}

	/**
	 * The note text is stored under msg.
	 */
	public void notifyAssignToShiftReplyReceived(boolean succeed, String note) {
		Intent intent = new Intent("com.quanenor.terminal.ASSIGN_TO_SHIFT_REPLY_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("msg", note);
		context.sendBroadcast(intent);
	}

	public void notifyNewOrderReceived() {
		Intent intent = new Intent("com.quanenor.terminal.NEW_ORDER_RECEIVED");
		context.sendBroadcast(intent);
	}

	public void notifyShowTooSlowAlert(String slowMessage) {
		String logMessage = "showTooSlowAlert message=" + slowMessage;
		Intent intent = new Intent("com.quanenor.terminal.SHOW_TOO_SLOW_ALERT");
		intent.putExtra("message", slowMessage);
		context.sendBroadcast(intent);
	}

	/**
	 * The order id here is a primitive long, so receivers read it with getLongExtra. Reading it as
	 * an int returns the default value.
	 */
	public void notifyTermSelected(long orderId) {
		Intent intent = new Intent("com.quanenor.terminal.TERM_SELECTED");
		intent.putExtra("orderId", orderId);
		context.sendBroadcast(intent);
	}

	public void notifyBackButtonPressed() {
		Intent intent = new Intent("com.quanenor.terminal.BACK_BUTTON_PRESSED");
		context.sendBroadcast(intent);
	}

	public void notifyNewOrderReservationReceived() {
		Intent intent = new Intent("com.quanenor.terminal.NEW_ORDER_RESERVATION_RECEIVED");
		context.sendBroadcast(intent);
	}

	public void notifyShowWhenEndDialog() {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_WHEN_END_DIALOG");
		context.sendBroadcast(intent);
	}

	public void notifyBellReplyReceived(String message) {
		Intent intent = new Intent("com.quanenor.terminal.BELL_REPLY_RECEIVED");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	public void notifyNewOrderTermReservationReceived() {
		Intent intent = new Intent("com.quanenor.terminal.NEW_ORDER_TERM_RESERVATION_RECEIVED");
		context.sendBroadcast(intent);
	}

	public void notifyShowWhenPickupDialog() {
		Intent intent = new Intent("com.quanenor.terminal.SHOW_WHEN_PICKUP_DIALOG");
		context.sendBroadcast(intent);
	}

	/**
	 * billHistory.size() runs before anything is sent, so a null list throws. The items go under
	 * bills.
	 */
	public void notifyBillsHistoryResponseReceived(ArrayList<BillHistoryType> billHistory) {
		String logMessage = "billsHistoryResponseReceived size=" + billHistory.size();
		Intent intent = new Intent("com.quanenor.terminal.BILLS_HISTORY_RESPONSE_RECEIVED");
		intent.putParcelableArrayListExtra("bills", billHistory);
		context.sendBroadcast(intent);
	}

	/**
	 * The list is read before sending, so a null list throws. The orders go under orders, the key
	 * the order-history broadcast also uses, but on a different action and with OrderHistoryType
	 * items.
	 */
	public void notifyNewOrdersOnStock(ArrayList<OrderType> newOrdersOnStock) {
		String logMessage = "newOrdersOnStock size=" + newOrdersOnStock.size();
		Intent intent = new Intent("com.quanenor.terminal.NEW_ORDERS_ON_STOCK");
		intent.putParcelableArrayListExtra("orders", newOrdersOnStock);
		context.sendBroadcast(intent);
	}

	public void notifyStandIdChanged(int standId) {
		String logMessage = "standIDChanged " + standId;
		Intent intent = new Intent("com.quanenor.terminal.STAND_ID_CHANGED");
		intent.putExtra("standID", standId);
		context.sendBroadcast(intent);
	}

	/**
	 * succeed and the list travel together. The list is sent as given whatever succeed is.
	 */
	public void notifyBlockedTaxiListReceived(boolean succeed, ArrayList<BlockedTaxiType> blockedTaxiList) {
		Intent intent = new Intent("com.quanenor.terminal.BLOCKED_TAXI_LIST_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putParcelableArrayListExtra("blockedTaxiList", blockedTaxiList);
		context.sendBroadcast(intent);
	}

	public void notifyNewOrdersOnStockIndicatorStateChanged() {
		Intent intent = new Intent("com.quanenor.terminal.NEW_ORDERS_ON_STOCK_INDICATOR_STATE_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * timeout is an int passed through unchanged under timeout.
	 */
	public void notifyStillAtWorkReceived(int timeout) {
		Intent intent = new Intent("com.quanenor.terminal.STILL_AT_WORK_RECEIVED");
		intent.putExtra("timeout", timeout);
		context.sendBroadcast(intent);
	}

	/**
	 * state is an int sent with the accept flag and the response text.
	 */
	public void notifyCancelOrderReplyReceived(boolean accepted, int state, String response) {
		String logMessage = "cancelOrderReplayReceived accepted=" + accepted + " state=" + state + " response=" + response;
		Intent intent = new Intent("com.quanenor.terminal.CANCEL_ORDER_REPLY_RECEIVED");
		intent.putExtra("accepted", accepted);
		intent.putExtra("state", state);
		intent.putExtra("response", response);
		context.sendBroadcast(intent);
	}

	public void notifyNotificationDashboardSelected() {
		Intent intent = new Intent("com.quanenor.terminal.NOTIFICATION_DASHBOARD_SELECTED");
		context.sendBroadcast(intent);
	}

	public void notifyOrderDataModifiedStopSound() {
		Intent intent = new Intent("com.quanenor.terminal.ORDER_DATA_MODIFIED_STOP_SOUND");
		context.sendBroadcast(intent);
	}

	/**
	 * Same accepted and response pair as the other cancel and close replies, each on its own
	 * action.
	 */
	public void notifyCancelOrderReservationReplyReceived(boolean accepted, String response) {
		String logMessage = "cancelOrderReservationReplayReceived accepted=" + accepted;
		Intent intent = new Intent("com.quanenor.terminal.CANCEL_ORDER_RESERVATION_REPLY_RECEIVED");
		intent.putExtra("accepted", accepted);
		intent.putExtra("response", response);
		context.sendBroadcast(intent);
	}

	public void notifyNotificationMessageThreadIdSelected() {
		Intent intent = new Intent("com.quanenor.terminal.NOTIFICATION_MESSAGE_THREAD_ID_SELECTED");
		context.sendBroadcast(intent);
	}

	/**
	 * Sends exactly the same action and resultCode key as the method further below that also
	 * reports a payment result code, so receivers cannot tell which of the two methods sent a
	 * given broadcast.
	 */
	public void notifySumupPaymentResultCodeReceived(int resultCode) {
		Intent intent = new Intent("com.quanenor.terminal.SUMUP_PAYMENT_RESULT_CODE_RECEIVED");
		intent.putExtra("resultCode", resultCode);
		context.sendBroadcast(intent);
	}

	/**
	 * Term-reservation cancel replies use their own action, separate from the plain reservation
	 * cancel reply.
	 */
	public void notifyCancelOrderTermReservationReplyReceived(boolean accepted, String response) {
		String logMessage = "cancelOrderTermReservationReplayReceived accepted=" + accepted;
		Intent intent = new Intent("com.quanenor.terminal.CANCEL_ORDER_TERM_RESERVATION_REPLY_RECEIVED");
		intent.putExtra("accepted", accepted);
		intent.putExtra("response", response);
		context.sendBroadcast(intent);
	}

	public void notifyOrderChanged() {
		Intent intent = new Intent("com.quanenor.terminal.ORDER_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * Builds the same intent as the earlier payment result code method.
	 */
	public void notifySumupPaymentResultCodeAlt(int resultCode) {
		Intent intent = new Intent("com.quanenor.terminal.SUMUP_PAYMENT_RESULT_CODE_RECEIVED");
		intent.putExtra("resultCode", resultCode);
		context.sendBroadcast(intent);
	}

	/**
	 * The login result uses its own action, separate from the payment result code actions.
	 */
	public void notifySumupLoginResult(int resultCode) {
		Intent intent = new Intent("com.quanenor.terminal.SUMUP_LOGIN_RESULT_CODE_RECEIVED");
		intent.putExtra("resultCode", resultCode);
		context.sendBroadcast(intent);
	}

	/**
	 * closeAllowed is stored under closedAllowed, and the message and photo flag travel with it.
	 */
	public void notifyCloseApplication(boolean closeAllowed, String message, boolean takePhoto) {
		Intent intent = new Intent("com.quanenor.terminal.CLOSE_APPLICATION");
		intent.putExtra("closedAllowed", closeAllowed);
		intent.putExtra("message", message);
		intent.putExtra("takePhoto", takePhoto);
		context.sendBroadcast(intent);
	}

	/**
	 * Shares ORDER_DATA_MODIFIED with notifyOrderDataModifiedWithSucceed and always puts succeed
	 * as true. The old order goes under currentOrder, not oldOrder.
	 */
	public void notifyOrderDataModified(boolean orderReservation, OrderType oldOrder, OrderType newOrder, boolean showDialog) {
		String logMessage = "orderDataModified isReserved=" + orderReservation;
		Intent intent = new Intent("com.quanenor.terminal.ORDER_DATA_MODIFIED");
		intent.putExtra("currentOrder", oldOrder);
		intent.putExtra("newOrder", newOrder);
		intent.putExtra("isReserved", orderReservation);
		intent.putExtra("showDialog", showDialog);
		intent.putExtra("succeed", true);
		context.sendBroadcast(intent);
	}

	/**
	 * Splits the reply: flag goes under acceptance and text under note. A null reply throws at the
	 * first field read, before sending.
	 */
	public void notifyTakeOrderReplyReceived(TextMessage takeOrderReply) {
		Intent intent = new Intent("com.quanenor.terminal.TAKE_ORDER_REPLY_RECEIVED");
		intent.putExtra("acceptance", takeOrderReply.flag);
		intent.putExtra("note", takeOrderReply.text);
		context.sendBroadcast(intent);
	}

	public void notifyCloseApplicationIfAllowed() {
		Intent intent = new Intent("com.quanenor.terminal.CLOSE_APPLICATION_IF_ALLOWED");
		context.sendBroadcast(intent);
	}

	/**
	 * Same action and keys as notifyOrderDataModified, but the caller chooses succeed. For
	 * example, passing false delivers the same order pair marked as failed, and passing true gives
	 * a broadcast that cannot be told apart from the other method's.
	 */
	public void notifyOrderDataModifiedWithSucceed(boolean orderReservation, OrderType oldOrder, OrderType newOrder, boolean showDialog, boolean succeed) {
		String logMessage = "orderDataModified isReserved=" + orderReservation;
		Intent intent = new Intent("com.quanenor.terminal.ORDER_DATA_MODIFIED");
		intent.putExtra("currentOrder", oldOrder);
		intent.putExtra("newOrder", newOrder);
		intent.putExtra("isReserved", orderReservation);
		intent.putExtra("showDialog", showDialog);
		intent.putExtra("succeed", succeed);
		context.sendBroadcast(intent);
	}

	/**
	 * Merges both parts into one TaxiType before sending, so receivers get a single taxi extra.
	 * The TaxiType constructor takes taxiInfo first, the reverse of this method's parameter order.
	 * taxiBaseInfo.infoId is read first, so a null base info throws.
	 */
	public void notifyTaxiBaseInfoReceived(TaxiBaseInfoType taxiBaseInfo, TaxiInfoType taxiInfo) {
		String logMessage = "taxiBaseInfoReceived taxiId=" + taxiBaseInfo.infoId;
		Intent intent = new Intent("com.quanenor.terminal.TAXI_BASE_INFO_RECEIVED");
		TaxiType taxi = new TaxiType(taxiInfo, taxiBaseInfo);
		intent.putExtra("taxi", taxi);
		context.sendBroadcast(intent);
	}

	public void notifyCloseOrderReservationReplyReceived(boolean accepted, String response) {
		String logMessage = "closeOrderReservationReplayReceived accepted=" + accepted;
		Intent intent = new Intent("com.quanenor.terminal.CLOSE_ORDER_RESERVATION_REPLY_RECEIVED");
		intent.putExtra("accepted", accepted);
		intent.putExtra("response", response);
		context.sendBroadcast(intent);
	}

	/**
	 * This action lacks the terminal segment, and the int step is sent under step.
	 */
	public void notifyOrderFlowCurrentStep(int step) {
		Intent intent = new Intent("com.quanenor.ORDER_FLOW_CURRENT_STEP");
		intent.putExtra("step", step);
		context.sendBroadcast(intent);
	}

	/**
	 * taxiInfo.vehicle.number is read first, so a null taxiInfo or a null vehicle throws before
	 * sending, even when succeed is false.
	 */
	public void notifyTaxiInfoReceived(TaxiInfoType taxiInfo, boolean succeed) {
		String logMessage = "taxiInfoReceived taxiId=" + taxiInfo.vehicle.number;
		Intent intent = new Intent("com.quanenor.terminal.TAXI_INFO_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("info", taxiInfo);
		context.sendBroadcast(intent);
	}

	/**
	 * Same keys and types as notifyShowConfirmCodeDialog: a long time and a double distance.
	 */
	public void notifyConfirmCodeReceived(ViaPassengerType viaPassenger, double distance, long time) {
		Intent intent = new Intent("com.quanenor.terminal.CONFIRM_CODE_RECEIVED");
		intent.putExtra("viaPassenger", viaPassenger);
		intent.putExtra("distance", distance);
		intent.putExtra("time", time);
		// Sends a copy made with new Intent(intent). The copy carries the action and every extra,
		// and it is the copy that the wrapper stamps with the package.
		context.sendBroadcast(new Intent(intent));
	}

	/**
	 * Same shape as notifyOrderFlowCurrentStep, but a separate action that also lacks the terminal
	 * segment.
	 */
	public void notifyOrderFlowExecutionStep(int step) {
		Intent intent = new Intent("com.quanenor.ORDER_FLOW_EXECUTION_STEP");
		intent.putExtra("step", step);
		context.sendBroadcast(intent);
	}

	/**
	 * The int status is stored under taximeterAction. notifyTaximeterStatus sends a boolean on a
	 * different action.
	 */
	public void notifyTaximeterAction(int taximeterStatus) {
		String logMessage = "taximeterAction " + taximeterStatus;
		Intent intent = new Intent("com.quanenor.terminal.TAXIMETER_ACTION");
		intent.putExtra("taximeterAction", taximeterStatus);
		context.sendBroadcast(intent);
	}

	public void notifyConnectionSettingsSet() {
		Intent intent = new Intent("com.quanenor.terminal.CONNECTION_SETTINGS_SET");
		context.sendBroadcast(intent);
	}

	public void notifyOrderReservationChanged() {
		Intent intent = new Intent("com.quanenor.terminal.ORDER_RESERVATION_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * The fee is a double under fee.
	 */
	public void notifyTaximeterAddExtraFee(double extraFee) {
		Intent intent = new Intent("com.quanenor.terminal.TAXIMETER_ADD_EXTRA_FEE");
		intent.putExtra("fee", extraFee);
		context.sendBroadcast(intent);
	}

	/**
	 * The enum is sent as its name() string, so receivers rebuild it with ConnectionState.valueOf.
	 * A constant X arrives as the String X, and a null state throws at name() before sending.
	 */
	public void notifyConnectionStateChanged(ConnectionState connectionState) {
		String logMessage = "connectionStateChanged " + connectionState;
		Intent intent = new Intent("com.quanenor.terminal.CONNECTION_STATE_CHANGED");
		intent.putExtra("state", connectionState.name());
		context.sendBroadcast(intent);
	}

	/**
	 * This action lacks the terminal segment, unlike the matching dialog action sent by
	 * notifyShowNewOrderReservationAcceptedDialog.
	 */
	public void notifyOrderTermReservationAccepted(OrderType order, boolean accepted, boolean forced, String reason) {
		Intent intent = new Intent("com.quanenor.ORDER_TERM_RESERVATION_ACCEPTED");
		intent.putExtra("order", order);
		intent.putExtra("accepted", accepted);
		intent.putExtra("forced", forced);
		intent.putExtra("reason", reason);
		context.sendBroadcast(intent);
	}

	public void notifyTaximeterAreaMinPriceChanged(double taximeterAreaMinPrice) {
		Intent intent = new Intent("com.quanenor.terminal.TAXIMETER_AREA_MIN_PRICE_CHANGED");
		intent.putExtra("taximeterAreaMinPrice", taximeterAreaMinPrice);
		context.sendBroadcast(intent);
	}

	/**
	 * This action lacks the terminal segment. Success and message go under succeed and message.
	 */
	public void notifyCreateBillReceived(boolean succeed, String message) {
		Intent intent = new Intent("com.quanenor.CREATE_BILL_RECEIVED");
		intent.putExtra("succeed", succeed);
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * Several keys differ from their parameters: okDriver goes under closedOkFromStreet, nok under
	 * closedNOk, del under closedByDelete, byNotTaxi under closedByNoTaxi and amount under
	 * ammount. For example, okSystem 4, okDriver 2 and amount 120.5 arrive as closedOkFromSystem
	 * 4, closedOkFromStreet 2 and ammount 120.5.
	 */
	public void notifyOrdersHistoryResponseReceived(int okSystem, int okDriver, int nok, int byTransfer, int byResignation, int del, int byNotTaxi,
			double amount, ArrayList<OrderHistoryType> orders) {
		Intent intent = new Intent("com.quanenor.terminal.ORDERS_HISTORY_RESPONSE_RECEIVED");
		intent.putExtra("closedOkFromSystem", okSystem);
		intent.putExtra("closedOkFromStreet", okDriver);
		intent.putExtra("closedNOk", nok);
		intent.putExtra("closedByTransfer", byTransfer);
		intent.putExtra("closedByResignation", byResignation);
		intent.putExtra("closedByDelete", del);
		intent.putExtra("closedByNoTaxi", byNotTaxi);
		intent.putExtra("ammount", amount);
		intent.putParcelableArrayListExtra("orders", orders);
		context.sendBroadcast(intent);
	}

	public void notifyTaximeterConfigurationUpdated() {
		Intent intent = new Intent("com.quanenor.terminal.TAXIMETER_CONFIGURATION_UPDATED");
		context.sendBroadcast(intent);
	}

	public void notifyCurrentOrderReservationChanged() {
		Intent intent = new Intent("com.quanenor.terminal.CURRENT_ORDER_RESERVATION_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * The changed flag lets receivers tell a real change from a plain refresh signal on the same
	 * action.
	 */
	public void notifyOrdersOnStockChanged(boolean changed) {
		Intent intent = new Intent("com.quanenor.terminal.ORDERS_ON_STOCK_CHANGED");
		intent.putExtra("changed", changed);
		context.sendBroadcast(intent);
	}

	public void notifyTaximeterDataChanged() {
		Intent intent = new Intent("com.quanenor.terminal.TAXIMETER_DATA_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * value.messageId is read first, so a null message throws before anything is sent.
	 */
	public void notifyDashboardChanged(TextMessageType value) {
		String logMessage = "dashboardChanged id=" + value.messageId;
		Intent intent = new Intent("com.quanenor.terminal.DASHBOARD_CHANGED");
		intent.putExtra("message", value);
		context.sendBroadcast(intent);
	}

	/**
	 * lat and lng are doubles under the same keys as the destination address broadcast, with the
	 * car description as a String.
	 */
	public void notifyPanicButtonAppealReceived(int taxiId, double lat, double lng, String carDescription) {
		Intent intent = new Intent("com.quanenor.terminal.PANIC_BUTTON_APPEAL_RECEIVED");
		intent.putExtra("taxiId", taxiId);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		intent.putExtra("carDescription", carDescription);
		context.sendBroadcast(intent);
	}

	/**
	 * discountWholePrice is stored under discouteWholePrice, and receivers must use that key.
	 */
	public void notifyTaximeterDiscount(int discountPercent, boolean discountWholePrice) {
		String logMessage = "taximeterDiscountPercent " + discountPercent;
		Intent intent = new Intent("com.quanenor.terminal.TAXIMETER_DISCOUNT");
		intent.putExtra("discountPercent", discountPercent);
		intent.putExtra("discouteWholePrice", discountWholePrice);
		context.sendBroadcast(intent);
	}

	public void notifyDashboardMessagesReceived() {
		Intent intent = new Intent("com.quanenor.terminal.DASHBOARD_MESSAGES_RECEIVED");
		context.sendBroadcast(intent);
	}

	public void notifyPanicButtonEnabledChanged(boolean value) {
		Intent intent = new Intent("com.quanenor.terminal.PANIC_BUTTON_ENABLED_CHANGED");
		intent.putExtra("enabled", value);
		context.sendBroadcast(intent);
	}

	/**
	 * The zone goes under zoneNumber here but under zone in notifyTaximeterZoneChanged. Both flags
	 * are sent whatever their value.
	 */
	public void notifyTaximeterRateIndexChanged(int taximeterRateIndex, int taximeterZone, boolean isHoliday, boolean manual) {
		Intent intent = new Intent("com.quanenor.terminal.TAXIMETER_RATE_INDEX_CHANGED");
		intent.putExtra("rateIndex", taximeterRateIndex);
		intent.putExtra("zoneNumber", taximeterZone);
		intent.putExtra("isHoliday", isHoliday);
		intent.putExtra("manual", manual);
		context.sendBroadcast(intent);
	}

	/**
	 * Same dereference as notifyDashboardChanged: a null message throws before sending.
	 */
	public void notifyDashboardSelected(TextMessageType value) {
		String logMessage = "dashboardSelected Id=" + value.messageId;
		Intent intent = new Intent("com.quanenor.terminal.DASHBOARD_SELECTED");
		intent.putExtra("message", value);
		context.sendBroadcast(intent);
	}

	/**
	 * Keys differ from parameters: totalPrice goes under amount (unlike ammount in the order
	 * history), orderUuid under code and paymentUrl under link.
	 */
	public void notifyPaymentReplyReceived(double totalPrice, String orderUuid, String paymentUrl) {
		Intent intent = new Intent("com.quanenor.terminal.PAYMENT_REPLY_RECEIVED");
		intent.putExtra("amount", totalPrice);
		intent.putExtra("code", orderUuid);
		intent.putExtra("link", paymentUrl);
		context.sendBroadcast(intent);
	}

	/**
	 * boolean status on its own action, distinct from TAXIMETER_ACTION, which carries an int.
	 */
	public void notifyTaximeterStatus(boolean value) {
		String logMessage = "taximeterStatus status=" + value;
		Intent intent = new Intent("com.quanenor.terminal.TAXIMETER_STATUS");
		intent.putExtra("status", value);
		context.sendBroadcast(intent);
	}

}
