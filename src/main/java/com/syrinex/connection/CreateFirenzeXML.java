/*
 * Builds XML request bodies for the authentication, reservation-proposal and cancellation services
 * as strings, and posts such strings over HTTP. Each builder creates a fresh DOM Document, nests
 * the request fields under a root element named after the service and an arg0 child, then
 * serialises the document into a StringWriter with a Transformer created without a stylesheet. If
 * a parser or transformer exception is caught, the builder prints it and returns null. The nested
 * XmlConnect task sends a prepared string to a URL on an AsyncTask worker thread and returns the
 * raw response body. The builders and the sender share no state, so a caller builds the string
 * first and then hands it to XmlConnect.
 */
package com.syrinex.connection;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateFirenzeXML {	
	/**
	 * 1800 seconds × 1000 = 1,800,000 milliseconds, which is thirty minutes.
	 */
	final static long halfhoursInMillis = 1800 * 1000;
	
	
	/**
	 * The arg0 children are written in the order requestID, password, operatorID, username. The
	 * method returns the whole serialised document, or null when one of the three caught
	 * exceptions occurs.
	 */
	public static String getLogin(String login, String password) {
		//Instantiating document builder factory
		try {

            DocumentBuilderFactory dFact = DocumentBuilderFactory.newInstance();
            DocumentBuilder build = dFact.newDocumentBuilder();
            Document doc = build.newDocument();

            //Create root element
            Element root = doc.createElement("authenticationService");
            // A Document takes a single root element, and arg0 and all its fields hang below it,
            // so the root must be attached before anything else.
            doc.appendChild(root);
            
            //Create arg0 element
            Element elementArg = doc.createElement("arg0");
            root.appendChild(elementArg);
            
            //Add requestID
            Element reqID = doc.createElement("requestID");
            // The requestID is "AND" plus the current epoch milliseconds. Unlike cancelBooking's
            // "AND-1.0.9-" prefix it carries no version, and two requests in the same millisecond
            // share an ID.
            reqID.appendChild(doc.createTextNode("AND" + System.currentTimeMillis()));
            elementArg.appendChild(reqID);
            
            Element pass = doc.createElement("password");
            pass.appendChild(doc.createTextNode(password));
            elementArg.appendChild(pass);
            
            Element opeID = doc.createElement("operatorID");
            opeID.appendChild(doc.createTextNode("1"));
            elementArg.appendChild(opeID);
            
            Element username = doc.createElement("username");
            username.appendChild(doc.createTextNode(login));
            elementArg.appendChild(username);
            
            // The Transformer copies the DOM unchanged into the StringWriter, so the returned text
            // holds every element appended above, in append order.
            TransformerFactory tFact = TransformerFactory.newInstance();
            Transformer trans = tFact.newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            return writer.toString();
            
            
            
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * The Calendar is shifted so each date block reads the right time. It is moved +60 minutes for
	 * reservationEndDate, -60 back to the original for reservationTime, then +30 for
	 * reservationStartDate. For example, 10:00 gives end 11:00, time 10:00 and start 10:30.
	 * Because the caller's instance is changed in place, it is left at 10:30 afterwards. The
	 * requestID is supplied by the caller rather than generated here.
	 */
	public static String getBookingCarInfo(Calendar reservationTime, String aVirtualRentalTypeID, String aCarCategoryTypeID, String aVirtualRentalID, String aCarCategoryID, String aRequestID, String aTicketID, String aContractId) {
		//Instantiating document builder factory
		try {

            DocumentBuilderFactory dFact = DocumentBuilderFactory.newInstance();
            DocumentBuilder build = dFact.newDocumentBuilder();
            Document doc = build.newDocument();

            //Create root element
            Element root = doc.createElement("saveReservationProposalService");
            doc.appendChild(root);
            
            //Create arg0 element
            Element elementArg = doc.createElement("arg0");
            root.appendChild(elementArg);
            
           //START Add reservationEndDate value
            
            reservationTime.add(Calendar.MINUTE, 60);
            
            Element reservationEndElement = doc.createElement("reservationEndDate");
            elementArg.appendChild(reservationEndElement);
            
            Element minuteEl = doc.createElement("minute");
    		// Concatenating with "" turns the int field into text, since createTextNode takes only
    		// a String.
    		minuteEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.MINUTE)));
    		reservationEndElement.appendChild(minuteEl);
    		
    		Element timeZoneEl = doc.createElement("timezone");
    		// The zone offset in milliseconds with daylight saving added, e.g. 3600000 for UTC+1 in
    		// winter and 7200000 in summer, so that it fits the local hour sent with it.
    		timeZoneEl.appendChild(doc.createTextNode("" + (reservationTime.get(Calendar.ZONE_OFFSET) + reservationTime.get(Calendar.DST_OFFSET))));
    		reservationEndElement.appendChild(timeZoneEl);
    		
    		Element secondEl = doc.createElement("second");
    		secondEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.SECOND)));
    		reservationEndElement.appendChild(secondEl);
    		
    		Element monthEl = doc.createElement("month");
    		// Calendar.MONTH counts from zero, so adding 1 gives 1 for January and 12 for
    		// December.
    		monthEl.appendChild(doc.createTextNode("" + (reservationTime.get(Calendar.MONTH) + 1)));
    		reservationEndElement.appendChild(monthEl);
    		
    		Element yearEl = doc.createElement("year");
    		yearEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.YEAR)));
    		reservationEndElement.appendChild(yearEl);
    		
    		Element schemaEl = doc.createElement("XMLSchemaType");
    		schemaEl.appendChild(doc.createTextNode("dateTime"));
    		reservationEndElement.appendChild(schemaEl);
    		
    		Element hourEl = doc.createElement("hour");
    		hourEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.HOUR_OF_DAY)));
    		reservationEndElement.appendChild(hourEl);
    		
    		Element dayEl = doc.createElement("day");
    		dayEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.DAY_OF_MONTH)));
    		reservationEndElement.appendChild(dayEl);
    		
    		//END Add reservationEndDate value
            
            Element rentalTypeElement = doc.createElement("virtualRentalTypeID");
            rentalTypeElement.appendChild(doc.createTextNode(aVirtualRentalTypeID));
            elementArg.appendChild(rentalTypeElement);
        
            Element carCatElement = doc.createElement("carCategoryTypeID");
            carCatElement.appendChild(doc.createTextNode(aCarCategoryTypeID));
            elementArg.appendChild(carCatElement);
            
            Element departureElement = doc.createElement("departureParkingID");
            departureElement.appendChild(doc.createTextNode("3"));
            elementArg.appendChild(departureElement);
            
            Element resPickElement = doc.createElement("isReserveAndPickup");
            resPickElement.appendChild(doc.createTextNode("false"));
            elementArg.appendChild(resPickElement);
            
            Element resTypeElement = doc.createElement("reservationType");
            resTypeElement.appendChild(doc.createTextNode("3"));
            elementArg.appendChild(resTypeElement);
            
            // This undoes the +60 and must run between the end-date block and the reservationTime
            // block. Without it, reservationTime would carry the end time.
            reservationTime.add(Calendar.MINUTE, -60);
            
            //START Add reservationTime value
            Element reservationTimeElement = doc.createElement("reservationTime");
            elementArg.appendChild(reservationTimeElement);
            
            // Reassigning these locals does not detach the elements created earlier, which stay
            // attached under reservationEndDate; each createElement makes a new node.
            minuteEl = doc.createElement("minute");
    		minuteEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.MINUTE)));
    		reservationTimeElement.appendChild(minuteEl);
    		
    		timeZoneEl = doc.createElement("timezone");
    		// This is the same millisecond offset as in the end-date block, read again because a
    		// DST change inside the shifted hour can give a different value.
    		timeZoneEl.appendChild(doc.createTextNode("" + (reservationTime.get(Calendar.ZONE_OFFSET) + reservationTime.get(Calendar.DST_OFFSET))));
    		reservationTimeElement.appendChild(timeZoneEl);
    		
    		secondEl = doc.createElement("second");
    		secondEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.SECOND)));
    		reservationTimeElement.appendChild(secondEl);
    		
    		monthEl = doc.createElement("month");
    		monthEl.appendChild(doc.createTextNode("" + (reservationTime.get(Calendar.MONTH) + 1)));
    		reservationTimeElement.appendChild(monthEl);
    		
    		yearEl = doc.createElement("year");
    		yearEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.YEAR)));
    		reservationTimeElement.appendChild(yearEl);
    		
    		schemaEl = doc.createElement("XMLSchemaType");
    		schemaEl.appendChild(doc.createTextNode("dateTime"));
    		reservationTimeElement.appendChild(schemaEl);
    		
    		hourEl = doc.createElement("hour");
    		hourEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.HOUR_OF_DAY)));
    		reservationTimeElement.appendChild(hourEl);
    		
    		dayEl = doc.createElement("day");
    		dayEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.DAY_OF_MONTH)));
    		reservationTimeElement.appendChild(dayEl);
    		
    		//END Add reservationTime value
            
            Element rentalTypeElement1 = doc.createElement("rentalTypeID");
            rentalTypeElement1.appendChild(doc.createTextNode("1"));
            elementArg.appendChild(rentalTypeElement1);
        
            Element rentalIDElement = doc.createElement("virtualRentalID");
            rentalIDElement.appendChild(doc.createTextNode(aVirtualRentalID));
            elementArg.appendChild(rentalIDElement);
            
            Element carCatElement1 = doc.createElement("carCategoryID");
            carCatElement1.appendChild(doc.createTextNode(aCarCategoryID));
            elementArg.appendChild(carCatElement1);

            Element reqIDElement = doc.createElement("requestID");
            reqIDElement.appendChild(doc.createTextNode(aRequestID));
            elementArg.appendChild(reqIDElement);
            
            Element ticketIDElement = doc.createElement("ticketID");
            ticketIDElement.appendChild(doc.createTextNode(aTicketID));
            elementArg.appendChild(ticketIDElement);
            
            Element parkIDElement = doc.createElement("arrivalParkingID");
            parkIDElement.appendChild(doc.createTextNode("3"));
            elementArg.appendChild(parkIDElement);
            
            Element departureParkingGroupIDElement = doc.createElement("departureParkingGroupID");
            departureParkingGroupIDElement.appendChild(doc.createTextNode("1"));
            elementArg.appendChild(departureParkingGroupIDElement);
            
            Element contractIDElement = doc.createElement("contractID");
            contractIDElement.appendChild(doc.createTextNode(aContractId));
            elementArg.appendChild(contractIDElement);
            
            // The Calendar is now 30 minutes past the original time for the start date, and it is
            // not moved back before returning.
            reservationTime.add(Calendar.MINUTE, 30);
            
          //START Add reservationStartDate value
            Element reservationStartElement = doc.createElement("reservationStartDate");
            elementArg.appendChild(reservationStartElement);
            
            minuteEl = doc.createElement("minute");
    		minuteEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.MINUTE)));
    		reservationStartElement.appendChild(minuteEl);
    		
    		timeZoneEl = doc.createElement("timezone");
    		timeZoneEl.appendChild(doc.createTextNode("" + (reservationTime.get(Calendar.ZONE_OFFSET) + reservationTime.get(Calendar.DST_OFFSET))));
    		reservationStartElement.appendChild(timeZoneEl);
    		
    		secondEl = doc.createElement("second");
    		secondEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.SECOND)));
    		reservationStartElement.appendChild(secondEl);
    		
    		monthEl = doc.createElement("month");
    		monthEl.appendChild(doc.createTextNode("" + (reservationTime.get(Calendar.MONTH) + 1)));
    		reservationStartElement.appendChild(monthEl);
    		
    		yearEl = doc.createElement("year");
    		yearEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.YEAR)));
    		reservationStartElement.appendChild(yearEl);
    		
    		schemaEl = doc.createElement("XMLSchemaType");
    		schemaEl.appendChild(doc.createTextNode("dateTime"));
    		reservationStartElement.appendChild(schemaEl);
    		
    		hourEl = doc.createElement("hour");
    		hourEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.HOUR_OF_DAY)));
    		reservationStartElement.appendChild(hourEl);
    		
    		dayEl = doc.createElement("day");
    		dayEl.appendChild(doc.createTextNode("" + reservationTime.get(Calendar.DAY_OF_MONTH)));
    		reservationStartElement.appendChild(dayEl);
    		
    		//END Add reservationStartDate value
           
            Element arrivalParkingGroupIDElement = doc.createElement("arrivalParkingGroupID");
            arrivalParkingGroupIDElement.appendChild(doc.createTextNode("1"));
            elementArg.appendChild(arrivalParkingGroupIDElement);
            
            
            
            // The whole request is built before serialising, because the Transformer writes the
            // document as it stands at this call.
            TransformerFactory tFact = TransformerFactory.newInstance();
            Transformer trans = tFact.newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            return writer.toString();
            
            
            
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	

	/**
	 * Builds the cancellation request with a generated requestID plus the given reservationID and
	 * ticketID, and returns the serialised XML or null on a caught exception.
	 */
	public static String cancelBooking(String reservationID, String ticketID) {
		//Instantiating document builder factory
		try {

            DocumentBuilderFactory dFact = DocumentBuilderFactory.newInstance();
            DocumentBuilder build = dFact.newDocumentBuilder();
            Document doc = build.newDocument();

            //Create root element
            Element root = doc.createElement("cancelReservationProposalService");
            doc.appendChild(root);
            
            //Create arg0 element
            Element elementArg = doc.createElement("arg0");
            root.appendChild(elementArg);
            
            //Add requestID
            Element reqID = doc.createElement("requestID");
            // The "AND-1.0.9-" prefix plus epoch milliseconds matches the requestID format of
            // CreateEnjoyJSON's getBookings and cancelBooking.
            reqID.appendChild(doc.createTextNode("AND-1.0.9-" + System.currentTimeMillis()));
            elementArg.appendChild(reqID);
            
            Element resID = doc.createElement("reservationID");
            resID.appendChild(doc.createTextNode(reservationID));
            elementArg.appendChild(resID);
            
            Element ticketIDElement = doc.createElement("ticketID");
            ticketIDElement.appendChild(doc.createTextNode(ticketID));
            elementArg.appendChild(ticketIDElement);
            
            
            
            TransformerFactory tFact = TransformerFactory.newInstance();
            Transformer trans = tFact.newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            return writer.toString();
            
            
            
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * doInBackground runs postData on the AsyncTask worker thread, and its string is passed to
	 * onPostExecute on the main thread. Because onPostExecute only calls super, a caller reads the
	 * body through AsyncTask.get() or calls postData directly.
	 */
	public static class XmlConnect extends AsyncTask<Void, Void, String> {
		private String XML;
		private String URL;

		/**
		 * XML and URL are private and set only by the two-argument constructor, so an instance
		 * made here has no body or target.
		 */
		public XmlConnect() {}
		
		/**
		 * The string is sent exactly as given, so it is expected to be the output of one of the
		 * builders above or any other request text.
		 */
		public XmlConnect(String XML, String url) {
			this.XML = XML;
			this.URL = url;
		}
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(Void... params) {
			return postData();
		}

		 // call this method to push data
		public String postData() {
			// Create a new HttpClient and Post Header
			String result = null;
			// A new client is created on every call, so no connections or cookies carry over
			// between posts.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);
	 
			// set content-type 
			
			
			httppost.setHeader("Accept", "text/xml;charset=utf-8");
			httppost.setHeader("Content-type", "text/xml;charset=utf-8");
			
			try {
				// Execute HTTP Post Request
				httppost.setEntity(new StringEntity(XML, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);	 
				// EntityUtils decodes with the charset the response declares, falling back to
				// ISO-8859-1 when none is given.
				result = EntityUtils.toString(response.getEntity());
			    
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			// This is null if the post or the read failed, so callers must handle a null result.
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// No work is done on the main thread with the result beyond the base implementation.
			super.onPostExecute(result);			

			
		}
	}
}
