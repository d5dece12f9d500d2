/*
 * Reverse geocodes the position held by TaxiState off the main thread and hands the first Address,
 * or null, to a Callback. doInBackground does the lookup through GeocoderFacade, using the type
 * from AppPreferences. onPostExecute then passes the result on.
 */
package com.quanenor.terminal.util.geocoder.task;

import android.location.Location;
import android.os.AsyncTask;

import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.geocode.GeocoderFacade;
import com.quanenor.terminal.util.geocoder.model.Address;

import app.session.TaxiState;

import java.util.List;

/**
 * A {@link AsyncTask} that resolves an address from the current position.
 */
public class ReverseGeocodeTask extends AsyncTask<Void, Void, Address> {

   private final Callback listener;

   public ReverseGeocodeTask(Callback listener) {
      this.listener = listener;
   }

   @Override
   protected void onPreExecute() {

   }

   @Override
   protected Address doInBackground(Void... params) {
      // Get current position
      Location location = TaxiState.instance.getLocation();
      // A zero latitude or longitude counts as no fix. A point exactly on the equator or the prime
      // meridian therefore also yields null, without any lookup.
      if (location == null || location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
         return null;
      }
      // Reverse geocode it
      GeocoderFacade facade = new GeocoderFacade(AppPreferences.getReverseGeocoderType());
      List<Address> addresses = facade.reverse(location.getLatitude(), location.getLongitude());
      return addresses != null && addresses.size() > 0 ? addresses.get(0) : null;
   }

   @Override
   protected void onPostExecute(Address address) {
      // With no listener the result is dropped.
      if( listener != null ){
         listener.onAddressResult(address);
      }
   }



   public interface Callback {

      public void onAddressResult(Address address);
   }

}
