/*
 * Builds request bodies for the Enjoy service as JSON strings. Each public method fills an arg0
 * object with its fields and passes it to wrap, which nests it as {"serviceName":{"arg0":{...}}}
 * and serialises the result. The methods share no state. getBookingCarInfo also changes the
 * Calendar it is given.
 */
package com.syrinex.connection;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateEnjoyJSON {
	
	/**
	 * The three times all come from the one Calendar: reservationTime is its value on entry,
	 * reservationStartDate is 30 minutes later and reservationEndDate is 60 minutes later. For
	 * example, 10:00 yields 10:00, 10:30 and 11:00. The Calendar is advanced in place, so the
	 * caller's instance ends up 60 minutes ahead. The method returns null if a JSONException is
	 * caught.
	 */
	public static String getBookingCarInfo(Calendar reservationTime, String aVirtualRentalTypeID, String aCarCategoryTypeID, String aVirtualRentalID, String aCarCategoryID, String aRequestID, String aTicketID, String aContractId) {
		String result = null;
		try {
			JSONObject resTime = dateTime(reservationTime);
			
			// This add must come after the first dateTime call, because dateTime reads the
			// Calendar fields at the moment it is called.
			reservationTime.add(Calendar.MINUTE, 30);
			JSONObject resStart = dateTime(reservationTime);
			
			reservationTime.add(Calendar.MINUTE, 30);
			JSONObject resEnd = dateTime(reservationTime);
			
			JSONObject arg0 = new JSONObject();
			arg0.put("reservationEndDate", resEnd);
			arg0.put("virtualRentalTypeID", aVirtualRentalTypeID);
			arg0.put("isReserveAndPickup", "false");
			arg0.put("reservationType", "3");
			arg0.put("reservationTime", resTime);
			arg0.put("rentalTypeID", 1);
			arg0.put("virtualRentalID", aVirtualRentalID);
			arg0.put("requestID", aRequestID);
			arg0.put("ticketID", aTicketID);
			arg0.put("reservationStartDate", resStart);
			arg0.put("distance", 1000);
			arg0.put("departureParkingID", "3");
			arg0.put("departureParkingGroupID", "1");
			arg0.put("contractID", aContractId);
			arg0.put("carCategoryTypeID", aCarCategoryTypeID);
			arg0.put("carCategoryID", aCarCategoryID);
			arg0.put("arrivalParkingID", "3");
			arg0.put("arrivalParkingGroupID", "1");
			
			result = wrap("saveReservationProposalService", arg0);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getLoginEnjoy(String login, String password) {
		JSONObject arg0 = new JSONObject();
		try {
			// The requestID is "AND" followed by the epoch milliseconds, so two calls in the same
			// millisecond get the same ID; the booking calls below use an "AND-1.0.9-" prefix
			// instead.
			arg0.put("requestID", "AND" + System.currentTimeMillis());
			arg0.put("username", login);
			arg0.put("password", password);
			arg0.put("operatorID", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wrap("authenticationService", arg0);
	}

	public static String getBookings(String aTicketID) {
		JSONObject arg0 = new JSONObject();
		try {
			arg0.put("requestID", "AND-1.0.9-" + System.currentTimeMillis());
			arg0.put("ticketID", aTicketID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wrap("getReservationHistoryService", arg0);
	}

	public static String cancelBooking(String aReservationID, String aTicketID) {
		JSONObject arg0 = new JSONObject();
		try {
			arg0.put("requestID", "AND-1.0.9-" + System.currentTimeMillis());
			arg0.put("reservationID", aReservationID);
			arg0.put("ticketID", aTicketID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wrap("cancelReservationProposalService", arg0);
	}

	/** A time as the Enjoy service's dateTime object. */
	private static JSONObject dateTime(Calendar c) throws JSONException {
		JSONObject t = new JSONObject();
		t.put("minute", c.get(Calendar.MINUTE));
		// The offset is in milliseconds and includes daylight saving, e.g. 3600000 + 3600000 =
		// 7200000 for UTC+1 in summer.
		t.put("timezone", c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET));
		t.put("second", c.get(Calendar.SECOND));
		// Calendar.MONTH counts from zero, so adding 1 gives 1 for January.
		t.put("month", c.get(Calendar.MONTH) + 1);
		t.put("year", c.get(Calendar.YEAR));
		t.put("XMLSchemaType", "dateTime");
		t.put("hour", c.get(Calendar.HOUR_OF_DAY));
		t.put("day", c.get(Calendar.DAY_OF_MONTH));
		return t;
	}

	/**
	 * Returns null if a JSONException is caught, and that null is what every public method except
	 * getBookingCarInfo then returns.
	 */
	private static String wrap(String service, JSONObject arg0) {
		try {
			JSONObject root = new JSONObject();
			root.put(service, new JSONObject().put("arg0", arg0));
			return root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
